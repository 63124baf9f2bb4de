/*
 * Shows one goal as a list of cards: getData reads the goal and its results through DB, fills
 * myBook with maps whose TYPE key marks the card kind, and passes the list with this fragment to
 * generateRecyclerViewMain. The goal's countable_type chooses the layout: one flat list, or groups
 * by month, week, date or scheduled day, where each group gets a totals card ahead of its result
 * rows and runs of empty months, weeks or days collapse into a single gap card. Dates move between
 * methods as yyyymmdd integers, and the month, week and day walks run from the newest date
 * backwards. The layout methods read the goal fields set by getData and add into sumValueAdd and
 * sumValueCountByDate, which feed the overall summary card inserted near the top, so getData
 * resets them before each rebuild. Row actions and shares read rows back out of myBook and go
 * either to the host's FListener or to a send chooser.
 */
package tracker.goals_and_dreams.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import tracker.goals_and_dreams.MainActivity;
import tracker.goals_and_dreams.R;

public class FMain extends MainFragment {

    /**
     * Host callbacks, set in onAttach by casting the context; stays null when the host does not
     * implement FListener, and setClick and setGallery then throw inside their try and only log.
     */
    FListener eventListener;
    /**
     * Implemented by the host activity: editResult receives the CODE of a tapped result row,
     * parsed from its ID string, and showGallery receives the row's IMG_URI string.
     */
    public interface FListener {
        void editResult(int code);
        void showGallery(String imageUri);
    }

    /**
     * Rows for the recycler, each a map keyed by TYPE: 1 goal header, 2 days-left card, 3 start
     * date, 4 totals (IS_ALL 1 for the overall summary, 0 per period), 5 gap of empty periods, 6
     * finish marker, 7 added when an active goal has no results, 100 one result. Rebuilt from
     * scratch by getData; setShare, shareMain and getDateStartEndSend search it by TYPE.
     */
    ArrayList<HashMap<String, Object>> myBook;
    /**
     * Seven chart colours, one per Monday-based weekday bucket 0 to 6, handed to every enabled
     * chart as CHART_COLORS.
     */
    List<Integer> arDaysColor;

    /**
     * Start of the goal as a yyyymmdd int: the creation date, replaced by date_from when that is
     * set.
     */
    int countableDateFrom = 0;
    /**
     * Finish date as yyyymmdd; 0 means no end, and the range checks treat 0 as open.
     */
    int countableDateTo = 0;
    /**
     * Picks the layout in showStatistics: 0 and 1 flat list, 2 by month, 3 by week, 4 by date, 5
     * by scheduled day.
     */
    int countableType = 0;
    /**
     * Comma-separated Monday-based weekday indexes that isDayInPeriod matches for layout 5, e.g.
     * "0,2,4" for Monday, Wednesday and Friday.
     */
    String countablePeriod = "";
    /**
     * Target for a single period, used by each period totals card.
     */
    float countableValue = 0;
    /**
     * Target for the whole goal, used by the overall summary card; for layout 1 getData copies
     * countableValue into it.
     */
    float countableValueAll = 0;
    /**
     * Unit text added to totals cards, result rows, the progress text and shared text.
     */
    String countableUnit = "";

    /**
     * Goal key from the ARG_PAGE argument; 0 or less makes getData build an empty list.
     */
    int codeGoal = 0;

    /**
     * Goal flags from is_ready and is_archive; either one, together with an end date, stops the
     * month, week and day walks at that end date instead of today.
     */
    Boolean isReady = false;
    Boolean isArchive = false;
    /**
     * Comma-separated weekday labels split into CHART_COLUMNS; the resource is picked in
     * onCreateView to match the week start.
     */
    String arDatesOfWeek = "";
    /**
     * Cached in onCreateView; chooses Monday or Sunday week boundaries, the chart label set and
     * CHART_FIRST.
     */
    Boolean isStartOfWeekdayMonday = true;
    /**
     * Cached in onCreateView and passed to getTimeFormat for each result row.
     */
    Boolean isTimeFormat24 = true;
    /**
     * Results of the goal left after the date_control filter, in the order readResultList gives
     * them; the range code takes the first entry as the newest date and the last as the oldest.
     */
    ArrayList<HashMap<String, Object>> arResults;
    /**
     * Grand total of all values and count of dated days, filled by the layout method and read by
     * getData for the summary card; layout 1 assigns them, the other layouts add to them.
     */
    float sumValueAdd = 0;
    int sumValueCountByDate = 0;

    /**
     * Stores the page value under ARG_PAGE, which onCreateView reads back as the goal key.
     */
    public static FMain newInstance(int page) {
        FMain pageFragment = new FMain();
        Bundle arguments = new Bundle();
        arguments.putInt(ARG_PAGE, page);
        pageFragment.setArguments(arguments);
        return pageFragment;
    }

