package tracker.goals_and_dreams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;

import tracker.goals_and_dreams.data.DataBase;

/**
 * Base of the app's tests: opens screens the way the app starts them, follows the intents they send,
 * and reads or seeds goals.db through the app's own DataBase. Native graphics, so real JPEGs decode.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {

    private final ArrayList<ActivityController<?>> controllers = new ArrayList<>();
    private final TimeZone machineZone = TimeZone.getDefault();

    /** The app reads dates and times from the clock: a zone where it is about noon keeps tests off midnight. */
    @Before
    public void noonZone() {
        int hour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 12 - hour)));
    }

    /** FileProvider keeps its roots in a static cache, which would point at an earlier test's storage. */
    @Before
    public void freshProviderRoots() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @After
    public void closeScreens() {
        for (ActivityController<?> c : controllers) {
            try { c.pause().stop().destroy(); } catch (RuntimeException ignored) { }
        }
        TimeZone.setDefault(machineZone);
    }

    /** Starts a screen as MainActivity.toPageExtra does (codes in EXTRA_PARAM, or none). */
    protected <T extends Activity> T open(Class<T> screen, Integer... codes) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        if (codes.length > 0) intent.putExtra("EXTRA_PARAM", new ArrayList<>(Arrays.asList(codes)));
        return start(screen, intent);
    }

    /** Starts the screen that the given one has just sent an intent for, with that intent. */
    protected <T extends Activity> T follow(Activity from, Class<T> screen) {
        idle();
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started from " + from.getClass().getSimpleName(), next);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return start(screen, next);
    }

    private <T extends Activity> T start(Class<T> screen, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
        controllers.add(c);
        idle();
        return c.get();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void tap(View v) {
        v.performClick();
        idle();
    }

    /** Taps a button (DialogInterface.BUTTON_POSITIVE, ...) of the dialog shown last. */
    protected static void answer(int button) {
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no dialog shown", dialog);
        dialog.getButton(button).performClick();
        idle();
    }

    /** The title of the dialog shown last, or null when none was shown. */
    protected static String latestTitle() {
        android.app.AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null ? null : shadowOf(d).getTitle().toString();
    }

    /** The page fragment a ViewPager (R.id.container) holds at position n. */
    protected static Fragment page(FragmentActivity screen, int n) {
        return screen.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.container + ":" + n);
    }

    protected static SQLiteDatabase db() {
        return new DataBase(RuntimeEnvironment.getApplication()).getWritableDatabase();
    }

    /** Adds a goal row through DataBase.insertGoal with sort = code + 10000, as Edit does. */
    protected static void goal(int code, String name, int type, String value, String valueAll) {
        new DataBase(RuntimeEnvironment.getApplication()).insertGoal(db(), code, name, "", 20260101,
                0, 0, 0, "", type, "", value, valueAll, "", 0, 0, code + 10000);
    }

    protected static int count(String sql, String... args) {
        try (Cursor c = db().rawQuery(sql, args)) {
            return c.moveToNext() ? c.getInt(0) : 0;
        }
    }

    /** The first column of the first row, or null when there is none. */
    protected static String column(String sql, String... args) {
        try (Cursor c = db().rawQuery(sql, args)) {
            return c.moveToNext() ? c.getString(0) : null;
        }
    }

    /** The text of a constants row, or null when there is none. */
    protected static String constant(String code) {
        return column("SELECT text FROM constants WHERE code=?", code);
    }

    /** Where the app keeps a photo: <external storage>/GoalsAndDreams/images/NAME.jpg. */
    protected static File stored(String name) {
        return new File(Environment.getExternalStorageDirectory(), "GoalsAndDreams/images/" + name + ".jpg");
    }

    /** A real JPEG of the given size; orientation is an EXIF value (0 for none). */
    protected static File jpeg(File file, int width, int height, int orientation) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        if (orientation != 0) {
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(orientation));
            exif.saveAttributes();
        }
        return file;
    }

    /** A new 4x4 JPEG stored as the app's photo NAME. */
    protected static File jpeg(String name) throws IOException {
        File f = stored(name), dir = f.getParentFile();
        assertTrue(dir.mkdirs() || dir.isDirectory());
        assertFalse(name + " is stored already", f.exists());
        return jpeg(f, 4, 4, 0);
    }

    /** Adds a result row through DataBase.insertResult. */
    protected static void result(int code, int goal, int date, int time, String value, String comment, String image) {
        new DataBase(RuntimeEnvironment.getApplication()).insertResult(db(), code, goal, comment, date, time, value, image);
    }

    /** Test-only: a subscription row ending far ahead, so isSubscription() answers paid. */
    protected static void paid() {
        new DataBase(RuntimeEnvironment.getApplication()).addSubscription(db(), 20260101, 0, 0, 0, 29991231);
    }
}
