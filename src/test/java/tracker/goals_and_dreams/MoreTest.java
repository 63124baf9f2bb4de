/*
 * Tests the More screen's settings switches, backup export and import, goal sorting, advice,
 * archive, and the support and policy rows. Every test reaches More from a directly opened Main.
 * Rows are found in FMore's RecyclerView either by tag, which is the row id as text, or by their
 * title; desc reads the text beside a row. The tall screen qualifier lets the RecyclerView lay out
 * every row at once, which row, rowTitled and the advice child count rely on. dump turns a table
 * into text so the rows before and after an import can be compared.
 */
package tracker.goals_and_dreams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** The More screen's jobs, each started from Main's menu "more" and driven by tapping FMore's rows. */
@Config(qualifiers = "w400dp-h3000dp")
public class MoreTest extends AppTest {

    /**
     * Granted to the application and passed in the permission result, so the export and import
     * code sees both storage permissions.
     */
    private static final String[] STORAGE =
            {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Test
    public void settingsSwitchesWriteConstantsAndChangeWhatAppShows() {
        // Type 3 is the goal whose week card and weekday spinner the start-of-week setting
        // changes.
        goal(1, "Run", 3, "1", "0");
        // The time is in seconds of the day: 49500 = 13 × 3600 + 45 × 60, that is 13:45, shown as
        // 01:45 pm once the 12-hour format is on.
        result(5, 1, 20260311, 49500, "2", "c1", "");
        More more = more();
        // Each tap toggles one switch row and writes its constant at once; the three asserts read
        // the constants right after.
        tap(rowTitled(more, R.string.settings_start_date));
        tap(rowTitled(more, R.string.settings_time_format));
        tap(rowTitled(more, R.string.settings_remember_last_result));
        assertEquals("0", constant("startOfWeekday"));
        assertEquals("0", constant("timeFormat"));
        assertEquals("1", constant("rememberLastResult"));

        // Back from More starts Main, and follow checks that it does.
        more.onBackPressed();
        Main main = follow(more, Main.class);
        List<String> shown = texts(main.findViewById(R.id.container));
        assertTrue(shown.toString(), shown.contains("01:45 pm"));      // 12-hour result time
        assertTrue(shown.toString(), shown.contains("Mar 14, 2026"));  // week card ends on Saturday

        main.findViewById(R.id.fab).performClick();
        Result result = follow(main, Result.class);
        // With rememberLastResult on, the Result screen is filled with the last result's comment
        // and value.
        assertEquals("c1", ((TextView) result.findViewById(R.id.result_comment)).getText().toString());
        assertEquals("2", ((TextView) result.findViewById(R.id.result_countable)).getText().toString());

        shadowOf(main).clickMenuItem(R.id.menu_edit);
        Edit edit = follow(main, Edit.class);
        ((ViewPager) edit.findViewById(R.id.container)).setCurrentItem(3);
        idle();
        // With startOfWeekday at 0, the weekday list begins with Sunday.
        Spinner days = edit.findViewById(R.id.edit_countable_period1);
        assertTrue(days.getSelectedItem().toString(), days.getSelectedItem().toString().startsWith("Sun"));
    }

    @Test
    public void exportAfterPermissionWritesBackupFolder() throws IOException {
        goal(1, "Run", 1, "5", "0");
        jpeg("a");
        More more = more();
        // Row 1's description shows the backup folder under external storage.
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath() + "/GoalsAndDreams/backup",
                desc(more, 1));

        tap(row(more, 1));
        answer(AlertDialog.BUTTON_POSITIVE);                      // about the storage permission
        // The explanation dialog's OK asks for the storage permissions; index 1 of the request is
        // the write permission.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(more).getLastRequestedPermission().requestedPermissions[1]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        // Robolectric records the request but does not answer it, so the result is delivered by
        // hand after the grant.
        more.onRequestPermissionsResult(200, STORAGE,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        idle();
        assertEquals(more.getString(R.string.export_question), latestTitle());
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(more.getString(R.string.export_success), ShadowToast.getTextOfLatestToast());
        // Export writes the three data files and copies each stored photo into backup/images.
        for (String name : new String[]{"Goals", "Results", "Info", "images/a.jpg"}) {
            assertTrue(name, new File(storage("/backup"), name).exists());
        }
    }

    @Test
    public void importRestoresTheExportedRowsAndImages() throws IOException {
        // Granting before the export skips the permission explanation, so a single answer (the
        // export question) follows the tap.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        goal(1, "Run", 4, "5", "20");
        goal(2, "Read", 0, "", "");
        // An archived goal with a changed sort, a decimal value and a comment with an apostrophe
        // all have to come back unchanged.
        db().execSQL("UPDATE goals SET is_archive=1, sort=7 WHERE code=2");
        result(5, 1, 20260311, 49500, "2.5", "it's done", "a");
        jpeg("a");
        // The tables are captured before the export and compared after the import.
        String goals = dump("goals"), results = dump("results");
        More more = more();
        tap(row(more, 1));
        answer(AlertDialog.BUTTON_POSITIVE);

        db().execSQL("DELETE FROM goals");
        db().execSQL("DELETE FROM results");
        // The photo is deleted too, so its return proves the import copies images back.
        assertTrue(stored("a").delete());
        assertEquals(more.getDateFormat(more.getNowDate()),                 // date of the last backup
                desc(more, 2));
        tap(row(more, 2));
        assertEquals(more.getString(R.string.import_question), latestTitle());
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(more.getString(R.string.import_success), ShadowToast.getTextOfLatestToast());
        assertEquals(goals, dump("goals"));
        assertEquals(results, dump("results"));
        assertTrue(stored("a").exists());
    }

    @Test
    public void importWithoutABackupOrFromABrokenOneFailsAndKeepsTheRows() throws IOException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        goal(1, "Run", 1, "5", "0");
        result(5, 1, 20260311, 49500, "2", "", "");
        String goals = dump("goals"), results = dump("results");
        More more = more();
        // With no export made, row 2 shows the empty last-backup text.
        assertEquals(more.getString(R.string.settings_sync_last_backup_empty),
                desc(more, 2));
        tap(row(more, 2));
        answer(AlertDialog.BUTTON_POSITIVE);
        // Import with no backup folder fails and leaves the seeded rows in place.
        assertEquals(more.getString(R.string.import_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(goals, dump("goals"));

        File backup = new File(storage("/backup"));
        // mkdirs succeeding shows that the backup folder did not exist during the first import.
        assertTrue(backup.mkdirs());
        try (FileWriter out = new FileWriter(new File(backup, "Goals"))) {
            out.write("{\"0\":\"{\\\"code\\\":\\\"two\\\"}\"}");      // a code that is not a number
        }
        tap(row(more, 2));
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(more.getString(R.string.import_failed), ShadowToast.getTextOfLatestToast());
        // The broken Goals file fails the import, and neither table is changed.
        assertEquals(goals, dump("goals"));
        assertEquals(results, dump("results"));
    }

    @Test
    public void sortListsActiveGoalsAndADragSavesTheOrderMainShows() throws Exception {
        More more = more();
        tap(row(more, 3));
        MoreSort empty = follow(more, MoreSort.class);
        // With no goals, MoreSort shows its empty title.
        assertEquals(View.VISIBLE, empty.findViewById(R.id.empty_list_goals_title).getVisibility());

        // paid() as in GoalsTest's free-tier test, where Main without it shows only one goal.
        paid();
        goal(1, "A", 0, "", "");
        goal(2, "B", 0, "", "");
        goal(3, "C", 0, "", "");
        goal(4, "Old", 0, "", "");
        db().execSQL("UPDATE goals SET is_archive=1 WHERE code=4");
        tap(row(more, 3));
        MoreSort sort = follow(more, MoreSort.class);
        RecyclerView list = sort.findViewById(R.id.my_recycler_view);
        // Only active goals are listed, so Old is left out. texts collects each visible TextView,
        // so each row shows only its name.
        assertEquals("[A, B, C]", texts(list).toString());
        assertNotNull(list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.view_sort));

        // C's handle is pressed and C is dragged over B and A, through the callback FMoreSort attached.
        RecyclerView.ViewHolder dragged = list.findViewHolderForAdapterPosition(2);
        // Pressing the handle starts the drag through OnStartDragListener, because the callback
        // turns long-press dragging off.
        dragged.itemView.findViewById(R.id.view_sort)
                .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // ItemTouchHelper keeps its callback private, so reflection reads it. attachToRecyclerView
        // adds the helper as the list's item decoration 0.
        Field field = ItemTouchHelper.class.getDeclaredField("mCallback");
        field.setAccessible(true);
        ItemTouchHelper.Callback callback = (ItemTouchHelper.Callback) field.get(list.getItemDecorationAt(0));
        // onMove passes adapter positions to onItemMove: 2 to 1, then 1 to 0 once the dragged
        // holder's position has been updated, which gives the order C, A, B.
        assertTrue(callback.onMove(list, dragged, list.findViewHolderForAdapterPosition(1)));
        assertTrue(callback.onMove(list, dragged, list.findViewHolderForAdapterPosition(0)));
        callback.clearView(list, dragged);          // the drag ends
        // clearView runs the holder's onItemClear, which saves the new order: C, now first, holds
        // sort 100 and B, now last, holds 300.
        assertEquals(100, count("SELECT sort FROM goals WHERE code=3"));
        assertEquals(300, count("SELECT sort FROM goals WHERE code=2"));

        Main main = open(Main.class);
        // Main reads the saved order, so its goal list follows codes 3, 1, 2.
        assertEquals("[3, 1, 2]", ids(main.arGoals));
    }

    @Test
    public void adviceListsEightItems() {
        More more = more();
        tap(row(more, 10));
        MoreAdvice advice = follow(more, MoreAdvice.class);
        RecyclerView list = advice.findViewById(R.id.my_recycler_view);
        assertEquals(8, list.getAdapter().getItemCount());
        // All eight rows are laid out at once, thanks to the tall screen.
        assertEquals(8, list.getChildCount());
        List<String> shown = texts(list);
        assertTrue(shown.contains(advice.getString(R.string.advice_title_1)));
        assertTrue(shown.contains(advice.getString(R.string.advice_title_last)));
        // The last advice item has no image, so its image view is gone.
        assertEquals(View.GONE, list.getChildAt(7).findViewById(R.id.image).getVisibility());
    }

    @Test
    public void archiveShowsArchivedGoalsWithoutFab() {
        More more = more();
        tap(row(more, 11));
        MoreArchive none = follow(more, MoreArchive.class);
        assertEquals(none.getString(R.string.empty_archive),
                ((TextView) none.findViewById(R.id.empty_list_goals_title)).getText().toString());

        goal(1, "Live", 0, "", "");
        goal(2, "Old", 0, "", "");
        goal(3, "Older", 0, "", "");
        db().execSQL("UPDATE goals SET is_archive=1 WHERE code>1");
        tap(row(more, 11));
        MoreArchive archive = follow(more, MoreArchive.class);
        // The archive screen's title is the archive menu title.
        assertEquals(archive.getString(R.string.menu_archive), archive.getSupportActionBar().getTitle());
        // Only the two archived goals get pages; the active goal 1 does not.
        assertEquals(2, ((ViewPager) archive.findViewById(R.id.container)).getAdapter().getCount());
        FloatingActionButton fab = archive.findViewById(R.id.fab);
        assertFalse(fab.isOrWillBeShown());
        tap(archive.findViewById(R.id.swipe_hint));       // dismiss the swipe hint
        // Unlike Main, dismissing the hint here does not bring the FAB back.
        assertFalse(fab.isOrWillBeShown());
    }

    @Test
    public void supportMailPolicyPageAndBackToMain() {
        More more = more();
        tap(row(more, 8));
        // The support row sends an ACTION_SEND wrapped in a chooser; the mail text includes the
        // device model.
        Intent chooser = shadowOf(more).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(more.getString(R.string.support_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Device " + Build.MODEL));

        tap(row(more, 12));
        Intent web = shadowOf(more).getNextStartedActivity();
        // The policy row opens its page with ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://privacy.example/policy.txt", web.getDataString());

        more.onBackPressed();
        follow(more, Main.class);
    }

    // --- helpers ---

    /** Main, then its menu "more". */
    private More more() {
        // Main is opened directly, not through Browser, then its more menu item starts More.
        Main main = open(Main.class);
        shadowOf(main).clickMenuItem(R.id.menu_more);
        return follow(main, More.class);
    }

    /** The click target of the button row with this id (its tag). */
    private static View row(Activity screen, int id) {
        // findViewWithTag searches the whole list, so the row must already be laid out.
        View v = screen.findViewById(R.id.my_recycler_view).findViewWithTag(Integer.toString(id));
        assertNotNull("no row " + id, v);
        return v;
    }

    private static String desc(Activity screen, int id) {
        // The description is a sibling of the click target, found through their common parent.
        return ((TextView) ((View) row(screen, id).getParent()).findViewById(R.id.view_desc)).getText().toString();
    }

    /** The click target of the (switch) row with this title. */
    private static View rowTitled(Activity screen, int title) {
        RecyclerView list = screen.findViewById(R.id.my_recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.view_title);
            // Titles are compared with the resource text, so a row whose title is not laid out
            // cannot be found.
            if (t != null && t.getText().toString().equals(screen.getString(title))) {
                // Returns the row's switch (view_more), the view the tap toggles.
                return list.getChildAt(i).findViewById(R.id.view_more);
            }
        }
        // Reached only when no laid-out row has this title.
        throw new AssertionError("no row " + screen.getString(title));
    }

    private static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        // Buttons are TextViews too, so their visible text is collected as well.
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
            out.add(((TextView) v).getText().toString());
        }
        // Groups are walked depth first whatever their visibility; only TextViews are filtered by
        // it.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return out;
    }

    private static String ids(List<java.util.HashMap<String, Object>> goals) {
        List<Object> out = new ArrayList<>();
        // Each goal map in Main's list keeps its code under "ID".
        for (java.util.HashMap<String, Object> g : goals) out.add(g.get("ID"));
        return out.toString();
    }

    private static String storage(String dir) {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/GoalsAndDreams" + dir;
    }

    /** Every row of a table but its _id, in a fixed order. */
    private static String dump(String table) {
        StringBuilder out = new StringBuilder();
        // ORDER BY code makes equal tables give equal text, whatever order the rows were inserted
        // in.
        try (Cursor c = db().rawQuery("SELECT * FROM " + table + " ORDER BY code", null)) {
            while (c.moveToNext()) {
                for (int i = 0; i < c.getColumnCount(); i++) {
                    // _id is skipped so only the stored values are compared, not the row ids
                    // SQLite assigns.
                    if (!c.getColumnName(i).equals("_id")) out.append(c.getColumnName(i)).append('=').append(c.getString(i)).append(' ');
                }
                out.append('\n');
            }
        }
        // Fails on an empty table, since comparing two empty dumps would prove nothing.
        assertNotEquals("", out.toString());
        return out.toString();
    }
}
