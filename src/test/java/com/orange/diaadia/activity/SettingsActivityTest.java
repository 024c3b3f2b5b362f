/*
 * Drives the settings screen in Robolectric and checks that its switches reach the rest of the
 * app. The first test goes from the home screen through the options screen and its input prompt
 * into settings, turns four switches over, then follows the change to the home screen, the
 * calendar's first view and the sections of a new entry. The second test writes every setting into
 * the default shared preferences before the screen is built, so the switches must show the stored
 * values, and each click must write the opposite value back at once.
 */
package com.orange.diaadia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.orange.diaadia.R;
import com.orange.diaadia.utils.PreferenceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void settingsChangedBehindThePasswordTakeEffectOnHomeCalendarAndNewEntries() throws Exception {
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
        MainActivity main = home.get();
        OptionsActivity opt = OptionsActivityTest.open(main, R.id.imgMore, OptionsActivity.class);
        // The settings button opens an alert dialog first, not the settings screen.
        opt.findViewById(R.id.btnSettings).performClick();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) prompt.findViewById(R.id.edtInput)).setText("1234");
        // The test types into the prompt and presses its negative button, then idles the main
        // looper; only after that is the settings screen among the options screen's started
        // activities.
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(opt).getNextStartedActivity()).setup().get();
        // Each click flips a switch from its default, so the later checks rely on all four
        // starting on: cover, people, year view and audio field end off, while places is left as
        // it was.
        for (int id : new int[]{R.id.switchCover, R.id.switchPeople, R.id.switchViewYear, R.id.switchFieldAudio})
            settings.findViewById(id).performClick();
        settings.findViewById(R.id.lLayoutBack).performClick();
        assertTrue(settings.isFinishing());

        // Pausing and resuming sends the home screen through onResume again, which is where the
        // new settings are expected to show.
        home.pause().resume();
        assertEquals(View.GONE, main.findViewById(R.id.imgBoy).getVisibility());
        assertFalse(main.findViewById(R.id.imgPeople).isEnabled());
        assertTrue(main.findViewById(R.id.imgPlaces).isEnabled());

        CalendarActivity calendar = OptionsActivityTest.open(main, R.id.imgCalendar, CalendarActivity.class);
        // The month fragment is added after the calendar opens, so the checks wait for a fragment
        // tagged fragmentMonth; with the year view off, the month view is the one shown.
        OptionsActivityTest.settle(() -> calendar.getSupportFragmentManager().findFragmentByTag("fragmentMonth") != null);
        assertFalse(calendar.findViewById(R.id.viewYear).isShown());
        assertTrue(calendar.findViewById(R.id.viewMonth).isShown());
        calendar.findViewById(R.id.viewNew).performClick();
        Intent create = shadowOf(calendar).getNextStartedActivityForResult().intent;
        NewEntryActivity entry = Robolectric.buildActivity(NewEntryActivity.class, create).setup().get();
        ListAdapter sections = ((ListView) entry.findViewById(R.id.listEntry)).getAdapter();
        List<Object> codes = new ArrayList<>();
        // Null items are skipped so that only section codes are compared.
        for (int i = 0; i < sections.getCount(); i++)
            if (sections.getItem(i) != null)
                codes.add(sections.getItem(i));
        // audio (3) and people (6) are left out; the photos (1) always stay
        assertEquals(Arrays.asList(0, 1, 2, 4, 5), codes);
    }

    @Test
    public void eachSwitchShowsItsStoredValueAndStoresAChangeAtOnce() {
        // Switch ids and preference keys are paired by index, thirteen of each, so both arrays
        // must keep the same order.
        int[] switches = {R.id.switchCover, R.id.switchPeople, R.id.switchPlaces, R.id.switchFieldMoment,
                R.id.switchFieldText, R.id.switchFieldAudio, R.id.switchFieldVideo, R.id.switchViewYear,
                R.id.switchViewMonth, R.id.switchViewWeek, R.id.switchViewList, R.id.switchEdition,
                R.id.switchAccessSettings};
        String[] keys = {PreferenceUtil.PREF_SETTINGS_CHILDREN_COVER, PreferenceUtil.PREF_SETTINGS_PEOPLE,
                PreferenceUtil.PREF_SETTINGS_PLACES, PreferenceUtil.PREF_SETTINGS_FIELD_MOMENT,
                PreferenceUtil.PREF_SETTINGS_FIELD_TEXT, PreferenceUtil.PREF_SETTINGS_FIELD_AUDIO,
                PreferenceUtil.PREF_SETTINGS_FIELD_VIDEO, PreferenceUtil.PREF_SETTINGS_VIEW_YEAR,
                PreferenceUtil.PREF_SETTINGS_VIEW_MONTH, PreferenceUtil.PREF_SETTINGS_VIEW_WEEK,
                PreferenceUtil.PREF_SETTINGS_VIEW_LIST, PreferenceUtil.PREF_SETTINGS_EDIT,
                PreferenceUtil.PREF_SETTINGS_ACCESS};
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // two patterns, so that each switch is seen both on and off
        for (int pattern = 0; pattern < 2; pattern++) {
            for (int i = 0; i < keys.length; i++)
                prefs.edit().putBoolean(keys[i], (i + pattern) % 2 == 0).commit();
            SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, new Intent(app, SettingsActivity.class)).setup().get();
            for (int i = 0; i < keys.length; i++) {
                SwitchCompat toggle = settings.findViewById(switches[i]);
                boolean stored = (i + pattern) % 2 == 0;
                assertEquals(keys[i], stored, toggle.isChecked());
                toggle.performClick();
                // The old value is the default, so the check fails if the click wrote nothing.
                assertEquals(keys[i], !stored, prefs.getBoolean(keys[i], stored));
            }
        }
    }
}
