/*
 * Adds fixed spacing around each item of a RecyclerView laid out by a LinearLayoutManager, through
 * getItemOffsets. Vertical lists give every item all four sides. Horizontal lists give every item
 * top, right and bottom, and only the first item a left gap, so neighbours are separated by one
 * right gap.
 */
package other;

import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * RecyclerView Item Decorator to add custom padding for all items in the list
 */
public class RecyclerViewItemDecoration extends RecyclerView.ItemDecoration {

    private int spaceTop;
    private int spaceLeft;
    private int spaceBottom;
    private int spaceRight;

    /**
     * Uses the same spacing on all four sides.
     */
    public RecyclerViewItemDecoration(int space) {
        this.spaceTop = space;
        this.spaceLeft = space;
        this.spaceBottom = space;
        this.spaceRight = space;
    }

    public RecyclerViewItemDecoration(int spaceTop, int spaceLeft, int spaceBottom, int spaceRight) {
        this.spaceTop = spaceTop;
        this.spaceLeft = spaceLeft;
        this.spaceBottom = spaceBottom;
        this.spaceRight = spaceRight;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.top = spaceTop;
        outRect.right = spaceRight;
        outRect.bottom = spaceBottom;

        // getOrientation throws IllegalStateException for any layout manager that is not a
        // LinearLayoutManager or one of its subclasses.
        if (getOrientation(parent) == LinearLayoutManager.VERTICAL) {
            outRect.left = spaceLeft;
            if (parent.getChildPosition(view) == 0)
                outRect.top = spaceTop;
        } else {
            outRect.top = spaceTop;
            // Left padding is added only for the first item
            if (parent.getChildPosition(view) == 0)
                outRect.left = spaceLeft;
        }

        outRect.right = spaceRight;
        outRect.bottom = spaceBottom;
    }

    /**
     * Called on every offset request, so the layout manager check runs for each item.
     */
    private int getOrientation(RecyclerView parent) {
        if (!(parent.getLayoutManager() instanceof LinearLayoutManager)) {
            throw new IllegalStateException(
                    "DividerItemDecoration can only be used with a LinearLayoutManager.");
        }

        LinearLayoutManager layoutManager = (LinearLayoutManager) parent.getLayoutManager();
        return layoutManager.getOrientation();
    }
}
