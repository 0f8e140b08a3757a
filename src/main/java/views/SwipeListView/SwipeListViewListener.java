package views.SwipeListView;

/**
 * Swipelistview listener
 */
public interface SwipeListViewListener {

    /**
     * Called when the front view gets clicked
     * @param position
     */
    void onClickFrontView(int position);

    /**
     * Called when the back view gets clicked
     * @param position
     */
    void onClickBackView(int position);

    /**
     * Called when the view gets swiped
     * @param position
     * @param value
     */
    void onMove(int position, float value);

    /**
     * Called before opening the item
     * @param position
     */
    void onStartOpen(int position, int action, boolean right);

    /**
     * Called after opening the item
     * @param position
     * @param toRight
     */
    void onOpened(int position, boolean toRight);

    /**
     * If opened, called before closing the item
     * @param position
     */
    void onStartClose(int position, boolean right);

    /**
     * If opened, called after closing the item
     * @param position
     * @param fromRight
     */
    void onClosed(int position, boolean fromRight);

    /**
     * Checks if the list is scrolling, and the moving ended
     */
    void onListChanged();

    /**
     * Called before dismissing the items
     * @param reverseSortedPositions
     */
    void onDismiss(int[] reverseSortedPositions);

    void onFirstListItem();

    void onLastListItem();
    
    /**
     * If the choice mode is multiple, this action will be performed on choice changed
     * @param position
     * @param selected
     */
    void onChoiceChanged(int position, boolean selected);

    /**
     * If choice mode is multiple, this action will be perform on choice started
     */
    void onChoiceStarted();

    /**
     * If choice mode is multiple, this action will be perform on choice ended
     */
    void onChoiceEnded();

    /**
     * Called when the swipe mode is changed
     */
    int onChangeSwipeMode(int position);
}
