package tracker.goals_and_dreams.helper;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Starts a drag by hand, for example from a row's drag handle.
 */
public interface OnStartDragListener {

    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
