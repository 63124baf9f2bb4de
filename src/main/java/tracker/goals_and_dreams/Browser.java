/*
 * Empty-list screen that sets its own title and subtitle text and turns the floating button into a
 * shortcut that opens Main with no extras.
 */
package tracker.goals_and_dreams;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class Browser extends MainActivity {

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_main_empty);

        try {
            TextView
                    titleView = findViewById(R.id.empty_list_goals_title),
                    subtitleView = findViewById(R.id.empty_list_goals_add);

            titleView.setText(getString(R.string.title_main));
            subtitleView.setText(getString(R.string.empty_list_goals_subtitle));

            FloatingActionButton fabBrowser = findViewById(R.id.fab);
            // The shared layout's button gets a different icon here, and its click goes to Main
            // rather than adding a goal.
            fabBrowser.setImageResource(R.drawable.ic_main_browser);
            fabBrowser.setOnClickListener(new View.OnClickListener() {
                public void onClick (View view) {
                    try {
                        toPageExtra(Main.class, null);
                    } catch (Exception e) {
                        toLog("onCreate Click", e.toString());
                    }
                }
            });

            // Passing false to showMenu, unlike Edit, and then setting the title keeps the toolbar
            // in step with the Main screen's caption.
            showMenu(false);
            setTitle(getString(R.string.title_main));
        } catch (Exception e) {
            toLog("onCreate", e.toString());
        }
    }

}
