/*
 * Robolectric tests for attaching a picture to a result or a goal. Each test taps the image block
 * and picks gallery or camera in the list dialog, answers the permission requests by hand, and
 * feeds a JPEG back through receiveResult. It then checks the shown bitmap, the stored file and
 * the database row. The static helpers keep no fields of their own; they act on the Robolectric
 * application's shadows, so permission grants and the registered camera activity hold for the
 * running test. The request codes seen here are 100 for the gallery pick, 200 for storage, 300 for
 * the camera permission and 400 for the capture.
 */
package tracker.goals_and_dreams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

public class PhotoTest extends AppTest {

    /**
     * Both storage permissions, passed together to grant() and to onRequestPermissionsResult, so
     * the granted state and the callback's arrays line up index by index.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Writes a JPEG of the given size with orientation 0 into the app cache, so a gallery pick
     * arrives unrotated; every call targets the same path.
     */
    private static File picked(int width, int height) throws Exception {
        return jpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg"), width, height, 0);
    }

    /**
     * Grants on the shadow application, which is what permission checks read in Robolectric; it
     * does not call the activity's callback, so the tests call onRequestPermissionsResult
     * themselves.
     */
    private static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /** Installs an app that answers IMAGE_CAPTURE, as a camera app would. */
    private static void installCamera() throws Exception {
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        // Implicit intents sent through startActivity only match filters that carry
        // CATEGORY_DEFAULT, so without this category the capture intent would not resolve to this
        // activity.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The activity is registered before its filter, so the filter has a component to attach
        // to.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(camera, filter);
    }

