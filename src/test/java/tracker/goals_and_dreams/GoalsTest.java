package tracker.goals_and_dreams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;

public class GoalsTest extends AppTest {

    @Test
    public void startScreenShowsTitleAndItsButtonOpensMain() {
        Browser browser = open(Browser.class);
        assertEquals(browser.getString(R.string.title_main),
                ((TextView) browser.findViewById(R.id.empty_list_goals_title)).getText().toString());
        assertEquals(browser.getString(R.string.empty_list_goals_subtitle),
                ((TextView) browser.findViewById(R.id.empty_list_goals_add)).getText().toString());
        browser.findViewById(R.id.fab).performClick();
        Main main = follow(browser, Main.class);
        assertTrue(main.findViewById(R.id.container) == null);
    }
}
