package tracker.goals_and_dreams.helper;

/**
 * A row holder told when a drag of it starts and when it ends.
 */
public interface ItemTouchHelperViewHolder {

    void onItemSelected();

    void onItemClear();
}
