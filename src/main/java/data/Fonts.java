/*
 * Loads a regular and a bold typeface from the app assets once and hands them out through a single
 * shared instance. On API 21 (Lollipop) and later it uses the NotoSans files, and on earlier
 * versions Roboto. The getters load Roboto again only if a field is null.
 */
package data;

import android.content.Context;
import android.graphics.Typeface;

public class Fonts {
    private static volatile Fonts localInstance;
    private Typeface regular;
    private Typeface bold;
    /**
     * Kept so the getters can still read assets after construction.
     */
    private Context context;

    private Fonts(Context context) {
        this.context = context;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            regular = Typeface.createFromAsset(context.getAssets(), "fonts/NotoSans-Regular.ttf");
            bold = Typeface.createFromAsset(context.getAssets(), "fonts/NotoSans-Bold.ttf");
        } else {
            regular = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
            bold = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Medium.ttf");
        }
    }

    public static Fonts getInstance(Context context) {
        // The context of the first call decides which assets are read; later contexts are ignored.
        if(localInstance == null) {
            synchronized(Fonts.class) {
                localInstance = new Fonts(context);
            }
        }
        return localInstance;
    }

    public Typeface getBoldFont() {
        // Falls back to Roboto-Medium at any API level.
        if (bold == null) {
            bold = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Medium.ttf");
        }
        return bold;
    }

    public Typeface getRegularFont() {
        if (regular == null) {
            regular = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
        }
            return regular;
    }
}
