/*
 * Robolectric tests of the start screen (Browser), the goal pager (Main) and the goal editor
 * (Edit). Each test seeds goals and results through AppTest's helpers, reaches Main through
 * Browser's button as a launch would, then works Edit's steps by finding views inside its page
 * fragments and saves through its FAB. After that it checks the goals and results tables and what
 * Main shows. Every test starts with no subscription, so more than one goal or any add past the
 * first needs paid(). A page fragment's "page" argument holds the goal code it shows.
 */
package tracker.goals_and_dreams;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.view.Menu;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;

import tracker.goals_and_dreams.data.DataBase;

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
        // With no goals, Main has no ViewPager at all and shows its empty state instead.
        assertTrue(main.findViewById(R.id.container) == null);
    }

    @Test
    public void goalListShowsOnePagePerActiveGoalInSortOrderAndReopensTheShownGoal() {
        // paid() is needed because without a subscription Main shows only the first goal (see the
        // free-tier test).
        paid();
        goal(1, "Read", 0, "", "");
        goal(2, "Run", 0, "", "");
        goal(3, "Old", 0, "", "");
        // The archived goal 3 must not get a page, so the pager below counts two.
        db().execSQL("UPDATE goals SET is_archive = 1 WHERE code = ?", new Object[]{3});
        // With these arguments goal 2 moves ahead of goal 1, which is why page 0 is expected to
        // hold code 2.
        new DataBase(RuntimeEnvironment.getApplication()).sortGoal(db(), 2, 1);

        Main main = mainFromLauncher();
        ViewPager pager = main.findViewById(R.id.container);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(2, page(main, 0).getArguments().getInt("page"));
        assertEquals(1, page(main, 1).getArguments().getInt("page"));
        ImageView img = main.findViewById(R.id.toolbar_img);
        // No image was set on the goals, so the toolbar shows the ic_no_photo placeholder.
        assertEquals(R.drawable.ic_no_photo, shadowOf(img.getDrawable()).getCreatedFromResId());
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        for (int id : new int[]{R.id.menu_add, R.id.menu_edit, R.id.menu_share, R.id.menu_more}) {
            assertTrue(menu.findItem(id).isVisible());
        }
        // While the swipe hint is shown it hides the FAB. Tapping the hint swaps them.
        View hint = main.findViewById(R.id.swipe_hint), fab = main.findViewById(R.id.fab);
        assertEquals(View.VISIBLE, hint.getVisibility());
        assertNotEquals(View.VISIBLE, fab.getVisibility());
        hint.performClick();
        assertEquals(View.GONE, hint.getVisibility());
        assertEquals(View.VISIBLE, fab.getVisibility());

        // Move to the second page before pausing, so the saved position is 1, not the default 0.
        pager.setCurrentItem(1);
        leave(main);
        // count returns getInt of the first column, so this reads the ShowGoal text as a number
        // and expects the saved pager position 1.
        assertEquals(1, count("SELECT text FROM constants WHERE code = ?", "ShowGoal"));

        // A fresh Main restores that position, and the hint that was dismissed stays hidden.
        Main again = mainFromLauncher();
        assertEquals(1, ((ViewPager) again.findViewById(R.id.container)).getCurrentItem());
        assertEquals(View.GONE, again.findViewById(R.id.swipe_hint).getVisibility());
    }

    @Test
    public void addGoalThroughEveryStepWritesOneRowAndMainShowsIt() {
        Main main = mainFromLauncher();
        // With no goals, Main shows the empty title, and only add and more are offered in the
        // menu; edit and share need a goal.
        assertTrue(main.findViewById(R.id.empty_list_goals_title) != null);
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.menu_add).isVisible() && menu.findItem(R.id.menu_more).isVisible());
        assertFalse(menu.findItem(R.id.menu_edit).isVisible() || menu.findItem(R.id.menu_share).isVisible());
        main.findViewById(R.id.fab).performClick();
        Edit edit = follow(main, Edit.class);
        // A new goal has four steps. Editing an existing one adds a fifth, with ready, archive and
        // delete.
        assertEquals(4, ((ViewPager) edit.findViewById(R.id.container)).getAdapter().getCount());
        assertNotEquals(View.VISIBLE, edit.findViewById(R.id.fab).getVisibility());
        ((EditText) view(edit, 0, R.id.edit_name)).setText("Swim");
        ((EditText) view(edit, 0, R.id.edit_desc)).setText("In the sea");
        // Accepting the from-date dialog unchanged stores today, which is why date_from is
        // compared to edit.getNowDate().
        tap(view(edit, 2, R.id.edit_date_from_check));
        answer(BUTTON_POSITIVE);
        tap(view(edit, 2, R.id.edit_date_to_check));
        ((DatePicker) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialogpicker_date)).updateDate(2030, 0, 15);
        answer(BUTTON_POSITIVE);
        tap(view(edit, 2, R.id.edit_date_control));
        tap(view(edit, 3, R.id.edit_is_countable));
        Spinner type = view(edit, 3, R.id.edit_countable_type);
        // Spinner position is the stored type minus one: position 4 is stored as countable_type 5,
        // just as type 2 loads at position 1 in the edit test.
        assertEquals(5, type.getAdapter().getCount());
        type.setSelection(4);
        tap(view(edit, 3, R.id.edit_countable_period1));
        // After this one click on item 6 and OK, the stored countable_period is expected to read
        // 0,1,2,3,4,5.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(6);
        answer(BUTTON_POSITIVE);
        ((EditText) view(edit, 3, R.id.edit_countable_value)).setText("2");
        ((EditText) view(edit, 3, R.id.edit_countable_unit_value)).setText("km");
        ((EditText) view(edit, 3, R.id.edit_countable_all_value)).setText("100");
        save(edit);

        Main shown = follow(edit, Main.class);
        try (Cursor c = db().rawQuery("SELECT * FROM goals", null)) {
            assertEquals(1, c.getCount());
            c.moveToNext();
            assertEquals(1, c.getInt(c.getColumnIndexOrThrow("code")));
            // The first goal gets code 1, and its sort is code + 10000, which gives 10001.
            assertEquals(10001, c.getInt(c.getColumnIndexOrThrow("sort")));
            assertEquals("Swim", c.getString(c.getColumnIndexOrThrow("name")));
            assertEquals("In the sea", c.getString(c.getColumnIndexOrThrow("description")));
            assertEquals(edit.getNowDate(), c.getInt(c.getColumnIndexOrThrow("date_from")));
            assertEquals(20300115, c.getInt(c.getColumnIndexOrThrow("date_to")));
            assertEquals(1, c.getInt(c.getColumnIndexOrThrow("date_control")));
            assertEquals(5, c.getInt(c.getColumnIndexOrThrow("countable_type")));
            assertEquals("0,1,2,3,4,5", c.getString(c.getColumnIndexOrThrow("countable_period")));
            assertEquals("2", c.getString(c.getColumnIndexOrThrow("countable_value")));
            assertEquals("km", c.getString(c.getColumnIndexOrThrow("countable_unit")));
            assertEquals("100", c.getString(c.getColumnIndexOrThrow("countable_value_all")));
            // No results exist yet, so the goal is saved as not ready.
            assertEquals(0, c.getInt(c.getColumnIndexOrThrow("is_ready")));
        }
        assertEquals(1, ((ViewPager) shown.findViewById(R.id.container)).getAdapter().getCount());
        assertEquals(1, page(shown, 0).getArguments().getInt("page"));
    }

    @Test
    public void freeTierShowsOnlyTheFirstGoalAndAddOffersPremiumUntilPaid() {
        goal(1, "Read", 0, "", "");
        Main main = mainFromLauncher();
        shadowOf(main).clickMenuItem(R.id.menu_add);
        idle();
        // Without a subscription, add starts no screen once a goal exists and shows the premium
        // dialog instead.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(main.getString(R.string.about_premium_title), latestTitle());

        goal(2, "Run", 0, "", "");
        Main twoGoals = mainFromLauncher();
        // Two goals but no subscription still give a single page.
        assertEquals(1, ((ViewPager) twoGoals.findViewById(R.id.container)).getAdapter().getCount());
        paid();
        Main paidMain = mainFromLauncher();
        assertEquals(2, ((ViewPager) paidMain.findViewById(R.id.container)).getAdapter().getCount());
        // The shown page must be goal code 1's neighbour at position 1. leave() then pauses Main
        // so that position is saved before Edit opens.
        paidMain.setPage(1);
        shadowOf(paidMain).clickMenuItem(R.id.menu_add);
        leave(paidMain);
        Edit edit = follow(paidMain, Edit.class);
        ((EditText) view(edit, 0, R.id.edit_name)).setText("Swim");
        save(edit);
        Main shown = follow(edit, Main.class);
        assertEquals(3, ((ViewPager) shown.findViewById(R.id.container)).getAdapter().getCount());
        // After saving the new goal, Main returns to the goal that was on page 1 when add was
        // chosen, not to the new one.
        int before = page(paidMain, 1).getArguments().getInt("page");
        ViewPager pager = shown.findViewById(R.id.container);
        assertEquals(before, page(shown, pager.getCurrentItem()).getArguments().getInt("page"));
    }

    @Test
    public void editGoalLoadsItsFieldsAndSaveUpdatesItAndMarksItReady() {
        goal(1, "Read", 2, "5", "100");
        Main main = mainFromLauncher();
        // Unlike the two-page list above, a single goal leaves the swipe hint hidden.
        assertEquals(View.GONE, main.findViewById(R.id.swipe_hint).getVisibility());
        shadowOf(main).clickMenuItem(R.id.menu_edit);
        Edit edit = follow(main, Edit.class);
        assertEquals(5, ((ViewPager) edit.findViewById(R.id.container)).getAdapter().getCount());
        EditText name = view(edit, 0, R.id.edit_name);
        assertEquals("Read", name.getText().toString());
        assertTrue(((SwitchCompat) view(edit, 3, R.id.edit_is_countable)).isChecked());
        // Stored type 2 loads as spinner position 1.
        assertEquals(1, ((Spinner) view(edit, 3, R.id.edit_countable_type)).getSelectedItemPosition());
        assertEquals("100", ((EditText) view(edit, 3, R.id.edit_countable_all_value)).getText().toString());
        name.setText("Read more");
        // Step 4 only exists when editing. Its ready switch sets is_ready to 1 on save.
        tap(view(edit, 4, R.id.edit_ready));
        save(edit);
        follow(edit, Main.class);
        assertEquals(1, count("SELECT COUNT(*) FROM goals WHERE code = 1 AND name = ? AND countable_type = 2"
                + " AND countable_value_all = '100' AND is_ready = 1 AND is_archive = 0", "Read more"));
    }

    @Test
    public void weekdayGoalWithNoDayChosenLoadsItsValuesAndSaveKeepsThem() {
        goal(1, "Walk", 5, "3", "10");                       // countable_period is empty
        Main main = mainFromLauncher();
        shadowOf(main).clickMenuItem(R.id.menu_edit);
        Edit edit = follow(main, Edit.class);
        assertEquals("3", ((EditText) view(edit, 3, R.id.edit_countable_value)).getText().toString());
        assertEquals("10", ((EditText) view(edit, 3, R.id.edit_countable_all_value)).getText().toString());
        // Saving without changes must keep value and value_all even though no weekday is chosen in
        // countable_period.
        save(edit);
        follow(edit, Main.class);
        assertEquals(1, count("SELECT COUNT(*) FROM goals WHERE countable_type = 5 AND countable_value = '3'"
                + " AND countable_value_all = '10'"));
    }

    @Test
    public void archiveSwitchMovesTheGoalAndSaveReturnsToTheListItWasOpenedFrom() {
        goal(1, "Old", 0, "", "");
        Main main = mainFromLauncher();
        shadowOf(main).clickMenuItem(R.id.menu_edit);
        Edit edit = follow(main, Edit.class);
        // The field id is spelled edit_arhive in the layout, and the test uses it as it stands.
        tap(view(edit, 4, R.id.edit_arhive));
        save(edit);
        // Edit was opened from Main, so save goes back to Main, which now shows the empty state
        // because its only goal is archived.
        Main list = follow(edit, Main.class);
        // count reads the is_archive value itself here, not a number of rows.
        assertEquals(1, count("SELECT is_archive FROM goals WHERE code = 1"));
        assertTrue(list.findViewById(R.id.empty_list_goals_title) != null);

        MoreArchive archive = open(MoreArchive.class);
        shadowOf(archive).clickMenuItem(R.id.menu_edit);
        // Opened from the archive screen, Edit shows the switch on and returns to MoreArchive on
        // save; follow fails if another screen starts.
        Edit again = follow(archive, Edit.class);
        assertTrue(((SwitchCompat) view(again, 4, R.id.edit_arhive)).isChecked());
        save(again);
        follow(again, MoreArchive.class);
    }

    @Test
    public void deleteGoalAfterConfirmRemovesItsResultsAndImages() throws IOException {
        goal(1, "Read", 0, "", "");
        goal(2, "Run", 0, "", "");
        // goal() always stores an empty image, so the goal's photo name is set with raw SQL.
        db().execSQL("UPDATE goals SET image = ? WHERE code = ?", new Object[]{"g1", 1});
        result(1, 1, 20260101, 0, "3", "", "r1");
        result(2, 2, 20260101, 0, "4", "", "");
        Main main = mainFromLauncher();
        shadowOf(main).clickMenuItem(R.id.menu_edit);
        Edit edit = follow(main, Edit.class);
        // Made only now: Robolectric cannot decode a file Uri, so Main must not show the photo.
        File goalImage = jpeg("g1"), resultImage = jpeg("r1");
        // Delete asks first; only the positive answer removes the goal.
        tap(view(edit, 4, R.id.edit_delete));
        answer(BUTTON_POSITIVE);
        Main list = follow(edit, Main.class);
        // The goal's row and its results go, but goal 2's result stays, as do both photo files on
        // disk for neither goal until delete, after which both are gone.
        assertEquals(0, count("SELECT COUNT(*) FROM goals WHERE code = 1"));
        assertEquals(0, count("SELECT COUNT(*) FROM results WHERE code_goal = 1"));
        assertEquals(1, count("SELECT COUNT(*) FROM results WHERE code_goal = 2"));
        assertFalse(goalImage.exists());
        assertFalse(resultImage.exists());
        // With goal 1 gone, the first page now holds goal 2.
        assertEquals(2, page(list, 0).getArguments().getInt("page"));
    }

    @Test
    public void newGoalCodeIsTheHighestCodePlusOne() {
        // paid() lets add start Edit while goals already exist.
        paid();
        goal(3, "Read", 0, "", "");
        goal(7, "Run", 0, "", "");
        // Goal 7 is moved first, so the new code does not come from whichever goal is last in sort
        // order.
        new DataBase(RuntimeEnvironment.getApplication()).sortGoal(db(), 7, 1);
        Main main = mainFromLauncher();
        shadowOf(main).clickMenuItem(R.id.menu_add);
        Edit edit = follow(main, Edit.class);
        ((EditText) view(edit, 0, R.id.edit_name)).setText("Swim");
        save(edit);
        follow(edit, Main.class);
        // The highest code is 7, so the new goal gets 8 and sort 10008.
        assertEquals(1, count("SELECT COUNT(*) FROM goals WHERE code = 8 AND sort = 10008 AND name = ?", "Swim"));
    }

    @Test
    public void saveWithoutNameIsRefusedAndJumpsBackToStepOne() {
        Main main = mainFromLauncher();
        main.findViewById(R.id.fab).performClick();
        Edit edit = follow(main, Edit.class);
        ViewPager pager = edit.findViewById(R.id.container);
        // Save is tried from step 2 to show that a refused save jumps back to step 0, where the
        // name is entered.
        pager.setCurrentItem(2);
        save(edit);
        assertEquals(edit.getString(R.string.need_name), ShadowToast.getTextOfLatestToast());
        assertEquals(0, pager.getCurrentItem());
        assertEquals(0, count("SELECT COUNT(*) FROM goals"));
        // No row is written and no screen is started, so the user stays in Edit.
        assertNull(shadowOf(edit).getNextStartedActivity());
    }

    @Test
    public void saveMarksAOneTargetGoalReadyWhenItsResultsReachTheValue() {
        // Type 1 with value 10. The two results add up to 4 + 6 = 10, which reaches the target.
        goal(1, "Read", 1, "10", "");
        result(1, 1, 20260101, 0, "4", "", "");
        result(2, 1, 20260102, 0, "6", "", "");
        Main main = mainFromLauncher();
        shadowOf(main).clickMenuItem(R.id.menu_edit);
        Edit edit = follow(main, Edit.class);
        save(edit);
        follow(edit, Main.class);
        // The ready switch is never tapped, so is_ready 1 can only come from the results reaching
        // the value on save.
        assertEquals(1, count("SELECT is_ready FROM goals WHERE code = 1"));
    }

    /**
     * Main reached the way a launch reaches it: Browser first, then its FAB. follow checks that
     * Main is the started screen.
     */
    private Main mainFromLauncher() {
        Browser browser = open(Browser.class);
        browser.findViewById(R.id.fab).performClick();
        return follow(browser, Main.class);
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T view(Edit edit, int step, int id) {
        // The page fragment of step n holds the step's layout. The unchecked cast means a wrong
        // view type fails at the caller's assignment, not here.
        return (T) page(edit, step).getView().findViewById(id);
    }

    /** Taps away the swipe hint that hides the FAB on Edit, then the FAB (save). */
    private static void save(Edit edit) {
        tap(edit.findViewById(R.id.swipe_hint));
        // If the FAB is still hidden, save would tap nothing, so this fails first.
        assertEquals(View.VISIBLE, edit.findViewById(R.id.fab).getVisibility());
        tap(edit.findViewById(R.id.fab));
    }

    /** The screen loses the foreground, as when the next screen opens over it. */
    private static void leave(Activity screen) {
        // Pauses the screen outside its controller, so what the screen saves on pause (such as
        // ShowGoal) is written before the next screen reads it. closeScreens still runs pause,
        // stop and destroy later and ignores any RuntimeException.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen);
        idle();
    }
}