    /**
     * Sets the listener on each attach; a host that is not an FListener makes the cast throw,
     * which is logged and leaves the listener null.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            eventListener = (FListener) context;
        } catch (Exception e) {toLog("onAttach", e.toString());}
    }

    /**
     * Only below API 23 does this overload set the listener, so on newer levels the Context
     * overload above is the one that assigns it.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                eventListener = (FListener) activity;
            }
        } catch (Exception e) {toLog("onAttach", e.toString());}
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_main, container, false);

        try {
            // The ARG_PAGE argument carries the goal code; 0 loads no goal.
            codeGoal = getArguments().getInt(ARG_PAGE);
            // Preferences are read once per view; week boundaries, the chart label set and time
            // formatting use these cached values rather than asking again.
            isStartOfWeekdayMonday = isStartOfWeekdayMonday();
            isTimeFormat24 = isTimeFormat24();
            arDatesOfWeek = getString(R.string.days_of_week1);
            // A Sunday week start switches to the days_of_week0 labels, so the label set matches
            // the week start passed as CHART_FIRST.
            if (!isStartOfWeekdayMonday) {
                arDatesOfWeek = getString(R.string.days_of_week0);
            }
            arDaysColor = Arrays.asList(
                getResources().getColor(R.color.colorChart1),
                getResources().getColor(R.color.colorChart2),
                getResources().getColor(R.color.colorChart3),
                getResources().getColor(R.color.colorChart4),
                getResources().getColor(R.color.colorChart5),
                getResources().getColor(R.color.colorChart6),
                getResources().getColor(R.color.colorChart7)
            );

            // setHasFixedSize tells the RecyclerView that content changes do not alter its own
            // size, so it can skip a relayout on updates.
            mRecyclerView = view.findViewById(R.id.my_recycler_view);
            mRecyclerView.setHasFixedSize(true);
        } catch (Exception e) {toLog("onCreateView", e.toString());}

        // Called outside the try so the list is still built when a step above threw; if the
        // argument read failed, codeGoal keeps its previous value, 0 on a fresh instance, and the
        // list comes out empty.
        getData();

        return view;
    }

    /**
     * Rebuilds myBook for the current goal and hands it to the recycler, with start() and fin()
     * around the database reads. Steps run in a fixed order: header, finish marker or days-left
     * card, results read and filtered, layout rows from showStatistics, overall summary inserted
     * back near the top, then the start date row. An exception anywhere skips the hand-over, is
     * logged, and still reaches fin().
     */
    public void getData() {
        start();
        try {
            myBook = new ArrayList<>();
            // These are reset on every reload because the statistic methods only ever add to them,
            // and the goal's flags are only ever set below.
            sumValueAdd = 0;
            sumValueCountByDate = 0;
            isReady = false;
            isArchive = false;

            // Without a goal key nothing is added and the recycler receives an empty list.
            if (codeGoal > 0) {
                String name = "";
                String desc = "";
                String dateLabel = getString(R.string.date_create);
                int dateControl = 0;

                CURSOR = DB.readGoal(SQL, codeGoal);
                // Only the first matching row is read; if there is none, name stays empty and no
                // rows are built below.
                if (CURSOR.moveToNext()) {
                    name = CURSOR.getString(CURSOR.getColumnIndex("name"));
                    desc = CURSOR.getString(CURSOR.getColumnIndex("description"));
                    countableDateFrom = CURSOR.getInt(CURSOR.getColumnIndex("date_create"));
                    int dateFrom = CURSOR.getInt(CURSOR.getColumnIndex("date_from"));
                    // A goal with a planned start uses that date and the start label instead of
                    // the creation date, for both the result filter and the start row.
                    if (dateFrom > 0) {
                        countableDateFrom = dateFrom;
                        dateLabel = getString(R.string.date_start);
                    }
                    dateControl = CURSOR.getInt(CURSOR.getColumnIndex("date_control"));
                    countableDateTo = CURSOR.getInt(CURSOR.getColumnIndex("date_to"));
                    countableType = CURSOR.getInt(CURSOR.getColumnIndex("countable_type"));
                    countablePeriod = CURSOR.getString(CURSOR.getColumnIndex("countable_period"));
                    countableValue = CURSOR.getFloat(CURSOR.getColumnIndex("countable_value"));
                    countableValueAll = CURSOR.getFloat(CURSOR.getColumnIndex("countable_value_all"));
                    // Layout 1 keeps no separate overall target, so the summary card measures
                    // against countable_value.
                    if (countableType == 1) {
                        countableValueAll = countableValue;
                    }
                    countableUnit = CURSOR.getString(CURSOR.getColumnIndex("countable_unit"));
                    if (CURSOR.getInt(CURSOR.getColumnIndex("is_ready")) > 0) {
                        isReady = true;
                    }
                    if (CURSOR.getInt(CURSOR.getColumnIndex("is_archive")) > 0) {
                        isArchive = true;
                    }
                }


                // An empty name, including when no goal row was read, leaves myBook empty.
                if (name.length() > 0) {
                    HashMap<String, Object> mapData = new HashMap<>();

                    mapData.put("TYPE", 1);
                    mapData.put("TITLE", name);
                    mapData.put("DESC", desc);
                    myBook.add(mapData);

                    // position of the overall summary card in the list
                    int pos = 1;
                    // A finished goal gets the finish marker right after the header and no
                    // days-left card, so the summary goes to index 2.
                    if (isReady) {
                        showStatisticFinish();
                        pos = 2;
                    } else if (countableDateTo > 0) {
                        int daysLeft;
                        // Both calendars are set to midnight. A clock change between them puts the
                        // difference up to a few hours off whole days, so it is rounded to the
                        // nearest day. A finish of 20240310 seen on 20240307 gives 3.
                        Calendar calendarNow = Calendar.getInstance();
                        calendarNow.set(Calendar.HOUR_OF_DAY, 0);
                        calendarNow.set(Calendar.MINUTE, 0);
                        calendarNow.set(Calendar.SECOND, 0);
                        calendarNow.set(Calendar.MILLISECOND, 0);

                        Calendar calendar = Calendar.getInstance();
                        calendar.set(Calendar.DAY_OF_MONTH, getIntDate(countableDateTo, 0));
                        calendar.set(Calendar.MONTH, getIntDate(countableDateTo, 1) - 1);
                        calendar.set(Calendar.YEAR, getIntDate(countableDateTo, 2));
                        calendar.set(Calendar.HOUR_OF_DAY, 0);
                        calendar.set(Calendar.MINUTE, 0);
                        calendar.set(Calendar.SECOND, 0);
                        calendar.set(Calendar.MILLISECOND, 0);

                        long diff = calendar.getTimeInMillis() - calendarNow.getTimeInMillis();
                        daysLeft = (int) Math.round((double) diff / TimeUnit.DAYS.toMillis(1));

                        String dateFinish = getDateFormat(countableDateTo);
                        String dateFinishText = getString(R.string.days_left_p);
                        int changeColor = 0;
                        // A past finish date switches to the overdue text, shows the day count
                        // without its sign and sets CHANGE_COLOR to 1; on the finish day itself
                        // daysLeft is 0 and keeps the remaining-days text.
                        if (daysLeft < 0) {
                            dateFinishText = getString(R.string.days_left_m);
                            daysLeft = Math.abs(daysLeft);
                            changeColor = 1;
                        }
                        // Archived goals skip the days-left card, and pos then stays at 1 so the
                        // summary follows the header directly.
                        if (!isArchive) {
                            HashMap<String, Object> mapDataFinish = new HashMap<>();
                            mapDataFinish.put("TYPE", 2);
                            mapDataFinish.put("TITLE", dateFinishText);
                            mapDataFinish.put("DATE", daysLeft);
                            mapDataFinish.put("LEFT", dateFinish);
                            mapDataFinish.put("LEFT_DESC", getString(R.string.title_finish));
                            mapDataFinish.put("CHANGE_COLOR", changeColor);
                            mapDataFinish.put("COLOR_TEXT", getResources().getColor(R.color.colorWhite));
                            mapDataFinish.put("COLOR_BG", getResources().getColor(R.color.colorRed));
                            myBook.add(mapDataFinish);

                            pos = 2;
                        }
                    }

                    arResults = new ArrayList<>();
                    HashMap<String, Object> mapResult;
                    mapResult = new HashMap<>();
                    // Every result of the goal is read; the filter below decides which reach
                    // arResults.
                    CURSOR = DB.readResultList(SQL, codeGoal);
                    while (CURSOR.moveToNext()) {
                        mapResult = new HashMap<>();
                        mapResult.put("CODE", CURSOR.getInt(CURSOR.getColumnIndex("code")));
                        mapResult.put("COMMENT", CURSOR.getString(CURSOR.getColumnIndex("comment")));
                        mapResult.put("DATE", CURSOR.getInt(CURSOR.getColumnIndex("date")));
                        mapResult.put("TIME", CURSOR.getInt(CURSOR.getColumnIndex("time")));
                        mapResult.put("VALUE", CURSOR.getString(CURSOR.getColumnIndex("value")));
                        mapResult.put("IMG", CURSOR.getString(CURSOR.getColumnIndex("image")));

                        Boolean isShow = true;
                        // With date_control 1 only results dated from the start date through the
                        // end date are kept, with no upper bound when the end is 0; e.g. start
                        // 20240301 and end 20240331 keep 20240315 and drop 20240229 and 20240401.
                        // Otherwise every result is kept.
                        if (dateControl == 1) {
                            isShow = false;

                            int dateResult = CURSOR.getInt(CURSOR.getColumnIndex("date"));
                            if (countableDateFrom <= dateResult) {
                                if (dateResult <= countableDateTo || countableDateTo == 0) {
                                    isShow = true;
                                }
                            }
                        }
                        if (isShow) {
                            arResults.add(mapResult);
                        }
                    }

                    // The layout rows are built first because that run fills sumValueAdd and
                    // sumValueCountByDate, which the summary card below needs.
                    if (arResults.size() > 0) {
                        showStatistics();

                        // The summary measures the grand total against the overall target and
                        // carries the weekday chart over the whole range; VALUE_ALL_COUNT is the
                        // number of kept results.
                        HashMap<String, Object> mapDataResult = getProgress(sumValueAdd, countableValueAll, chartValuesByDays());
                        mapDataResult.put("TYPE", 4);
                        mapDataResult.put("DATE", getString(R.string.statistic_sum));
                        mapDataResult.put("VALUE_ALL_COUNT", arResults.size());
                        mapDataResult.put("VALUE_BY_DATE_COUNT", sumValueCountByDate);
                        mapDataResult.put("UNIT", countableUnit);
                        mapDataResult.put("COUNT_NUMBER", sumValueAdd);
                        mapDataResult.put("DESCRIPTION", "");
                        mapDataResult.put("IS_ALL", 1);

                        // Inserted at pos rather than appended, so it sits above the layout rows
                        // just added and below the header and any finish or days-left card.
                        myBook.add(pos, mapDataResult);
                    } else if (!isReady && !isArchive) {
                        HashMap<String, Object> mapDataEnty = new HashMap<>();
                        mapDataEnty.put("TYPE", 7);
                        myBook.add(mapDataEnty);
                    }


                    // The start date row is added last, below every layout row.
                    HashMap<String, Object> mapDataStart = new HashMap<>();
                    mapDataStart.put("TYPE", 3);
                    mapDataStart.put("TITLE", dateLabel);
                    mapDataStart.put("DATE", getDateFormat(countableDateFrom));
                    myBook.add(mapDataStart);

                }
            }

            // Hands the list over even when it is empty.
            generateRecyclerViewMain(myBook, this);
        } catch (Exception e) {toLog("getData", e.toString());}
        fin();
    }

