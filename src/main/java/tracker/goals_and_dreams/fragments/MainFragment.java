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

import tracker.goals_and_dreams.R;
import tracker.goals_and_dreams.data.DataBase;
import tracker.goals_and_dreams.data.MyRecyclerAdapter;

/**
 * Base for the app's fragments. It holds date, format, storage and database helpers. The empty
 * hooks below do nothing until a subclass overrides them.
 */
public class MainFragment
        extends Fragment {

    DatePicker alertDialogDateCalendar;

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

    public void chooseDateCalendar(int mCHOICE, int d, int m, int y) { }

    public void chooseDateCalendarCancel(int mCHOICE) { }

    public void sortItems(int id, int pos) { }

    public void setClick(String s) { }

    public void showConfirmRemoveItem(int id) { }

    public void setGallery(String s) { }

    public void setShare(String s) { }

    public void setSwitch(int id, int num) { }

    /**
     * Every catch block reports through toLog, which does nothing here, so failures pass silently
     * unless a subclass overrides it.
     */
    public void toLog(String ac, String log) { }

    public void toLog(String ac, Boolean log) { }

    public void toLog(String ac, int log) { }

    public void toLog(String ac, float log) { }

    /**
     * Reads one part of a yyyyMMdd integer: type 0 is the day, 1 the month and 2 the year. For
     * example, 12340506 gives 6, 5 and 1234. A value with fewer than eight digits, or any other
     * type, returns 0.
     */
    public int getIntDate(int date, int type){

        int day = 0;

        try {
            switch (type) {

                case 0:
                    day = Integer.parseInt(Integer.toString(date).substring(6, 8));
                    break;

                case 1:
                    day = Integer.parseInt(Integer.toString(date).substring(4, 6));
                    break;

                case 2:
                    day = Integer.parseInt(Integer.toString(date).substring(0, 4));
                    break;

            }
        } catch (Exception e) { toLog("getIntDate", e.toString()); }

        return day;
    }

    /**
     * Same split as getIntDate, but the leading zero is kept, so the month of 12340506 is "05". On
     * failure it returns "".
     */
    public String getStringDate(int date, int type){

        String day = "";

        try {
            switch (type) {

                case 0:
                    day = Integer.toString(date).substring(6, 8);
                    break;

                case 1:
                    day = Integer.toString(date).substring(4, 6);
                    break;

                case 2:
                    day = Integer.toString(date).substring(0, 4);
                    break;
            }
        } catch (Exception e) { toLog("getStringDate", e.toString()); }

        return day;
    }

    /**
     * Falls back to English when the lang resource is not one of the five supported codes.
     */
    public String getLang() {

        String AL = LANG_EN;
        String lang = "";

        try {

            lang =  getString(R.string.lang);

            if (lang.equals(LANG_RU) ||
                    lang.equals(LANG_EN) ||
                    lang.equals(LANG_DE) ||
                    lang.equals(LANG_SP) ||
                    lang.equals(LANG_PR)) {

                AL = lang;
            }

        } catch (Exception e) { toLog("getLang", e.toString()); }

        return AL;
    }

    public DataBase DB;
    public SQLiteDatabase SQL;
    public Cursor CURSOR;

    /**
     * Every call opens a new helper and connection in the shared DB, SQL and CURSOR fields. Each
     * start must be paired with fin. Helpers that open their own pair, such as getConstant,
     * overwrite these fields, so they must not be called inside another start/fin block.
     */
    public void start(){
        try {

            DB = new DataBase(getActivity().getApplicationContext());
            SQL = DB.getWritableDatabase();

        } catch (Exception e) { toLog("start", e.toString()); }
    }

    public void fin(){
        try {

            SQL.close();
            DB.close();

            if (CURSOR!=null)
                CURSOR.close();

        } catch (Exception e) { toLog("fin", e.toString()); }
    }

    /**
     * Returns 0 when no drawable has that name.
     */
    public int getImgByName(String name) {

        int num = 0;

        try {
            num = getResources().getIdentifier(name, "drawable",
                    getActivity().getPackageName());
        } catch (Exception e) { toLog("getImgByName", e.toString()); }

        return num;
    }

    public RecyclerView mRecyclerView;
    public  MyRecyclerAdapter mAdapter;

    public void generateRecyclerViewMain(ArrayList<HashMap<String, Object>> items, MainFragment frg) {

        try {
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            mRecyclerView.setLayoutManager(layoutManager);

            mAdapter = new MyRecyclerAdapter(items, frg);
            mRecyclerView.setAdapter(mAdapter);
        } catch (Exception e) { toLog("generateRecyclerViewMain", e.toString()); }

    }

    /**
     * Writes positions in steps of 100 in list order: 100, 200, 300 and so on. An exception stops
     * the loop, so rows after it keep their old position.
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
     * Expects a yyyyMMdd integer. Anything shorter than eight digits, such as 0, throws inside
     * substring and yields "".
     */
    public String getDateFormat(int date) {

        String DF = "";
        String sDate = "";
        int D, M, Y = 0;

        try {

            sDate = Integer.toString(date);

            if (sDate.length() > 0) {

                D = Integer.parseInt(sDate.substring(6, 8));
                M = Integer.parseInt(sDate.substring(4, 6));
                Y = Integer.parseInt(sDate.substring(0, 4));

                DF = getDateFormat(D, M, Y);

            }

        } catch (Exception e) { toLog("getDateFormat", e.toString()); }

        return DF;
    }

    // time is in seconds; mode true gives 24-hour format, false gives am/pm
    public String getTimeFormat(int time, Boolean mode) {

        String TF = "";
        int h, m;

        try {

            // Hours are not wrapped at 24. For example, 49500 s gives h 13 and m 45, so "13:45" or
            // "01:45 pm".
            h = (time / 3600);
            m = (time % 3600) / 60;

            DecimalFormat df = new DecimalFormat("00");

            if (mode) {

                TF = df.format(h) + ":" + df.format(m);

            } else {

                String SuffTimeFormat = getString(R.string.time_format_am);
                if (h >= 12) {

                    h -= 12;
                    SuffTimeFormat = getString(R.string.time_format_pm);

                }

                // Midnight and noon both show as 12, with the am or pm suffix.
                if (h == 0 ) { h = 12; }

                TF = df.format(h) + ":" + df.format(m) + " " + SuffTimeFormat;

            }

        } catch (Exception e) { toLog("getTimeFormat", e.toString()); }

        return TF;
    }

    /**
     * The default layout is "month day, year". Russian puts the day first with a space, and German
     * puts "day." first. A day of 0 or less is left out of the default layout, and a year of 0 or
     * less leaves the year empty. m is used directly as the index into the month array.
     */
    public String getDateFormat(int d, int m, int y) {

        String DF = "";
        String SD, SM, SY = "";

        String Lang = getLang();

        try {

            SD = Integer.toString(d);
            if (d > 0 && d < 10) { SD = "0" + SD; }
            SM = getSMonth(m);

            if (y > 0) { SY = Integer.toString(y); }

            DF = SM + " " + ((d > 0) ? (SD + ", ") : "") + SY;

            if (Lang.equals(LANG_RU)) {
                DF = ((d > 0) ? SD + " " : SD) + SM + " " + SY;
            }

            if (Lang.equals(LANG_DE)) {
                DF = ((d > 0) ? SD + ". " : SD) + SM + " " + SY;
            }

        } catch (Exception e) { toLog("getDateFormate", e.toString()); }

        return DF;
    }

    /**
     * An index past the end of the semicolon-separated list gives "". A negative index throws and
     * also gives "".
     */
    public String getSMonth(int mon) {

        String sMonth = "";

        try {

            String []SM = getString(R.string.ar_month_short).split(";");
            if (SM.length > 0 && mon < SM.length) {
                sMonth = SM[mon];
            }

        } catch (Exception e) { toLog("getSMonth", e.toString()); }

        return sMonth;
    }

    public String getFMonth(int mon) {

        String sMonth = "";

        try {

            String []SM = getString(R.string.ar_month_full).split(";");
            if (SM.length > 0 && mon < SM.length) {
                sMonth = SM[mon];
            }

        } catch (Exception e) { toLog("getSMonth", e.toString()); }

        return sMonth;
    }

    /**
     * Today as a yyyyMMdd integer, zero-padded so it splits correctly with getIntDate.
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

    public int getItemDate(int type, int diff) {

        Calendar c;
        int day = 0;

        try {
            c = Calendar.getInstance();

            // Only positive offsets are applied, so a negative diff returns today's value.
            if (diff > 0) {

                c.add(Calendar.DAY_OF_MONTH, diff);

            }

            if (type == 0) {

                day = c.get(Calendar.DAY_OF_MONTH);

            } else if (type == 1) {

                // Calendar.MONTH starts at 0, so 1 is added to give 1 to 12.
                day = c.get(Calendar.MONTH) + 1;

            } else if (type == 2) {

                day = c.get(Calendar.YEAR);

            }
        } catch (Exception e) { toLog("getItemDate", e.toString()); }

        return day;
    }

    /**
     * Inverse of getIntDate: (6, 5, 1234) gives 12340506. The year is not padded, so a year under
     * four digits breaks the fixed substring positions used by the readers.
     */
    public int getFullDate(int d, int m, int y) {

        String rD, rM;
        int date = 0;

        try {

            rD = Integer.toString(d);
            if (d < 10) { rD = "0" + rD; }

            rM = Integer.toString(m);
            if (m < 10) { rM = "0" + rM; }

            date = Integer.parseInt(Integer.toString(y) + rM + rD);

        } catch (Exception e) { toLog("getFullDate", e.toString()); }

        return date;
    }

    /**
     * Takes a month from 1 to 12 and passes month back in the same range. DatePicker itself uses 0
     * to 11. mindate and maxdate are milliseconds, and a value of 0 or less leaves that bound
     * unset. typeDate is passed back to the hook so the caller can tell which field was being
     * edited.
     */
    public void showCalendar(int typeDate, int d, int m, int y, long mindate, long maxdate) {

        try {

            AlertDialog.Builder alertBuilderD = new AlertDialog.Builder(getActivity());
            View dialogViewD = this.getLayoutInflater().inflate(R.layout.view_diaolog_date, VG);
            alertDialogDateCalendar = (DatePicker) dialogViewD.findViewById(R.id.dialogpicker_date);
            alertDialogDateCalendar.init(y, m - 1, d, null);

            if (mindate > 0) {
                alertDialogDateCalendar.setMinDate(mindate);
            }
            if (maxdate > 0) {
                alertDialogDateCalendar.setMaxDate(maxdate);
            }

            alertBuilderD.setView(dialogViewD)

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

            alertBuilderD.create();
            alertBuilderD.show();

        } catch (Exception e) { toLog("showCalendar", e.toString()); }
    }

    public void showConfirm(final int id, String ms) {

        // An id of 0 has nothing to delete, so no dialog is shown.
        if (id == 0) { return; }

        try {

            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
            alertBuilder.setTitle(getString(R.string.confirm_delete) )

                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

                        // The parameter is named id2 so that the captured id is still the one
                        // passed to showConfirmRemoveItem.
                        public void onClick(DialogInterface dialog, int id2) {

                            showConfirmRemoveItem(id);
                            dialog.cancel();

                        }
                    })

                    .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) { dialog.cancel(); }

                    });

            // An empty ms shows the title only.
            if (ms.length() > 0) {
                alertBuilder.setMessage(ms);
            }

            alertBuilder.create();
            alertBuilder.show();

        } catch (Exception e) { toLog("showConfirm", e.toString()); }
    }

    /**
     * Reads <external storage>/GoalsAndDreams/images/<name>.jpg. Returns null for an empty name or
     * a missing file.
     */
    public Bitmap getImageBitmap(String nameImg) {

        String path = "";
        Bitmap bmp = null;

        try {

            if (nameImg.length() > 0) {

                path = getPathForStorage("/images") + "/" + nameImg + ".jpg";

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

    public Uri getImageUri(String nameImg){

        String path = "";
        Uri UrI = null;

        try {

            if (nameImg.length() > 0) {

                path = getPathForStorage("/images") + "/" + nameImg + ".jpg";

                File imgFile = new  File(path);

                if(imgFile.exists()) { UrI = Uri.fromFile(imgFile); }

            }

        } catch (Exception e) { toLog("getImageUri", e.toString()); }

        return UrI;
    }

    public int getHeightForPhoto() {

        int height = 0;

        try {

            Display display = getActivity().getWindowManager().getDefaultDisplay();
            DisplayMetrics dm = new DisplayMetrics();
            display.getMetrics(dm);

            // Gives a 3:2 frame from the screen width: 1080 px wide gives a height of 720.
            height = (int) (dm.widthPixels / 1.5);

        } catch (Exception e) { toLog("getHeightForPhoto", e.toString()); }

        return height;
    }

    /**
     * nameFolder is appended without a separator, so it must start with "/".
     */
    public String getPathForStorage(String nameFolder) {

        String path="";

        try {

            String f = Environment.getExternalStorageDirectory().getAbsolutePath() + "/GoalsAndDreams";
            path = f + nameFolder;

        } catch (Exception e) { toLog("getPathForStorage", e.toString()); }

        return path;
    }

    /**
     * Lines are joined with no separator between them. A missing file returns "".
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

    // 200: storage read/write, 300: camera; any other code is not granted
    public boolean checkPermissionResult(int perm) {

        boolean check = true;

        // Before Android 6.0, permissions are granted at install, so every code counts as granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

            return true;

        } else {

            check = false;
        }

        try {

            if (perm == 300) {

                if (ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.CAMERA)
                        == PackageManager.PERMISSION_GRANTED) {
                    check = true;
                }

            } else if (perm == 200) {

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

    public String getPackageCodeName() {

        String pp = "";
        String an = "";

        try {

            pp = getActivity().getPackageName();
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(pp, 0);
            an = pInfo.versionName;

        } catch (Exception e) { toLog("getPackageCodeName", e.toString()); }

        return an;
    }

    /**
     * A stored startOfWeekday constant overrides the resource default, and only the value 1 means
     * Monday. A non-numeric constant throws during parsing and keeps the resource value.
     */
    public Boolean isStartOfWeekdayMonday() {

        int sW = 0;
        String c = "";

        try {

            sW = getResources().getInteger(R.integer.start_of_weekday);

            c = getConstant("startOfWeekday");
            if (c.length() > 0) {
                sW = Integer.parseInt(c);
            }

        } catch (Exception e) { toLog("isStartOfWeekdayMonday", e.toString()); }

        return (sW == 1) ? true : false;
    }

    /**
     * Only 1 means 24-hour time. A stored timeFormat overrides the resource, and a non-numeric
     * value keeps the resource default.
     */
    public Boolean isTimeFormat24() {

        Boolean isTF = false;

        try {

            isTF = getResources().getInteger(R.integer.time_format) == 1;

            String c = getConstant("timeFormat");
            if (c.length() > 0) {

                isTF = Integer.parseInt(c) == 1;

            }

        } catch (Exception e) { toLog("getSettingsTimeFormat", e.toString()); }

        return isTF;
    }

    /**
     * Reads only the first matching row. A missing constant returns "". This method uses its own
     * start/fin pair and closes the shared connection fields.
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

    public int getConstantInt(String name) {

        start();

        int res = 0;

        try {

            CURSOR = DB.getConstant(SQL, name);

            if (CURSOR.moveToNext()) {
                // The value is stored as text and read with getInt, so it depends on SQLite
                // converting the text to a number.
                res = CURSOR.getInt(CURSOR.getColumnIndex("text"));
            }

        } catch (Exception e) { toLog("getConstantInt", e.toString()); }

        fin();

        return res;
    }

    public void setConstant(String name, String value){

        start();

        try {

            DB.setConstant(SQL, name, value);

        } catch (Exception e) { toLog("setConstant", e.toString()); }

        fin();

    }

}