    /** Taps the image block and picks "image" (0) or "photo" (1) in the dialog. */
    private static void choose(View imageBlock, int item) {
        imageBlock.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Checks that item 0 is the gallery entry before clicking, so a change in the list order
        // fails here instead of starting the wrong action.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.choose_action_image),
                dialog.getListView().getAdapter().getItem(0).toString());
        shadowOf(dialog).clickOnItem(item);
        // Idles the main looper so the click's work, such as a permission check or a started
        // intent, has run before the caller inspects it.
        idle();
    }

    /** The next screen started for a result, past the system's permission requests. */
    private static ShadowActivity.IntentForResult next(Activity screen) {
        ShadowActivity.IntentForResult next = shadowOf(screen).getNextStartedActivityForResult();
        // The shadow records Activity.requestPermissions as an intent started for a result, with
        // an action ending in REQUEST_PERMISSIONS. Those intents are skipped so the caller sees
        // the gallery or camera intent. The method returns null when nothing else was started.
        while (next != null && next.intent.getAction().endsWith("REQUEST_PERMISSIONS")) {
            next = shadowOf(screen).getNextStartedActivityForResult();
        }
        return next;
    }

    private static ShadowActivity.IntentForResult started(Activity screen, int requestCode) {
        ShadowActivity.IntentForResult next = next(screen);
        assertEquals(requestCode, next.requestCode);
        return next;
    }

    /**
     * Expects the view to hold a BitmapDrawable; any other drawable, or none, throws.
     */
    private static Bitmap shown(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void galleryPictureForResultIsSavedAndShownOnItsCard() throws Exception {
        goal(1, "Read books", 0, "", "");
        Main main = open(Main.class);
        main.findViewById(R.id.fab).performClick();
        Result result = follow(main, Result.class);

        // Storage is not granted yet, so choosing the gallery first shows an explanation whose
        // message joins the image text and the shared footer with one space.
        choose(result.findViewById(R.id.image_block), 0);
        assertEquals(result.getString(R.string.alert_choose_action_image) + " " + result.getString(R.string.alert_choose_action_footer),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        answer(DialogInterface.BUTTON_POSITIVE);
        // Accepting the explanation requests storage with code 200.
        assertEquals(200, shadowOf(result).getLastRequestedPermission().requestCode);
        // The grant comes before the callback, so any check the activity makes while handling
        // onRequestPermissionsResult sees storage as granted; the shadow does not deliver that
        // callback by itself.
        grant(STORAGE);
        result.onRequestPermissionsResult(200, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        ShadowActivity.IntentForResult pick = started(result, 100);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
        // The pick returns a file URI to a 1600×1200 picture, and the assertions below expect
        // 800×600, the same 4:3 ratio.
        shadowOf(result).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked(1600, 1200))));
        Bitmap photo = shown(result.findViewById(R.id.result_image));
        assertEquals(800, photo.getWidth());                 // resized under 1000 px
        assertEquals(600, photo.getHeight());
        assertEquals(View.GONE, result.findViewById(R.id.result_hint_image).getVisibility());
        assertEquals(View.VISIBLE, result.findViewById(R.id.result_clear_image).getVisibility());

        // Saving writes the result row. Its image column holds the stored file's name, which the
        // Main card also uses as its view tag.
        result.findViewById(R.id.fab).performClick();
        String name = column("SELECT image FROM results");
        assertTrue(stored(name).isFile());
        Main back = open(Main.class);
        // The card is looked up by that tag across the whole window rather than by id.
        View card = back.getWindow().getDecorView().findViewWithTag(name);
        assertEquals(View.VISIBLE, card.getVisibility());
        assertEquals(800, shown((ImageView) card).getWidth());
    }

    @Test
    public void cameraPhotoForGoalIsBlurredAndShownInMainHeader() throws Exception {
        // Both permissions are granted up front, so choosing the camera skips the explanation and
        // the requests and goes straight to the capture.
        grant(STORAGE);
        grant(Manifest.permission.CAMERA);
        installCamera();
        Main main = open(Main.class);
        main.findViewById(R.id.fab).performClick();
        Edit edit = follow(main, Edit.class);
        ((EditText) edit.findViewById(R.id.edit_name)).setText("Climb");
        ((ViewPager) edit.findViewById(R.id.container)).setCurrentItem(1);
        // The image block is on the edit pager's second page. Idling after the page switch lets
        // that page's fragment view exist before page() reads it.
        idle();
        Fragment step2 = page(edit, 1);

        choose(step2.getView().findViewById(R.id.image_block), 1);
        ShadowActivity.IntentForResult camera = started(edit, 400);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The output URI handed to the camera comes from the app's file provider authority, not
        // from a file URI.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("tracker.goals_and_dreams.provider", output.getAuthority());
        File temp = edit.tempPhoto;
        assertEquals(edit.getExternalFilesDir(Environment.DIRECTORY_PICTURES), temp.getParentFile());
        // Writes the picture the camera would leave at tempPhoto: 600×400, tagged as rotated 90
        // degrees. The result then comes back with no data intent.
        jpeg(temp, 600, 400, ExifInterface.ORIENTATION_ROTATE_90);
        shadowOf(edit).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // Once the capture is handled, the temporary file is expected gone.
        assertFalse(temp.exists());

        Bitmap background = shown(step2.getView().findViewById(R.id.edit_image));
        // The background is as wide as getScreenSize(true) and 1.5 times wider than tall. For
        // example, a width of 1080 would expect a height of (int) (1080 / 1.5) = 720.
        assertEquals(edit.getScreenSize(true), background.getWidth());
        assertEquals((int) (background.getWidth() / 1.5), background.getHeight());
        assertEquals(View.VISIBLE, step2.getView().findViewById(R.id.edit_clear_image).getVisibility());

        edit.findViewById(R.id.swipe_hint).performClick();
        edit.findViewById(R.id.fab).performClick();
        String name = column("SELECT image FROM goals");
        assertTrue(stored(name).isFile());
        // After the goal is saved, Main's toolbar header shows a bitmap of the same width with
        // center-crop scaling.
        Main back = follow(edit, Main.class);
        ImageView header = back.findViewById(R.id.toolbar_img);
        assertEquals(ImageView.ScaleType.CENTER_CROP, header.getScaleType());
        assertEquals(background.getWidth(), shown(header).getWidth());
    }

    @Test
    public void permissionsAreAskedInTurnThenTheCameraPhotoIsTurned() throws Exception {
        // Nothing is granted in this test, so the two permissions are asked one after the other.
        installCamera();
        goal(1, "Swim", 0, "", "");
        Result result = open(Result.class, 1, 0);
        choose(result.findViewById(R.id.image_block), 1);
        assertEquals(result.getString(R.string.alert_choose_action_photo) + " " + result.getString(R.string.alert_choose_action_footer),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        answer(DialogInterface.BUTTON_POSITIVE);
        // Accepting the camera explanation asks for the camera first, with code 300.
        assertEquals(300, shadowOf(result).getLastRequestedPermission().requestCode);

        // After a denial, no screen is started other than permission requests.
        result.onRequestPermissionsResult(300, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(next(result));
        grant(Manifest.permission.CAMERA);
        result.onRequestPermissionsResult(300, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Once the camera is granted, storage is asked next with code 200. The capture with 400
        // starts only after that.
        assertEquals(200, shadowOf(result).getLastRequestedPermission().requestCode);
        grant(STORAGE);
        result.onRequestPermissionsResult(200, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult camera = started(result, 400);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        jpeg(result.tempPhoto, 600, 400, ExifInterface.ORIENTATION_ROTATE_90);
        shadowOf(result).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // The 600×400 capture tagged ROTATE_90 comes back with width and height swapped.
        assertEquals(400, shown(result.findViewById(R.id.result_image)).getWidth());   // turned by its EXIF

        ShadowAlertDialog.reset();
        choose(result.findViewById(R.id.image_block), 0);    // granted: no text, straight to the gallery
        assertEquals(Intent.ACTION_PICK, started(result, 100).intent.getAction());
    }

    @Test
    public void clearButtonRemovesTheStoredPhoto() throws Exception {
        grant(STORAGE);
        goal(1, "Swim", 0, "", "");
        Result first = open(Result.class, 1, 0);
        choose(first.findViewById(R.id.image_block), 0);
        // Storage was granted beforehand, so choosing the gallery starts the pick at once; a
        // 300×200 file is returned.
        shadowOf(first).receiveResult(started(first, 100).intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picked(300, 200))));
        first.findViewById(R.id.fab).performClick();
        String name = column("SELECT image FROM results");
        assertTrue(stored(name).isFile());

        // The reopened screen shows the stored 300-wide picture before it is cleared.
        Result result = open(Result.class, 1, 1);
        assertEquals(300, shown(result.findViewById(R.id.result_image)).getWidth());
        result.findViewById(R.id.result_clear_image).performClick();
        assertEquals(View.VISIBLE, result.findViewById(R.id.result_hint_image).getVisibility());
        assertEquals(View.GONE, result.findViewById(R.id.result_clear_image).getVisibility());
        result.findViewById(R.id.fab).performClick();
        // Clearing and then saving empties the image column and deletes the stored file.
        assertEquals("", column("SELECT image FROM results"));
        assertFalse(stored(name).exists());
    }

    @Test
    public void cancelledCameraLeavesNoTempFileForTheNextGalleryPick() throws Exception {
        grant(STORAGE);
        grant(Manifest.permission.CAMERA);
        installCamera();
        goal(1, "Swim", 0, "", "");
        Result result = open(Result.class, 1, 0);
        choose(result.findViewById(R.id.image_block), 1);
        ShadowActivity.IntentForResult camera = started(result, 400);
        File temp = result.tempPhoto;
        jpeg(temp, 600, 400, ExifInterface.ORIENTATION_ROTATE_90);   // the camera wrote, then the user cancelled
        // The capture is cancelled even though a file was already written at tempPhoto.
        shadowOf(result).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);

        choose(result.findViewById(R.id.image_block), 0);
        shadowOf(result).receiveResult(started(result, 100).intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picked(600, 400))));
        Bitmap photo = shown(result.findViewById(R.id.result_image));
        assertEquals(600, photo.getWidth());                  // not turned by the old capture's EXIF
        assertEquals(400, photo.getHeight());
        // By the end, after both the cancel and the later gallery pick, the old capture file is
        // expected gone.
        assertFalse(temp.exists());
    }
}