    /**
     * Routes to the layout chosen by countable_type; a value outside 0 to 5 adds no rows, and the
     * summary then shows zero totals because getData reset the sums.
     */
    private void showStatistics() {
        try {
            switch (countableType) {
                case 0:
                    showStatistic1();
                    break;
                case 1:
                    showStatistic1();
                    break;
                case 2:
                    showStatistic2();
                    break;
                case 3:
                    showStatistic3();
                    break;
                case 4:
                    showStatistic4();
                    break;
                case 5:
                    showStatistic5();
                    break;
            }
        } catch (Exception e) {toLog("showStatistics", e.toString());}
    }

    /**
     * Flat layout for types 0 and 1: totals over all kept results, then one row per result in
     * arResults order, with no per-period cards. The day count counts changes of date between
     * neighbours, so dates 20240305, 20240305, 20240304 give 2; it equals the number of distinct
     * dates only while results of one date sit together.
     */
    private void showStatistic1() {

        try {
            float allVolue = 0;
            int allCountDate = 0;

            int newDate = 0;
            int prevDate = 0;
            for (int i = 0; i < arResults.size(); i++) {
                // An empty value adds nothing to the total, and an unparsable one adds 0 through
                // getFloatValue.
                if (arResults.get(i).get("VALUE").toString().length() > 0) {
                    float resValue = getFloatValue(arResults.get(i).get("VALUE").toString());
                    allVolue += resValue;
                }

                newDate = Integer.parseInt(arResults.get(i).get("DATE").toString());
                if (prevDate != newDate) {
                    allCountDate++;
                }
                prevDate = newDate;
            }
            // Written straight into the shared sums that the summary card reads.
            sumValueAdd = allVolue;
            sumValueCountByDate = allCountDate;

            for (int j = 0; j < arResults.size(); j++) {
                showStatisticResult(j);
            }

        } catch (Exception e) {toLog("showStatistic1", e.toString());}
    }

    /**
     * Month layout for type 2. It fixes a date range, walks the months from the newest back to the
     * oldest, and for each month with results emits a totals card titled with the month name and
     * year, carrying that month's weekday chart, then that month's result rows. Months with no
     * results inside the counting window are tallied and emitted as one gap card just before the
     * next older month with results, or at the end.
     */
    private void showStatistic2() {
        try {
            int dateRange1 = countableDateFrom;
            int today = getNowDate();
            int dateRange2 = today;
            // A finished or archived goal with an end date stops at that end date; otherwise the
            // range runs to today.
            if ((isReady || isArchive) && countableDateTo > 0) {
                dateRange2 = countableDateTo;
            }
            int dateRangeResultFirst = 0;
            int dateRangeResultLast = 0;
            // The range is widened to take in results outside it, reading the last result as the
            // oldest and the first as the newest.
            if (arResults.size() > 0) {
                dateRangeResultLast = Integer.parseInt(arResults.get(arResults.size() - 1).get("DATE").toString());
                dateRangeResultFirst = Integer.parseInt(arResults.get(0).get("DATE").toString());
                if (dateRangeResultLast < dateRange1) {
                    dateRange1 = dateRangeResultLast;
                }
                if (dateRangeResultFirst > dateRange2) {
                    dateRange2 = dateRangeResultFirst;
                }
            }
            // Moving the lower bound to the first of its month lets the oldest month pass the
            // monthBegin check below, e.g. 20240315 becomes 20240301.
            dateRange1 = getStartMonth(dateRange1);

            // Gap counting is limited to months from the goal's start month up to, but not
            // including, the current month.
            int beforDate = countableDateFrom;
            int nowDate = getStartMonth(today);
            beforDate = getStartMonth(beforDate);

            int emptyMonth = 0;
            for (int y = getIntDate(dateRange2, 2); y >= getIntDate(dateRange1, 2); y--) {
                for (int m = 12; m >= 1; m--) {
                    int monthBegin = getStartMonth(y, m);
                    // Each month is represented by its first day, so 20240301 stands for March
                    // 2024; months outside the range are skipped.
                    if (dateRange1 <= monthBegin && monthBegin <= dateRange2) {

                        ArrayList<Integer> indexResult = new ArrayList<>();
                        HashMap<Integer, Float> valueByDays = getCleanDays();
                        float allVolue = 0;
                        int allCountValue = 0;
                        int allCountDate = 0;
                        int newDate = 0;
                        int prevDate = 0;

                        for (int i = 0; i < arResults.size(); i++) {
                            newDate = Integer.parseInt(arResults.get(i).get("DATE").toString());
                            int year = getIntDate(newDate, 2);

                            // Every kept result is scanned for each month and matched by month and
                            // year, so the work grows with months times results.
                            if (m == getIntDate(newDate, 1) && y == year) {

                                if (arResults.get(i).get("VALUE").toString().length() > 0) {
                                    allVolue += getFloatValue(arResults.get(i).get("VALUE").toString());
                                    sumValueAdd += getFloatValue(arResults.get(i).get("VALUE").toString());
                                }
                                allCountValue++;

                                // Counts date changes between matched neighbours, giving the
                                // month's distinct days while results of one date are adjacent;
                                // the grand count moves with it.
                                if (prevDate != newDate) {
                                    allCountDate++;
                                    sumValueCountByDate++;
                                }

                                indexResult.add(i);

                                // Adds the value to the Monday-based weekday bucket of the
                                // result's date, with an empty value counting 1.
                                int daysInPeriod = getDayOfWeekNumberList(newDate);
                                valueByDays.put(daysInPeriod, getResultsByDaysValue(valueByDays.get(daysInPeriod), arResults.get(i).get("VALUE").toString()));
                                prevDate = newDate;
                            }
                        }


                        if (indexResult.size() > 0) {
                            // Pending empty months lie above this month in the newest-first list,
                            // so their gap card is flushed before the month's own card.
                            if (emptyMonth > 0) {
                                showStatisticLastMonth(emptyMonth);
                                emptyMonth = 0;
                            }

                            showStatisticTotal(allVolue, allCountValue, allCountDate, getFMonth(getIntDate(monthBegin, 1)) + " " + Integer.toString(getIntDate(monthBegin, 2)), "", valueByDays);

                            for (int j = 0; j < indexResult.size(); j++) {
                                showStatisticResult(indexResult.get(j));
                            }
                        } else {
                            // An empty month counts only if it starts on or after the goal's start
                            // month, before the current month, and not after the end date when one
                            // is set; the current month and months before the goal's start are not
                            // counted.
                            if (beforDate <= monthBegin && monthBegin < nowDate) {
                                if (monthBegin <= countableDateTo || countableDateTo == 0) {
                                    emptyMonth++;
                                }
                            }
                        }
                    }
                }
            }
            // Empty months older than the last month with results are still emitted as a final gap
            // card.
            if (emptyMonth > 0) {
                showStatisticLastMonth(emptyMonth);
            }
        } catch (Exception e) {toLog("showStatistic2", e.toString());}
    }

