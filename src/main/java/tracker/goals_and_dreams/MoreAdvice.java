/*
 * Shows the advice screen by reusing the shared settings layout and menu, titling it, and placing
 * an advice fragment in its container.
 */
package tracker.goals_and_dreams;

import android.os.Bundle;

import tracker.goals_and_dreams.fragments.FMoreAdvice;

// Советы
public class MoreAdvice extends MainActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_more);
        showMenu(true);
        setTitle(getString(R.string.settings_advice));
        try {
            // Добавляем вид
            FMoreAdvice iMoreAdvice = new FMoreAdvice();
            // Replace rather than add, so the container holds one advice fragment even when the
            // activity is recreated.
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_more, iMoreAdvice).commit();
        }
        catch(Exception e) {
            toLog("onCreate", e.toString());
        }
    }
}
