/*
 * Checks the entry viewer and shared pages against entries written straight into the database and
 * opened through the calendar. full() adds a video, its thumbnail frame and a person to a stored
 * entry. viewer() opens it from the calendar list, and shared() checks the chooser intent and
 * returns the HTML page it points to. headings() and count() pick the page apart. hold() checks
 * that a long press opens the entry options without starting anything. dayCodes() and card() find
 * an entry's card in the Day view, whose content a background thread fills.
 */
package com.orange.diaadia.activity;

import static com.orange.diaadia.activity.NewEntryActivityTest.answer;
import static com.orange.diaadia.activity.NewEntryActivityTest.app;
import static com.orange.diaadia.activity.NewEntryActivityTest.calendar;
import static com.orange.diaadia.activity.NewEntryActivityTest.codes;
import static com.orange.diaadia.activity.NewEntryActivityTest.confirm;
import static com.orange.diaadia.activity.NewEntryActivityTest.controller;
import static com.orange.diaadia.activity.NewEntryActivityTest.drag;
import static com.orange.diaadia.activity.NewEntryActivityTest.drawable;
import static com.orange.diaadia.activity.NewEntryActivityTest.entries;
import static com.orange.diaadia.activity.NewEntryActivityTest.idle;
import static com.orange.diaadia.activity.NewEntryActivityTest.image;
import static com.orange.diaadia.activity.NewEntryActivityTest.line;
import static com.orange.diaadia.activity.NewEntryActivityTest.newEntry;
import static com.orange.diaadia.activity.NewEntryActivityTest.open;
import static com.orange.diaadia.activity.NewEntryActivityTest.option;
import static com.orange.diaadia.activity.NewEntryActivityTest.person;
import static com.orange.diaadia.activity.NewEntryActivityTest.place;
import static com.orange.diaadia.activity.NewEntryActivityTest.pressBack;
import static com.orange.diaadia.activity.NewEntryActivityTest.row;
import static com.orange.diaadia.activity.NewEntryActivityTest.stored;
import static com.orange.diaadia.activity.NewEntryActivityTest.tapBack;
import static com.orange.diaadia.activity.NewEntryActivityTest.text;
import static com.orange.diaadia.activity.NewEntryActivityTest.touch;
import static com.orange.diaadia.activity.NewEntryActivityTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;

