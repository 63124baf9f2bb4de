package tracker.goals_and_dreams.helper;

/**
 * A list adapter whose rows can be moved or dismissed by SimpleItemTouchHelperCallback.
 */
public interface ItemTouchHelperAdapter {

    boolean onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);
}
