package views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image view that zooms by pinch and by double tap and pans a zoomed image by drag. The image
 * is fitted and centred in the view; zoom goes from that fit (1) up to MAX_SCALE times it.
 */
public class TouchImageView extends ImageView {

    private static final float MAX_SCALE = 3f;
    private static final float DOUBLE_TAP_SCALE = 2f;

    /**
     * Current zoom relative to the fitted image. fitImageToView applies it.
     */
    public float normalizedScale = 1;

    private Matrix matrix = new Matrix();
    private float[] values = new float[9];
    private PointF last = new PointF();
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public TouchImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // A zoomed image goes back to the fit, a fitted one zooms in at the tap.
                zoom(normalizedScale > 1 ? 1 / normalizedScale : DOUBLE_TAP_SCALE, e.getX(), e.getY());
                return true;
            }
        });
    }

    /**
     * Scales the image to fit the view, times normalizedScale, and centres it. Does nothing
     * before the view has a size or an image.
     */
    public void fitImageToView() {
        Drawable drawable = getDrawable();
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0
                || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float imageWidth = drawable.getIntrinsicWidth();
        float imageHeight = drawable.getIntrinsicHeight();
        float scale = Math.min(getWidth() / imageWidth, getHeight() / imageHeight) * normalizedScale;
        matrix.setScale(scale, scale);
        matrix.postTranslate((getWidth() - imageWidth * scale) / 2, (getHeight() - imageHeight * scale) / 2);
        setImageMatrix(matrix);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        normalizedScale = 1;
        fitImageToView();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        normalizedScale = 1;
        fitImageToView();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getDrawable() == null) {
            return super.onTouchEvent(event);
        }
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                last.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A pinch belongs to the image, so the pager must not take it as a swipe.
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The drag goes on from the finger that stays down.
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                last.set(event.getX(remaining), event.getY(remaining));
                break;
            case MotionEvent.ACTION_MOVE:
                if (!scaleDetector.isInProgress() && normalizedScale > 1) {
                    matrix.postTranslate(event.getX() - last.x, event.getY() - last.y);
                    keepInView();
                    setImageMatrix(matrix);
                }
                last.set(event.getX(), event.getY());
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * True when a drag in the given direction would pan the image: direction < 0 when hidden
     * image lies to the left, > 0 when it lies to the right (as View.canScrollHorizontally).
     * ExtendedViewPager asks this before it turns a drag into paging.
     */
    boolean canPanHorizontally(int direction) {
        Drawable drawable = getDrawable();
        if (drawable == null || normalizedScale <= 1) {
            return false;
        }
        matrix.getValues(values);
        float left = values[Matrix.MTRANS_X];
        float right = left + drawable.getIntrinsicWidth() * values[Matrix.MSCALE_X];
        // One pixel of slack, so an image panned to its edge lets the pager turn the page.
        if (direction < 0) {
            return left < -1;
        }
        return right > getWidth() + 1;
    }

    /**
     * Multiplies the zoom by factor around the focus point, kept between the fit and MAX_SCALE.
     */
    private void zoom(float factor, float focusX, float focusY) {
        float target = Math.max(1, Math.min(MAX_SCALE, normalizedScale * factor));
        factor = target / normalizedScale;
        normalizedScale = target;
        matrix.postScale(factor, factor, focusX, focusY);
        keepInView();
        setImageMatrix(matrix);
    }

    /**
     * Moves the image so that it leaves no empty space at an edge it covers; along a side where it
     * is smaller than the view it is centred.
     */
    private void keepInView() {
        Drawable drawable = getDrawable();
        matrix.getValues(values);
        float dx = correction(values[Matrix.MTRANS_X], getWidth(),
                drawable.getIntrinsicWidth() * values[Matrix.MSCALE_X]);
        float dy = correction(values[Matrix.MTRANS_Y], getHeight(),
                drawable.getIntrinsicHeight() * values[Matrix.MSCALE_Y]);
        matrix.postTranslate(dx, dy);
    }

    private static float correction(float offset, float viewSize, float imageSize) {
        if (imageSize <= viewSize) {
            return (viewSize - imageSize) / 2 - offset;
        }
        if (offset > 0) {
            return -offset;
        }
        if (offset < viewSize - imageSize) {
            return viewSize - imageSize - offset;
        }
        return 0;
    }
}
