/*
 * Robolectric tests of results and of the statistics cards built from them. Goals and results are
 * inserted straight into the database, then Main or Result is opened. The test either drives the
 * Result form (date and time pickers, value, comment, save, delete) or reads the card maps held by
 * each Main page's MyRecyclerAdapter. sketch() turns a page's cards into one string so a whole
 * page can be compared at once, and row() lays out the RecyclerView to reach a bound card's
 * buttons. Dates are yyyymmdd ints throughout, and expected day counts come from LocalDate, so
 * they follow the real clock.
 */
package tracker.goals_and_dreams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.zone.ZoneOffsetTransition;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

import tracker.goals_and_dreams.data.DataBase;
import tracker.goals_and_dreams.data.MyRecyclerAdapter;
import tracker.goals_and_dreams.fragments.FMain;

public class ResultsTest extends AppTest {

    // ---- helpers ----

    private static DataBase base() {
        // Builds a new DataBase on each call; db() supplies the database each method works on.
        return new DataBase(RuntimeEnvironment.getApplication());
    }

    /** A goal named G<code>, created 20240301, through DataBase.insertGoal as Edit does. */
    private static void goal(int code, int type, String period, String value, String all, String unit,
                             int from, int to, int control, String image) {
        // Overloads AppTest's five-argument goal. When from is 0, the cards show the fixed
        // creation date as Goal created; a nonzero from is shown as Goal started.
        base().insertGoal(db(), code, "G" + code, "", 20240301, from, to, control, image, type, period,
                value, all, unit, 0, 0, code + 10000);
    }

    private static void result(int code, int goal, int date, String value) {
        // The time is noon, 43200 seconds after midnight, with no comment and no image.
        result(code, goal, date, 43200, value, "", "");
    }

    private static FMain page(Main main, int n) {
        ViewPager pager = main.findViewById(R.id.container);
        // Switches pages without animation and idles, so the page's fragment and view exist before
        // they are read. The call is qualified as AppTest.page because an unqualified page(main,
        // n) would resolve to this overload and recurse.
        pager.setCurrentItem(n, false);
        idle();
        return (FMain) AppTest.page(main, n);
    }

    private static ArrayList<HashMap<String, Object>> cards(Main main, int n) {
        RecyclerView rv = page(main, n).getView().findViewById(R.id.my_recycler_view);
        // getNewData is the list of maps the adapter binds, one per card, keyed by names such as
        // TYPE, DATE and COUNT.
        return ((MyRecyclerAdapter) rv.getAdapter()).getNewData();
    }

    /** The cards as one line: 1 title, 2:days:overdue, 3:date, 4:date:count:percent:results:days, 5:text, 6, 7, r<code>. */
    private static String sketch(ArrayList<HashMap<String, Object>> cards) {
        StringBuilder s = new StringBuilder();
        for (HashMap<String, Object> c : cards) {
            // Parsing the string form accepts TYPE whether it is stored as a number or as text.
            int type = Integer.parseInt(c.get("TYPE").toString());
            if (s.length() > 0) s.append(" | ");
            switch (type) {
                case 2: s.append("2:").append(c.get("DATE")).append(":").append(c.get("CHANGE_COLOR")); break;
                case 3: s.append("3:").append(c.get("TITLE")).append(":").append(c.get("DATE")); break;
                // A type-4 card with DATE Total, COUNT 2, no PERCENT and both counts 2 prints as
                // 4:Total:2:null:2:2; any missing key prints as null.
                case 4: s.append("4:").append(c.get("DATE")).append(":").append(c.get("COUNT")).append(":")
                        .append(c.get("PERCENT")).append(":").append(c.get("VALUE_ALL_COUNT")).append(":")
                        .append(c.get("VALUE_BY_DATE_COUNT")); break;
                case 5: s.append("5:").append(c.get("LAST")); break;
                // Result cards are type 100 and print as r followed by the result code.
                case 100: s.append("r").append(c.get("ID")); break;
                // Card types whose fields are not compared, such as 1, 6 and 7, print their number
                // only.
                default: s.append(type);
            }
        }
        return s.toString();
    }

