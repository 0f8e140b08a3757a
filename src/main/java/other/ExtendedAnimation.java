/*
 * Animates a ViewGroup's layout width and height from a start size to an end size by rewriting its
 * LayoutParams on every animation frame.
 */
package other;

import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ExtendedAnimation extends Animation {
    private int fromX, fromY, toX, toY;
    ViewGroup view;

    public ExtendedAnimation(ViewGroup view, int fromX, int toX, int fromY, int toY) {
        this.fromX = fromX;
        this.toX = toX;
        this.fromY = fromY;
        this.toY = toY;
        this.view = view;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        int newWidth;
        int dwidth = toX - fromX;
        if (dwidth > 0) {
            // Growing case: the size moves linearly from fromX toward toX and is capped at toX.
            // For example, fromX 100, toX 200 and interpolatedTime 0.5 give 150.
            newWidth = ((int) (dwidth * interpolatedTime + fromX) <= toX) ? (int) (dwidth * interpolatedTime + fromX) : toX;
        } else {
            // Shrinking or unchanged case: the size is fromX minus the elapsed share of the
            // distance, floored at 0. For example, fromX 200, toX 100 and time 0.5 give 150; equal
            // sizes keep fromX.
            newWidth = ((int) (fromX - (-dwidth * interpolatedTime)) >= 0) ? (int) (fromX - (-dwidth * interpolatedTime)) : 0;
        }
        int newHeight;
        int dheight = toY - fromY;
        if (dheight > 0) {
            newHeight = ((int) (dheight * interpolatedTime + fromY) <= toY) ? (int) (dheight * interpolatedTime + fromY) : toY;
        } else {
            newHeight = ((int) (fromY - (-dheight * interpolatedTime)) >= 0) ? (int) (fromY - (-dheight * interpolatedTime)) : 0;
        }
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        // A dimension set to FILL_PARENT keeps that mode and is not replaced by a pixel size.
        if(lp.width != ViewGroup.LayoutParams.FILL_PARENT) {
            lp.width = newWidth;
        }
        if(lp.height != ViewGroup.LayoutParams.FILL_PARENT) {
            lp.height = newHeight;
        }
        view.setLayoutParams(lp);
        // On the last frame the animation is detached from the view, which is left at the final
        // size.
        if (interpolatedTime == 1) {
            view.clearAnimation();
        }
    }
}
