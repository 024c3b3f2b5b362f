package com.orange.diaadia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.orange.diaadia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void launcherShowsTodayAndTheHomeButtons() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        Activity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();

        Date today = new Date();
        assertEquals(new SimpleDateFormat("EEEE").format(today).toUpperCase(), text(main, R.id.lblDay));
        assertEquals(new SimpleDateFormat("dd").format(today), text(main, R.id.lblDayNumber));
        assertEquals(new SimpleDateFormat("MMMM").format(today).toUpperCase(), text(main, R.id.lblMonth));
        assertEquals(new SimpleDateFormat("yyyy").format(today), text(main, R.id.lblYear));

        int[] buttons = {R.id.imgCalendar, R.id.imgInfo, R.id.imgMore, R.id.imgPeople, R.id.imgPlaces};
        for (int id : buttons)
            assertTrue(main.findViewById(id).isShown());
        assertEquals("Calendar", text(main, R.id.txtCalendar));
        assertEquals("Info", text(main, R.id.txtInfo));
        assertEquals("Options", text(main, R.id.txtOptions));
        assertEquals("People", text(main, R.id.txtPeople));
        assertEquals("Places", text(main, R.id.txtPlaces));
    }
}
