package other;

import android.content.Context;
import android.widget.Toast;

public class ToastShower {
    /**
     * pos is a Gravity value such as Gravity.CENTER. The toast is always shown long, with zero x/y
     * offset.
     */
    public static void show(Context context, String str, int pos) {
        final Toast toast = Toast.makeText(context, str, Toast.LENGTH_LONG);
        toast.setGravity(pos, 0, 0);
        toast.show();
    }
}
