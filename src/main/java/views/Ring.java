/*
 * Draws a pie-style ring: a full gray disc with a colored wedge over it, filling a square of
 * viewSize pixels from the top-left corner. setAngle stores the wedge's sweep in degrees and
 * triggers a redraw, which onDraw then paints.
 */
package views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import ru.belmetro.ctrlmanager.R;

public class Ring extends View {

    private float angle;
    private Paint grayPaint;
    private Paint coloredPaint;
    private RectF oval;

    public Ring(Context context, int viewSize) {
        super(context);
        // Paints and bounds are created only outside the layout editor.
        if (!isInEditMode()) {
            grayPaint = new Paint();
            grayPaint.setColor(context.getResources().getColor(R.color.gray_circle));

            coloredPaint = new Paint();
            coloredPaint.setColor(context.getResources().getColor(R.color.red_circle));

            oval = new RectF(0, 0, viewSize, viewSize);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {

        canvas.drawARGB(0, 0, 0, 0);

        canvas.drawArc(oval, 0, 360, true, grayPaint);
        // The wedge starts at 270 degrees, which is straight up, and sweeps clockwise, so an angle
        // of 90 fills the top-right quarter.
        canvas.drawArc(oval, 270, angle, true, coloredPaint);

        canvas.save();
    }

    public void setAngle(float angle) {
        this.angle = angle;
        // Schedules onDraw so the new sweep becomes visible.
        invalidate();
    }
}
