/*
 * Base activity whose helpers other screens inherit, covering dates, images, stored settings, a
 * rate prompt and Play Billing subscriptions. Dates are passed around as yyyymmdd integers and
 * times as seconds since midnight, so plain integer comparison orders them. Database helpers share
 * the DB, SQL and CURSOR fields, and each opens them with start() and closes them with fin(), so
 * such calls must run one after another and never inside another pair. Results from dialogs,
 * pickers, the camera and billing reach subclasses through empty hook methods that a screen
 * overrides. Most methods catch any exception, log it with toLog and return a default such as "",
 * 0, false or null.
 */
package tracker.goals_and_dreams;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import tracker.goals_and_dreams.data.DataBase;

public class MainActivity extends AppCompatActivity {

    /**
     * Codes accepted by getLang from the R.string.lang resource; any other resource value falls
     * back to LANG_EN.
     */
    public static final String LANG_RU = "rus";
    public static final String LANG_EN = "eng"; //English
    public static final String LANG_DE = "deu"; //Deutsch
    public static final String LANG_SP = "spa"; //Español
    public static final String LANG_PR = "por"; //Português

    /**
     * getPathForStorage appends these suffixes straight after FILES_DIR, so each starts with a
     * slash, giving for example <external root>/GoalsAndDreams/images.
     */
    public static final String FILES_DIR = "GoalsAndDreams";
    public static final String FILES_DIR_IMG = "/images";
    public static final String FILES_DIR_BACKUP = "/backup";
    public static final String FILES_DIR_BACKUP_IMG = "/backup/images";

    /**
     * Two of these codes are passed to startActivityForResult (IMAGE_SELECT, PHOTO_SELECT) and two
     * to permission requests (IMAGE, PHOTO); onActivityResult and onRequestPermissionsResult
     * branch on them, so the four values must stay distinct.
     */
    public static final int PERMISSION_REQUEST_CODE_IMAGE_SELECT = 100;
    public static final int PERMISSION_REQUEST_CODE_IMAGE = 200;
    public static final int PERMISSION_REQUEST_CODE_PHOTO = 300;
    public static final int PERMISSION_REQUEST_CODE_PHOTO_SELECT = 400;

    /**
     * Counted in minutes; isTimeToShowAds multiplies it by 60 so it can be compared with
     * seconds-of-day values, giving a gap of 1140 seconds.
     */
    public static final int TIME_TO_SHOW_ADS = 19;

    public static final String EMAIL = "support@mail.example";

    /**
     * Connection state shared by every database helper: start() replaces DB and SQL, and fin()
     * closes SQL, DB and whichever cursor CURSOR holds last.
     */
    public DataBase DB;
    public SQLiteDatabase SQL;
    public Cursor CURSOR;

    /**
     * Passed as the parent when the date dialog layout is inflated; it stays null unless a
     * subclass sets it.
     */
    public ViewGroup VG = null;

    /**
     * Output file for the camera: takePhoto creates it, getUriTempFile turns it into a content
     * URI, and removeFileTemplate deletes it and resets it to null.
     */
    public File tempPhoto = null;
    /**
     * Records whether the pending storage-permission request started on the camera path, so
     * permissionCode knows which flow to resume after it is granted.
     */
    private Boolean tempIsPhoto = false;

    Toolbar toolbar;
    DatePicker alertDialogDateCalendar;
    /**
     * Cancelled in onDestroy when a subclass has set it.
     */
    Dialog dialogLoading = null;

    /**
     * Product ids matched against purchase SKUs; the yearly id makes setSubscription count 12
     * months per period instead of 1.
     */
    String subscriptionGoogleMonth = "month"; //Месяц
    String subscriptionGoogleYear = "year"; //Год

    /**
     * Built again on every getSubscriptionStatus call, including the reconnect after a disconnect.
     */
    BillingClient myBillingClient;

    /**
     * Returns R.string.lang only when it equals one of the five LANG_ codes; any other value, or a
     * failure reading the resource, gives LANG_EN.
     */
    public String getLang() {
        String l = LANG_EN;
        try {
            String locale = getString(R.string.lang);
            if (locale.equals(LANG_RU) || locale.equals(LANG_EN) || locale.equals(LANG_DE) || locale.equals(LANG_SP) || locale.equals(LANG_PR)) {
                l = locale;
            }
        } catch (Exception ex) {
            toLog("getLang", ex.toString());
        }
        return l;
    }

    /**
     * Opens the helper and a writable database into the shared fields; every call must be paired
     * with fin(), which closes them again.
     */
    public void start() {
        try {
            DB = new DataBase(getApplicationContext());
            SQL = DB.getWritableDatabase();
        } catch (Exception ex) {
            toLog("start", ex.toString());
        }
    }

    /**
     * Closes the database before the cursor; CURSOR may be null when the helper that ran never
     * queried anything.
     */
    public void fin() {
        try {
            SQL.close();
            DB.close();
            if (CURSOR != null) CURSOR.close();
        } catch (Exception ex) {
            toLog("fin", ex.toString());
        }
    }

    /**
     * Short toast; the int and Boolean overloads below only turn the value into text first.
     */
    public void ShowMess(String text) {
        Toast toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
        toast.show();
    }

    public void ShowMess(int text) {
        Toast toast = Toast.makeText(this, Integer.toString(text), Toast.LENGTH_SHORT);
        toast.show();
    }

    public void ShowMess(Boolean text) {
        Toast toast = Toast.makeText(this, Boolean.toString(text), Toast.LENGTH_SHORT);
        toast.show();
    }


    /**
     * Logs at error level under the tag MYLOG as "pos(): text"; pos is the caller's method name
     * passed in by hand.
     */
    public void toLog(String pos, String text) {
        Log.e("MYLOG", pos + "(): " + text);
    }

    public void toLog(String pos, int text) {
        Log.e("MYLOG", pos + "(): " + Integer.toString(text));
    }

    public void toLog(String pos, Boolean text) {
        Log.e("MYLOG", pos + "(): " + Boolean.toString(text));
    }

