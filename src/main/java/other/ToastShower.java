package other;

import android.content.Context;
import android.widget.Toast;

public class ToastShower {
    /**
     * gravity is a Gravity value such as Gravity.CENTER. The toast is always shown long, with zero x/y
     * offset.
     */
    public static void show(Context context, String text, int gravity) {
        final Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
        toast.setGravity(gravity, 0, 0);
        toast.show();
    }
}
