/*
 * Robolectric tests that drive the options screen and follow each choice made there into the home
 * screen, the calendar and the settings screen: marker colour, per-month images, the personal
 * picture and name, the storage-permission path and the password gate on settings. Each test
 * builds the home screen through start or home, taps its more button and builds the options
 * activity from the started intent through open, then fakes the results of child screens with
 * receiveResult. Static helpers make test pictures with a known blue quarter, read back bitmaps
 * and drawable resource ids, walk view trees, and idle the main looper until work finishing off
 * the main thread has shown on screen.
 */
package com.orange.diaadia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.orange.diaadia.R;
import com.orange.diaadia.database.DBManager;
import com.orange.diaadia.model.DDEntry;
import com.orange.diaadia.utils.PreferenceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OptionsActivityTest {

    /**
     * Shared application context; preferences, resources, permissions and the database all go
     * through it, so state written by one step is seen by the activities built later in the same
     * test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Idles the main looper until the condition holds (background threads post to it). */
    static void settle(BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds with a 25 ms sleep each, so roughly five seconds of waiting before
        // the test fails; the condition is checked right after each idle, so work already queued
        // passes on the first round without sleeping.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
                return;
            Thread.sleep(25);
        }
        throw new AssertionError("timed out");
    }

    /** Taps the view and builds the activity from the intent it started. */
    static <T extends Activity> T open(Activity from, int id, Class<T> cls) {
        // The click must start exactly one activity; getNextStartedActivity pops it, so a second
        // call in the same test only sees later starts.
        from.findViewById(id).performClick();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // setup runs the whole create, start and resume sequence, so the returned screen has
        // already loaded its stored state.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** A picture file: red, with a blue top-right quarter. */
    static String picture(String name, Bitmap.CompressFormat format) throws Exception {
        // 40 by 20 pixels with blue over x 20 to 40 and y 0 to 10, so the point (30, 5) is blue
        // only if the image is shown the way it was stored.
        Bitmap b = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        Paint blue = new Paint();
        blue.setColor(Color.BLUE);
        new Canvas(b).drawRect(20, 0, 40, 10, blue);
        File f = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(format, 100, out);
        }
        return f.getAbsolutePath();
    }

    static Bitmap bitmap(ImageView v) {
        return ((BitmapDrawable) v.getDrawable()).getBitmap();
    }

    /**
     * Loose thresholds rather than an exact colour match, so pixels still count as blue after JPEG
     * compression or scaling have shifted them a little.
     */
    static boolean blue(Bitmap b, int x, int y) {
        int p = b.getPixel(x, y);
        return Color.blue(p) > 200 && Color.red(p) < 60;
    }

    static int resOf(ImageView v) {
        // Returns the drawable resource id the view was last given; a drawable built from a bitmap
        // has no such id.
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    /**
     * Resolves ids by name at run time because month views and drawables are named after the
     * month, for example btnFolderJanuary or month_january.
     */
    private int id(String name, String type) {
        return app.getResources().getIdentifier(name, type, app.getPackageName());
    }

    private static String monthName(int month) {
        // Index 0 is January, matching the zero-based Calendar.MONTH; English is fixed so the
        // names match resource names whatever the default locale is.
        return new DateFormatSymbols(Locale.ENGLISH).getMonths()[month];
    }

    /**
     * Depth-first search that collects every view with the id, the root included; calendar cells
     * repeat the same id, so one lookup by id would only find the first.
     */
    private static List<View> find(View v, int id, List<View> out) {
        if (v.getId() == id)
            out.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                find(((ViewGroup) v).getChildAt(i), id, out);
        return out;
    }

    /** The home screen, its start-up permission request left out of the started activities. */
    private ActivityController<MainActivity> start() {
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
        // Clears the intents recorded at home start-up, so the first getNextStartedActivity in a
        // test returns the screen that test opened.
        shadowOf(home.get()).clearNextStartedActivities();
        return home;
    }

    private MainActivity home() {
        return start().get();
    }

    @Test
    public void markerColourIsStoredShownAndTakenByTheCalendarMarkers() throws Exception {
        // An entry dated now gives the current month at least one day with a marker to check.
        DBManager db = new DBManager(app);
        DDEntry entry = new DDEntry();
        entry.setTitle("TODAY");
        entry.setDateSelected(System.currentTimeMillis());
        db.addEntry(entry);
        db.close();
        MainActivity main = home();
        OptionsActivity opt = open(main, R.id.imgMore, OptionsActivity.class);
        assertEquals(R.drawable.ic_marker_red_selected, resOf(opt.findViewById(R.id.imgMarkerRed)));

        opt.findViewById(R.id.imgMarkerGreen).performClick();
        // The green marker is stored as the value 3, and only the tapped marker switches to its
        // selected drawable while red falls back to the plain one.
        assertEquals(3, PreferenceUtil.getMarker(app));
        assertEquals(R.drawable.ic_marker_red, resOf(opt.findViewById(R.id.imgMarkerRed)));
        assertEquals(R.drawable.ic_marker_green_selected, resOf(opt.findViewById(R.id.imgMarkerGreen)));

        CalendarActivity calendar = open(main, R.id.imgCalendar, CalendarActivity.class);
        // Switches the calendar to its month view, whose day cells carry imgDateEvent; cells are
        // filled later, so the search is repeated until a marker appears.
        calendar.findViewById(R.id.viewMonth).performClick();
        List<ImageView> markers = new ArrayList<>();
        settle(() -> {
            markers.clear();
            for (View v : find(calendar.getWindow().getDecorView(), R.id.imgDateEvent, new ArrayList<>()))
                if (((ImageView) v).getDrawable() != null)
                    markers.add((ImageView) v);
            return !markers.isEmpty();
        });
        for (ImageView marker : markers)
            assertEquals(R.drawable.ic_calendar_marker_green, resOf(marker));
    }

    @Test
    public void monthImageChosenInOptionsShowsThereAtHomeAndInTheCalendarUntilReset() throws Exception {
        // Granted up front so the folder button opens the picker instead of asking for storage
        // access.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String file = picture("month.png", Bitmap.CompressFormat.PNG);
        int month = Calendar.getInstance().get(Calendar.MONTH);
        String name = monthName(month);
        ActivityController<MainActivity> home = start();
        MainActivity main = home.get();
        OptionsActivity opt = open(main, R.id.imgMore, OptionsActivity.class);

        opt.findViewById(id("btnFolder" + name, "id")).performClick();
        Intent pick = shadowOf(opt).getNextStartedActivityForResult().intent;
        assertEquals(ImagePickerActivity.class.getName(), pick.getComponent().getClassName());
        // The picker must be told which month it picks for, here the current one, which is also
        // the month the home screen shows.
        assertEquals(month, pick.getIntExtra("month", -1));
        // what the picker returns for a tap (ImagePickerActivityTest runs it)
        shadowOf(opt).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("file", file).putExtra("month", month));

        ImageView inOptions = opt.findViewById(id("img" + name, "id"));
        assertTrue(blue(bitmap(inOptions), 30, 5));
        // A pause and resume cycle lets the home screen pick up the newly stored month image
        // before its view is read.
        home.pause().resume();
        assertTrue(blue(bitmap(main.findViewById(R.id.imgMonth)), 30, 5));
        CalendarActivity calendar = open(main, R.id.imgCalendar, CalendarActivity.class);
        List<View> inYear = new ArrayList<>();
        // The year view is filled off the main thread, so the per-month image view is searched for
        // until it exists.
        settle(() -> !find(calendar.getWindow().getDecorView(), id("imgViewYear" + name, "id"), inYear).isEmpty());
        assertTrue(blue(bitmap((ImageView) inYear.get(0)), 30, 5));

        opt.findViewById(id("btnReset" + name, "id")).performClick();
        // After reset each screen falls back to the bundled month drawable, for example
        // month_january.
        int bundled = id("month_" + name.toLowerCase(Locale.ENGLISH), "drawable");
        assertEquals(bundled, resOf(inOptions));
        home.pause().resume();
        assertEquals(bundled, resOf(main.findViewById(R.id.imgMonth)));
    }

    @Test
    public void folderButtonAsksForStorageAndAfterADenialOffersTheAppSettings() {
        OptionsActivity opt = open(home(), R.id.imgMore, OptionsActivity.class);
        // Without the storage permission the tap asks for it with request code 102; Robolectric
        // records that request as a started activity with the permission-request action.
        opt.findViewById(R.id.btnFolderJanuary).performClick();
        assertEquals(102, shadowOf(opt).getLastRequestedPermission().requestCode);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(opt).getNextStartedActivity().getAction());

        // Once the rationale flag is set, the same tap shows a snackbar instead of asking again,
        // so no activity is started.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        opt.findViewById(R.id.btnFolderJanuary).performClick();
        // The snackbar is shown through the main looper, so its views exist only after idling.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(opt).getNextStartedActivity());
        TextView text = opt.findViewById(android.support.design.R.id.snackbar_text);
        TextView action = opt.findViewById(android.support.design.R.id.snackbar_action);
        assertEquals(app.getString(R.string.message_no_storage_permission_snackbar), text.getText().toString());
        assertEquals("Settings", action.getText().toString());
        action.performClick();
        Intent settings = shadowOf(opt).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent points at this app's own details page through a package URI.
        assertEquals(Uri.fromParts("package", app.getPackageName(), null), settings.getData());
    }

    @Test
    public void personalPictureAndNameComeBackFromPictureActivityAndAnEmptyResultClearsThem() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String gallery = picture("me.png", Bitmap.CompressFormat.PNG);
        ActivityController<MainActivity> home = start();
        MainActivity main = home.get();
        OptionsActivity opt = open(main, R.id.imgMore, OptionsActivity.class);
        opt.findViewById(R.id.btnPersonal).performClick();
        Intent request = shadowOf(opt).getNextStartedActivityForResult().intent;
        PictureActivity picture = Robolectric.buildActivity(PictureActivity.class, request).setup().get();
        // This tap asks for a gallery pick; the reply below stands in for the gallery, pointing at
        // the test picture file.
        picture.findViewById(R.id.imgBook).performClick();
        Intent galleryPick = shadowOf(picture).getNextStartedActivityForResult().intent;
        shadowOf(picture).receiveResult(galleryPick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(gallery))));
        ((EditText) picture.findViewById(R.id.editPicName)).setText("Ana");
        picture.findViewById(R.id.lLayoutBack).performClick();
        // Hands the picture screen's own result back to options, as the framework would after it
        // finishes.
        shadowOf(opt).receiveResult(request, shadowOf(picture).getResultCode(), shadowOf(picture).getResultIntent());

        String stored = PreferenceUtil.getPersonalPic(app);
        assertTrue(new File(stored).exists());
        // The typed name comes back in capitals, both stored and shown.
        assertEquals("ANA", PreferenceUtil.getPersonalName(app));
        assertEquals("ANA", ((TextView) opt.findViewById(R.id.txtPersonal)).getText().toString());
        ImageView optPicture = opt.findViewById(R.id.imgPersonal);
        settle(() -> optPicture.getDrawable() instanceof BitmapDrawable);
        home.pause().resume();
        assertEquals("ANA", ((TextView) main.findViewById(R.id.txtPersonal)).getText().toString());
        ImageView homePicture = main.findViewById(R.id.imgPersonal);
        settle(() -> homePicture.getDrawable() != null);
        // Checks three quarters across and 2 pixels down, inside the blue top-right quarter
        // whatever size the picture is scaled to, for example x 30 on a 40-pixel-wide bitmap.
        assertTrue(blue(bitmap(homePicture), bitmap(homePicture).getWidth() * 3 / 4, 2));

        // the screen opens with the stored picture and name; its delete button returns nothing
        opt.findViewById(R.id.btnPersonal).performClick();
        request = shadowOf(opt).getNextStartedActivityForResult().intent;
        // Reopening hands the stored file path and name to the picture screen so it starts with
        // them.
        assertEquals(stored, request.getStringExtra("file"));
        assertEquals("ANA", request.getStringExtra("name"));
        picture = Robolectric.buildActivity(PictureActivity.class, request).setup().get();
        picture.findViewById(R.id.btnDelete).performClick();
        shadowOf(opt).receiveResult(request, shadowOf(picture).getResultCode(), shadowOf(picture).getResultIntent());
        // An empty result from delete clears both preferences, so later reads give null and the
        // screens show the placeholder or nothing.
        assertNull(PreferenceUtil.getPersonalPic(app));
        assertNull(PreferenceUtil.getPersonalName(app));
        assertEquals(R.drawable.ic_personal_placeholder, resOf(optPicture));
        home.pause().resume();
        assertEquals("", ((TextView) main.findViewById(R.id.txtPersonal)).getText().toString());
        assertNull(homePicture.getDrawable());
    }

    private static AlertDialog prompt(Activity opt, String password) {
        // Each tap builds a new password dialog, and its input must start empty even after an
        // earlier wrong entry.
        opt.findViewById(R.id.btnSettings).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("", ((EditText) dialog.findViewById(R.id.edtInput)).getText().toString());
        ((EditText) dialog.findViewById(R.id.edtInput)).setText(password);
        return dialog;
    }

    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Idling runs whatever the click posted, such as dismissing this dialog or showing the
        // next one.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsNeedThePasswordWhileProtectedAndOpenDirectlyOnceProtectionIsOff() {
        OptionsActivity opt = open(home(), R.id.imgMore, OptionsActivity.class);
        AlertDialog dialog = prompt(opt, "1234");
        // The labels are pinned to button slots: Cancel sits on the positive slot and OK on the
        // negative one, so press uses the slot that carries each label.
        assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(opt).getNextStartedActivity());

        dialog = prompt(opt, "4321");
        assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.msg_password_error), shadowOf(error).getMessage().toString());
        assertNull(shadowOf(opt).getNextStartedActivity());
        press(error, DialogInterface.BUTTON_POSITIVE);
        assertFalse(error.isShowing());
        // Closing the error dialog opens no new dialog, so it stays the latest one.
        assertEquals(error, ShadowAlertDialog.getLatestAlertDialog());

        dialog = prompt(opt, "0000");
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Retry", error.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        press(error, DialogInterface.BUTTON_NEGATIVE);
        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        // Retry builds a fresh prompt, not the old one reshown, with an empty input.
        assertNotSame(dialog, retry);
        assertTrue(retry.isShowing());
        assertEquals("", ((EditText) retry.findViewById(R.id.edtInput)).getText().toString());
        ((EditText) retry.findViewById(R.id.edtInput)).setText("1234");
        press(retry, DialogInterface.BUTTON_NEGATIVE);
        // The right password starts the settings screen; it is built here so its switch can be
        // used below.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(opt).getNextStartedActivity()).setup().get();

        // Turning this switch off drops the password gate, so the next tap opens settings directly
        // and no dialog is created.
        settings.findViewById(R.id.switchAccessSettings).performClick();
        opt.findViewById(R.id.btnSettings).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(opt).getNextStartedActivity().getComponent().getClassName());
        assertEquals(retry, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aSettingsPasswordStoredInThePreferencesReplacesTheDefaultOne() {
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(PreferenceUtil.PREF_SETTINGS_PASSWORD, "9876").commit();
        OptionsActivity opt = open(home(), R.id.imgMore, OptionsActivity.class);
        // With a stored password, the one the previous test accepted is now refused.
        press(prompt(opt, "1234"), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(app.getString(R.string.msg_password_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(opt).getNextStartedActivity());
        press(prompt(opt, "9876"), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(SettingsActivity.class.getName(), shadowOf(opt).getNextStartedActivity().getComponent().getClassName());
    }

    /** Known fault: EXIF 180 and 270 were swapped, so such month images showed turned. */
    @Test
    public void monthImagesTakenUpsideDownOrTurnedAreShownUpright() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        OptionsActivity opt = open(home(), R.id.imgMore, OptionsActivity.class);
        // One orientation per month: January gets 180 and February gets 270.
        int[] orientations = {ExifInterface.ORIENTATION_ROTATE_180, ExifInterface.ORIENTATION_ROTATE_270};
        // turned upright, the blue quarter (stored top right) lies bottom left, or top left
        int[][] expected = {{40, 20, 5, 15}, {20, 40, 5, 5}};
        for (int month = 0; month < 2; month++) {
            // JPEG is used because the orientation is written as an EXIF tag into the saved file.
            String file = picture("turned" + month + ".jpg", Bitmap.CompressFormat.JPEG);
            ExifInterface exif = new ExifInterface(file);
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientations[month]));
            exif.saveAttributes();
            opt.findViewById(id("btnFolder" + monthName(month), "id")).performClick();
            Intent pick = shadowOf(opt).getNextStartedActivityForResult().intent;
            shadowOf(opt).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("file", file).putExtra("month", month));

            Bitmap shown = bitmap(opt.findViewById(id("img" + monthName(month), "id")));
            // For 180 the image stays 40 by 20 and the blue quarter moves to x 0 to 20, y 10 to
            // 20, so (5, 15) is blue; for 270 it becomes 20 by 40 with blue at x 0 to 10, y 0 to
            // 20, so (5, 5) is blue.
            int[] e = expected[month];
            assertEquals(e[0], shown.getWidth());
            assertEquals(e[1], shown.getHeight());
            assertTrue(blue(shown, e[2], e[3]));
        }
    }
}
