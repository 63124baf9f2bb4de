/*
 * Shows the goals that are not archived in a list the user can reorder by dragging, and writes the
 * new order back to the database. onCreateView finds the RecyclerView, then getData reads the
 * goals through the base class's start/fin connection and builds one map per goal with ID, TYPE
 * and TITLE keys. It then creates the adapter and attaches an ItemTouchHelper driven by it. Drag
 * handles reach onStartDrag, and the base class's clickSort later calls sortItems once per item.
 */
package tracker.goals_and_dreams.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

import tracker.goals_and_dreams.R;
import tracker.goals_and_dreams.helper.OnStartDragListener;
import tracker.goals_and_dreams.helper.SimpleItemTouchHelperCallback;

public class FMoreSort
        extends MainFragment
        implements OnStartDragListener {

    ArrayList<HashMap<String, Object>> arData;

    ItemTouchHelper mItemTouchHelper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_main, container, false);

        try {

            mRecyclerView = v.findViewById(R.id.my_recycler_view);
            mRecyclerView.setHasFixedSize(true);

        } catch (Exception e) { toLog("onCreateView", e.toString()); }

        // Runs after mRecyclerView is set, because getData builds the adapter on it; a failed
        // lookup leaves it null, and getData's catch absorbs the error.
        getData();

        return v;
    }

    private void getData(){

        start();

        try {

            arData = new ArrayList<>();
            CURSOR = DB.readGoal(SQL, 0);

            while (CURSOR.moveToNext()) {

                // Archived goals are skipped, so only active ones appear and can be reordered.
                if (CURSOR.getInt(CURSOR.getColumnIndex("is_archive")) == 0) {

                    HashMap<String, Object> hm = new HashMap<>();
                    hm.put("ID", CURSOR.getInt(CURSOR.getColumnIndex("code")));
                    hm.put("TYPE", 300);
                    hm.put("TITLE", CURSOR.getString(CURSOR.getColumnIndex("name")));

                    arData.add(hm);

                }
            }

            // The adapter must exist before the callback, which is built from mAdapter.
            generateRecyclerViewMain(arData, this);

            SimpleItemTouchHelperCallback callback = new SimpleItemTouchHelperCallback(mAdapter);
            mItemTouchHelper = new ItemTouchHelper(callback);
            mItemTouchHelper.attachToRecyclerView(mRecyclerView);

        } catch (Exception e) { toLog("getData", e.toString()); }

        fin();

    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        // Relies on getData having created mItemTouchHelper.
        mItemTouchHelper.startDrag(viewHolder);
    }

    /**
     * clickSort calls this with a goal ID and its new position value. Each call opens and closes its
     * own connection.
     */
    @Override
    public void sortItems(int id, int sort){

        start();

        try {

            DB.sortGoal(SQL, id, sort);

        } catch (Exception e) { toLog("sortItems", e.toString()); }

        fin();

    }

}
