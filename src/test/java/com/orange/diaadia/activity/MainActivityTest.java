/*
 * Robolectric tests of the launcher screen. Each test builds MainActivity from the package's
 * launch intent and checks one part of it: the date header, the home buttons and the screens they
 * start, how stored preferences change the screen after a pause and resume, and the storage
 * permission flow. Started intents are read back from the activity shadow and dialogs from
 * ShadowAlertDialog. The main looper is idled so that posted clicks and dialog dismissals have run
 * before each assertion.
 */
package com.orange.diaadia.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.orange.diaadia.R;
import com.orange.diaadia.utils.PreferenceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Returns the view's current text as a String. It throws ClassCastException if id names a view
     * that is not a TextView, and NullPointerException if no view has that id.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void launcherShowsTodayAndTheHomeButtons() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Getting the intent from the package manager, rather than building it by class, checks
        // that the manifest really makes MainActivity the launcher entry.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        // setup() runs create, start, post-create, resume and visible, so the views are attached
        // and laid out and isShown() can return true.
        Activity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();

        Date today = new Date();
        // The expected strings use SimpleDateFormat with the default locale and clock, as the
        // activity does; the day and month names are compared upper-cased.
        assertEquals(new SimpleDateFormat("EEEE").format(today).toUpperCase(), text(main, R.id.lblDay));
        assertEquals(new SimpleDateFormat("dd").format(today), text(main, R.id.lblDayNumber));
        assertEquals(new SimpleDateFormat("MMMM").format(today).toUpperCase(), text(main, R.id.lblMonth));
        assertEquals(new SimpleDateFormat("yyyy").format(today), text(main, R.id.lblYear));

        // isShown() is true only when the view and all its ancestors are visible and attached, so
        // this loop checks that each home button is really on screen.
        int[] buttons = {R.id.imgCalendar, R.id.imgInfo, R.id.imgMore, R.id.imgPeople, R.id.imgPlaces};
        for (int id : buttons)
            assertTrue(main.findViewById(id).isShown());
        assertEquals("Calendar", text(main, R.id.txtCalendar));
        assertEquals("Info", text(main, R.id.txtInfo));
        assertEquals("Options", text(main, R.id.txtOptions));
        assertEquals("People", text(main, R.id.txtPeople));
        assertEquals("Places", text(main, R.id.txtPlaces));
    }

    /**
     * JUnit creates a new instance for each test, so this field holds the application that
     * Robolectric set up for that test.
     */
    private final android.app.Application app = RuntimeEnvironment.getApplication();

    private ActivityController<MainActivity> launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    /**
     * Returns the resource id that Robolectric's drawable shadow recorded when the ImageView's
     * drawable was created.
     */
    private static int resOf(Activity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * NATIVE graphics mode gives real bitmap pixels, so the colour check on the personal picture
     * can pass.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void homeShowsTheDayPicturesAndWhatTheSettingsAndOptionsSay() throws Exception {
        ActivityController<MainActivity> home = launch();
        MainActivity main = home.get();
        Calendar today = Calendar.getInstance();
        // Indexed by Calendar.DAY_OF_WEEK, which runs from 1 for Sunday to 7 for Saturday, so slot
        // 0 is unused padding; on a Wednesday, get returns 4 and selects
        // weekday_wednesday_monthview.
        int[] weekdays = {0, R.drawable.weekday_sunday_monthview, R.drawable.weekday_monday_monthview,
                R.drawable.weekday_tuesday_monthview, R.drawable.weekday_wednesday_monthview,
                R.drawable.weekday_thursday_monthview, R.drawable.weekday_friday_monthview,
                R.drawable.weekday_saturday_monthview};
        assertEquals(weekdays[today.get(Calendar.DAY_OF_WEEK)], resOf(main, R.id.imgDay));
        // Month drawables are named month_ plus the English month in lower case, for example
        // month_march in March. getIdentifier returns 0 when no such drawable exists, and the
        // assertion then fails.
        String month = new SimpleDateFormat("MMMM", java.util.Locale.ENGLISH).format(today.getTime()).toLowerCase();
        assertEquals(app.getResources().getIdentifier("month_" + month, "drawable", app.getPackageName()), resOf(main, R.id.imgMonth));
        // The default settings show the child cover image, the corner icon, enabled People and
        // Places buttons, and no personal name or picture.
        assertEquals(View.VISIBLE, main.findViewById(R.id.imgBoy).getVisibility());
        assertEquals(R.drawable.ic_main_up_corner, resOf(main, R.id.imgBoyUp));
        assertTrue(main.findViewById(R.id.imgPeople).isEnabled());
        assertTrue(main.findViewById(R.id.imgPlaces).isEnabled());
        assertEquals("", text(main, R.id.txtPersonal));
        assertNull(((ImageView) main.findViewById(R.id.imgPersonal)).getDrawable());

        // stored settings and personal data show when the home screen comes back
        String picture = OptionsActivityTest.picture("me.png", Bitmap.CompressFormat.PNG);
        PreferenceUtil.setPersonalPic(app, picture);
        PreferenceUtil.setPersonalName(app, "ANA");
        PreferenceUtil.setChildrenCoverActive(app, false);
        PreferenceUtil.setPeopleActive(app, false);
        PreferenceUtil.setPlacesActive(app, false);
        // The changes show only after pause() and resume(), which proves the screen rereads these
        // settings when it resumes, not only when it is created.
        home.pause().resume();
        // With the children cover switched off, the boy image is removed from the layout (GONE)
        // and the corner icon becomes the book icon.
        assertEquals(View.GONE, main.findViewById(R.id.imgBoy).getVisibility());
        assertEquals(R.drawable.ic_book, resOf(main, R.id.imgBoyUp));
        assertFalse(main.findViewById(R.id.imgPeople).isEnabled());
        assertFalse(main.findViewById(R.id.imgPlaces).isEnabled());
        assertEquals("ANA", text(main, R.id.txtPersonal));
        ImageView personal = main.findViewById(R.id.imgPersonal);
        // settle is given the condition "the picture view has a drawable", and the pixel check
        // runs only after that.
        OptionsActivityTest.settle(() -> personal.getDrawable() != null);
        assertTrue(OptionsActivityTest.blue(OptionsActivityTest.bitmap(personal), 30, 5));
        // getDimension returns a float; the cast truncates it. Both the width and the height are
        // set to this placeholder size.
        int size = (int) app.getResources().getDimension(R.dimen.placeholder_img);
        assertEquals(size, personal.getLayoutParams().width);
        assertEquals(size, personal.getLayoutParams().height);
    }

    @Test
    public void homeButtonsAndTheMenuKeyOpenTheirScreens() {
        MainActivity main = launch().get();
        Object[][] buttons = {{R.id.imgCalendar, CalendarActivity.class}, {R.id.imgInfo, InfoActivity.class},
                {R.id.imgPeople, DDPeopleActivity.class}, {R.id.imgPlaces, DDPlacesActivity.class},
                {R.id.imgMore, OptionsActivity.class}};
        // Each pair is a button id and the screen class it must start; the casts are unchecked but
        // match how the table is built.
        for (Object[] button : buttons)
            OptionsActivityTest.open(main, (Integer) button[0], (Class<? extends Activity>) button[1]);

        // An ACTION_DOWN of the menu key alone is enough to start the options screen.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertEquals(OptionsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void startAsksForStorageAndADenialWithRationaleOffersTheAppSettings() {
        MainActivity main = launch().get();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        // With no rationale flag set, the first start only requests the permission and shows no
        // dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The rationale flag belongs to the package manager shadow, so it stays set for the later
        // launch in this test.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.message_no_storage_permission), shadowOf(dialog).getMessage().toString());
        // The positive button is labelled No; clicking it closes the dialog and starts a new
        // permission request.
        assertEquals("No", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(main).getNextStartedActivity().getAction());

        // on the next start the dialog comes at once; its "Yes" opens this app's settings page
        MainActivity again = launch().get();
        // No permission is requested on the second start: with the rationale flag still set, the
        // activity goes straight to the dialog.
        assertNull(shadowOf(again).getLastRequestedPermission());
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Yes", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(again).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent targets this app through a package: Uri built from the package name.
        assertEquals(Uri.fromParts("package", app.getPackageName(), null), settings.getData());
    }
}
