/*
 * Base fragment that gives subclasses shared helpers: toasts, formatting for dates packed as
 * yyyymmdd integers and times in seconds, date-picker and delete-confirm dialogs, image and text
 * files under external storage, permission checks, and settings read from a database constants
 * table. Database work goes through the shared DB, SQL and CURSOR fields: start opens them, fin
 * closes them, and each method that touches the database brackets its work with this pair. Dialog
 * results and list reorders are delivered through empty hook methods such as chooseDateCalendar,
 * showConfirmRemoveItem and sortItems, which subclasses override. Each method catches its own
 * failures, passes them to toLog and returns its default value.
 */
package tracker.goals_and_dreams.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import tracker.goals_and_dreams.MainActivity;
import tracker.goals_and_dreams.R;
import tracker.goals_and_dreams.data.DataBase;
import tracker.goals_and_dreams.data.MyRecyclerAdapter;

public class MainFragment
        extends Fragment {

    /**
     * Holds the picker from the open date dialog so the OK listener can read the chosen day, month
     * and year after the dialog is built.
     */
    DatePicker alertDialogDateCalendar;

    /**
     * Used as the root when showCalendar inflates its layout; it stays null unless a subclass sets
     * it.
     */
    public ViewGroup VG = null;

    public static final String ARG_PAGE = "page";
    public static final String ARG_GOAL = "goal";

    public static final String LANG_DE = "deu";
    public static final String LANG_EN = "eng";
    public static final String LANG_PR = "por";
    public static final String LANG_RU = "rus";
    public static final String LANG_SP = "spa";

    public void ShowMess(String s) {
        Toast toast = Toast.makeText(getActivity(), s, Toast.LENGTH_SHORT);
        toast.show();
    }

    public void ShowMess(int i) {
        Toast toast = Toast.makeText(getActivity(), Integer.toString(i), Toast.LENGTH_SHORT);
        toast.show();
    }

    public void ShowMess(Boolean b) {
        Toast toast = Toast.makeText(getActivity(), Boolean.toString(b), Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * The hooks from here down are empty and meant for subclasses to override; showCalendar,
     * showConfirm and clickSort call chooseDateCalendar, chooseDateCalendarCancel,
     * showConfirmRemoveItem and sortItems.
     */
    public void chooseDateCalendar(int type, int d, int m, int y) { }

    public void chooseDateCalendarCancel(int type) { }

    public void sortItems(int id, int pos) { }

    public void setClick(String s) { }

    public void showConfirmRemoveItem(int id) { }

    public void setGallery(String s) { }

    public void setShare(String s) { }

    public void setSwitch(int id, int num) { }

    /**
     * The toLog overloads do nothing here, so an error caught in this class leaves no trace unless
     * a subclass overrides them.
     */
    public void toLog(String ac, String log) { }

    public void toLog(String ac, Boolean log) { }

    public void toLog(String ac, int log) { }

    public void toLog(String ac, float log) { }

    /**
     * Reads one part of an eight-digit yyyymmdd integer: type 0 takes digits seven and eight, type
     * 1 digits five and six, type 2 the first four; for example, 12345678 gives 78, 56 or 1234. A
     * shorter number makes substring throw, and the result is 0, as it is for any other type.
     */
    public int getIntDate(int date, int type){

        int value = 0;

        try {
            switch (type) {

                case 0:
                    value = Integer.parseInt(Integer.toString(date).substring(6, 8));
                    break;

                case 1:
                    value = Integer.parseInt(Integer.toString(date).substring(4, 6));
                    break;

                case 2:
                    value = Integer.parseInt(Integer.toString(date).substring(0, 4));
                    break;

            }
        } catch (Exception e) { toLog("getIntDate", e.toString()); }

        return value;
    }

    /**
     * Takes the same digit slices as getIntDate but keeps them as text, so leading zeros stay:
     * 12340506 with type 1 gives "05". The result is "" for a short number or an unknown type.
     */
    public String getStringDate(int date, int type){

        String value = "";

        try {
            switch (type) {

                case 0:
                    value = Integer.toString(date).substring(6, 8);
                    break;

                case 1:
                    value = Integer.toString(date).substring(4, 6);
                    break;

                case 2:
                    value = Integer.toString(date).substring(0, 4);
                    break;
            }
        } catch (Exception e) { toLog("getStringDate", e.toString()); }

        return value;
    }

    public String getLang() {

        // English is the fallback when the resource holds a code outside the five supported ones.
        String result = LANG_EN;
        String lang = "";

        try {

            lang =  getString(R.string.lang);

            if (lang.equals(LANG_RU) ||
                    lang.equals(LANG_EN) ||
                    lang.equals(LANG_DE) ||
                    lang.equals(LANG_SP) ||
                    lang.equals(LANG_PR)) {

                result = lang;
            }

        } catch (Exception e) { toLog("getLang", e.toString()); }

        return result;
    }

    public DataBase DB;
    public SQLiteDatabase SQL;
    public Cursor CURSOR;

    /**
     * Creates a new helper and writable database on each call, replacing the shared fields, and
     * pairs with fin; a second start before fin leaves the earlier objects unreachable through
     * these fields.
     */
    public void start(){
        try {

            DB = new DataBase(getActivity().getApplicationContext());
            SQL = DB.getWritableDatabase();

        } catch (Exception e) { toLog("start", e.toString()); }
    }

    public void fin(){
        try {

            // The cursor is closed last, and only if one was ever read; a failure while closing
            // SQL or DB jumps to the catch and skips the cursor close.
            SQL.close();
            DB.close();

            if (CURSOR!=null)
                CURSOR.close();

        } catch (Exception e) { toLog("fin", e.toString()); }
    }

    public int getImgByName(String name) {

        int num = 0;

        try {
            // Looks up a drawable id by its resource name and returns 0 when no drawable has that
            // name.
            num = getResources().getIdentifier(name, "drawable",
                    getActivity().getPackageName());
        } catch (Exception e) { toLog("getImgByName", e.toString()); }

        return num;
    }

    public RecyclerView mRecyclerView;
    public  MyRecyclerAdapter mAdapter;

    /**
     * Needs mRecyclerView to be found in the view first; frg is passed to the adapter together
     * with the items.
     */
    public void generateRecyclerViewMain(ArrayList<HashMap<String, Object>> items, MainFragment frg) {

        try {
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            mRecyclerView.setLayoutManager(layoutManager);

            mAdapter = new MyRecyclerAdapter(items, frg);
            mRecyclerView.setAdapter(mAdapter);
        } catch (Exception e) { toLog("generateRecyclerViewMain", e.toString()); }

    }

    /**
     * Gives each item, in the adapter's current order, a position value of (index + 1) * 100, so
     * the first item gets 100 and the third 300, and hands each pair to sortItems. An item whose
     * ID is missing or not a number stops the loop through the catch, and the items after it are
     * not passed on.
     */
    public void clickSort() {

        try {

            ArrayList<HashMap<String, Object>> items = mAdapter.getNewData();
            for (int i = 0; i < items.size(); i++) {
                int id = Integer.parseInt(items.get(i).get("ID").toString());
                sortItems(id, (i + 1) * 100);
            }

        } catch (Exception e) { toLog("sortItem", e.toString()); }

    }

    /**
     * Splits a yyyymmdd integer and formats it through the three-argument overload; a number
     * shorter than eight digits throws and yields "".
     */
    public String getDateFormat(int date) {

        String title = "";
        String sDate = "";
        int day, month, year = 0;

        try {

            sDate = Integer.toString(date);

            if (sDate.length() > 0) {

                day = Integer.parseInt(sDate.substring(6, 8));
                month = Integer.parseInt(sDate.substring(4, 6));
                year = Integer.parseInt(sDate.substring(0, 4));

                title = getDateFormat(day, month, year);

            }

        } catch (Exception e) { toLog("getDateFormat", e.toString()); }

        return title;
    }

    // time is in seconds; mode true gives 24-hour format, false gives am/pm
    public String getTimeFormat(int time, Boolean mode) {

        String sTime = "";
        int h, m;

        try {

            // For example, 49500 seconds gives h = 13 and m = 45; any leftover seconds are
            // dropped.
            h = (time / 3600);
            m = (time % 3600) / 60;

            DecimalFormat df = new DecimalFormat("00");

            if (mode) {

                sTime = df.format(h) + ":" + df.format(m);

            } else {

                String suffix = getString(R.string.time_format_am);
                // In 12-hour mode, 49500 seconds becomes 01:45 with the pm suffix, and 0 seconds
                // becomes 12:00 with the am suffix, because hour 0 is shown as 12.
                if (h >= 12) {

                    h -= 12;
                    suffix = getString(R.string.time_format_pm);

                }

                if (h == 0 ) { h = 12; }

                sTime = df.format(h) + ":" + df.format(m) + " " + suffix;

            }

        } catch (Exception e) { toLog("getTimeFormat", e.toString()); }

        return sTime;
    }

    /**
     * The day is padded to two digits and left out when it is 0, the year is left out when it is
     * not positive, and the month text comes from getSMonth(m).
     */
    public String getDateFormat(int d, int m, int y) {

        String title = "";
        String sD, sM, sY = "";

        String lang = getLang();

        try {

            sD = Integer.toString(d);
            if (d > 0 && d < 10) { sD = "0" + sD; }
            sM = getSMonth(m);

            if (y > 0) { sY = Integer.toString(y); }

            // The default layout puts the month first, so d=5 and y=1234 give "month 05, 1234";
            // the Russian and German branches below replace it with the day first.
            title = sM + " " + ((d > 0) ? (sD + ", ") : "") + sY;

            if (lang.equals(LANG_RU)) {
                title = ((d > 0) ? sD + " " : sD) + sM + " " + sY;
            }

            if (lang.equals(LANG_DE)) {
                title = ((d > 0) ? sD + ". " : sD) + sM + " " + sY;
            }

        } catch (Exception e) { toLog("getDateFormate", e.toString()); }

        return title;
    }

    /**
     * Uses mon directly as an index into the semicolon-separated short-month resource. It returns
     * "" when mon is past the end, and a negative mon throws and also yields "".
     */
    public String getSMonth(int mon) {

        String sMonth = "";

        try {

            String[] arMonth = getString(R.string.ar_month_short).split(";");
            if (arMonth.length > 0 && mon < arMonth.length) {
                sMonth = arMonth[mon];
            }

        } catch (Exception e) { toLog("getSMonth", e.toString()); }

        return sMonth;
    }

    /**
     * Does the same lookup over the full month-name resource.
     */
    public String getFMonth(int mon) {

        String sMonth = "";

        try {

            String[] arMonth = getString(R.string.ar_month_full).split(";");
            if (arMonth.length > 0 && mon < arMonth.length) {
                sMonth = arMonth[mon];
            }

        } catch (Exception e) { toLog("getSMonth", e.toString()); }

        return sMonth;
    }

    /**
     * Builds today's date as a yyyymmdd integer by zero-padding the day and month from
     * getItemDate; for example, day 5, month 3 and year 1234 give 12340305.
     */
    public int getNowDate() {

        int date = 0;

        try {
            int day = getItemDate(0, 0);

            String sDay = Integer.toString(day);
            if (day < 10) { sDay = "0" + sDay; }

            int month = getItemDate(1, 0);

            String sMonth = Integer.toString(month);
            if (month < 10) { sMonth = "0" + sMonth; }

            int year = getItemDate(2, 0);

            date = Integer.parseInt(Integer.toString(year) + sMonth + sDay);

        } catch (Exception e) { toLog("getNowDate", e.toString()); }

        return date;
    }

    /**
     * Types 0, 1 and 2 return the day of month, month and year after the calendar moves forward
     * diff days. A diff of zero or less keeps today, and any other type returns 0.
     */
    public int getItemDate(int type, int diff) {

        Calendar c;
        int result = 0;

        try {
            c = Calendar.getInstance();

            if (diff > 0) {

                c.add(Calendar.DAY_OF_MONTH, diff);

            }

            if (type == 0) {

                result = c.get(Calendar.DAY_OF_MONTH);

            } else if (type == 1) {

                // Calendar months start at 0, so 1 is added to give 1 to 12.
                result = c.get(Calendar.MONTH) + 1;

            } else if (type == 2) {

                result = c.get(Calendar.YEAR);

            }
        } catch (Exception e) { toLog("getItemDate", e.toString()); }

        return result;
    }

    /**
     * Packs a date into a yyyymmdd integer, padding a day or month below 10; for example, d=7,
     * m=11 and y=1234 give 12341107.
     */
    public int getFullDate(int d, int m, int y) {

        String sD, sM;
        int date = 0;

        try {

            sD = Integer.toString(d);
            if (d < 10) { sD = "0" + sD; }

            sM = Integer.toString(m);
            if (m < 10) { sM = "0" + sM; }

            date = Integer.parseInt(Integer.toString(y) + sM + sD);

        } catch (Exception e) { toLog("getFullDate", e.toString()); }

        return date;
    }

    /**
     * Takes m as 1-based; mindate and maxdate are epoch-millisecond limits applied only when
     * positive. typeDate is passed unchanged to chooseDateCalendar on OK and to
     * chooseDateCalendarCancel on Cancel.
     */
    public void showCalendar(int typeDate, int d, int m, int y, long mindate, long maxdate) {

        try {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            View dialogView = this.getLayoutInflater().inflate(R.layout.view_diaolog_date, VG);
            alertDialogDateCalendar = dialogView.findViewById(R.id.dialogpicker_date);
            // DatePicker months start at 0, hence m - 1; the OK listener adds 1 back before
            // calling the hook.
            alertDialogDateCalendar.init(y, m - 1, d, null);

            if (mindate > 0) {
                alertDialogDateCalendar.setMinDate(mindate);
            }
            if (maxdate > 0) {
                alertDialogDateCalendar.setMaxDate(maxdate);
            }

            builder.setView(dialogView)

                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {

                            try {

                                chooseDateCalendar(typeDate, alertDialogDateCalendar.getDayOfMonth(),
                                        alertDialogDateCalendar.getMonth() + 1, alertDialogDateCalendar.getYear());

                            } catch (Exception e) {
                                toLog("onClick", e.toString());
                            }

                            dialog.cancel();

                        }
                    })

                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {

                            chooseDateCalendarCancel(typeDate);
                            dialog.cancel();

                        }
                    });

            builder.create();
            builder.show();

        } catch (Exception e) { toLog("showCalendar", e.toString()); }
    }

    public void showConfirm(final int id, String ms) {

        // An id of 0 opens no dialog.
        if (id == 0) { return; }

        try {

            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
            alertBuilder.setTitle(getString(R.string.confirm_delete) )

                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

                        // The click parameter is named id2 so that the outer final id, the item to
                        // remove, is the value that reaches showConfirmRemoveItem.
                        public void onClick(DialogInterface dialog, int id2) {

                            showConfirmRemoveItem(id);
                            dialog.cancel();

                        }
                    })

                    .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) { dialog.cancel(); }

                    });

            // The message is set only when ms is not empty; a null ms throws here, and no dialog
            // is shown.
            if (ms.length() > 0) {
                alertBuilder.setMessage(ms);
            }

            alertBuilder.create();
            alertBuilder.show();

        } catch (Exception e) { toLog("showConfirm", e.toString()); }
    }

    /**
     * Loads name.jpg from the image folder under getPathForStorage. It returns null when the name
     * is empty, the file is missing or decoding fails.
     */
    public Bitmap getImageBitmap(String nameImg) {

        String path = "";
        Bitmap bmp = null;

        try {

            if (nameImg.length() > 0) {

                path = getPathForStorage(MainActivity.FILES_DIR_IMG) + "/" + nameImg + ".jpg";

                File imgFile = new File(path);
                if (imgFile.exists()) {
                    bmp = BitmapFactory.decodeFile(path);
                }

            }

        } catch (Exception e) {
            toLog("getImageUri", e.toString());
        }

        return bmp;
    }

    /**
     * Builds the same path as getImageBitmap but returns a file Uri, or null when the name is
     * empty or the file is missing.
     */
    public Uri getImageUri(String nameImg){

        String path = "";
        Uri uri = null;

        try {

            if (nameImg.length() > 0) {

                path = getPathForStorage(MainActivity.FILES_DIR_IMG) + "/" + nameImg + ".jpg";

                File imgFile = new  File(path);

                if(imgFile.exists()) { uri = Uri.fromFile(imgFile); }

            }

        } catch (Exception e) { toLog("getImageUri", e.toString()); }

        return uri;
    }

    public int getHeightForPhoto() {

        int height = 0;

        try {

            Display display = getActivity().getWindowManager().getDefaultDisplay();
            DisplayMetrics dm = new DisplayMetrics();
            display.getMetrics(dm);

            // The height is two thirds of the screen width; for example, 1080 pixels wide gives
            // 720.
            height = (int) (dm.widthPixels / 1.5);

        } catch (Exception e) { toLog("getHeightForPhoto", e.toString()); }

        return height;
    }

    public String getPathForStorage(String nameFolder) {

        String path="";

        try {

            // FILES_DIR and nameFolder are joined with no separator, so any slash between them has
            // to come from those values.
            path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + MainActivity.FILES_DIR + nameFolder;

        } catch (Exception e) { toLog("getPathForStorage", e.toString()); }

        return path;
    }

    /**
     * Returns the file's lines joined with the line breaks removed, or "" when the file does not
     * exist or reading fails.
     */
    public String readDataFromFile(String nameFolder, String fileName) {

        String path = getPathForStorage(nameFolder);
        String result = "";

        try {

            File file = new File(path, fileName);

            if (file.exists()) {

                BufferedReader br = new BufferedReader(new FileReader(file));
                String line;
                while ((line = br.readLine()) != null) {
                    result += line;
                }

                br.close();

            }

        } catch (Exception e) { toLog("readDataFromFile", e.toString()); }

        return result;
    }

    // PERMISSION_REQUEST_CODE_IMAGE: storage read/write, PERMISSION_REQUEST_CODE_PHOTO: camera; any other
    // code is not granted
    public boolean checkPermissionResult(int perm) {

        boolean check = true;

        // Before Android 6.0, permissions are granted at install time, so the method returns true
        // without checking.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

            return true;

        } else {

            // From here the result stays false unless the permission group for perm is granted.
            check = false;
        }

        try {

            if (perm == MainActivity.PERMISSION_REQUEST_CODE_PHOTO) {

                if (ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.CAMERA)
                        == PackageManager.PERMISSION_GRANTED) {
                    check = true;
                }

            } else if (perm == MainActivity.PERMISSION_REQUEST_CODE_IMAGE) {

                if (ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.READ_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {
                    check = true;
                }

            }

        } catch (Exception e) { toLog("checkPermissionResult", e.toString()); }

        return check;
    }

    /**
     * Returns the app's version name, not its package name, or "" on failure.
     */
    public String getPackageCodeName() {

        String packageName = "";
        String versionName = "";

        try {

            packageName = getActivity().getPackageName();
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(packageName, 0);
            versionName = pInfo.versionName;

        } catch (Exception e) { toLog("getPackageCodeName", e.toString()); }

        return versionName;
    }

    /**
     * Starts from the resource default and lets the stored startOfWeekday constant override it
     * when that constant is non-empty; the result is true only when the value is 1. A stored value
     * that is not a number throws after the resource value is read, so the resource value decides.
     */
    public Boolean isStartOfWeekdayMonday() {

        int startOfWeekday = 0;
        String constant = "";

        try {

            startOfWeekday = getResources().getInteger(R.integer.start_of_weekday);

            constant = getConstant("startOfWeekday");
            if (constant.length() > 0) {
                startOfWeekday = Integer.parseInt(constant);
            }

        } catch (Exception e) { toLog("isStartOfWeekdayMonday", e.toString()); }

        return startOfWeekday == 1;
    }

    /**
     * Follows the same resource-then-constant pattern with timeFormat, where 1 means 24-hour.
     */
    public Boolean isTimeFormat24() {

        Boolean result = false;

        try {

            result = getResources().getInteger(R.integer.time_format) == 1;

            String constant = getConstant("timeFormat");
            if (constant.length() > 0) {

                result = Integer.parseInt(constant) == 1;

            }

        } catch (Exception e) { toLog("getSettingsTimeFormat", e.toString()); }

        return result;
    }

    /**
     * Returns the text column of the first row that DB.getConstant gives for name, or "" when
     * there is no row. It runs its own start/fin pair, which replaces and closes the shared
     * fields, so it must not be called between another start and fin.
     */
    public String getConstant(String name) {

        String res = "";

        start();

        try {

            CURSOR = DB.getConstant(SQL, name);

            if (CURSOR.moveToNext()) {
                res = CURSOR.getString(CURSOR.getColumnIndex("text"));
            }

        } catch (Exception e) { toLog("getConstant", e.toString()); }

        fin();

        return res;
    }

    /**
     * Works like getConstant but reads the column as an int, giving 0 when no row exists.
     */
    public int getConstantInt(String name) {

        start();

        int res = 0;

        try {

            CURSOR = DB.getConstant(SQL, name);

            if (CURSOR.moveToNext()) {
                res = CURSOR.getInt(CURSOR.getColumnIndex("text"));
            }

        } catch (Exception e) { toLog("getConstantInt", e.toString()); }

        fin();

        return res;
    }

    /**
     * Stores value under name inside its own start/fin pair, so the same rule about not nesting
     * inside another open connection applies.
     */
    public void setConstant(String name, String value){

        start();

        try {

            DB.setConstant(SQL, name, value);

        } catch (Exception e) { toLog("setConstant", e.toString()); }

        fin();

    }

}