    /**
     * Week layout for type 3, built like the month layout but walking single days from the newest
     * back to the oldest and closing a week on its first day. Each week with results gets a totals
     * card titled with its last date, its weekday chart and its result rows; empty weeks collapse
     * into gap cards.
     */
    private void showStatistic3() {
        try {
            int dateRange1 = countableDateFrom;
            int today = getNowDate();
            int dateRange2 = today;
            if ((isReady || isArchive) && countableDateTo > 0) {
                dateRange2 = countableDateTo;
            }

            int dateRangeResultFirst = 0;
            int dateRangeResultLast = 0;
            if (arResults.size() > 0) {
                dateRangeResultLast = Integer.parseInt(arResults.get(arResults.size() - 1).get("DATE").toString());
                dateRangeResultFirst = Integer.parseInt(arResults.get(0).get("DATE").toString());
                if (dateRangeResultLast < dateRange1) {
                    dateRange1 = dateRangeResultLast;
                }
                if (dateRangeResultFirst > dateRange2) {
                    dateRange2 = dateRangeResultFirst;
                }
            }
            // Both ends are snapped to whole weeks, so the walk ends on a week's first day and the
            // oldest week is closed inside the loop; with a Monday start, 20240306 gives 20240304
            // and 20240310.
            dateRange1 = getStartWeek(dateRange1);
            dateRange2 = getEndWeek(dateRange2);

            int beforDate = countableDateFrom;
            int nowDate = getStartWeek(today);
            beforDate = getStartWeek(beforDate);

            // Per-week accumulators live outside the day loops and are cleared only when a week
            // closes, so they gather all days of a week across month and year borders.
            ArrayList<Integer> indexResult = new ArrayList<>();
            HashMap<Integer, Float> valueByDays = getCleanDays();

            int emptyWeek = 0;
            float allVolue = 0;
            int allCountValue = 0;
            int allCountDate = 0;
            int newDate = 0;
            int prevDate = 0;


            for (int y = getIntDate(dateRange2, 2); y >= getIntDate(dateRange1, 2); y--) {
                for (int m = 12; m >= 1; m--) {
                    // Days of each month in the years of the range, newest first; days outside the
                    // range are skipped by the check below.
                    for (int d = getNumbOfMonth(m, y); d >= 1; d--) {
                        int dateFake = getStartMonth(y, m, d);


                        if (dateRange1 <= dateFake && dateFake <= dateRange2) {

                            // Each in-range day scans all kept results for an exact date match.
                            for (int i = 0; i < arResults.size(); i++) {
                                newDate = Integer.parseInt(arResults.get(i).get("DATE").toString());

                                if (newDate == dateFake) {

                                    if (arResults.get(i).get("VALUE").toString().length() > 0) {
                                        allVolue += getFloatValue(arResults.get(i).get("VALUE").toString());
                                        sumValueAdd += getFloatValue(arResults.get(i).get("VALUE").toString());
                                    }
                                    allCountValue++;

                                    if (prevDate != newDate) {
                                        allCountDate++;
                                        sumValueCountByDate++;
                                    }

                                    indexResult.add(i);

                                    int daysInPeriod = getDayOfWeekNumberList(newDate);
                                    valueByDays.put(daysInPeriod, getResultsByDaysValue(valueByDays.get(daysInPeriod), arResults.get(i).get("VALUE").toString()));
                                    prevDate = newDate;
                                }
                            }

                            // days are walked backwards, so the first day of a week closes it
                            if (checkStartWeek(dateFake)) {
                                if (indexResult.size() > 0) {
                                    if (emptyWeek > 0) {
                                        showStatisticLastWeek(emptyWeek);
                                        emptyWeek = 0;
                                    }
                                    // The card title is the week's last date, found from its first
                                    // day with getEndWeek.
                                    showStatisticTotal(allVolue, allCountValue, allCountDate, getDateFormat(getEndWeek(dateFake)), "", valueByDays);

                                    for (int j = 0; j < indexResult.size(); j++) {
                                        showStatisticResult(indexResult.get(j));
                                    }
                                } else {
                                    // An empty week counts only if it starts on or after the week
                                    // of the goal's start, before the current week, and not after
                                    // the end date when one is set.
                                    if (beforDate <= dateFake && dateFake < nowDate) {
                                        if (dateFake <= countableDateTo || countableDateTo == 0) {
                                            emptyWeek++;
                                        }
                                    }
                                }
                                // Fresh accumulators for the next older week.
                                indexResult = new ArrayList<>();
                                valueByDays = getCleanDays();
                                allVolue = 0;
                                allCountValue = 0;
                                allCountDate = 0;
                                prevDate = 0;
                            }
                        }
                    }
                }
            }
            // Flushes empty weeks left after the oldest week with results.
            if (emptyWeek > 0) {
                showStatisticLastWeek(emptyWeek);
            }

        } catch (Exception e) {toLog("showStatistic3", e.toString());}

    }

    /**
     * Date layout for type 4: each kept result whose date differs from the previous result's opens
     * a totals card for that date, and the result's own row follows. Each card adds one to the
     * dated-day count; no gap cards or charts are produced.
     */
    private void showStatistic4() {

        try {
            for (int i = 0; i < arResults.size(); i++) {
                Boolean isTotal = false;
                float allVolue = 0;
                int allCountValue = 0;

                int beforeDate = 0;
                int currentDate = 0;
                // Finds the date of result i and of the result before it; for the first result
                // beforeDate stays 0, so it opens a card.
                for (int j = 0; j < arResults.size(); j++) {
                    if (i == j) {
                        if (j - 1 >= 0) {
                            beforeDate = Integer.parseInt(arResults.get(j-1).get("DATE").toString());
                        }
                        currentDate = Integer.parseInt(arResults.get(j).get("DATE").toString());
                    }
                }

                // Same date as the previous result: this row joins the card opened above it.
                if (beforeDate == currentDate && arResults.size() != 0) {
                    allVolue = 0;
                    allCountValue = 0;
                } else {
                    allCountValue = 0;
                    // The card's totals come from a scan over all results, not just neighbours, so
                    // a card counts every result on its date.
                    for (int j = 0; j < arResults.size(); j++) {
                        int resultDate = Integer.parseInt(arResults.get(j).get("DATE").toString());
                        if (resultDate == currentDate) {
                            if (arResults.get(j).get("VALUE").toString().length() > 0) {
                                allVolue += getFloatValue(arResults.get(j).get("VALUE").toString());
                                sumValueAdd += getFloatValue(arResults.get(j).get("VALUE").toString());
                            }
                            allCountValue++;
                        }
                    }
                    isTotal = true;
                }

                if (isTotal) {
                    // Title built from the day, month and year parts; the day count is 0 and the
                    // chart null, so getProgress leaves the chart off.
                    showStatisticTotal(allVolue, allCountValue, 0, getDateFormat(getIntDate(currentDate, 0), getIntDate(currentDate, 1), getIntDate(currentDate, 2)), "", null);
                    sumValueCountByDate++;
                }

                showStatisticResult(i);
            }
        } catch (Exception e) {toLog("showStatistic4", e.toString());}

    }

