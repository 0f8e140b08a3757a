package other;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Bitmap helpers for attached pictures and their previews.
 */
public class ImageHelper {

    /**
     * Returns a new bitmap of the same size with its corners rounded by radius pixels; the corners
     * are transparent. The source bitmap is left unchanged.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int radius) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
        // Only the pixels inside the rounded rectangle take the source.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    /**
     * Writes the bitmap as JPEG to filesDir/files/fileName, creating the files folder when it is
     * missing. An existing file is overwritten. Write errors are only printed.
     */
    public static void saveFileFromBitmap(Bitmap bitmap, String fileName, Context context) {
        File dir = new File(context.getFilesDir(), "files/");
        dir.mkdirs();
        try {
            FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), "files/" + fileName));
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
