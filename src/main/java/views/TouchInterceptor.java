package views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.widget.ListViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import ru.belmetro.ctrlmanager.R;

/**
 * A ListView whose rows are moved by dragging their R.id.drawer_item_drager handle; rows without
 * a visible handle cannot be dragged. While a row is dragged, a copy of it follows the finger.
 * On release the DropListener gets the row's position and the position of the row under the
 * finger.
 */
public class TouchInterceptor extends ListView {

    public interface DropListener {
        void drop(int from, int to);
    }

    private DropListener dropListener;

    /**
     * Picture of the dragged row; null while nothing is dragged.
     */
    private Bitmap dragBitmap;
    private Paint dragPaint;
    private int dragFrom;
    private int dragTo;
    private int dragLeft;
    private int dragTop;
    /**
     * Distance from the dragged row's top to the finger, kept while the copy moves.
     */
    private int dragOffset;

    public TouchInterceptor(Context context, AttributeSet attrs) {
        super(context, attrs);
        dragPaint = new Paint();
        dragPaint.setAlpha(180);
    }

    public void setDropListener(DropListener listener) {
        dropListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (dropListener != null && ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            int x = (int) ev.getX();
            int y = (int) ev.getY();
            int position = pointToPosition(x, y);
            if (position != INVALID_POSITION) {
                View row = getChildAt(position - getFirstVisiblePosition());
                if (isOnHandle(row, x - row.getLeft(), y - row.getTop())) {
                    startDragging(row, position, y);
                    // The whole gesture now comes to onTouchEvent.
                    return true;
                }
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (dragBitmap == null) {
            return super.onTouchEvent(ev);
        }
        int y = (int) ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                dragTop = y - dragOffset;
                // Between rows or past the last one the previous target is kept.
                int position = pointToPosition(getWidth() / 2, y);
                if (position != INVALID_POSITION) {
                    dragTo = position;
                }
                scrollAtEdges(y);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                stopDragging();
                dropListener.drop(dragFrom, dragTo);
                break;
            case MotionEvent.ACTION_CANCEL:
                stopDragging();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Ends a drag without a drop and removes the floating copy. Does nothing when no row is
     * dragged.
     */
    public void stopDragging() {
        if (dragBitmap != null) {
            dragBitmap.recycle();
            dragBitmap = null;
            invalidate();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (dragBitmap != null) {
            canvas.drawBitmap(dragBitmap, dragLeft, dragTop, dragPaint);
        }
    }

    /**
     * x and y are in the row's coordinates.
     */
    private boolean isOnHandle(View row, int x, int y) {
        View handle = row.findViewById(R.id.drawer_item_drager);
        if (handle == null || !handle.isShown()) {
            return false;
        }
        Rect bounds = new Rect();
        handle.getDrawingRect(bounds);
        if (handle != row) {
            ((ViewGroup) row).offsetDescendantRectToMyCoords(handle, bounds);
        }
        return bounds.contains(x, y);
    }

    private void startDragging(View row, int position, int y) {
        dragBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
        row.draw(new Canvas(dragBitmap));
        dragFrom = position;
        dragTo = position;
        dragLeft = row.getLeft();
        dragTop = row.getTop();
        dragOffset = y - row.getTop();
        // Keeps the drawer from taking the drag as a swipe.
        getParent().requestDisallowInterceptTouchEvent(true);
        invalidate();
    }

    /**
     * Scrolls the list by a quarter of a row per move while the finger is in the top or bottom
     * fifth of the list.
     */
    private void scrollAtEdges(int y) {
        int edge = getHeight() / 5;
        int step = Math.max(1, dragBitmap.getHeight() / 4);
        if (y < edge) {
            ListViewCompat.scrollListBy(this, -step);
        } else if (y > getHeight() - edge) {
            ListViewCompat.scrollListBy(this, step);
        }
    }
}