    /**
     * Sets R.id.toolbar as the action bar and, when home is true, shows an up arrow that behaves
     * like the back key. It always ends with onlyPortrait, so each screen that calls it is locked
     * to portrait unless the R.bool.island flag is true.
     */
    public void showMenu(Boolean home) {

        // Vector drawable support on older versions
        try {
            // Before API 21, vector drawables in resources load only with the compat flag turned
            // on.
            if (Build.VERSION.SDK_INT < 21) {
                AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
            }
        } catch (Exception ex) {
            toLog("showMenu", ex.toString());
        }

        try {
            toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            if (home) {
                // Needs the toolbar set just above; with no action bar these calls throw, and the
                // whole block is logged and skipped.
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);

                toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });
            }

        } catch (Exception ex) {
            toLog("showMenu", ex.toString());
        }
        onlyPortrait();
    }

    /**
     * Works only after an action bar exists, for example after showMenu; otherwise the exception
     * is logged and the title stays unchanged.
     */
    public void setTitle(String text) {
        try {
            getSupportActionBar().setTitle(text);
        } catch (Exception ex) {
            toLog("setTitle", ex.toString());
        }
    }

    public void setSubTitle(String text) {
        try {
            getSupportActionBar().setSubtitle(text);
        } catch (Exception ex) {
            toLog("setSubTitle", ex.toString());
        }
    }


    /**
     * With CLEAR_TOP, if the target activity is already in the back stack, the activities above it
     * are finished and it is brought forward instead of stacked again.
     */
    public void toPage(Class<?> page) {
        try {
            Intent intent = new Intent(this, page);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } catch (Exception ex) {
            toLog("toPage", ex.toString());
        }
    }

    /**
     * Sends a single int under EXTRA_PARAM_1; getExtra does not read this key, so the receiving
     * screen has to read it itself.
     */
    public void toPageExtra2(Class<?> page, int action) {
        try {
            Intent intent = new Intent(this, page);
            intent.putExtra("EXTRA_PARAM_1", action);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } catch (Exception ex) {
            toLog("toPageExtra", ex.toString());
        }
    }

    /**
     * Sends an Integer list under EXTRA_PARAM, the key that getExtra reads back on the receiving
     * side.
     */
    public void toPageExtra(Class<?> page, ArrayList<Integer> text) {
        try {
            Intent intent = new Intent(this, page);
            intent.putExtra("EXTRA_PARAM", text);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } catch (Exception ex) {
            toLog("toPageExtra", ex.toString());
        }
    }

    /**
     * Returns an empty list when the intent has no extras or no EXTRA_PARAM; the cast is unchecked
     * and relies on the sender having used toPageExtra.
     */
    public ArrayList<Integer> getExtra() {
        ArrayList<Integer> extras = new ArrayList<>();
        try {
            Bundle arguments = getIntent().getExtras();
            if (arguments != null && arguments.get("EXTRA_PARAM") != null) {
                extras = (ArrayList<Integer>) arguments.get("EXTRA_PARAM");
            }
        } catch (Exception ex) {
            toLog("getExtra", ex.toString());
        }
        return extras;
    }

    /**
     * Returns the manifest versionName of this package, or "" if the lookup fails.
     */
    public String getPackageCodeName() {
        String versionName = "";
        try {
            PackageManager manager = this.getPackageManager();
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            versionName = info.versionName;
        } catch (Exception ex) {
            toLog("getPackageCodeName", ex.toString());
        }
        return versionName;
    }


    /**
     * Splits a yyyymmdd integer by digit position: 20240305 gives year 2024, month 3 and day 5. A
     * value with fewer than eight digits, such as 0, makes substring throw, so "" is returned.
     */
    public String getDateFormat(int date) {
        String title = "";
        try {
            String sD = Integer.toString(date);
            if (sD.length() > 0) {
                int day = Integer.parseInt(sD.substring(6, 8));
                int month = Integer.parseInt(sD.substring(4, 6));
                int year = Integer.parseInt(sD.substring(0, 4));
                title = getDateFormat(day, month, year);
            }
        } catch (Exception ex) {
            toLog("getDateFormate", ex.toString());
        }
        return title;
    }

    /**
     * Builds a localized date label. A day of 0 leaves out the day part, and days below 10 get a
     * leading zero.
     */
    public String getDateFormat(int day, int month, int year) {
        String title = "";
        String locale = getLang();
        try {
            String sD = (day > 0) ? Integer.toString(day) : "";
            if (day > 0 && day < 10) sD = "0" + sD;
            String sM = getSMonth(month);
            String sY = Integer.toString(year);
            // Default layout, month first: day 5, month 3, year 2024 give "<month> 05, 2024", and
            // day 0 gives "<month> 2024".
            title = sM + " " +
                    ((day > 0) ? sD + ", " : "") + sY;
            // Russian puts the day first: "05 <month> 2024".
            if (locale.equals(LANG_RU)) {
                if (day > 0) sD = sD + " ";
                title = sD + sM + " " + sY;
            }
            // German puts the day first with a dot: "05. <month> 2024".
            if (locale.equals(LANG_DE)) {
                if (day > 0) sD = sD + ". ";
                title = sD + sM + " " + sY;
            }

        } catch (Exception ex) {
            toLog("getDateFormat", ex.toString());
        }
        return title;
    }

    /**
     * Splits R.string.ar_month_short on ";" and uses month as the array index with no offset. An
     * index past the end leaves the result empty, and a negative one throws, is logged and also
     * gives "".
     */
    public String getSMonth(int month) {
        String sMonth = "";
        try {
            String[] arMonth = getString(R.string.ar_month_short).split(";");
            if (arMonth.length > 0 && month < arMonth.length) {
                sMonth = arMonth[month];
            }
        } catch (Exception ex) {
            toLog("getSMonth", ex.toString());
        }
        return sMonth;
    }

    /**
     * Builds today's date as yyyymmdd from getItemDate; day 5 and month 3 of 2024 become
     * "2024"+"03"+"05" = 20240305. The zero padding keeps numeric order equal to calendar order,
     * which the subscription and ad checks rely on when they compare dates with < and >.
     */
    public int getNowDate() {
        int date = 0;
        try {
            int day = getItemDate(0, 0);
            String sD = Integer.toString(day);
            if (day < 10) sD = "0" + sD;

            int month = getItemDate(1, 0);
            String sM = Integer.toString(month);
            if (month < 10) sM = "0" + sM;

            int year = getItemDate(2, 0);
            String sY = Integer.toString(year);

            date = Integer.parseInt(sY + sM + sD);
        } catch (Exception ex) {
            toLog("getNowDate", ex.toString());
        }
        return date;
    }

    /**
     * Seconds since local midnight, from 0 to 86399; 14:30:15 gives 14*3600 + 30*60 + 15 = 52215.
     */
    public int getTimeNow() {
        int time = 0;
        try {
            int hour = 0;
            int minute = 0;
            int second = 0;

            Calendar c = Calendar.getInstance();
            hour = c.get(Calendar.HOUR_OF_DAY);
            minute = c.get(Calendar.MINUTE);
            second = c.get(Calendar.SECOND);

            time = (hour * 3600) + (minute * 60) + second;
        } catch (Exception ex) {
            toLog("getDateTime", ex.toString());
        }

        return time;
    }

    /**
     * Splits a seconds-of-day value: element 0 returns the hour and 1 the minute, any other
     * element returns 0, and seconds are dropped. 52215 gives hour 14, and 52215 % 3600 = 1815, /
     * 60 = 30 minutes.
     */
    public int getItemTime(int time, int element) {
        int value = 0;
        try {
            int hour = time / 3600;
            int minute = (time % 3600) / 60;
            if (element == 0) value = hour;
            if (element == 1) value = minute;
        } catch (Exception ex) {
            toLog("getItemTime", ex.toString());
        }
        return value;
    }

    /**
     * Formats seconds-of-day with two-digit fields. In 24-hour mode 52215 gives "14:30".
     */
    public String getTimeFormat(int time, Boolean format24) {
        String sTime = "";
        try {
            int hour = time / 3600;
            int minute = (time % 3600) / 60;

            DecimalFormat formatter = new DecimalFormat("00");

            if (format24) {
                sTime = formatter.format(hour) + ":" + formatter.format(minute);
            } else {
                String left = getString(R.string.time_format_am);
                // In 12-hour mode 14:30 becomes "02:30" with the pm label. Hour 0 and hour 12 both
                // show as 12, with the am label for 0 and the pm label for 12.
                if (hour >= 12) {
                    hour = hour - 12;
                    left = getString(R.string.time_format_pm);
                }
                if (hour == 0) hour = 12;

                sTime = formatter.format(hour) + ":" + formatter.format(minute) + " " + left;
            }
        } catch (Exception ex) {
            toLog("getTimeFormat", ex.toString());
        }
        return sTime;
    }

    /**
     * The default comes from R.integer.time_format, and a non-empty stored constant "timeFormat"
     * overrides it; 1 means 24-hour. Stored text that is not a number throws in parseInt, so the
     * resource value is kept.
     */
    public Boolean isTimeFormat24() {

        int format = 0;
        try {

            format = getResources().getInteger(R.integer.time_format);
            // getConstant opens and closes its own connection, so this call must not sit between
            // another start and fin.
            String sTimeFormat = getConstant("timeFormat");
            if (sTimeFormat.length() > 0) format = Integer.parseInt(sTimeFormat);

        } catch (Exception ex) {
            toLog("getSettingsTimeFormat", ex.toString());
        }
        return (format == 1);
    }

    /**
     * Same padding rule as getNowDate: day 5, month 3, year 2024 give 20240305. The year is not
     * padded.
     */
    public int getFullDate(int day, int month, int year) {
        int date = 0;
        try {
            String sD = Integer.toString(day);
            if (day < 10) sD = "0" + sD;

            String sM = Integer.toString(month);
            if (month < 10) sM = "0" + sM;

            String sY = Integer.toString(year);

            date = Integer.parseInt(sY + sM + sD);
        } catch (Exception ex) {
            toLog("getFullDate", ex.toString());
        }
        return date;
    }

    /**
     * Reverse of getFullDate: step 0 returns the day, 1 the month and 2 the year of a yyyymmdd
     * value. Other steps give 0, and values shorter than eight digits throw and give 0.
     */
    public int getIntDate(int val, int step) {
        int value = 0;
        try {
            String date = Integer.toString(val);
            switch (step) {
                case 0:
                    value = Integer.parseInt(date.substring(6, 8));
                    break;
                case 1:
                    value = Integer.parseInt(date.substring(4, 6));
                    break;
                case 2:
                    value = Integer.parseInt(date.substring(0, 4));
                    break;
            }
        } catch (Exception ex) {
            toLog("getIntDate", ex.toString());
        }
        return value;
    }

    /**
     * Reads today's calendar, moved forward by day days when day is positive; zero and negative
     * offsets are ignored. Calendar.add handles rollover, so an offset of 1 on the last day of a
     * month yields day 1 of the next month.
     */
    public int getItemDate(int step, int day) {
        int result = 0;
        try {
            Calendar c = Calendar.getInstance();
            if (day > 0) c.add(Calendar.DAY_OF_MONTH, day);
            switch (step) {
                case 0:
                    result = c.get(Calendar.DAY_OF_MONTH);
                    break;
                case 1:
                    // Calendar.MONTH counts from 0, so 1 is added to return months 1 to 12.
                    result = c.get(Calendar.MONTH) + 1;
                    break;
                case 2:
                    result = c.get(Calendar.YEAR);
                    break;
            }
        } catch (Exception ex) {
            toLog("getItemDate", ex.toString());
        }
        return result;
    }

    /**
     * Shows a date picker preset to d/m/y, with m from 1 to 12. OK reports the picked date through
     * chooseDateCalendar and Cancel through chooseDateCalendarCancel, and both pass typeDate back
     * so a screen with several date fields can tell which one the dialog was for.
     */
    public void showCalendar(final int typeDate, final int d, final int m, final int y) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View eD = getLayoutInflater().inflate(R.layout.view_diaolog_date, VG);

            alertDialogDateCalendar = eD.findViewById(R.id.dialogpicker_date);
            // DatePicker months count from 0, hence m - 1; no change listener is needed because
            // the value is read when OK is pressed.
            alertDialogDateCalendar.init(y, m - 1, d, null);

            builder.setView(eD)
                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            try {
                                // The picker is read from the field at click time, and 1 is added
                                // to its zero-based month so the hook receives months 1 to 12.
                                chooseDateCalendar(
                                        typeDate,
                                        alertDialogDateCalendar.getDayOfMonth(),
                                        alertDialogDateCalendar.getMonth() + 1,
                                        alertDialogDateCalendar.getYear()
                                );
                            } catch (Exception ex) {
                                toLog("onClick", ex.toString());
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

        } catch (Exception ex) {
            toLog("showCalendar", ex.toString());
        }
    }

    /**
     * Hook for subclasses: receives the typeDate given to showCalendar and the picked date with a
     * 1-based month. It does nothing here.
     */
    public void chooseDateCalendar(int type, int day, int month, int year) {
        //Переопределить в активити
    }

    /**
     * Hook for subclasses, called when the date dialog is cancelled. It does nothing here.
     */
    public void chooseDateCalendarCancel(int type) {
        //Переопределить в активити
    }

    /**
     * Hook for subclasses, called by showConfirm when the user confirms deletion of the given id.
     */
    public void removeItem(final int id) {
        //Переопределить в активити
    }

    /**
     * Opens a 24-hour time picker preset from a seconds-of-day value through getItemTime. The
     * chosen time goes back to chooseTimePicker as seconds-of-day with zero seconds, so 14:30 is
     * delivered as 52200.
     */
    public void showTimePicker(int time) {
        try {
            TimePickerDialog mTimePicker;
            mTimePicker = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                    chooseTimePicker(
                            (selectedHour * 3600) + (selectedMinute * 60)
                    );
                }
            }, getItemTime(time, 0), getItemTime(time, 1), true);
            mTimePicker.show();
        } catch (Exception ex) {
            toLog("showTimePicker", ex.toString());
        }
    }

    /**
     * Hook for subclasses that receives the chosen time in seconds since midnight. It does nothing
     * here.
     */
    public void chooseTimePicker(int time) {
        //Переопределить в активити
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        // A cancelled capture drops its temp file too, so a later gallery pick does not read its EXIF.
        if (resultCode != RESULT_OK && requestCode == PERMISSION_REQUEST_CODE_PHOTO_SELECT) removeFileTemplate();

        // A gallery pick returns its URI in the intent's data. The camera writes to the
        // EXTRA_OUTPUT file instead, so that URI is rebuilt from tempPhoto.
        if (resultCode == RESULT_OK) {
            try {
                if (requestCode == PERMISSION_REQUEST_CODE_IMAGE_SELECT) {
                    if (imageReturnedIntent != null && imageReturnedIntent.getData() != null) {
                        selectImageFromBitmap(imageReturnedIntent.getData()); //Действие в главном
                    }
                }
                if (requestCode == PERMISSION_REQUEST_CODE_PHOTO_SELECT) {
                    // removeFileTemplate runs as soon as the hook returns, so
                    // selectImageFromBitmap must finish reading the photo inside the call.
                    selectImageFromBitmap(getUriTempFile());
                    removeFileTemplate();
                }
            } catch (Exception ex) {
                toLog("onActivityResult", ex.toString());
            }
        }
    }

    /**
     * Hook for subclasses: receives a gallery URI or the FileProvider URI of the temporary camera
     * file, which is deleted right after this returns.
     */
    public void selectImageFromBitmap(Uri tempData) {
        //переопределить в главном
    }

    /**
     * Decodes <images dir>/<name>.jpg at full size. It returns null for an empty name, a missing
     * file or a failed decode.
     */
    public Bitmap getImageBitmap(String name) {
        Bitmap fIMG = null;
        try {
            if (name.length() > 0) {
                String pathForImage = getPathForStorage(FILES_DIR_IMG);
                String pathImage = pathForImage + "/" + name + ".jpg";

                File openFileImage = new File(pathImage);

                if (openFileImage.exists()) {
                    fIMG = BitmapFactory.decodeFile(pathImage);
                }
            }
        } catch (Exception ex) {
            toLog("getImageBitmap", ex.toString());
        }
        return fIMG;
    }

    /**
     * Returns two thirds of the screen width, a 3:2 frame; a width of 1080 pixels gives 720, and
     * fractions are cut off.
     */
    public int getHeightForPhoto() {
        int height = 0;
        try {
            Display display = getWindowManager().getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);

            int width = outMetrics.widthPixels;

            double dWidth = (double) width / 1.5d;

            height = (int) dWidth;

        } catch (Exception ex) {
            toLog("getHeightForPhoto", ex.toString());
        }
        return height;
    }

    /**
     * Offers gallery (index 0) or camera (index 1); the selected index is passed on unchanged as
     * the action code that showAlertAboutPermission and imageOrPhotoChoose expect.
     */
    public void showDialogImageOrPhoto() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setItems(new String[]{getString(R.string.choose_action_image), getString(R.string.choose_action_photo)}, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int selected) {

                    try {
                        showAlertAboutPermission(selected);
                    } catch (Exception ex) {
                        toLog("onClick", ex.toString());
                    }
                    dialog.cancel();
                }
            });
            builder.create();
            builder.show();
        } catch (Exception ex) {
            toLog("showDialogImageOrPhoto", ex.toString());
        }
    }

    /**
     * Before API 23 there are no runtime permissions, so the chosen flow starts at once.
     * Otherwise, if a needed permission is missing, a message explains why before OK starts the
     * flow that asks for it. The camera path needs the storage pair as well as the camera.
     */
    public void showAlertAboutPermission(final int action) {
        try {

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                imageOrPhotoChoose(action);
                return;
            }

            String title = "";

            if (action == 0) {
                if (!checkPermissionResult(PERMISSION_REQUEST_CODE_IMAGE)) {
                    title = getString(R.string.alert_choose_action_image);
                }
            } else if (action == 1) {
                if (!checkPermissionResult(PERMISSION_REQUEST_CODE_IMAGE) || !checkPermissionResult(PERMISSION_REQUEST_CODE_PHOTO)) {
                    title = getString(R.string.alert_choose_action_photo);
                }
            }

            if (title.length() > 0) {
                title = title + " " + getString(R.string.alert_choose_action_footer);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setMessage(title)
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                imageOrPhotoChoose(action);
                                dialog.cancel();
                            }
                        });
                builder.create();
                builder.show();
            } else {
                imageOrPhotoChoose(action);
            }

        } catch (Exception ex) {
            toLog("showAlertAboutPermission", ex.toString());
        }
    }


    /**
     * 0 opens the gallery flow, and any other value the camera flow.
     */
    public void imageOrPhotoChoose(int action) {
        try {
            if (action == 0) {
                choosePermissionAngOpenImage();
            } else {
                choosePermissionAngOpenPhoto();
            }
        } catch (Exception ex) {
            toLog("imageOrPhotoChoose", ex.toString());
        }
    }

    /**
     * Clears tempIsPhoto before asking for storage so that, once granted, permissionCode opens the
     * gallery and not the camera.
     */
    public void choosePermissionAngOpenImage() {
        try {
            if (checkPermissionResult(PERMISSION_REQUEST_CODE_IMAGE)) {
                takeImage();
            } else {
                tempIsPhoto = false;
                requestPermissionResult(PERMISSION_REQUEST_CODE_IMAGE);
            }
        } catch (Exception ex) {
            toLog("choosePermissionAngOpenImage", ex.toString());
        }
    }

    /**
     * Asks for one permission at a time, camera first and then storage. Each grant comes back here
     * through permissionCode, so the method runs again until both are held and takePhoto can
     * start.
     */
    public void choosePermissionAngOpenPhoto() {
        try {
            if (checkPermissionResult(PERMISSION_REQUEST_CODE_PHOTO)) {
                if (checkPermissionResult(PERMISSION_REQUEST_CODE_IMAGE)) {
                    takePhoto();
                } else {
                    tempIsPhoto = true;
                    requestPermissionResult(PERMISSION_REQUEST_CODE_IMAGE);
                }
            } else {
                requestPermissionResult(PERMISSION_REQUEST_CODE_PHOTO);
            }
        } catch (Exception ex) {
            toLog("choosePermissionAngOpenPhoto", ex.toString());
        }
    }

    /**
     * Opens the system image picker; the result comes back in onActivityResult under
     * PERMISSION_REQUEST_CODE_IMAGE_SELECT.
     */
    public void takeImage() {
        try {
            Intent r = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(r, PERMISSION_REQUEST_CODE_IMAGE_SELECT);
        } catch (Exception ex) {
            toLog("takeImage", ex.toString());
        }
    }

    /**
     * Starts only when some app can handle the capture intent and the temporary file was created;
     * otherwise nothing happens and the user sees no message.
     */
    public void takePhoto() {
        try {
            Intent cameraIntent = new Intent("android.media.action.IMAGE_CAPTURE");
            if (cameraIntent.resolveActivity(getPackageManager()) != null) {
                // Create the File where the photo should go

                tempPhoto = createTempImageFile();

                if (tempPhoto != null) {
                    // The camera app writes the full image to this URI, and getUriTempFile
                    // rebuilds the same URI when the result arrives.
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, getUriTempFile());
                    setGrantUriPermission(cameraIntent);

                    startActivityForResult(cameraIntent, PERMISSION_REQUEST_CODE_PHOTO_SELECT);
                }
            }
        } catch (Exception ex) {
            toLog("takePhoto", ex.toString());
        }
    }

    /**
     * Creates the file in the app's own external Pictures folder with a timestamp prefix;
     * createTempFile adds random digits, so two captures in the same second still get different
     * files. It returns null on failure.
     */
    private File createTempImageFile() {
        File image = null;

        try {
            String imageFileName = "JPEG_" + new SimpleDateFormat("ddMMyyyy_HHmmss", Locale.ENGLISH).format(new Date()) + "_";
            image = File.createTempFile(imageFileName, ".jpg", getExternalFilesDir(Environment.DIRECTORY_PICTURES));
        } catch (Exception ex) {
            toLog("createTempImageFile", ex.toString());
        }
        return image;
    }

    /**
     * The authority must match a FileProvider declared for this app whose paths cover the Pictures
     * folder, or getUriForFile throws and null is returned. It also returns null when no temporary
     * photo exists.
     */
    private Uri getUriTempFile() {
        Uri uri = null;
        try {
            if (tempPhoto != null) {
                uri = FileProvider.getUriForFile(this, "tracker.goals_and_dreams.provider", tempPhoto);
            }
        } catch (Exception ex) {
            toLog("getUriTempFile", ex.toString());
        }
        return uri;
    }

    /**
     * Content URIs from a FileProvider are not readable by other apps by default, so read and
     * write access is granted to every package that can handle the capture intent, since the one
     * the user will pick is not known here.
     */
    private void setGrantUriPermission(Intent cameraIntent) {
        try {
            List<ResolveInfo> resolvedIntentActivities = getPackageManager().queryIntentActivities(cameraIntent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolvedIntentInfo : resolvedIntentActivities) {
                String packageName = resolvedIntentInfo.activityInfo.packageName;
                grantUriPermission(packageName, getUriTempFile(), Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        } catch (Exception ex) {
            toLog("setGrantUriPermission", ex.toString());
        }
    }

    /**
     * Revokes the URI grants, then deletes the file and resets the field. The two steps are in
     * separate try blocks so that a failed revoke does not stop the deletion.
     */
    private void removeFileTemplate() {
        try {
            revokeUriPermission(getUriTempFile(), Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (Exception ex) {
            toLog("removeFileTemplate", ex.toString());
        }

        try {
            if (tempPhoto.exists()) {
                tempPhoto.delete();
                tempPhoto = null;
            }
        } catch (Exception ex) {
            toLog("removeFileTemplate", ex.toString());
        }
    }

    public Uri getImageUri(String name) {
        Uri uri = null;
        try {
            if (name.length() > 0) {
                String pathForImage = getPathForStorage(FILES_DIR_IMG);
                String pathImage = pathForImage + "/" + name + ".jpg";

                File file = new File(pathImage);

                if (file.exists()) uri = Uri.fromFile(file);
            }
        } catch (Exception ex) {
            toLog("getImageUri", ex.toString());
        }
        return uri;
    }

    /**
     * An element of 0 means there is nothing to delete, so no dialog is shown; Yes passes the id
     * to removeItem.
     */
    public void showConfirm(final int element) {
        if (element == 0) return;
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.confirm_delete))
                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            removeItem(element);
                            dialog.cancel();
                        }
                    })
                    .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
            builder.create();
            builder.show();

        } catch (Exception ex) {
            toLog("showConfirm", ex.toString());
        }
    }

    /**
     * Runs its own start and fin, so calling it inside another helper's start/fin pair would swap
     * the shared connection and close it under the caller. It returns the "text" column of the
     * first row, or "" when no row exists.
     */
    public String getConstant(String name) {
        String result = "";
        start();
        try {
            CURSOR = DB.getConstant(SQL, name);
            if (CURSOR.moveToNext()) {
                result = CURSOR.getString(CURSOR.getColumnIndex("text"));
            }
        } catch (Exception ex) {
            toLog("getConstant", ex.toString());
        }
        fin();
        return result;
    }

    /**
     * Same lookup as getConstant but reads the "text" column as an int, with 0 when no row exists.
     */
    public int getConstantInt(String name) {
        start();
        int result = 0;
        try {
            CURSOR = DB.getConstant(SQL, name);
            if (CURSOR.moveToNext()) {
                result = CURSOR.getInt(CURSOR.getColumnIndex("text"));
            }
        } catch (Exception ex) {
            toLog("getConstantInt", ex.toString());
        }
        fin();
        return result;
    }

    /**
     * Opens its own connection around DB.setConstant; the same nesting rule as getConstant
     * applies.
     */
    public void setConstant(String code, String result) {
        start();
        try {
            DB.setConstant(SQL, code, result);
        } catch (Exception ex) {
            toLog("setConstant", ex.toString());
        }
        fin();
    }

    /**
     * Uses the window token of the focused view; when nothing has focus, getCurrentFocus returns
     * null, the exception is logged and the keyboard stays open.
     */
    public void hideKeyboard() {

        try {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } catch (Exception ex) {
            toLog("hideKeyboard", ex.toString());
        }
    }


    /**
     * Runs only after a grant. A storage grant resumes the gallery or the camera flow depending on
     * tempIsPhoto, and a camera grant re-enters the camera flow, which then checks storage.
     */
    public void permissionCode(int code) {
        try {
            if (code == PERMISSION_REQUEST_CODE_IMAGE) {
                if (!tempIsPhoto) {
                    takeImage();
                } else {
                    choosePermissionAngOpenPhoto();
                }
            }
            if (code == PERMISSION_REQUEST_CODE_PHOTO) {
                choosePermissionAngOpenPhoto();
            }
        } catch (Exception ex) {
            toLog("permissionCode", ex.toString());
        }
    }

    /**
     * Only the first entry of grantResults is checked. A denial ends the flow without any message,
     * and unknown request codes are ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE_IMAGE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    permissionCode(requestCode);
                }
                break;
            case PERMISSION_REQUEST_CODE_PHOTO:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    permissionCode(requestCode);
                }
                break;
        }
    }

    /**
     * PERMISSION_REQUEST_CODE_IMAGE needs both external-storage permissions, and
     * PERMISSION_REQUEST_CODE_PHOTO needs only the camera; any other code returns false. Below API
     * 23 it always returns true.
     */
    public boolean checkPermissionResult(int action) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        Boolean result = false;
        try {

            if (action == PERMISSION_REQUEST_CODE_IMAGE) {
                result = !(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED);
            }

            if (action == PERMISSION_REQUEST_CODE_PHOTO) {
                result = !(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED);
            }
        } catch (Exception ex) {
            toLog("checkPermissionResult", ex.toString());
        }
        return result;
    }

    /**
     * The two branches differ only in the order of the storage pair, which decides which of the
     * two permissions onRequestPermissionsResult sees at index 0: write below API 26 and read from
     * API 26 on.
     */
    public void requestPermissionResult(int action) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        try {

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {

                String[] permissions = null;
                int code = 0;

                if (action == PERMISSION_REQUEST_CODE_IMAGE) {
                    permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
                    code = PERMISSION_REQUEST_CODE_IMAGE;
                }

                if (action == PERMISSION_REQUEST_CODE_PHOTO) {
                    permissions = new String[]{Manifest.permission.CAMERA};
                    code = PERMISSION_REQUEST_CODE_PHOTO;
                }

                if (permissions != null) {
                    ActivityCompat.requestPermissions(this, permissions, code);
                }
            } else {

                if (action == PERMISSION_REQUEST_CODE_IMAGE) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE_IMAGE);
                }

                if (action == PERMISSION_REQUEST_CODE_PHOTO) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST_CODE_PHOTO);
                }
            }
        } catch (Exception ex) {
            toLog("requestPermissionResult", ex.toString());
        }
    }

    /**
     * Saves the bitmap as JPEG at quality 70 under a name taken from the current time to the
     * second, and returns that name without ".jpg". A null bitmap or a folder that cannot be
     * created gives "". Two saves within the same second get the same name, so the second one
     * replaces the first.
     */
    public String saveImageToStorage(Bitmap bitmap) {
        String name = "";
        if (bitmap != null) {
            try {

                // mkdir creates only the last folder, so the GoalsAndDreams folder is made before
                // its images subfolder.
                Boolean isDirImages = checkDir("");
                if (isDirImages) isDirImages = checkDir(FILES_DIR_IMG);

                if (isDirImages) {

                    name = new SimpleDateFormat("ddMMyyyy_HHmmss", Locale.ENGLISH).format(new Date());

                    File folderImages = new File(getPathForStorage(FILES_DIR_IMG), name + ".jpg");

                    OutputStream fOut = new FileOutputStream(folderImages);

                    bitmap.compress(Bitmap.CompressFormat.JPEG, 70, fOut);
                    fOut.flush();
                    fOut.close();
                }
            } catch (Exception ex) {
                toLog("saveImageToStorage", ex.toString());
            }
        }

        return name;
    }

    /**
     * Deletes <name>.jpg from the images folder; an empty name is ignored, and a missing file
     * simply returns false from delete.
     */
    public void removeImageFromStorage(String name) {
        try {

            if (name.length() > 0) {

                File dir = new File(getPathForStorage(FILES_DIR_IMG), name + ".jpg");
                dir.delete();

            }
        } catch (Exception ex) {
            toLog("removeImageFromStorage", ex.toString());
        }
    }

    /**
     * Joins the shared external storage root, FILES_DIR and the suffix; "" gives the base folder
     * itself.
     */
    public String getPathForStorage(String dir) {
        String path = "";
        try {
            path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + FILES_DIR + dir;
        } catch (Exception ex) {
            toLog("getPathForStorage", ex.toString());
        }
        return path;
    }

    /**
     * Returns true when the folder exists or could be created; only one level is created, so its
     * parent must already exist.
     */
    public Boolean checkDir(String dir) {
        Boolean isDir = false;
        try {
            File folder = new File(getPathForStorage(dir));

            if (folder.exists()) {
                isDir = true;
            } else {
                folder.mkdir();

                if (folder.exists()) {
                    isDir = true;

                }
            }
        } catch (Exception ex) {
            toLog("checkDir", ex.toString());
        }
        return isDir;
    }

    /**
     * Looks for file by its exact name, extension included, inside the given storage subfolder.
     */
    public Boolean isFileExist(String dir, String file) {
        Boolean result = false;
        try {
            File folderImages = new File(getPathForStorage(dir), file);
            if (folderImages.exists()) {
                result = true;
            }

        } catch (Exception ex) {
            toLog("isFileExist", ex.toString());
        }
        return result;
    }

    /**
     * Records step 3 for the rate prompt before opening the store page.
     */
    public void goLike() {
        try {
            addLikeAction(3);
            goPlayMarket();

        } catch (Exception ex) {
            toLog("goLike", ex.toString());
        }
    }

    /**
     * Step 1 calls DB.clearActiveDay, and any other step is stored through DB.addLike with today's
     * date. addActivityDay runs after fin because it opens a connection of its own.
     */
    public void addLikeAction(int step) {
        try {
            start();

            if (step == 1) {
                DB.clearActiveDay(SQL);
            } else {
                DB.addLike(
                        SQL
                        , step
                        , getNowDate()
                );
            }

            fin();
        } catch (Exception ex) {
            toLog("addLikeAction", ex.toString());
        }

        addActivityDay();
    }

    /**
     * Inserts today's date only when DB.checkActiveDay returns no row for it.
     */
    public void addActivityDay() {
        try {
            int date = getNowDate();
            start();
            CURSOR = DB.checkActiveDay(SQL, date);
            if (!CURSOR.moveToNext()) {
                DB.addActiveDay(SQL, date);
            }
            fin();
        } catch (Exception ex) {
            toLog("addActivityDay", ex.toString());
        }
    }

    /**
     * Counts the rows returned by DB.checkActiveDay for 0 by walking the cursor.
     */
    public int checkActiveDays() {
        int result = 0;
        try {
            start();

            CURSOR = DB.checkActiveDay(SQL, 0);
            while (CURSOR.moveToNext()) {
                result++;
            }
            fin();
        } catch (Exception ex) {
            toLog("getNumberActiveDays", ex.toString());
        }
        return result;
    }

    /**
     * Opens the fixed policy page with whatever app handles ACTION_VIEW; step is not read.
     */
    public void goWeb(int step) {
        try {
            String url = "http://privacy.example/policy.txt";
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception ex) {
            toLog("goWeb", ex.toString());
        }
    }

    /**
     * Tries the store app's market: scheme first; if no app handles it, the same package id is
     * opened as a store web page.
     */
    public void goPlayMarket() {
        try {
            final String appPackageName = getPackageName();
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
            }
        } catch (Exception ex) {
            toLog("goPlayMarket", ex.toString());
        }
    }

    /**
     * Shows the rate prompt when there is no like row or its code is below 2, and when more than 8
     * active dates are stored, so at least 9.
     */
    public void checkLikeMessage() {
        try {
            Boolean goMessage = false;
            Boolean checkAction = false;

            ArrayList<String> activeDays = new ArrayList<>();

            start();
            CURSOR = DB.checkLike(SQL);
            if (CURSOR.moveToNext()) {
                if (CURSOR.getInt(CURSOR.getColumnIndex("code")) < 2) {
                    checkAction = true;
                }
            } else {
                checkAction = true;
            }

            // The first cursor is closed here because CURSOR is about to be replaced, and fin
            // would close only the replacement.
            CURSOR.close();
            if (checkAction) {
                CURSOR = DB.checkActiveDay(SQL, 0);
                while (CURSOR.moveToNext()) {
                    activeDays.add(CURSOR.getString(CURSOR.getColumnIndex("date")));
                }
                if (activeDays.size() > 8) goMessage = true;
            }

            fin();
            if (goMessage) menuShowDialogLike();
        } catch (Exception ex) {
            toLog("checkLikeMessage", ex.toString());
        }
    }

    /**
     * Adds up the "value" column of every result row for the goal and marks the goal ready once
     * the sum reaches target; with target 10 and values 4, 3 and 3 the sum is exactly 10, so it is
     * marked. A target of 0 or less skips the check, and start sits outside that test so fin
     * always has a matching open.
     */
    public void checkReadyGoal(int idGoal, float target) {

        start();
        if (target > 0f) {
            try {
                float summ = 0f;

                CURSOR = DB.readResultList(SQL, idGoal);
                while (CURSOR.moveToNext()) {
                    summ = summ + CURSOR.getFloat(CURSOR.getColumnIndex("value"));
                }


                if (summ >= target) {
                    DB.updateGoalReady(SQL, idGoal);
                }
            } catch (Exception ex) {
                toLog("checkReady", ex.toString());
            }
        }
        fin();
    }

    /**
     * Records step 1 before the dialog is shown, so the prompt counts as seen even if it is
     * dismissed. Yes records step 3 and opens the store, No records step 2, and the neutral button
     * only closes the dialog.
     */
    public void menuShowDialogLike() {
        try {
            addLikeAction(1);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.like_title)) //заголовок для диалога
                    .setMessage(getString(R.string.like_text)) //сообщение для диалога
                    //Кнопка для дейсвия
                    .setPositiveButton(getString(R.string.like_yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            goLike();
                            dialog.cancel();
                        }
                    })
                    .setNegativeButton(getString(R.string.like_no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            addLikeAction(2);
                            dialog.cancel();
                        }
                    })
                    .setNeutralButton(getString(R.string.like_letter), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //Закрыть форму
                            dialog.cancel();
                        }
                    });


            builder.create();
            builder.show();

        } catch (Exception ex) {
            toLog("menuShowDialogLike", ex.toString());
        }
    }

    /**
     * When due, shows the subscription offer and stores the show time as "yyyymmdd-seconds", for
     * example today's date followed by -52215.
     */
    public void adsShow() {
        try {


            if (isTimeToShowAds()) {

                showAboutSubscription();

                String newTimeShow = Integer.toString(getNowDate()) + "-" + Integer.toString(getTimeNow());

                setConstant("AdsTimeShow", newTimeShow);
            }
        } catch (Exception ex) {
            toLog("adsShow", ex.toString());
        }
    }

    /**
     * Starts as due unless isDisableAds holds. A missing or malformed stored time leaves preDate
     * at 0, and a show on an earlier day never matches today, so both count as due. On the same
     * day it is due only once TIME_TO_SHOW_ADS minutes have passed: a last show at 52215 s waits
     * until 52215 + 1140 = 53355 s.
     */
    private Boolean isTimeToShowAds() {

        //Если отключить нельзя то true и показываем

        Boolean result = !isDisableAds();

        try {
            if (result) {
                int nowDate = getNowDate();
                int nowTime = getTimeNow();
                int preDate = 0;
                int preTime = 0;

                //В первый раз пустая строка
                String showAdsTime = getConstant("AdsTimeShow");
                if (showAdsTime.length() > 0) {
                    String[] arAdsTime = showAdsTime.split("-");
                    if (arAdsTime.length == 2) {
                        preDate = Integer.parseInt(arAdsTime[0]);
                        preTime = Integer.parseInt(arAdsTime[1]);
                    }
                }

                if (nowDate == preDate) {
                    preTime = preTime + (TIME_TO_SHOW_ADS * 60);
                    if (nowTime >= preTime) {
                        result = true;
                    } else {
                        result = false;
                    }
                }
            }
        } catch (Exception ex) {
            toLog("isTimeToShowAds", ex.toString());
        }
        return result;
    }

    /**
     * Offers are turned off while a subscription is active or while fewer than 2 active days have
     * been recorded.
     */
    public Boolean isDisableAds() {
        Boolean result = false;
        try {

            if (isSubscription()) return true;

            if (!result && checkActiveDays() < 2) {
                result = true;
            }

        } catch (Exception ex) {
            toLog("isDisableAds", ex.toString());
        }

        return result;
    }

    /**
     * Hook for subclasses. It does nothing here.
     */
    public void adsLoad() {
        //Переопределить в активити если используются
    }

    /**
     * When R.bool.island is false, the screen is locked to portrait; when it is true, orientation
     * is left free.
     */
    public void onlyPortrait() {
        try {
            Boolean isScreenSquare = getResources().getBoolean(R.bool.island);
            if (!isScreenSquare) {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } catch (Exception ex) {
            toLog("onlyPortrait", ex.toString());
        }
    }

    /**
     * When R.bool.island is true, the screen is locked to the orientation it is in now, so later
     * rotation no longer changes it.
     */
    public void onlyPortraitOrLandscape() {
        try {
            Boolean isScreenSquare = getResources().getBoolean(R.bool.island);
            if (isScreenSquare) {
                int orientation = getResources().getConfiguration().orientation;
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else {
                    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            }
        } catch (Exception ex) {
            toLog("onlyPortraitOrLandscape", ex.toString());
        }
    }

    /**
     * True only when the device is in landscape and R.bool.island is true.
     */
    public Boolean isLand() {
        try {
            Boolean isScreenSquare = getResources().getBoolean(R.bool.island);
            int orientation = getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE && isScreenSquare) {
                return true;
            }
        } catch (Exception ex) {
            toLog("isLand", ex.toString());
        }
        return false;
    }

    /**
     * Width or height in pixels of the default display, as reported by getMetrics.
     */
    public int getScreenSize(Boolean isWidth) {
        int result = 0;
        try {
            Display display = getWindowManager().getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);

            if (isWidth) result = outMetrics.widthPixels;
            else result = outMetrics.heightPixels;


        } catch (Exception ex) {
            toLog("getScreenSize", ex.toString());
        }
        return result;
    }

    /**
     * The first goal is always allowed; once any goal row exists, adding more needs an active
     * subscription. fin runs before isSubscription because that method opens its own connection.
     */
    public Boolean isAllowAddGoal() {
        Boolean result = false;
        try {

            int goals = 0;
            start();
            CURSOR = DB.readGoal(SQL, 0);
            while (CURSOR.moveToNext()) {
                goals++;
            }
            fin();

            //Если нет целей
            if (goals == 0) {
                result = true;
            } else if (isSubscription()) { //Если есть подписка
                result = true;
            }
        } catch (Exception ex) {
            toLog("isAllowAddGoal", ex.toString());
        }

        return result;
    }

    /**
     * Collects ID (from "code") and IMG (from "image") for each active goal of the member. Without
     * a subscription only the first row is kept, unless member is 1; three rows for member 0
     * without a subscription give one map. isSubscription runs before start because its own fin
     * would close the connection used below.
     */
    public ArrayList<HashMap<String, Object>> getGoalList(int member) {

        ArrayList<HashMap<String, Object>> result = new ArrayList<>();
        try {

            Boolean isSubscription = isSubscription();
            Boolean isFirst = true;

            start();
            CURSOR = DB.readGoalActive(SQL, 0, member);
            while (CURSOR.moveToNext()) {
                HashMap<String, Object> goal = new HashMap<>();
                goal.put("ID", CURSOR.getInt(CURSOR.getColumnIndex("code")));
                goal.put("IMG", CURSOR.getString(CURSOR.getColumnIndex("image")));

                if (isFirst || isSubscription || member == 1) result.add(goal);

                isFirst = false;
            }
            fin();

        } catch (Exception ex) {
            toLog("getGoalList", ex.toString());
        }
        return result;
    }


    /**
     * Yes opens the MorePremium screen and No only closes the dialog.
     */
    public void showAboutSubscription() {

        try {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.about_premium_title)) //заголовок для диалога
                    .setMessage(getString(R.string.about_premium_message)) //сообщение для диалога
                    //Кнопка для дейсвия
                    .setPositiveButton(getString(R.string.about_premium_yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            toPage(MorePremium.class);
                            dialog.cancel();
                        }
                    })
                    .setNegativeButton(getString(R.string.about_premium_no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.cancel();
                        }
                    });


            builder.create();
            builder.show();

        } catch (Exception ex) {
            toLog("showAboutFull", ex.toString());
        }

    }

    /**
     * Active when today's yyyymmdd is not later than the stored subEnd; no row means false.
     */
    private Boolean isSubscription() {

        Boolean result = false;
        start();
        try {

            int nowDate = getNowDate();

            CURSOR = DB.getSubscription(SQL);
            if (CURSOR.moveToNext()) {
                int dateEnd = CURSOR.getInt(CURSOR.getColumnIndex("subEnd"));
                if (nowDate <= dateEnd) {
                    result = true;
                }
            }

        } catch (Exception ex) {
            toLog("isSubscription", ex.toString());
        }
        fin();

        return result;
    }

    /**
     * Uses the R.string.need_internet title with the given message and a single OK button.
     */
    private void alertSubscription(String message) {
        try {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.need_internet)) //заголовок для диалога
                    .setMessage(message)
                    //Кнопка для дейсвия
                    .setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });


            builder.create();
            builder.show();

        } catch (Exception ex) {
            toLog("alertSubscription", ex.toString());
        }
    }

    /**
     * Returns false when the stored check date is today, which lets checkSubscription run at most
     * once a day unless forced. A stored check date later than today clears the subscription and
     * still returns true.
     */
    private Boolean checkSubscriptionDateStatus() {
        Boolean result = true;
        start();
        try {
            int nowDate = getNowDate();
            int oldDate = 0;
            CURSOR = DB.getSubscription(SQL);

            if (CURSOR.moveToNext()) {
                oldDate = CURSOR.getInt(CURSOR.getColumnIndex("dateCheck"));
            }

            if (oldDate == nowDate) result = false;
            if (oldDate > nowDate) DB.clearSubscription(SQL);

        } catch (Exception ex) {
            toLog("checkSubscriptionDateStatus", ex.toString());
        }
        fin();
        return result;
    }

    /**
     * Expects "dateCreate" as a yyyymmdd value and "productId"; the yearly id counts 12 months per
     * period, and any other id counts 1. It stores the creation date, today twice, 0 and the
     * computed end date.
     */
    public void setSubscription(HashMap<String, Object> goal) {
        start();
        try {
            int nowDate = getNowDate();

            int dateCreate = Integer.parseInt(goal.get("dateCreate").toString());
            String productId = goal.get("productId").toString();
            int step = 1;
            if (productId.equals(subscriptionGoogleYear)) step = 12;

            int dateEnd = getSubEndDate(
                    dateCreate,
                    nowDate,
                    step
            );

            DB.addSubscription(SQL, dateCreate, nowDate, nowDate, 0, dateEnd);
        } catch (Exception ex) {
            toLog("setSubscription", ex.toString());
        }
        fin();
    }

    /**
     * Stores a row with 0 as the creation and end dates and today as the second value, so
     * isSubscription then returns false.
     */
    public void removeSubscription() {
        start();
        try {
            DB.addSubscription(SQL, 0, getNowDate(), 0, 0, 0);
        } catch (Exception ex) {
            toLog("removeSubscription", ex.toString());
        }
        fin();
    }

    /**
     * Offline check based on stored dates. dateCreate + 7 adds to the day digits and can pass the
     * end of a month (20240328 gives 20240335), but later real dates still compare as larger, so
     * the 7-day grace still works. Inside the grace period only the check date is updated.
     */
    public void checkAlertSubscription() {

        start();

        try {

            int nowDate = getNowDate();
            Boolean isStop = false;

            int dateCreate = 0;
            int dateCheck = 0;
            int dateUpdate = 0;
            int dateAlert = 0;
            int dateEnd = 0;

            CURSOR = DB.getSubscription(SQL);
            if (CURSOR.moveToNext()) {
                dateCreate = CURSOR.getInt(CURSOR.getColumnIndex("dateCreate"));
                dateCheck = CURSOR.getInt(CURSOR.getColumnIndex("dateCheck"));
                dateUpdate = CURSOR.getInt(CURSOR.getColumnIndex("dateUpdate"));
                // Read as the count this run would reach: a stored 0 becomes 1, so three runs warn
                // (1, 2, 3) and the fourth (4 > 3) clears the subscription.
                dateAlert = CURSOR.getInt(CURSOR.getColumnIndex("dateAlert")) + 1;
                dateEnd = CURSOR.getInt(CURSOR.getColumnIndex("subEnd"));
            }

            if (dateCreate > 0) {
                int dateCheckGoogle = dateCreate + 7;
                if (nowDate > dateCheckGoogle) {

                    // After the grace period, the stored dates are accepted only if the last
                    // update came after the grace day and today is still within subEnd; otherwise
                    // a warning is shown and counted.
                    if (dateUpdate > dateCheckGoogle) {

                        if (nowDate <= dateEnd) {
                            DB.upSubscriptionDateCheck(SQL, nowDate);
                        } else {
                            isStop = true;
                        }

                    } else {
                        isStop = true;
                    }

                    if (isStop) {
                        if (dateAlert > 3) {
                            DB.clearSubscription(SQL);
                            String message = getString(R.string.premium_stop_message);
                            alertSubscription(message);
                        } else {
                            DB.upSubscriptionDateCheckAndAlert(SQL, nowDate, dateAlert);
                            String message = getString(R.string.premium_alert_message);
                            alertSubscription(message);
                        }
                    }

                } else {
                    DB.upSubscriptionDateCheck(SQL, nowDate);
                }
            } else {
                // With no creation date, a row that already has a check date only gets it
                // refreshed; with no check date either, this is the first run and a blank row is
                // added.
                if (dateCheck > 0) {
                    DB.upSubscriptionDateCheck(SQL, nowDate);
                } else {

                    //первый раз
                    DB.addSubscription(SQL, 0, nowDate, 0, 0, 0);
                }
            }
        } catch (Exception ex) {
            toLog("removeSubscription", ex.toString());
        }
        fin();
    }

    /**
     * True only when an active network exists and reports itself connected.
     */
    public boolean isOnline() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isConnected()) {
                return true;
            }
        } catch (Exception ex) {
            toLog("isOnline", ex.toString());
        }
        return false;
    }

    /**
     * checkSubscriptionDateStatus runs even when forced, so a stored check date in the future is
     * still cleared. Offline, the empty status strings send setResultsSubscription to the
     * stored-date check.
     */
    public void checkSubscription(Boolean forseCheck) {

        try {

            Boolean needCheck = checkSubscriptionDateStatus();

            if (forseCheck || needCheck) {
                //Если интернет
                if (isOnline()) {
                    getSubscriptionStatus();
                } else {
                    //Без интернета - проверка по сохранённым датам
                    setResultsSubscription(new HashMap<>(), "", "");
                }
            }

        } catch (Exception ex) {
            toLog("checkSubscription", ex.toString());
        }
    }

    /**
     * Builds a new billing client each time. After a successful setup it asks for product details
     * in the background, reads owned subscriptions synchronously, acknowledges each one and
     * reports through checkSkuIsBuy whether one of the two products is owned. Purchases made later
     * arrive through the listener.
     */
    private void getSubscriptionStatus() {
        try {
            PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
                @Override
                public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                    try {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                            for (Purchase purchase : purchases) {
                                // In the billing library, state 1 is PURCHASED; pending and
                                // unknown purchases are skipped.
                                if (purchase.getPurchaseState() != 1) {
                                    continue;
                                }
                                // Only the first SKU of each purchase is looked at.
                                String productId = purchase.getSkus().get(0);
                                Long purchaseDate = purchase.getPurchaseTime();

                                if (!subscriptionGoogleMonth.equals(productId) && !subscriptionGoogleYear.equals(productId))
                                    continue;

                                HashMap<String, Object> goal = new HashMap<>();
                                goal.put("productId", productId);
                                goal.put("dateCreate", getDatePurchase(purchaseDate));

                                // The "0" strings are non-empty, so setResultsSubscription takes
                                // the path that stores the subscription.
                                setResultsSubscription(goal, "0", "0");
                                setConstant("disableAds", "1");
                                showAlert(getString(R.string.premium_is_buy), getString(R.string.premium_buy_message));
                            }
                        }

                    } catch (Exception ex) {
                        toLog("onPurchasesUpdated", ex.toString());
                    }
                }
            };

            myBillingClient = BillingClient.newBuilder(this).setListener(purchasesUpdatedListener).enablePendingPurchases().build();

            myBillingClient.startConnection(new BillingClientStateListener() {

                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    try {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            // The BillingClient is ready. You can query purchases here.
                            getSkuDetails();


                            Boolean checkSub = false;
                            // Owned subscriptions only set the flag for checkSkuIsBuy here;
                            // nothing is written to the database on this path.
                            Purchase.PurchasesResult queryPurchases = myBillingClient.queryPurchases(BillingClient.SkuType.SUBS);
                            List<Purchase> listSubscriptions = queryPurchases.getPurchasesList();

                            for (int i = 0; i < listSubscriptions.size(); i++) {

                                String sku = listSubscriptions.get(i).getSkus().get(0);
                                if (sku.equals(subscriptionGoogleMonth) || sku.equals(subscriptionGoogleYear))
                                    checkSub = true;

                                checkAcknowledge(listSubscriptions.get(i));

                            }
                            checkSkuIsBuy(checkSub);

                        }
                    } catch (Exception ex) {
                        toLog("onBillingSetupFinished", ex.toString());
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    // Starts over with a new client and connection each time the service
                    // disconnects.
                    getSubscriptionStatus();
                }
            });
        } catch (Exception ex) {
            toLog("getPurchases", ex.toString());
        }
    }

    /**
     * Hook for subclasses, told whether a monthly or yearly subscription is owned. It does nothing
     * here.
     */
    public void checkSkuIsBuy(boolean check) {
        //переопределить
    }

    /**
     * Hook for subclasses that receives the status strings passed to setResultsSubscription, which
     * are empty on the offline path.
     */
    public void setStatusSubscription(String title, String subTitle) {
        //переопределить
    }

    /**
     * Requests details of both products; the reply arrives later on the listener and is passed on
     * as a map keyed by SKU id.
     */
    private void getSkuDetails() { //Получение данных о подписках в маркете
        try {

            List<String> skuList = new ArrayList<>();
            skuList.add(subscriptionGoogleMonth);
            skuList.add(subscriptionGoogleYear);


            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);

            myBillingClient.querySkuDetailsAsync(
                    params.build()
                    , new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                            try {
                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                                    HashMap<String, SkuDetails> mSkuDetailsMap = new HashMap<>();
                                    for (SkuDetails skuDetails : skuDetailsList) {
                                        mSkuDetailsMap.put(skuDetails.getSku(), skuDetails);
                                    }

                                    checkSkuDetailsData(mSkuDetailsMap);
                                }
                            } catch (Exception ex) {
                                toLog("onSkuDetailsResponse", ex.toString());
                            }
                        }
                    }
            );
        } catch (Exception ex) {
            toLog("getSkuDetails", ex.toString());
        }
    }

    /**
     * Hook for subclasses that receives product details keyed by SKU id. It does nothing here.
     */
    public void checkSkuDetailsData(HashMap<String, SkuDetails> mSkuDetailsMap) {
        //переопределить
    }

    /**
     * Play Billing requires every purchase to be acknowledged or it is refunded, so each
     * unacknowledged one is acknowledged by its token; the response is not examined.
     */
    private void checkAcknowledge(Purchase purchase) {
        try {

            if (!purchase.isAcknowledged()) {

                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();

                AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {}
                };

                myBillingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);

            }
        } catch (Exception ex) {
            toLog("checkAcknowledge", ex.toString());
        }
    }

    /**
     * A dialog still showing when the activity is destroyed leaks its window, so it is cancelled
     * before super.onDestroy.
     */
    @Override
    public void onDestroy() {
        try {
            if (dialogLoading != null) {
                dialogLoading.cancel();
            }
        } catch (Exception ex) {
            toLog("onDestroy", ex.toString());
        }
        super.onDestroy();
    }


    /**
     * Turns purchase milliseconds into a yyyymmdd value in the device's local time zone.
     */
    public int getDatePurchase(Long purchaseTime) {

        int date = 0;
        try {
            Date pD = new Date(purchaseTime);

            Calendar objCal = Calendar.getInstance();
            objCal.setTime(pD);

            int iYear = objCal.get(Calendar.YEAR);
            int iMonth = objCal.get(Calendar.MONTH) + 1;
            int iDay = objCal.get(Calendar.DAY_OF_MONTH);

            date = getFullDate(iDay, iMonth, iYear);

        } catch (Exception ex) {
            toLog("getDatePurchase", ex.toString());
        }
        return date;

    }


    /**
     * Moves forward from the creation date one period at a time (monthCount months) until the date
     * is not earlier than today; the loop runs at least once because currentDate starts at 0. The
     * end is then rebuilt from the creation date with a single add, so shortened months do not add
     * up. Created 20240131, monthly, today 20240310: the loop reaches 20240229 and then 20240329,
     * so 2 months; Jan 31 plus 2 months gives 20240331 instead of 20240329.
     */
    private int getSubEndDate(int dateCreate, int nowDate, int monthCount) {
        int date = 0;
        try {

            //Начинаем сначала
            int iNewMonth = 0;
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
            Calendar cal = Calendar.getInstance();
            cal.setTime(dateFormat.parse(Integer.toString(dateCreate)));
            int currentDate = 0;

            while (nowDate > currentDate) {
                iNewMonth = iNewMonth + monthCount;
                cal.add(Calendar.MONTH, monthCount);

                int iYear = cal.get(Calendar.YEAR);
                int iMonth = cal.get(Calendar.MONTH) + 1;
                int iDay = cal.get(Calendar.DAY_OF_MONTH);

                currentDate = getFullDate(iDay, iMonth, iYear);
            }

            //Получаем правильную дату
            cal = Calendar.getInstance();
            cal.setTime(dateFormat.parse(Integer.toString(dateCreate)));
            cal.add(Calendar.MONTH, iNewMonth);

            int iYear = cal.get(Calendar.YEAR);
            int iMonth = cal.get(Calendar.MONTH) + 1;
            int iDay = cal.get(Calendar.DAY_OF_MONTH);

            date = getFullDate(iDay, iMonth, iYear);


        } catch (Exception ex) {
            toLog("getSubEndDate", ex.toString());
        }
        return date;
    }

    /**
     * Non-empty status strings mean a billing result: a filled map is stored and reported as
     * bought, and an empty map removes the subscription. Empty strings mean the offline check by
     * stored dates. setStatusSubscription runs afterwards in every case, even after a logged
     * exception.
     */
    public void setResultsSubscription(HashMap<String, Object> goal, String statusCode, String statusText) {
        try {

            if (statusCode.length() > 0 && statusText.length() > 0) {
                //Это обычные проверки

                if (goal.size() > 0) {
                    setSubscription(goal);
                    checkSkuIsBuy(true);
                } else {
                    removeSubscription();
                }
            } else {
                //Это проверка через неделю
                checkAlertSubscription();
            }


        } catch (Exception ex) {
            toLog("setResultsSubscription", ex.toString());
        }

        setStatusSubscription(statusCode, statusText);
    }

    /**
     * The title is left out when it is empty; the single OK button only closes the dialog.
     */
    public void showAlert(String title, String message) {
        try {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            if (title.length() > 0) builder.setTitle(title);
            builder.setMessage(message) //сообщение для диалога
                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });


            builder.create();
            builder.show();

        } catch (Exception ex) {
            toLog("showAlert", ex.toString());
        }
    }

}