    /**
     * Day layout for type 5, for goals tied to certain weekdays. It walks single days from the
     * newest back to the oldest; each day with results gets a totals card, marked with the
     * other_date text when that weekday is not in countable_period, and runs of scheduled days
     * with no results collapse into gap cards.
     */
    private void showStatistic5() {
        try {
            int dateRange1 = countableDateFrom;
            int nowDate = getNowDate();
            int dateRange2 = nowDate;
            if ((isReady || isArchive) && countableDateTo > 0) {
                dateRange2 = countableDateTo;
            }

            int dateRangeResultFirst = 0;
            int dateRangeResultLast = 0;
            if (arResults.size() > 0) {
                dateRangeResultLast = Integer.parseInt(arResults.get(arResults.size() - 1).get("DATE").toString());
                dateRangeResultFirst = Integer.parseInt(arResults.get(0).get("DATE").toString());
                if (dateRangeResultLast < dateRange1) {
                    dateRange1 = dateRangeResultLast;
                }
                if (dateRangeResultFirst > dateRange2) {
                    dateRange2 = dateRangeResultFirst;
                }
            }

            // Unlike the month and week layouts, gap counting starts at the exact start date, not
            // a snapped boundary.
            int beforDate = countableDateFrom;

            ArrayList<Integer> indexResult = new ArrayList<>();

            int emptyDate = 0;
            float allVolue = 0;
            int allCountValue = 0;
            int newDate = 0;
            int prevDate = 0;
            int prevResultDate = 0;


            for (int y = getIntDate(dateRange2, 2); y >= getIntDate(dateRange1, 2); y--) {
                for (int m = 12; m >= 1; m--) {
                    for (int d = getNumbOfMonth(m, y); d >= 1; d--) {
                        int dateFake = getStartMonth(y, m, d);


                        if (dateRange1 <= dateFake && dateFake <= dateRange2) {

                            // Looked up once per day, before the result scan.
                            Boolean isInPeriod = isDayInPeriod(dateFake);

                            for (int i = 0; i < arResults.size(); i++) {
                                newDate = Integer.parseInt(arResults.get(i).get("DATE").toString());

                                if (newDate == dateFake) {

                                    if (arResults.get(i).get("VALUE").toString().length() > 0) {
                                        allVolue += getFloatValue(arResults.get(i).get("VALUE").toString());
                                        sumValueAdd += getFloatValue(arResults.get(i).get("VALUE").toString());
                                    }
                                    allCountValue++;

                                    // prevResultDate is cleared once each walked day is handled,
                                    // so each day with results adds one to the dated-day count.
                                    if (prevResultDate != newDate) {
                                        sumValueCountByDate++;
                                    }

                                    indexResult.add(i);
                                    prevResultDate = newDate;
                                }
                            }

                            if (dateFake != prevDate) {
                                if (indexResult.size() > 0) {
                                    if (emptyDate > 0) {
                                        showStatisticLastDays(emptyDate);
                                        emptyDate = 0;
                                    }
                                    String desc = "";
                                    // Results on an unscheduled weekday still get a card, flagged
                                    // with the other_date text.
                                    if (!isInPeriod) {
                                        desc = getString(R.string.other_date);
                                    }
                                    showStatisticTotal(allVolue, allCountValue, 0, getDateFormat(dateFake), desc, null);

                                    for (int j = 0; j < indexResult.size(); j++) {
                                        showStatisticResult(indexResult.get(j));
                                    }
                                } else {
                                    // An empty day counts only if it lies from the start date up
                                    // to yesterday, not after the end date when one is set, and on
                                    // a scheduled weekday; unscheduled empty days add nothing to a
                                    // gap.
                                    if (beforDate <= dateFake && dateFake < nowDate) {
                                        if ((dateFake <= countableDateTo || countableDateTo == 0) && isInPeriod) {
                                            emptyDate++;
                                        }
                                    }
                                }
                                indexResult = new ArrayList<>();
                                allVolue = 0;
                                allCountValue = 0;
                                prevResultDate = 0;
                            }
                            prevDate = dateFake;
                        }
                    }
                }
            }
            // Flushes empty days left after the oldest day with results.
            if (emptyDate > 0) {
                showStatisticLastDays(emptyDate);
            }

            if (indexResult.size() > 0) {
                Boolean isInPeriod = isDayInPeriod(prevDate);
                String desc = "";
                if (!isInPeriod) {
                    desc = getString(R.string.other_date);
                }
                showStatisticTotal(allVolue, allCountValue, 0, getDateFormat(prevDate), desc, null);

                for (int j = 0; j < indexResult.size(); j++) {
                    showStatisticResult(indexResult.get(j));
                }
            }

        } catch (Exception e) {toLog("showStatistic5", e.toString());}

    }