import com.orange.diaadia.R;
import com.orange.diaadia.database.DBManager;
import com.orange.diaadia.model.DDEntry;
import com.orange.diaadia.model.DDEntryAudio;
import com.orange.diaadia.model.DDEntryVideo;
import com.orange.diaadia.utils.PreferenceUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The entry viewer (ViewEntryActivity with EntryViewAdapter), opened from the calendar's list,
 * and sharing an entry (DDShareUtils).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class ViewEntryActivityTest {

    /**
     * Runs before each test: storage and audio permissions let files be written and played. Every
     * media player source then reports 5000 ms, which the audio rows show as 0:05.
     */
    @Before
    public void grant() {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
    }

    /** A stored entry with a photo and audio, plus a video and a person. */
    static DDEntry full(String title) throws IOException {
        DDEntry e = stored(title, "sea");
        DDEntryVideo video = new DDEntryVideo();
        // The video path is built with the image helper; the frame registered below is what makes
        // it play the part of a video.
        video.setPath(image("clip.mp4").getPath());
        e.setVideo(video);
        e.getPeople().add(person("ANA"));
        DBManager db = new DBManager(app());
        db.updateEntry(e);
        // The entry is stored before the shadow retriever is given the frame, so the thumbnail
        // exists once a screen loads the entry.
        db.close();
        // The frame the platform would take from the video for its thumbnail.
        DataSource source = DataSource.toDataSource(video.getPath());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        // The frame is registered at 1 s of the 2 s duration, in microseconds.
        ShadowMediaMetadataRetriever.addFrame(source, 1000000, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        return e;
    }

    /** The shared page, after checking the share chooser from started. */
    static String shared(Activity from) throws IOException {
        ShadowActivity.IntentForResult chooser = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // Sharing goes through a chooser started for result with code 110, wrapping a text/html
        // ACTION_SEND whose stream is a file.
        assertEquals(110, chooser.requestCode);
        Intent send = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/html", send.getType());
        File page = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        // The page is expected directly inside DiaADia on external storage.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "DiaADia"), page.getParentFile());
        return new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8);
    }

    static List<String> headings(String html) {
        List<String> headings = new ArrayList<>();
        // Captures each heading's text after an inline image tag, so in a heading ending
        // "/>Photos</h1>" the group is Photos.
        Matcher m = Pattern.compile("\"/>([^<]+)</h1>").matcher(html);
        while (m.find())
            headings.add(m.group(1));
        return headings;
    }

    static int count(String text, String part) {
        // The limit -1 keeps trailing empty pieces, so count("a,b,", ",") splits into three pieces
        // and returns 2. Pattern.quote makes part literal.
        return text.split(Pattern.quote(part), -1).length - 1;
    }

    static ActivityController<ViewEntryActivity> viewer(CalendarActivity ca, String title) {
        line(ca, title).performClick();
        // The viewer is started from the list line; -1 is the request code the controller helper
        // is given for it.
        return controller(ca, ViewEntryActivity.class, -1);
    }

    @Test
    public void listLineOpensTheViewerWithTheEntrysSectionsReadOnlyAndItsMedia() throws IOException {
        DDEntry trip = full("TRIP");
        ViewEntryActivity vea = viewer(calendar(), "TRIP").get();

        assertEquals("MONDAY", text(vea, R.id.lblDay));
        assertEquals("15", text(vea, R.id.lblDayNumber));
        assertEquals("MARCH", text(vea, R.id.lblMonth));
        assertEquals("2021", text(vea, R.id.lblYear));
        // The entry has no places, so code 5 is left out. The date labels above come from the
        // stored entry's day.
        assertEquals(Arrays.asList(0, 1, 2, 3, 4, 6), codes(vea));
        EditText description = row(vea, 0).findViewById(R.id.edtEntryDescription);
        assertEquals("TRIP", description.getText().toString());
        // The description is shown but cannot take focus, so it cannot be edited.
        assertFalse(description.isFocusable());
        assertTrue(row(vea, 2).findViewById(R.id.txtEntryTimeEvening).isShown());
        assertFalse(row(vea, 2).findViewById(R.id.txtEntryTimeMorning).isShown());
        assertFalse(row(vea, 2).findViewById(R.id.txtEntryTimeNight).isShown());

        View play = row(vea, 3).findViewById(R.id.btnPlay);
        play.performClick();
        // Pressing play swaps the button to the pause icon.
        assertEquals(R.drawable.ic_audio_pause, drawable(play));
        row(vea, 4).findViewById(R.id.imgVideoOverlay).performClick();
        Intent player = shadowOf(vea).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, player.getAction());
        assertEquals(trip.getVideo().getPath(), player.getData().getPath());

        GridView photos = row(vea, 1).findViewById(R.id.gridPhotos);
        ((ViewGroup) photos.getChildAt(0)).getChildAt(0).performClick();
        GalleryActivity gallery = open(vea, GalleryActivity.class, -1);
        assertEquals(trip.getId(), gallery.getIntent().getIntExtra("id", -1));
        assertEquals(0, gallery.getIntent().getIntExtra("index", -1));
        // The first photo opens the gallery at index 0, with the entry's id and type 1.
        assertEquals(1, gallery.getIntent().getIntExtra("type", -1));
    }

    @Test
    public void audioLengthsShowTheirOwnMinutesInAHalfHourZone() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // Asia/Kolkata is UTC+5:30, so formatting a length as a local clock time would be visibly
        // off. The old zone is put back in finally so later tests are not affected.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            DDEntry trip = stored("TRIP", "sea");
            CalendarActivity ca = calendar();
            // The same 5000 ms length must read 0:05 in the viewer, in the editor opened by Edit,
            // and in the Day view.
            assertEquals("0:05", PeoplePlacesTest.text(row(viewer(ca, "TRIP").get(), 3), R.id.txtEndTime));
            option(line(ca, "TRIP"), "Edit");
            assertEquals("0:05", PeoplePlacesTest.text(row(open(ca, NewEntryActivity.class, 110), 3), R.id.txtEndTime));
            // Months count from 0 here, so 2 is March, the entry's day.
            ca.setDate(15, 2, 2021);
            ca.findViewById(R.id.viewDay).performClick();
            dayCodes(ca, trip.getId());
            assertEquals("0:05", PeoplePlacesTest.text(card(ca.getWindow().getDecorView(), trip.getId()), R.id.txtEndTime));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void viewerLeavesOutSectionsSwitchedOffOrWithoutContent() throws IOException {
        DDEntry trip = stored("TRIP", "sea");
        trip.getPlaces().add(place("PARK"));
        DBManager db = new DBManager(app());
        db.updateEntry(trip);
        db.close();
        // With text, moment and audio switched off and no video or people, only photos and the
        // added place remain, as codes 1 and 5.
        PreferenceUtil.setFieldTextActive(app(), false);
        PreferenceUtil.setFieldMomentActive(app(), false);
        PreferenceUtil.setFieldAudioActive(app(), false);

        CalendarActivity ca = calendar();
        ca.findViewById(R.id.viewList).performClick();
        idle();
        ((View) ca.findViewById(R.id.txtTitle).getParent()).performClick();
        assertEquals(Arrays.asList(1, 5), codes(open(ca, ViewEntryActivity.class, -1)));
    }

    @Test
    public void longPressOptionsEditCopyShareAndDeleteTheShownEntry() throws IOException {
        DDEntry trip = stored("TRIP", "sea");
        CalendarActivity ca = calendar();
        ActivityController<ViewEntryActivity> c = viewer(ca, "TRIP");
        ViewEntryActivity vea = c.get();

        // Edit: on return the viewer shows what was saved.
        option(row(vea, 0), vea.getString(R.string.msg_entry_edit));
        NewEntryActivity nea = open(vea, NewEntryActivity.class, 110);
        assertEquals(trip.getId(), nea.getIntent().getIntExtra("id", -1));
        // The viewer is stopped while the editor is in front and restarted after answer delivers
        // the editor's result, as on a device. The viewer must then show the saved text, which the
        // test expects in capitals.
        c.pause().stop();
        type(nea, "changed");
        tapBack(nea);
        answer(vea, nea);
        c.restart().start().resume();
        idle();
        assertEquals("CHANGED", ((EditText) row(vea, 0).findViewById(R.id.edtEntryDescription)).getText().toString());

        option(row(vea, 0), vea.getString(R.string.msg_entry_copy));
        nea = open(vea, NewEntryActivity.class, 110);
        // Copy opens the editor with the copy flag and its own title.
        assertTrue(nea.getIntent().getBooleanExtra("copy", false));
        assertEquals(nea.getString(R.string.ttl_copy_entry), text(nea, R.id.txtViewTitle));

        // Options open from any row of the viewer; the test uses rows 0, 1 and 2.
        option(row(vea, 2), vea.getString(R.string.msg_entry_share));
        assertTrue(shared(vea).contains("CHANGED"));

        option(row(vea, 1), vea.getString(R.string.msg_entry_delete));
        confirm(AlertDialog.BUTTON_POSITIVE);
        // Confirming delete closes the viewer, empties the database and removes the entry's photo
        // and audio files.
        assertTrue(vea.isFinishing());
        assertTrue(entries().isEmpty());
        assertFalse(new File(trip.getImages().get(0).getFile()).exists());
        assertFalse(new File(trip.getAudio().getPath()).exists());
    }

    @Test
    public void shareFromTheListWritesTheEntryAsAnHtmlPageAndStartsTheChooser() throws IOException {
        full("A<B & C");
        CalendarActivity ca = calendar();
        option(line(ca, "A<B & C"), ca.getString(R.string.msg_entry_share));
        String html = shared(ca);

        assertTrue(html.contains("<br>MONDAY</p>"));
        assertTrue(html.contains(">15</p>"));
        assertTrue(html.contains("<br>" + ca.getString(R.string.march) + "</p>"));
        assertTrue(html.contains(">2021</p>"));
        assertEquals(Arrays.asList("Entry", "Photos", "Time of day", "Audio", "Video", "People"), headings(html));
        // The title is HTML-escaped in the page, so < and & do not break it.
        assertTrue(html.contains(">A&lt;B &amp; C</p>"));
        assertTrue(html.contains("/>Afternoon</p>"));
        // The not-available-by-mail text appears twice in this page.
        assertEquals(2, count(html, ca.getString(R.string.notAvailableByMail)));
        assertTrue(html.contains("alt=\"sea\"/>"));
        assertTrue(html.contains("alt=\"ANA\"/>"));
        // Day, month, six section icons, time of day, photo, video frame, person: all inline.
        assertEquals(12, count(html, "src=\"data:image/png;base64,"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void sharingSaysSoWhenThePageCannotBeWrittenAndLeavesOutPicturesThatCannotBeRead() throws IOException {
        DDEntry trip = full("TRIP");
        // The photo file is deleted and the video path changed to a file with no registered frame,
        // so neither picture can be read.
        assertTrue(new File(trip.getImages().get(0).getFile()).delete());
        trip.getVideo().setPath(image("unread.mp4").getPath());
        DBManager db = new DBManager(app());
        db.updateEntry(trip);
        db.close();
        CalendarActivity ca = calendar();
        // A file where the page's folder belongs: the page cannot be written.
        File folder = new File(Environment.getExternalStorageDirectory(), "DiaADia");
        // A plain file where the DiaADia folder belongs makes writing the page fail.
        assertTrue(folder.createNewFile());
        option(line(ca, "TRIP"), ca.getString(R.string.msg_entry_share));
        assertEquals(ca.getString(R.string.msg_share_error), ShadowToast.getTextOfLatestToast());
        // On that failure only an error toast appears, and no chooser is started.
        assertNull(shadowOf(ca).getNextStartedActivityForResult());

        assertTrue(folder.delete());
        option(line(ca, "TRIP"), ca.getString(R.string.msg_entry_share));
        String html = shared(ca);
        // The unreadable photo is left out, while the person's picture still appears.
        assertFalse(html.contains("alt=\"sea\"/>"));
        assertTrue(html.contains("alt=\"ANA\"/>"));
        // Day, month, six section icons, time of day and person; no photo and no video frame.
        assertEquals(10, count(html, "src=\"data:image/png;base64,"));
    }

    @Test
    public void sharedPageLeavesOutSectionsSwitchedOffOrWithoutContent() throws IOException {
        DDEntry trip = stored("TRIP", "sea");
        trip.setTimeMark(2);
        // An empty audio object counts as no content, so its section is left out even though the
        // audio switch is on.
        trip.setAudio(new DDEntryAudio());
        trip.getPlaces().add(place("PARK"));
        DBManager db = new DBManager(app());
        db.updateEntry(trip);
        db.close();
        PreferenceUtil.setFieldTextActive(app(), false);
        PreferenceUtil.setPlacesActive(app(), false);

        ViewEntryActivity vea = viewer(calendar(), "TRIP").get();
        option(row(vea, 1), vea.getString(R.string.msg_entry_share));
        String html = shared(vea);
        // Text and places are switched off and audio is empty, so only photos and the time of day
        // remain. Time mark 2 is shown as Night.
        assertEquals(Arrays.asList("Photos", "Time of day"), headings(html));
        assertTrue(html.contains("/>Night</p>"));
    }

    @Test
    public void sectionOrderDraggedInTheEditorIsUsedByTheViewerTheDayViewAndSharing() throws Exception {
        DDEntry trip = stored("TRIP", "sea");
        CalendarActivity ca = calendar();
        NewEntryActivity nea = newEntry(ca);
        // Dragging row 2's handle onto row 0 in a fresh editor moves time of day to the front.
        drag(nea, row(nea, 2).findViewById(R.id.drag_handle), row(nea, 0), false);
        pressBack(nea);
        // The order is set in a new entry's editor, yet it applies to the already stored TRIP, in
        // the viewer, the shared page and the Day view alike.
        List<Integer> order = Arrays.asList(2, 0, 1, 3);

        ViewEntryActivity vea = viewer(ca, "TRIP").get();
        assertEquals(order, codes(vea));
        option(row(vea, 0), vea.getString(R.string.msg_entry_share));
        assertEquals(Arrays.asList("Time of day", "Entry", "Photos", "Audio"), headings(shared(vea)));

        ca.setDate(15, 2, 2021);
        ca.findViewById(R.id.viewDay).performClick();
        assertEquals(order, dayCodes(ca, trip.getId()));
    }

    /** A finger held on v, then lifted: the entry options open and nothing is started; a tap still starts. */
    static void hold(Activity a, View v) {
        // The latest dialog is kept so the check can tell a new dialog from an old one. Started
        // activities are cleared so only this gesture is judged.
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(a).clearNextStartedActivities();
        touch(a, v, MotionEvent.ACTION_DOWN);
        // The main looper is run for 100 ms past the long-press timeout while the finger is down,
        // so the long press fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        touch(a, v, MotionEvent.ACTION_UP);
        idle();
        assertNotSame(shown, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(shadowOf(a).getNextStartedActivity());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // After dismissing, a quick down and up must still start something, so v must open a
        // screen on a tap.
        touch(a, v, MotionEvent.ACTION_DOWN);
        touch(a, v, MotionEvent.ACTION_UP);
        idle();
        assertNotNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void aHeldFingerOnAListLineOrAVideoOrPhotoOfTheDayViewOrViewerOpensOnlyTheOptions() throws Exception {
        DDEntry trip = full("TRIP");
        CalendarActivity ca = calendar();
        hold(ca, line(ca, "TRIP"));
        ca.setDate(15, 2, 2021);
        ca.findViewById(R.id.viewDay).performClick();
        dayCodes(ca, trip.getId());
        ViewGroup card = card(ca.getWindow().getDecorView(), trip.getId());
        hold(ca, card.findViewById(R.id.imgVideoOverlay));
        // In the Day view, the held views are the card's video overlay and its first photo.
        hold(ca, ((ViewGroup) ((GridView) card.findViewById(R.id.gridPhotos)).getChildAt(0)).getChildAt(0));

        ViewEntryActivity vea = viewer(ca, "TRIP").get();
        hold(vea, row(vea, 4).findViewById(R.id.imgVideoOverlay));
        hold(vea, ((ViewGroup) ((GridView) row(vea, 1).findViewById(R.id.gridPhotos)).getChildAt(0)).getChildAt(0));
    }

    /** Section codes of the entry's card in the Day view, once its loading thread is done. */
    static List<Integer> dayCodes(CalendarActivity ca, int id) throws InterruptedException {
        // A code is the index of its section title in this array, from 0 for the description to 6
        // for people.
        int[] titles = {R.id.txtNewEntryTtlDescription, R.id.txtNewEntryTtlPhotos, R.id.txtNewEntryTtlTime,
                R.id.txtNewEntryTtlAudio, R.id.txtNewEntryTtlVideos, R.id.txtNewEntryTtlPlaces, R.id.txtNewEntryTtlPeople};
        // The card is filled on a background thread, so this polls up to 200 times, 50 ms apart
        // (about 10 s). It idles the main looper on each try and fails with an AssertionError if
        // no card appears.
        for (int tries = 0; tries < 200; tries++) {
            idle();
            ViewGroup card = card(ca.getWindow().getDecorView(), id);
            if (card != null) {
                // For each child of the card, each title found there adds its code, so the list
                // follows the card's order.
                List<Integer> codes = new ArrayList<>();
                for (int i = 0; i < card.getChildCount(); i++)
                    for (int code = 0; code < titles.length; code++)
                        if (card.getChildAt(i).findViewById(titles[code]) != null)
                            codes.add(code);
                return codes;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no card for entry " + id);
    }

    static ViewGroup card(View v, int id) {
        // A card matches on its id and on a DDEntry tag with the wanted entry id. It must also
        // have children, so a card not yet filled is passed over.
        if (v.getId() == R.id.lLayoutEntry && v.getTag() instanceof DDEntry && ((DDEntry) v.getTag()).getId() == id
                && ((ViewGroup) v).getChildCount() > 0)
            return (ViewGroup) v;
        // The search goes depth first in child order and returns the first match, or null when the
        // tree has none.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ViewGroup found = card(((ViewGroup) v).getChildAt(i), id);
            if (found != null)
                return found;
        }
        return null;
    }
}