    /** The bound view of a card, laid out by the page's RecyclerView. */
    private static View row(Main main, int n, int position) {
        RecyclerView rv = page(main, n).getView().findViewById(R.id.my_recycler_view);
        // There is no real window here, so the list is scrolled, measured and laid out by hand on
        // a 1080×20000 area, tall enough to bind every card in these tests. Without this layout,
        // findViewHolderForAdapterPosition returns null.
        rv.scrollToPosition(position);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 20000);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void pickDate(Result r, int y, int m, int d) {
        r.findViewById(R.id.result_date).performClick();
        ((DatePicker) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialogpicker_date)).updateDate(y, m - 1, d);
        answer(DialogInterface.BUTTON_POSITIVE);
    }

    private static void save(Result r) {
        tap(r.findViewById(R.id.fab));
    }

    private static String text(Result r, int id) {
        return ((TextView) r.findViewById(id)).getText().toString();
    }

    /** A date as the app stores it, yyyymmdd. */
    private static int ymd(LocalDate d) {
        // LocalDate months already run from 1 to 12, so unlike Calendar no shift is needed.
        return d.getYear() * 10000 + d.getMonthValue() * 100 + d.getDayOfMonth();
    }

    private static long overdue(int y, int m, int d) {
        // Positive for a date in the past: the number of days from that date up to today.
        return ChronoUnit.DAYS.between(LocalDate.of(y, m, d), LocalDate.now());
    }

    private static Intent sent(Main main) {
        idle();
        // Sharing starts a chooser. Its EXTRA_INTENT carries the actual SEND intent, which is what
        // this returns.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    // ---- jobs ----

    @Test
    public void addResultFromGoalList() {
        goal(1, 2, "", "", "100", "km", 0, 0, 0, "");
        // This result has code 7 under a goal code with no goal row. The new result is still
        // expected as code 8, so result codes continue past code 7 even though it belongs to
        // another goal.
        result(7, 99, 20240101, "1");
        // timeFormat 0 selects the 12-hour display checked below.
        base().setConstant(db(), "timeFormat", "0");
        Main main = open(Main.class);
        main.findViewById(R.id.fab).performClick();
        Result r = follow(main, Result.class);

        assertEquals("G1", text(r, R.id.result_title));
        TextInputLayout hint = r.findViewById(R.id.result_countable_hint);
        assertEquals(View.VISIBLE, hint.getVisibility());
        // For this goal type the value field is shown, and its hint carries the unit in
        // parentheses.
        assertEquals("Value (km)", hint.getHint().toString());

        pickDate(r, 2024, 3, 15);
        assertEquals("Mar 15, 2024", text(r, R.id.result_date));
        r.findViewById(R.id.result_time).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(14, 5);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("02:05 pm", text(r, R.id.result_time));

        ((TextView) r.findViewById(R.id.result_comment)).setText("run");
        ((TextView) r.findViewById(R.id.result_countable)).setText("2.5");
        save(r);

        assertTrue(r.isFinishing());
        // The time column stores seconds since midnight: 14 * 3600 + 5 * 60 = 50700.
        assertEquals(1, count("SELECT COUNT(*) FROM results WHERE code=8 AND code_goal=1 AND comment='run'"
                + " AND date=20240315 AND time=? AND value='2.5' AND image=''", "" + (14 * 3600 + 5 * 60)));
    }

    @Test
    public void reachingTheTargetMarksTheGoalReadyAndShowsTheFinishedCard() {
        goal(1, 2, "", "", "10", "", 0, 0, 0, "");
        // The 6 already recorded plus the 4 entered reach the target of 10.
        result(1, 1, 20240302, "6");
        Main main = open(Main.class);
        main.findViewById(R.id.fab).performClick();
        Result r = follow(main, Result.class);
        ((TextView) r.findViewById(R.id.result_countable)).setText("4");
        save(r);
        assertEquals(1, count("SELECT is_ready FROM goals WHERE code=1"));

        // back on the goal list, which rebuilds its pages on resume
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        idle();
        ArrayList<HashMap<String, Object>> cards = cards(main, 0);
        // The finished card, type 6, sits right after the title.
        assertEquals(6, cards.get(1).get("TYPE"));
        assertEquals("10 of 10 :100%", cards.get(2).get("COUNT") + ":" + cards.get(2).get("PERCENT"));
    }

    @Test
    public void editAndDeleteAResultFromItsCard() throws Exception {
        goal(1, 0, "", "", "", "", 0, 0, 0, "");
        File img = jpeg("photo3");
        // 36000 seconds is 10:00, which the time field shows below.
        result(3, 1, 20240305, 36000, "2", "old", "photo3");
        Main main = open(Main.class);
        // title, summary, result 3, start
        row(main, 0, 2).findViewById(R.id.view_edit).performClick();
        Result r = follow(main, Result.class);
        assertEquals("old", text(r, R.id.result_comment));
        assertEquals("2", text(r, R.id.result_countable));
        assertEquals("Mar 05, 2024", text(r, R.id.result_date));
        assertEquals("10:00", text(r, R.id.result_time));
        assertEquals(View.VISIBLE, r.findViewById(R.id.result_delete).getVisibility());

        ((TextView) r.findViewById(R.id.result_comment)).setText("new");
        ((TextView) r.findViewById(R.id.result_countable)).setText("5");
        save(r);
        // Editing keeps the date, time and image and replaces only the comment and the value.
        assertEquals(1, count("SELECT COUNT(*) FROM results WHERE code=3 AND comment='new' AND value='5'"
                + " AND date=20240305 AND time=36000 AND image='photo3'"));

        row(main, 0, 2).findViewById(R.id.view_edit).performClick();
        r = follow(main, Result.class);
        r.findViewById(R.id.result_delete).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, count("SELECT COUNT(*) FROM results"));
        // Deleting the result also removes its picture file.
        assertFalse(img.exists());
    }

    @Test
    public void statisticsCardsForEachCountableType() {
        // flat list (type 0): no target, sum only
        goal(1, 0, "", "", "", "", 0, 0, 0, "");
        result(11, 1, 20240305, "2");
        // An empty value still counts as a result, just without an amount.
        result(12, 1, 20240303, "");
        // by month (type 2), finish 20240430 passed
        goal(2, 2, "", "10", "30", "km", 20240101, 20240430, 0, "");
        result(21, 2, 20240105, "4");
        result(22, 2, 20240110, "6");
        result(23, 2, 20240320, "5");
        // by week (type 3), Monday weeks
        goal(3, 3, "", "4", "", "", 20240304, 20240331, 0, "");
        result(31, 3, 20240313, "2");
        result(32, 3, 20240311, "3");
        result(33, 3, 20240328, "1");
        // by date (type 4)
        goal(4, 4, "", "3", "6", "", 20240301, 0, 0, "");
        result(41, 4, 20240305, 100, "1", "", "");
        result(42, 4, 20240305, 200, "2", "", "");
        result(43, 4, 20240307, "");
        // by day (type 5) on Mon, Wed, Fri; 20240309 is a Saturday
        goal(5, 5, "0,2,4", "1", "", "", 20240304, 20240310, 0, "");
        result(51, 5, 20240306, "1");
        result(52, 5, 20240309, "1");
        // no results yet
        goal(6, 2, "", "", "", "", 0, 0, 0, "");
        paid(); // the free tier lists only the first goal

        Main main = open(Main.class);
        // The flat list shows a total card with the sum 2 and no percent, then its results newest
        // first.
        assertEquals("1 | 4:Total:2:null:2:2 | r11 | r12 | 3:Goal created:Mar 01, 2024", sketch(cards(main, 0)));
        // an empty value counts 1 on its weekday (Sunday 3 Mar), a value its amount (Tuesday 5 Mar)
        assertEquals("{0=0.0, 1=2.0, 2=0.0, 3=0.0, 4=0.0, 5=0.0, 6=1.0}", cards(main, 0).get(1).get("CHART_DATA").toString());
        // Months give 4 + 6 = 10 of 10 (100%) and 5 of 10 (50%), and the total 15 of 30 is 50%.
        // Each month without results gets its own No results card. The type-2 card carries the
        // days since the passed finish, with overdue flag 1.
        assertEquals("1 | 2:" + overdue(2024, 4, 30) + ":1 | 4:Total:15 of 30 km:50%:3:3"
                + " | 5:No results for 1 month | 4:March 2024:5 of 10 km:50%:1:1 | r23"
                + " | 5:No results for 1 month | 4:January 2024:10 of 10 km:100%:2:2 | r22 | r21"
                + " | 3:Goal started:Jan 01, 2024", sketch(cards(main, 1)));
        HashMap<String, Object> weekTotal = cards(main, 2).get(2);
        assertEquals("{0=3.0, 1=0.0, 2=2.0, 3=1.0, 4=0.0, 5=0.0, 6=0.0}", weekTotal.get("CHART_DATA").toString());
        assertEquals(true, weekTotal.get("CHART_FIRST"));
        // Weeks start on Monday by default. Two results in one week sum to 5 of 4, which is 125%,
        // and a single result of 1 gives 25%. Week cards are dated by their last day.
        assertEquals("1 | 2:" + overdue(2024, 3, 31) + ":1 | 4:Total:6:null:3:3"
                + " | 4:Mar 31, 2024:1 of 4 :25%:1:1 | r33 | 5:No results for 1 week"
                + " | 4:Mar 17, 2024:5 of 4 :125%:2:2 | r31 | r32 | 5:No results for 1 week"
                + " | 3:Goal started:Mar 04, 2024", sketch(cards(main, 2)));
        // Same-day results of 1 and 2 make 3 of 3 (100%). The day with an empty value counts 0 of
        // 3, and the total is 3 of 6.
        assertEquals("1 | 4:Total:3 of 6 :50%:3:2 | 4:Mar 07, 2024:0 of 3 :0%:1:0 | r43"
                + " | 4:Mar 05, 2024:3 of 3 :100%:2:0 | r42 | r41 | 3:Goal started:Mar 01, 2024", sketch(cards(main, 3)));
        assertEquals("1 | 2:" + overdue(2024, 3, 10) + ":1 | 4:Total:2:null:2:2"
                + " | 4:Mar 09, 2024:1 of 1 :100%:1:0 | r52 | 5:No results for 1 day"
                + " | 4:Mar 06, 2024:1 of 1 :100%:1:0 | r51 | 5:No results for 1 day"
                + " | 3:Goal started:Mar 04, 2024", sketch(cards(main, 4)));
        // A result on a day outside the planned weekdays is still counted, and its card is
        // described as not planned.
        assertEquals("Not a planned day", cards(main, 4).get(3).get("DESCRIPTION"));
        // A goal without results shows card 7 between the title and the created card.
        assertEquals("1 | 7 | 3:Goal created:Mar 01, 2024", sketch(cards(main, 5)));
    }

    @Test
    public void shareTheGoalAndAResultFromItsCard() throws Exception {
        goal(1, 2, "", "", "10", "km", 0, 20240401, 0, "goal1");
        jpeg("goal1");
        jpeg("res5");
        result(5, 1, 20240305, 36000, "3", "first run", "res5");
        result(6, 1, 20240302, "");
        Main main = open(Main.class);
        // Both share texts end with the goal's dates and the app line.
        String dates = "Start date: Mar 01, 2024\nFinish date: Apr 01, 2024\n\nTracked with the Goals and Dreams app";

        shadowOf(main).clickMenuItem(R.id.menu_share);
        Intent send = sent(main);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Progress sums the 3 and the empty value to 3 of 10 km, while results added and days with
        // results both count 2.
        assertEquals("Goal: \"G1\"\n\nProgress: 3 of 10 km\nResults added: 2\nDays with results: 2\n" + dates,
                send.getStringExtra(Intent.EXTRA_TEXT));
        // The goal's picture goes out as a content URI from the share provider, with .jpg added to
        // the stored name.
        assertEquals(Uri.parse("content://tracker.goals_and_dreams.provider.share/images/goal1.jpg"),
                send.getParcelableExtra(Intent.EXTRA_STREAM));

        // title, overdue, summary, empty April, March, result 5, result 6, start
        row(main, 0, 5).findViewById(R.id.view_share).performClick();
        send = sent(main);
        assertEquals("Result: 3 (km)\nfirst run\nAdded: Mar 05, 2024 10:00\n\nGoal: \"G1\"\n" + dates,
                send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Uri.parse("content://tracker.goals_and_dreams.provider.share/images/res5.jpg"),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void tappingAResultPhotoOpensItThroughTheShareProvider() throws Exception {
        goal(1, 0, "", "", "", "", 0, 0, 0, "");
        jpeg("pic");
        result(1, 1, 20240305, 36000, "", "", "pic");
        Main main = open(Main.class);
        tap(row(main, 0, 2).findViewById(R.id.image));
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("content://tracker.goals_and_dreams.provider.share/images/pic.jpg"), view.getData());
        assertEquals("image/jpg", view.getType());
        // The grant flag lets the opened app read the content URI.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    // ---- rules ----

    @Test
    public void dateWindowRefusesResultsOutsideTheGoalsPeriod() {
        goal(1, 0, "", "", "", "", 20240310, 20240320, 1, "");
        goal(2, 0, "", "", "", "", 0, 0, 1, "");
        // Goal 1 accepts both its from day and its to day and refuses the day before and the day
        // after. Goal 2 has no window, so only its creation day bounds it from below, and a far
        // future date is accepted.
        int[][] tries = {{1, 20240309}, {1, 20240310}, {1, 20240321}, {1, 20240320}, {2, 20240229}, {2, 20240301}, {2, 20991231}};
        boolean[] saved = {false, true, false, true, false, true, true};
        for (int i = 0; i < tries.length; i++) {
            Result r = open(Result.class, tries[i][0], 0);
            assertEquals(View.GONE, r.findViewById(R.id.result_countable_hint).getVisibility());
            int d = tries[i][1];
            // Splits yyyymmdd: d / 10000 is the year, d / 100 % 100 the month and d % 100 the day.
            pickDate(r, d / 10000, d / 100 % 100, d % 100);
            save(r);
            assertEquals("date " + d, saved[i] ? 1 : 0,
                    count("SELECT COUNT(*) FROM results WHERE date=?", "" + d));
            // A refused date keeps the form open and shows the overflow toast instead of saving.
            assertEquals(saved[i], r.isFinishing());
            if (!saved[i]) assertEquals(r.getString(R.string.days_control_overflow), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void valuesThatAreNotAPositiveNumberAreSavedEmpty() {
        goal(1, 2, "", "", "", "", 0, 0, 0, "");
        // Non-numbers, zero and negatives are stored as an empty value, while 0.5 is kept as
        // typed. With no earlier results, the five saves get codes 1 to 5 in order.
        String[] typed = {"abc", "0", "-2", "", "0.5"};
        for (int i = 0; i < typed.length; i++) {
            Result r = open(Result.class, 1, 0);
            ((TextView) r.findViewById(R.id.result_countable)).setText(typed[i]);
            save(r);
            assertEquals(typed[i], i == 4 ? "0.5" : "", column("SELECT value FROM results WHERE code=?", "" + (i + 1)));
        }
    }

    @Test
    public void readinessUsesTheValueForType1AndTheTotalOtherwise() {
        goal(1, 1, "", "5", "20", "", 0, 0, 0, "");   // target 5
        goal(2, 2, "", "5", "20", "", 0, 0, 0, "");   // target 20
        goal(3, 2, "", "5", "", "", 0, 0, 0, "");     // no target
        for (int g = 1; g <= 3; g++) {
            Result r = open(Result.class, g, 0);
            ((TextView) r.findViewById(R.id.result_countable)).setText("5");
            save(r);
        }
        // Type 1 compares the single value with the goal's value field, so 5 meets 5. Type 2
        // compares the running total with the all field, and 5 falls short of 20. A goal without
        // an all value does not become ready.
        assertEquals(1, count("SELECT is_ready FROM goals WHERE code=1"));
        assertEquals(0, count("SELECT is_ready FROM goals WHERE code=2"));
        assertEquals(0, count("SELECT is_ready FROM goals WHERE code=3"));
    }

    @Test
    public void weeksFollowTheStartOfWeekSettingPercentHandlesFractionsAndDaysLeft() {
        // startOfWeekday 0 makes weeks run from Sunday to Saturday.
        base().setConstant(db(), "startOfWeekday", "0");
        goal(1, 3, "", "4", "", "", 20240304, 20240331, 0, "");
        result(1, 1, 20240313, "2");
        result(2, 1, 20240311, "3");
        result(3, 1, 20240328, "1");
        goal(2, 0, "", "", "8", "", 0, 0, 0, "");
        result(4, 2, 20240302, "2.5");
        result(5, 2, 20240303, "9.25");
        LocalDate finish = LocalDate.now().plusDays(10);
        goal(3, 0, "", "", "", "", 0, ymd(finish), 0, "");
        paid();
        Main main = open(Main.class);
        // Sunday weeks: 24..30 Mar, 10..16 Mar; empty 31 Mar.., 17..23 and 3..9 Mar
        assertEquals("1 | 2:" + overdue(2024, 3, 31) + ":1 | 4:Total:6:null:3:3 | 5:No results for 1 week"
                + " | 4:Mar 30, 2024:1 of 4 :25%:1:1 | r3 | 5:No results for 1 week"
                + " | 4:Mar 16, 2024:5 of 4 :125%:2:2 | r1 | r2 | 5:No results for 1 week"
                + " | 3:Goal started:Mar 04, 2024", sketch(cards(main, 0)));
        // Once weeks start on Sunday, CHART_FIRST is false and the chart's first column is Sunday.
        assertEquals(false, cards(main, 0).get(2).get("CHART_FIRST"));
        assertEquals("Sun", ((java.util.List<?>) cards(main, 0).get(2).get("CHART_COLUMNS")).get(0));
        HashMap<String, Object> total = cards(main, 1).get(1);
        // 2.5 + 9.25 = 11.75 against 8.0 is 146.875%, shown as 146%.
        assertEquals("11.75 of 8.0 :146%", total.get("COUNT") + ":" + total.get("PERCENT"));
        // Past the target, the progress split reads 100 on the left and 0 on the right.
        assertEquals(100, total.get("COUNTABLE_LEFT"));
        assertEquals(0, total.get("COUNTABLE_RIGHT"));
        // A finish 10 days ahead shows 10 days, with overdue flag 0.
        assertEquals("1 | 2:10:0 | 7 | 3:Goal created:Mar 01, 2024", sketch(cards(main, 2)));
    }

    @Test
    public void daysLeftAndOverdueCountCalendarDaysAcrossASpringForward() {
        // On a spring-forward night in London a local day lasts 23 hours, yet day counts must
        // still step by calendar days.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/London"));   // AppTest.closeScreens restores it
        ZoneId london = ZoneId.of("Europe/London");
        LocalDate today = LocalDate.now(london);
        // after lies just past the next clock change and before just ahead of the last one, so
        // each span crosses a shortened day.
        LocalDate after = springForward(london, true).plusDays(1), before = springForward(london, false).minusDays(1);
        goal(1, 0, "", "", "", "", 0, ymd(after), 0, "");
        goal(2, 0, "", "", "", "", 0, ymd(before), 0, "");
        paid();
        Main main = open(Main.class);
        // The expected counts use ChronoUnit.DAYS on LocalDate, which ignores clock changes.
        assertEquals("1 | 2:" + ChronoUnit.DAYS.between(today, after) + ":0 | 7 | 3:Goal created:Mar 01, 2024", sketch(cards(main, 0)));
        assertEquals("1 | 2:" + ChronoUnit.DAYS.between(before, today) + ":1 | 7 | 3:Goal created:Mar 01, 2024", sketch(cards(main, 1)));
    }

    /** The local date of the next (or the last) change that puts the zone's clocks forward. */
    private static LocalDate springForward(ZoneId zone, boolean next) {
        // Walks transitions from now, forward or backward, until it reaches a gap, where clocks go
        // forward; overlaps are skipped. getDateTimeBefore is the local time just before the jump,
        // so its date is the day of the change.
        Instant at = Instant.now();
        ZoneOffsetTransition t;
        do {
            t = next ? zone.getRules().nextTransition(at) : zone.getRules().previousTransition(at);
            at = t.getInstant();
        } while (!t.isGap());
        return t.getDateTimeBefore().toLocalDate();
    }
}
