/*
 * Hosts the goal sorting screen: on each resume it reloads the goals with getGoalList(0) and, if
 * there are any, places a new FMoreSort fragment in the fragment_more container; otherwise it
 * shows the empty-list title.
 */
package tracker.goals_and_dreams;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import tracker.goals_and_dreams.fragments.FMoreSort;

public class MoreSort extends MainActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //заголовок
        setContentView(R.layout.layout_more);
        showMenu(true);
        setTitle(getString(R.string.settings_sort_goals));
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            //Главная
            ArrayList<HashMap<String, Object>> arGoals = getGoalList(0);
            if (arGoals.size() > 0) {
                FMoreSort fragment = new FMoreSort();
                // The fragment is replaced on every resume, so it is rebuilt after the user
                // returns from another screen.
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_more, fragment).commit();
            } else {
                TextView mess_view = findViewById(R.id.empty_list_goals_title);
                mess_view.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            toLog("onResume", e.toString());
        }
    }

}
