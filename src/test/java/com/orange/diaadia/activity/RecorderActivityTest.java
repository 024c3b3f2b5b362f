/*
 * Checks the audio recorder screen, opened from the entry editor's audio row or built directly
 * with a fileName and an edit flag. No microphone or decoder runs, so recorded creates the file
 * and registers its length with Robolectric's media player shadow, and the timer text is awaited
 * by polling the main looper. Each test reads which of the timer and player views is shown, the
 * play button's icon, and the action and fileName extras of the result.
 */
package com.orange.diaadia.activity;

import static com.orange.diaadia.activity.PeoplePlacesTest.app;
import static com.orange.diaadia.activity.PeoplePlacesTest.back;
import static com.orange.diaadia.activity.PeoplePlacesTest.editor;
import static com.orange.diaadia.activity.PeoplePlacesTest.idle;
import static com.orange.diaadia.activity.PeoplePlacesTest.open;
import static com.orange.diaadia.activity.PeoplePlacesTest.row;
import static com.orange.diaadia.activity.PeoplePlacesTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import com.orange.diaadia.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class RecorderActivityTest {

    /**
     * The default zone before each test, put back afterwards because the default is global to the
     * JVM.
     */
    private TimeZone zone;

    @Before
    public void wholeHourZone() {
        zone = TimeZone.getDefault();
        // Durations are checked under UTC, a zone with no offset.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** Stands in for the microphone: the recording exists and the player knows its length. */
    static void recorded(String path, int millis) throws Exception {
        // An empty file is enough: the shadow player answers from the registered info, here the
        // given length and no preparation delay.
        new File(path).createNewFile();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), Uri.parse(path)),
                new ShadowMediaPlayer.MediaInfo(millis, 0));
    }

    private static void waitFor(Activity a, int id, String text) throws InterruptedException {
        // Up to 60 polls 100 ms apart, about 6 seconds, because the timer moves with real time;
        // the final assert makes a timeout fail showing both texts.
        for (int i = 0; i < 60 && !text.equals(text(a, id)); i++) {
            Thread.sleep(100);
            idle();
        }
        assertEquals(text, text(a, id));
    }

    private static int background(Activity a) {
        // The resource id the play button's background was created from, which tells the play icon
        // from the pause icon.
        return shadowOf(a.findViewById(R.id.btnPlay).getBackground()).getCreatedFromResId();
    }

    @Test
    public void recordingForAnEntryIsTimedPlayedAndSaved() throws Exception {
        // Microphone and storage are both granted so start records at once.
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<NewEntryActivity> editor = editor();
        row(editor.get(), 3).findViewById(R.id.imgEditAudio).performClick();
        RecorderActivity rec = (RecorderActivity) open(editor.get(), RecorderActivity.class).get();
        assertTrue(rec.findViewById(R.id.viewTime).isShown());
        assertFalse(rec.findViewById(R.id.viewPlayer).isShown());
        // Before recording only the timer shows and stop is off.
        assertFalse(rec.findViewById(R.id.btnStop).isEnabled());

        rec.findViewById(R.id.btnStart).performClick();
        assertFalse(rec.findViewById(R.id.btnStart).isEnabled());
        assertTrue(rec.findViewById(R.id.btnStop).isEnabled());
        // Reaching 0:02 means about two seconds of real recording time have passed.
        waitFor(rec, R.id.txtTimer, "0:02");
        // fileName is read straight from the field; recordings go to the AudioRecorder folder of
        // external storage.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "AudioRecorder"), new File(rec.fileName).getParentFile());
        // Registered before stop, so the player set up on stop knows the 75000 ms length.
        recorded(rec.fileName, 75000);
        rec.findViewById(R.id.btnStop).performClick();
        assertTrue(rec.findViewById(R.id.viewPlayer).isShown());
        assertFalse(rec.findViewById(R.id.viewTime).isShown());
        assertEquals("0:00", text(rec, R.id.txtInitTime));
        // 75000 ms is 75 seconds, 1 minute 15 seconds, so the end reads 1:15.
        assertEquals("1:15", text(rec, R.id.txtEndTime));

        // Play switches the button to the pause icon, and a second tap switches it back.
        rec.findViewById(R.id.btnPlay).performClick();
        assertEquals(R.drawable.ic_audio_pause, background(rec));
        rec.findViewById(R.id.btnPlay).performClick();
        assertEquals(R.drawable.ic_audio_play, background(rec));

        rec.findViewById(R.id.lLayoutBack).performClick();
        Intent result = shadowOf(rec).getResultIntent();
        // Leaving by the screen's back button answers action 1 with the file name.
        assertEquals(1, result.getIntExtra("action", 0));
        assertEquals(rec.fileName, result.getStringExtra("fileName"));
        back(editor, rec);
        View audio = row(editor.get(), 3);
        assertEquals(View.VISIBLE, audio.findViewById(R.id.viewPlayer).getVisibility());
        // The editor's audio row shows a player with the same length.
        assertEquals("1:15", PeoplePlacesTest.text(audio, R.id.txtEndTime));
    }

    @Test
    public void backKeyKeepsTheFileAndDeleteDiscardsOnlyANewOne() throws Exception {
        // An existing 5000 ms recording opened for editing.
        String path = new File(app().getCacheDir(), "old.mp4").getPath();
        recorded(path, 5000);
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent existing = new Intent(app(), RecorderActivity.class).putExtra("fileName", path).putExtra("edit", true);
        Activity rec = Robolectric.buildActivity(RecorderActivity.class, existing).setup().get();
        assertTrue(rec.findViewById(R.id.viewPlayer).isShown());
        assertFalse(rec.findViewById(R.id.viewTime).isShown());
        // With a file given the player shows instead of the timer, and 5000 ms reads 0:05.
        assertEquals("0:05", text(rec, R.id.txtEndTime));
        rec.onBackPressed();
        // The back key answers action 0 and still names the file.
        assertEquals(0, shadowOf(rec).getResultIntent().getIntExtra("action", 1));
        assertEquals(path, shadowOf(rec).getResultIntent().getStringExtra("fileName"));

        rec = Robolectric.buildActivity(RecorderActivity.class, existing).setup().get();
        // Delete while editing answers -1 with no file name, yet leaves the file on disk.
        rec.findViewById(R.id.btnDelete).performClick();
        assertEquals(-1, shadowOf(rec).getResultIntent().getIntExtra("action", 0));
        assertNull(shadowOf(rec).getResultIntent().getStringExtra("fileName"));
        assertTrue(new File(path).exists());

        // putExtra changes the shared intent; with edit false the same delete also removes the
        // file.
        rec = Robolectric.buildActivity(RecorderActivity.class, existing.putExtra("edit", false)).setup().get();
        rec.findViewById(R.id.btnDelete).performClick();
        assertEquals(-1, shadowOf(rec).getResultIntent().getIntExtra("action", 0));
        assertFalse(new File(path).exists());
    }

    @Test
    public void aRecordingOpenedBeforeAccessIsGrantedPlaysOnceGrantedAndAnUnplayableOneOpens() throws Exception {
        // In a half-hour zone too, a duration shows its own minutes.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        String path = new File(app().getCacheDir(), "old.mp4").getPath();
        recorded(path, 5000);
        // Built before any permission is granted.
        Activity rec = Robolectric.buildActivity(RecorderActivity.class, new Intent(app(), RecorderActivity.class)
                .putExtra("fileName", path).putExtra("edit", true)).setup().get();
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Access is granted only now, and playing still starts.
        rec.findViewById(R.id.btnPlay).performClick();
        assertEquals(R.drawable.ic_audio_pause, background(rec));
        // Under a +5:30 zone the end time still reads 0:05.
        assertEquals("0:05", text(rec, R.id.txtEndTime));

        String gone = new File(app().getCacheDir(), "gone.mp4").getPath();
        rec = Robolectric.buildActivity(RecorderActivity.class, new Intent(app(), RecorderActivity.class)
                .putExtra("fileName", gone).putExtra("edit", true)).setup().get();
        assertTrue(rec.findViewById(R.id.viewPlayer).isShown());
        // Tapping play on the missing file leaves the screen working, and it still answers with
        // that name.
        rec.findViewById(R.id.btnPlay).performClick();
        rec.findViewById(R.id.lLayoutBack).performClick();
        assertEquals(gone, shadowOf(rec).getResultIntent().getStringExtra("fileName"));
    }

    @Test
    public void withoutTheMicrophoneStartOnlyAsksForIt() {
        RecorderActivity rec = Robolectric.buildActivity(RecorderActivity.class,
                new Intent(app(), RecorderActivity.class).putExtra("edit", false)).setup().get();
        // Without RECORD_AUDIO, start only asks for it: no file name is set and stop stays off.
        rec.findViewById(R.id.btnStart).performClick();
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(rec).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(rec.fileName);
        assertFalse(rec.findViewById(R.id.btnStop).isEnabled());
    }
}