    /**
     * Builds the whole-goal weekday chart for the summary card by walking each day of the range
     * and adding each matching result to its Monday-based bucket, an empty value counting 1. The
     * range runs from the earlier of the start date and the oldest result to the later of today
     * and the newest result, so with the first and last entries being the newest and oldest, every
     * kept result falls inside it; the end date and finished state play no part here.
     */
    private HashMap<Integer, Float> chartValuesByDays() {
        HashMap<Integer, Float> valueByDays = getCleanDays();
        try {
            int dateRange1 = countableDateFrom;
            int dateRange2 = getNowDate();
            if (arResults.size() > 0) {
                int dateRangeResultLast = Integer.parseInt(arResults.get(arResults.size() - 1).get("DATE").toString());
                int dateRangeResultFirst = Integer.parseInt(arResults.get(0).get("DATE").toString());
                if (dateRangeResultLast < dateRange1) {
                    dateRange1 = dateRangeResultLast;
                }
                if (dateRangeResultFirst > dateRange2) {
                    dateRange2 = dateRangeResultFirst;
                }
            }

            for (int y = getIntDate(dateRange2, 2); y >= getIntDate(dateRange1, 2); y--) {
                for (int m = 12; m >= 1; m--) {
                    for (int d = getNumbOfMonth(m, y); d >= 1; d--) {
                        int dateFake = getStartMonth(y, m, d);

                        if (dateRange1 <= dateFake && dateFake <= dateRange2) {
                            for (int r = 0; r < arResults.size(); r++) {
                                int newDate = Integer.parseInt(arResults.get(r).get("DATE").toString());

                                if (newDate == dateFake) {
                                    int daysInPeriod = getDayOfWeekNumberList(dateFake);
                                    valueByDays.put(daysInPeriod, getResultsByDaysValue(valueByDays.get(daysInPeriod), arResults.get(r).get("VALUE").toString()));
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {toLog("showStatisticByDays", e.toString());}
        return valueByDays;
    }

    /**
     * Fresh chart buckets 0 to 6, one per Monday-based weekday, all at zero; getProgress reads
     * exactly these keys.
     */
    private HashMap<Integer, Float> getCleanDays() {
        HashMap<Integer, Float> valueByDays = new HashMap<>();
        try {
            valueByDays.put(0, 0f);
            valueByDays.put(1, 0f);
            valueByDays.put(2, 0f);
            valueByDays.put(3, 0f);
            valueByDays.put(4, 0f);
            valueByDays.put(5, 0f);
            valueByDays.put(6, 0f);
        } catch (Exception e) {toLog("getCleanDays", e.toString());}
        return valueByDays;
    }

    // an empty value counts as one entry
    private float getResultsByDaysValue(float sum, String value) {
        // E.g. a bucket at 2.5 with value "3" becomes 5.5, and with an empty value it becomes 3.5.
        float result = 0;
        try {
            result = sum + (value.length() > 0 ? getFloatValue(value) : 1);
        } catch (Exception e) {toLog("getResultsByDaysValue", e.toString());}
        return result;
    }

    /**
     * Gap card for empty months; the week and day variants below differ only in the getLastString
     * type, 2 and 3, and share the same grey colour.
     */
    private void showStatisticLastMonth(int value) {
        try {
            HashMap<String, Object> mapDataResult = new HashMap<>();
            mapDataResult.put("TYPE", 5);
            mapDataResult.put("LAST", getLastString(1, value));
            mapDataResult.put("COLOR", getResources().getColor(R.color.colorGreyLightHigh));
            myBook.add(mapDataResult);
        } catch (Exception e) {toLog("showStatisticLastMonth", e.toString());}
    }

    private void showStatisticLastWeek(int value) {
        try {
            HashMap<String, Object> mapDataResult = new HashMap<>();
            mapDataResult.put("TYPE", 5);
            mapDataResult.put("LAST", getLastString(2, value));
            mapDataResult.put("COLOR", getResources().getColor(R.color.colorGreyLightHigh));
            myBook.add(mapDataResult);
        } catch (Exception e) {toLog("showStatisticLastWeek", e.toString());}
    }

    private void showStatisticLastDays(int value) {
        try {
            HashMap<String, Object> mapDataResult = new HashMap<>();
            mapDataResult.put("TYPE", 5);
            mapDataResult.put("LAST", getLastString(3, value));
            mapDataResult.put("COLOR", getResources().getColor(R.color.colorGreyLightHigh));
            myBook.add(mapDataResult);
        } catch (Exception e) {toLog("showStatisticLastDays", e.toString());}
    }

    /**
     * Turns result keyList into a row: DATE and TIME are formatted from their integer forms,
     * IMG_NAME keeps the raw image name used by sharing and IMG_URI the value from getImageUri. An
     * index past the end adds nothing.
     */
    private void showStatisticResult(int keyList) {
        try {
            if (keyList < arResults.size()) {
                HashMap<String, Object> mapData = new HashMap<>();

                mapData.put("TYPE", 100);
                mapData.put("ID", arResults.get(keyList).get("CODE").toString());
                mapData.put("TITLE", arResults.get(keyList).get("COMMENT").toString());
                mapData.put("IMG_URI", getImageUri(arResults.get(keyList).get("IMG").toString()));
                mapData.put("IMG_NAME", arResults.get(keyList).get("IMG").toString());
                mapData.put("COUNTABLE", arResults.get(keyList).get("VALUE").toString());
                mapData.put("UNIT", countableUnit);
                mapData.put("DATE", getDateFormat(Integer.parseInt(arResults.get(keyList).get("DATE").toString())));
                mapData.put("TIME", getTimeFormat(Integer.parseInt(arResults.get(keyList).get("TIME").toString()), isTimeFormat24));

                myBook.add(mapData);
            }
        } catch (Exception e) {toLog("showStatisticResult", e.toString());}
    }

    /**
     * Period totals card: progress is measured against the per-period target countableValue, not
     * the overall one, and the card is tagged IS_ALL 0 so shareMain skips it.
     */
    private void showStatisticTotal(float count, int countAll, int countByDate, String dateTitle, String desc, HashMap<Integer, Float> chartValuesByDays) {
        try {

            HashMap<String, Object> mapDataResult = getProgress(count, countableValue, chartValuesByDays);
            mapDataResult.put("TYPE", 4);
            mapDataResult.put("DATE", dateTitle);
            mapDataResult.put("VALUE_ALL_COUNT", countAll);
            mapDataResult.put("VALUE_BY_DATE_COUNT", countByDate);
            mapDataResult.put("COUNT_NUMBER", count);
            mapDataResult.put("UNIT", countableUnit);
            mapDataResult.put("DESCRIPTION", desc);
            mapDataResult.put("COLOR_BG", getResources().getColor(R.color.colorYellow));
            mapDataResult.put("IS_ALL", 0);
            myBook.add(mapDataResult);
        } catch (Exception e) {toLog("showStatisticTotal", e.toString());}
    }

    /**
     * Builds the progress and chart fields shared by totals cards. With a positive target it fills
     * the ready_count text and a percentage split into COUNTABLE_LEFT and COUNTABLE_RIGHT out of
     * 100; without one it shows only the count. The chart fields are added when any weekday bucket
     * is above zero.
     */
    private HashMap<String, Object> getProgress(float count, float countAll, HashMap<Integer, Float> chartValuesByDays) {
        HashMap<String, Object> progress = new HashMap<>();
        try {
            int allObject = 100;
            String countLevel = "";


            if (countAll > 0) {
                int icount = (int) count;
                int icountAll = (int) countAll;
                int percentValue;
                // Whole numbers on both sides keep integer text and integer division: 7 of 10
                // gives "7", "10" and 70. Otherwise the float forms are used: 2.5 of 4 gives
                // "2.5", "4.0" and 62 after truncation.
                if (icount == count && icountAll == countAll) {
                    countLevel = getString(R.string.ready_count);
                    countLevel = countLevel.replace("#EXIST#", Integer.toString(icount));
                    countLevel = countLevel.replace("#COUNT#", Integer.toString(icountAll));
                    countLevel = countLevel.replace("#UNIT#", countableUnit);
                    percentValue = icount * allObject / icountAll;
                } else {
                    countLevel = getString(R.string.ready_count);
                    countLevel = countLevel.replace("#EXIST#", Float.toString(count));
                    countLevel = countLevel.replace("#COUNT#", Float.toString(countAll));
                    countLevel = countLevel.replace("#UNIT#", countableUnit);
                    percentValue = (int) (allObject * count / countAll);
                }
                String percent = Integer.toString(percentValue) + "%";
                int targerObject1 = percentValue;
                // The filled part is capped once the target is reached: 12 of 10 shows "120%" but
                // LEFT 100 and RIGHT 0.
                if (countAll <= count) {
                    targerObject1 = allObject;
                }
                int targerObject2 = allObject - targerObject1;

                progress.put("SHOW_PROGRESS", 1);
                progress.put("PERCENT", percent);
                progress.put("COUNTABLE_LEFT", targerObject1);
                progress.put("COUNTABLE_RIGHT", targerObject2);
            } else {
                // No target, so COUNT is just the total, "3" for 3.0 or "2.5" for 2.5, and the
                // progress bar is off.
                int icount = (int) count;
                int icountAll = (int) countAll;
                if (icount == count && icountAll == countAll) {
                    countLevel = Integer.toString(icount);
                } else {
                    countLevel = Float.toString(count);
                }
                progress.put("SHOW_PROGRESS", 0);
            }

            progress.put("COUNT", countLevel);

            Boolean isShowChart = false;
            // Checks keys 0 up to size minus one, which matches the buckets from getCleanDays;
            // null, as passed by the date and day layouts, leaves the chart off.
            if (chartValuesByDays != null && chartValuesByDays.size() > 0) {
                for (int i = 0; i < chartValuesByDays.size(); i++) {
                    if (chartValuesByDays.get(i) > 0) {
                        isShowChart = true;
                    }
                }
            }

            if (isShowChart) {
                // Columns come from the cached weekday labels; CHART_FIRST passes the week-start
                // setting along with the Monday-based data.
                progress.put("CHART_COLUMNS", Arrays.asList(arDatesOfWeek.split(",")));
                progress.put("CHART_NAME", getString(R.string.statistic_values_by_days));
                progress.put("CHART_DATA", chartValuesByDays);
                progress.put("CHART_COLORS", arDaysColor);
                progress.put("CHART_FIRST", isStartOfWeekdayMonday);
            }
            progress.put("CHART_SHOW", isShowChart ? 1 : 0);

        } catch (Exception e) {toLog("getProgress", e.toString());}
        return progress;
    }

    /**
     * Finished goals get this marker instead of a days-left card.
     */
    private void showStatisticFinish() {
        try {
            HashMap<String, Object> mapData = new HashMap<>();
            mapData.put("TYPE", 6);
            mapData.put("COLOR", getResources().getColor(R.color.colorGreyDark));
            myBook.add(mapData);
        } catch (Exception e) {toLog("showStatisticFinish", e.toString());}
    }

    /**
     * Row tap: the row ID string is parsed back to the result code for the host; a non-numeric ID
     * or a missing listener is only logged.
     */
    @Override
    public void setClick(String code) {
        try {
            eventListener.editResult(Integer.parseInt(code));
        } catch (Exception e) {toLog("setClick", e.toString());}
    }

    /**
     * Passes the image URI of a row straight to the host.
     */
    @Override
    public void setGallery(String imgUri) {
        try {
            eventListener.showGallery(imgUri);
        } catch (Exception e) {toLog("setGallery", e.toString());}
    }

    /**
     * Builds share text for the result rows whose ID matches: a value line when above zero, the
     * comment, the date and time, then a blank line, followed by the goal name from the header
     * row. The image name of the last matching row is handed to shareSend.
     */
    @Override
    public void setShare(String id) {
        try {
            int ids = Integer.parseInt(id);
            String shareText = "";
            String shareImage = "";

            for (int i = 0; i < myBook.size(); i++) {
                if (Integer.parseInt(myBook.get(i).get("TYPE").toString()) == 100 ) {
                    if (Integer.parseInt(myBook.get(i).get("ID").toString()) == ids) {
                        // A value of 0, empty or unparsable, gives no value line; the unit is
                        // added in parentheses only when set.
                        if (getFloatValue(myBook.get(i).get("COUNTABLE").toString()) > 0) {
                            String unit = myBook.get(i).get("UNIT").toString();
                            if (unit.length() > 0) {
                                unit = " (" + unit + ")";
                            }
                            shareText = shareText + getString(R.string.share_text_percent_value_now) + " " + myBook.get(i).get("COUNTABLE").toString() + unit + "\n";
                        }
                        if (myBook.get(i).get("TITLE") != null && myBook.get(i).get("TITLE").toString().length() > 0) {
                            shareText = shareText + myBook.get(i).get("TITLE").toString() + "\n";
                        }
                        if (myBook.get(i).get("DATE") != null && myBook.get(i).get("TIME") != null) {
                            shareText = shareText + getString(R.string.share_text_add_date) + " " + myBook.get(i).get("DATE").toString() + " " + myBook.get(i).get("TIME").toString() + "\n";
                        }
                        if (myBook.get(i).get("IMG_NAME") != null) {
                            shareImage = myBook.get(i).get("IMG_NAME").toString();
                        }
                        shareText = shareText + "\n";
                    }
                }
            }

            // The goal name goes below the result text, taken from any header row in the list.
            for (int i = 0; i < myBook.size(); i++) {
                if (Integer.parseInt(myBook.get(i).get("TYPE").toString()) == 1 ) {
                    shareText = shareText + getString(R.string.share_text_goal_name) + " \"" +  myBook.get(i).get("TITLE").toString() + "\"\n";
                }
            }

            shareSend(shareText, shareImage);
        } catch (Exception e) {toLog("setShare", e.toString());}
    }

    /**
     * First day of the month of a yyyymmdd date, e.g. 20240315 gives 20240301; 0 if the date parts
     * cannot be read.
     */
    private int getStartMonth(int date) {
        int result = 0;
        try {
            String y = Integer.toString(getIntDate(date, 2));
            String m = Integer.toString(getIntDate(date, 1));
            m = m.length() < 2 ? "0"+m : m;
            result = Integer.parseInt(y + m + "01");
        } catch (Exception e) {toLog("getStartMonth", e.toString());}
        return result;
    }

    /**
     * First day of month m of year y with a padded month: (2024, 3) gives 20240301.
     */
    private int getStartMonth(int y, int m) {
        int result = 0;
        try {
            String ym = Integer.toString(m);
            ym = m < 10 ? "0"+ym : ym;
            result = Integer.parseInt(Integer.toString(y) + ym + "01");
        } catch (Exception e) {toLog("getStartMonth", e.toString());}
        return result;
    }

    /**
     * Builds the full yyyymmdd int for year, month and day, e.g. (2024, 3, 5) gives 20240305; the
     * day walks compare it with stored result dates.
     */
    private int getStartMonth(int y, int m, int d) {
        int result = 0;
        try {
            String ym = Integer.toString(m);
            ym = m < 10 ? "0"+ym : ym;
            String yd = Integer.toString(d);
            yd = d < 10 ? "0"+yd : yd ;
            result = Integer.parseInt(Integer.toString(y) + ym + yd);
        } catch (Exception e) {toLog("getStartMonth", e.toString());}
        return result;
    }

    /**
     * Text for a gap card: type 1 months, 2 weeks, 3 days, with #COUNT# replaced by the count. The
     * singular string is used for a count of 1 and the plural one otherwise; in Russian an ending
     * from month_ov, week_ov or day_ov is appended as well.
     */
    private String getLastString(int type, int count) {
        String result = "";
        try {
            String lastTextOne = "";
            String lastTextDef = "";
            String lastTextOv = "";
            switch (type) {
                case 1:
                    lastTextOne = getString(R.string.last_month);
                    lastTextDef = getString(R.string.last_months);
                    lastTextOv = getString(R.string.month_ov);
                    break;
                case 2:
                    lastTextOne = getString(R.string.last_week);
                    lastTextDef = getString(R.string.last_weeks);
                    lastTextOv = getString(R.string.week_ov);
                    break;
                case 3:
                    lastTextOne = getString(R.string.last_day);
                    lastTextDef = getString(R.string.last_days);
                    lastTextOv = getString(R.string.day_ov);
                    break;
            }
            String lang = getLang();
            if (lang.equals(LANG_RU)) {
                // Russian plural ending picked by the count
                int countLast = count;
                // Counts above 20 use their last digit: 21 takes the first form, 23 the second, 25
                // and 30 the third; 11 to 19 stay as they are and take the third.
                if (countLast > 20) {
                    countLast = countLast % 10;
                }
                // The ending resource holds three forms separated by ';'; if the needed form is
                // missing, the index throws, the catch logs it and the gap card's text stays
                // empty.
                String[] ovs = lastTextOv.split(";");
                String ov = "";
                if (countLast == 1) {
                    ov = ovs[0];
                }
                if (countLast > 1 && countLast < 5) {
                    ov = ovs[1];
                }
                if (countLast == 0 || countLast >= 5) {
                    ov = ovs[2];
                }
                // Day endings get a leading space before being appended.
                if (type == 3) {
                    ov = " " + ov;
                }
                result = (count == 1 ? lastTextOne : lastTextDef).replace("#COUNT#", Integer.toString(count)) + ov;
            } else {
                result = count == 1 ? lastTextOne : lastTextDef;
                result = result.replace("#COUNT#", Integer.toString(count));
            }
        } catch (Exception e) {toLog("getLastString", e.toString());}
        return result;
    }

    /**
     * Number of days in month indexMonth (1 to 12) of indexYear, e.g. 29 for (2, 2024); 0 if the
     * calendar call fails.
     */
    private int getNumbOfMonth(int indexMonth, int indexYear) {
        int result = 0;
        try {
            Calendar mycal = Calendar.getInstance();
            mycal.set(Calendar.YEAR, indexYear);
            mycal.set(Calendar.MONTH, indexMonth-1);
            // Day 1 is set so today's day-of-month cannot roll a short month over: with today the
            // 31st, February would otherwise resolve to March and give March's length.
            mycal.set(Calendar.DAY_OF_MONTH, 1);
            result = mycal.getActualMaximum(Calendar.DAY_OF_MONTH);
        } catch (Exception e) {toLog("getNumbOfMonth", e.toString());}
        return result;
    }

    /**
     * Calendar at midnight of a yyyymmdd date in the default time zone; returns null when building
     * it fails, and each caller's own catch then returns its default.
     */
    private Calendar prepareCalendar(int value) {
        Calendar calendar = null;
        try {
            calendar = Calendar.getInstance();
            calendar.set(Calendar.YEAR, getIntDate(value, 2));
            calendar.set(Calendar.MONTH, getIntDate(value, 1) - 1);
            calendar.set(Calendar.DAY_OF_MONTH, getIntDate(value, 0));
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.clear(Calendar.MINUTE);
            calendar.clear(Calendar.SECOND);
            calendar.clear(Calendar.MILLISECOND);
        } catch (Exception e) {toLog("prepareCalendar", e.toString());}
        return calendar;
    }

    /**
     * True when the date is the first day of the week, Monday or Sunday by setting; the week
     * layout uses it to close a week.
     */
    private Boolean checkStartWeek(int value) {
        Boolean result = false;
        try {
            Calendar calendar = prepareCalendar(value);
            int fristDayOfWeek = Calendar.MONDAY;
            if (!isStartOfWeekdayMonday) {
                fristDayOfWeek = Calendar.SUNDAY;
            }
            if (calendar.get(Calendar.DAY_OF_WEEK) == fristDayOfWeek) {
                result = true;
            }
        } catch (Exception e) {toLog("checkStartWeek", e.toString());}
        return result;
    }

    /**
     * Steps back up to six days to the week's first day and rebuilds a yyyymmdd int; 0 on failure.
     */
    private int getStartWeek(int value) {
        int result = 0;
        try {
            Calendar calendar = prepareCalendar(value);
            int fristDayOfWeek = Calendar.MONDAY;
            if (!isStartOfWeekdayMonday) {
                fristDayOfWeek = Calendar.SUNDAY;
            }
            while (calendar.get(Calendar.DAY_OF_WEEK) != fristDayOfWeek)  {
                calendar.add(Calendar.DAY_OF_MONTH, -1);
            }
            String d = Integer.toString(calendar.get(Calendar.DAY_OF_MONTH));
            d = d.length() < 2 ? "0"+d : d;
            String m = Integer.toString(calendar.get(Calendar.MONTH) + 1);
            m = m.length() < 2 ? "0"+m : m;
            result = Integer.parseInt(Integer.toString(calendar.get(Calendar.YEAR)) + m + d);
        } catch (Exception e) {toLog("getStartWeek", e.toString());}
        return result;
    }

    /**
     * Steps forward to Sunday, or to Saturday for a Sunday week start, giving the week's last
     * date; with a Sunday start 20240306 gives 20240309.
     */
    private int getEndWeek(int value) {
        int result = 0;
        try {
            Calendar calendar = prepareCalendar(value);
            int lastDayOfWeek = Calendar.SUNDAY;
            if (!isStartOfWeekdayMonday) {
                lastDayOfWeek = Calendar.SATURDAY;
            }
            while (calendar.get(Calendar.DAY_OF_WEEK) != lastDayOfWeek)  {
                calendar.add(Calendar.DAY_OF_MONTH, 1);
            }
            String d = Integer.toString(calendar.get(Calendar.DAY_OF_MONTH));
            d = d.length() < 2 ? "0"+d : d;
            String m = Integer.toString(calendar.get(Calendar.MONTH) + 1);
            m = m.length() < 2 ? "0"+m : m;
            result = Integer.parseInt(Integer.toString(calendar.get(Calendar.YEAR)) + m + d);
        } catch (Exception e) {toLog("getEndWeek", e.toString());}
        return result;
    }

    /**
     * True when the date's Monday-based weekday is listed in countable_period. An empty or
     * non-numeric entry makes parseInt throw; the catch logs it and keeps whatever was found
     * before, so an empty period gives false and every day then counts as off-schedule.
     */
    private Boolean isDayInPeriod(int dateFake) {
        Boolean isInPeriod = false;
        try {
            String[] daysOfWeeks = countablePeriod.split(",");
            int dayDate = getDayOfWeekNumberList(dateFake);
            for (int y = 0; y < daysOfWeeks.length; y++) {
                int dayPeriod = Integer.parseInt(daysOfWeeks[y]);
                if (dayPeriod == dayDate) {
                    isInPeriod = true;
                }
            }
        } catch (Exception e) {toLog("isDayInPeriod", e.toString());}
        return isInPeriod;
    }

    // Monday-based index of the day of week: 0 = Monday ... 6 = Sunday
    private int getDayOfWeekNumberList(int value) {
        // -1 stays when the calendar could not be built, which matches no entry of
        // countable_period.
        int result = -1;
        try {
            Calendar calendar = prepareCalendar(value);
            switch (calendar.get(Calendar.DAY_OF_WEEK)) {
                case Calendar.MONDAY:
                    result = 0;
                    break;
                case Calendar.TUESDAY:
                    result = 1;
                    break;
                case Calendar.WEDNESDAY:
                    result = 2;
                    break;
                case Calendar.THURSDAY:
                    result = 3;
                    break;
                case Calendar.FRIDAY:
                    result = 4;
                    break;
                case Calendar.SATURDAY:
                    result = 5;
                    break;
                case Calendar.SUNDAY:
                    result = 6;
                    break;
            }
        } catch (Exception e) {toLog("getDayOfWeekNumber", e.toString());}
        return result;
    }

    /**
     * Shares a summary of the whole goal: its name from the header row, then from the overall
     * summary card the progress text, the result count and the dated-day count, with the goal's
     * own image attached. Period cards carry IS_ALL 0 and are skipped.
     */
    public void shareMain() {
        try {
            String shareText = "";

            for (int i = 0; i < myBook.size(); i++) {
                if (Integer.parseInt(myBook.get(i).get("TYPE").toString()) == 1 ) {
                    shareText = shareText + getString(R.string.share_text_goal_name) + " \"" +  myBook.get(i).get("TITLE").toString() + "\"\n";
                    shareText += "\n";
                }
            }

            for (int i = 0; i < myBook.size(); i++) {
                if (Integer.parseInt(myBook.get(i).get("TYPE").toString()) == 4 && Integer.parseInt(myBook.get(i).get("IS_ALL").toString()) == 1 ) {
                    // The progress text is shared only when the goal has an overall target or a
                    // total above zero, so a goal with neither sends no zero line.
                    if (myBook.get(i).get("COUNT") != null && (countableValueAll > 0 || getFloatValue(myBook.get(i).get("COUNT_NUMBER").toString()) > 0)) {
                        shareText = shareText + getString(R.string.share_text_percent_value) + " " + myBook.get(i).get("COUNT").toString() + "\n";
                    }
                    if (myBook.get(i).get("VALUE_ALL_COUNT") != null) {
                        shareText = shareText + getString(R.string.share_text_count_all_value) + " " + myBook.get(i).get("VALUE_ALL_COUNT").toString() + "\n";
                    }
                    if (myBook.get(i).get("VALUE_BY_DATE_COUNT") != null) {
                        shareText = shareText + getString(R.string.share_text_count_by_date) + " " +myBook.get(i).get("VALUE_BY_DATE_COUNT").toString() + "\n";
                    }

                }
            }

            // The image name is read from the database here because getData does not keep it.
            shareSend(shareText, getImageGoal());
        } catch (Exception e) {toLog("shareMain", e.toString());}
    }

    /**
     * Date lines appended to every share: the formatted start from the type 3 row, the finish when
     * an end date is set, then a blank line.
     */
    private String getDateStartEndSend() {
        String result = "";
        try {

            for (int i = 0; i < myBook.size(); i++) {
                if (Integer.parseInt(myBook.get(i).get("TYPE").toString()) == 3 && myBook.get(i).get("TITLE") != null && myBook.get(i).get("DATE") != null) {
                    result = result + getString(R.string.share_text_start_date) + " " + myBook.get(i).get("DATE").toString() + "\n";
                }
            }

            if (countableDateTo > 0) {
                result = result + getString(R.string.share_text_finish_date) + " " + getDateFormat(countableDateTo) + "\n";
            }
            result +="\n";

        } catch (Exception e) {toLog("getDateStartEndSend", e.toString());}

        return result;
    }

    /**
     * Sends nothing when the text is empty; otherwise appends the date lines and footer and opens
     * a chooser for a text/plain ACTION_SEND.
     */
    private void shareSend(String shareText, String shareImage) {
        try {
            if (shareText.length() > 0) {
                shareText += getDateStartEndSend();
                shareText += getString(R.string.share_goal_footer);

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_goal_title));
                share.putExtra(Intent.EXTRA_TEXT, shareText);
                // The image is looked up as the name plus .jpg in the app's image folder and
                // shared through the FileProvider authority; getUriForFile throws for a file
                // outside the provider's configured paths, and the catch then drops the whole
                // share.
                if (shareImage.length() > 0) {
                    File fileImage = new File(getPathForStorage(MainActivity.FILES_DIR_IMG) + "/" + shareImage + ".jpg");
                    Uri uriForFile = FileProvider.getUriForFile(getActivity(), "tracker.goals_and_dreams.provider.share", fileImage);
                    if (uriForFile != null) {
                        share.putExtra(Intent.EXTRA_STREAM, uriForFile);
                    }
                }
                startActivity(Intent.createChooser(share, getString(R.string.share_goal_about)));
            }
        } catch (Exception e) {toLog("shareSend", e.toString());}
    }

    /**
     * Reads the goal's image name, wrapping the query in start() and fin() as getData does; empty
     * when no row matches.
     */
    private String getImageGoal() {
        String result = "";
        try {
            start();
            CURSOR = DB.readGoal(SQL, codeGoal);
            if (CURSOR.moveToNext()) {
                result = CURSOR.getString(CURSOR.getColumnIndex("image"));
            }
            fin();
        } catch (Exception e) {toLog("getImageGoal", e.toString());}
        return result;
    }

    /**
     * Parses a stored value; empty gives 0, and text Float.parseFloat rejects, such as "2,5", is
     * logged and also gives 0.
     */
    private Float getFloatValue(String str) {
        float result = 0;
        try {
            if (str.length() > 0) {
                result = Float.parseFloat(str);
            }
        } catch (Exception e) {toLog("getFloatValue", e.toString());}
        return result;
    }

}
