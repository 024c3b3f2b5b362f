/*
 * Robolectric tests that reach the entry editor the way a user does: from the launcher, to the
 * calendar, to its New tab. From the editor, each section's child screen is opened and its result
 * handed back by hand. The static helpers work as a chain: controller takes the last
 * startActivityForResult recorded on the parent, checks its class and request code, and builds the
 * child from that same intent; answer then feeds the finished child's result back to the parent;
 * codes and row find section rows by the visible section view inside each list child. The tests
 * share state through the app's preferences and its SQLite database. DBManager reads the database
 * back, so the tests check what was stored as well as what is shown.
 */
package com.orange.diaadia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.orange.diaadia.R;
import com.orange.diaadia.database.DBManager;
import com.orange.diaadia.model.DDEntry;
import com.orange.diaadia.model.DDEntryAudio;
import com.orange.diaadia.model.DDEntryVideo;
import com.orange.diaadia.model.DDPerson;
import com.orange.diaadia.model.DDPicObject;
import com.orange.diaadia.model.DDPlace;
import com.orange.diaadia.utils.PreferenceUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * The entry editor (NewEntryActivity with EntryAdapter), opened from the calendar, with the
 * results its started screens really return. A tall screen shows every section row.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class NewEntryActivityTest {

    /** The section views of a row, by section code (0 text ... 6 people). */
    static final int[] SECTIONS = {R.id.llDescription, R.id.llPhotos, R.id.llTime, R.id.llAudio,
            R.id.llVideos, R.id.llPlaces, R.id.llPeople};

    /**
     * Runs before each test. It grants storage and microphone access so that no permission dialog
     * blocks the screens. It also makes every media source report a duration of 5000 ms with no
     * preparation delay; the audio test reads this duration back as the seek bar's maximum.
     */
    @Before
    public void grant() {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
    }

    // ---- helpers, also used by ViewEntryActivityTest ----

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Runs everything queued on the main looper, so posted clicks, dialog dismissals and list
     * refreshes have happened before the next assertion.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static int drawable(View v) {
        // For a view that is not an ImageView, the background is checked instead; the result is
        // the resource id the drawable shadow recorded when the drawable was created.
        return shadowOf(v instanceof ImageView ? ((ImageView) v).getDrawable() : v.getBackground()).getCreatedFromResId();
    }

    /** Section codes of the rows of an entry screen's list, top to bottom. */
    static List<Integer> codes(Activity a) {
        // A row adds the code of each section view that is visible in it. Only list children the
        // ListView has created are scanned, so rows that are not laid out give no code.
        List<Integer> codes = new ArrayList<>();
        ListView list = a.findViewById(R.id.listEntry);
        for (int i = 0; i < list.getChildCount(); i++)
            for (int code = 0; code < SECTIONS.length; code++) {
                View s = list.getChildAt(i).findViewById(SECTIONS[code]);
                if (s != null && s.getVisibility() == View.VISIBLE)
                    codes.add(code);
            }
        return codes;
    }

    static View row(Activity a, int code) {
        ListView list = a.findViewById(R.id.listEntry);
        // The position of code in codes(a) is used as the child index, which assumes each row
        // holds one section. For a code that is not shown, indexOf gives -1, and getChildAt(-1)
        // returns null.
        return list.getChildAt(codes(a).indexOf(code));
    }

    /** Builds the screen that from started last, with that very intent. */
    static <T extends Activity> ActivityController<T> controller(Activity from, Class<T> cls, int request) {
        // Each call consumes the oldest recorded start, so calls in sequence read the starts in
        // order. The -1 request code is used where a screen is opened without asking for a result.
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(cls.getName(), started.intent.getComponent().getClassName());
        assertEquals(request, started.requestCode);
        // The child is built from the recorded intent itself, so its extras are exactly what the
        // parent sent, and answer can later match it back to the request.
        ActivityController<T> c = Robolectric.buildActivity(cls, started.intent).setup();
        // Idling after setup lets anything the child posts while starting run before the test uses
        // it.
        idle();
        return c;
    }

    static <T extends Activity> T open(Activity from, Class<T> cls, int request) {
        return controller(from, cls, request).get();
    }

    /** Hands the finished child's result back to from. */
    static void answer(Activity from, Activity child) {
        // The child must have called finish() first. receiveResult looks up the request code by
        // the child's intent and calls the parent's onActivityResult with the child's result code
        // and data.
        assertTrue(child.isFinishing());
        shadowOf(from).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle();
    }

    static void tapBack(Activity a) {
        // lLayoutBack is the back button in the header; screens treat it like the back key.
        a.findViewById(R.id.lLayoutBack).performClick();
        idle();
    }

    static void pressBack(Activity a) {
        // Both key down and key up are sent, because back handling acts on the up event of a
        // tracked press.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    static void confirm(int button) {
        // Clicks a button of the most recently shown dialog and idles; it throws
        // NullPointerException if no dialog has been shown.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    /** A real PNG file, as the camera or the gallery leaves one. */
    static File image(String name) throws IOException {
        File f = new File(app().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // Writes an 8x8 ARGB bitmap as PNG into the cache directory. The name alone sets the
            // file's extension; the content is always this PNG.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    /** The gallery app answers the pick intent of PictureActivity or VideoActivity with f. */
    static void pick(Activity screen, File f) {
        // imgBook starts a pick request. The test answers it with RESULT_OK and a file Uri for f,
        // as a gallery would.
        screen.findViewById(R.id.imgBook).performClick();
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, started.intent.getAction());
        shadowOf(screen).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
    }

    /** Adds a photo picked from the gallery in PictureActivity and named name. */
    static void addPhoto(NewEntryActivity nea, String name) throws IOException {
        // The photos row has code 1. Adding a photo opens PictureActivity with request 102. The
        // name is typed after the pick, and both reach the editor through answer.
        row(nea, 1).findViewById(R.id.imgEditPhotos).performClick();
        PictureActivity pa = open(nea, PictureActivity.class, 102);
        pick(pa, image(name + ".png"));
        ((EditText) pa.findViewById(R.id.editPicName)).setText(name);
        tapBack(pa);
        answer(nea, pa);
    }

    static Activity main() {
        // Builds the launcher screen as the app starts it and idles so that its first posted work
        // is done.
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Activity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        idle();
        return main;
    }

    static CalendarActivity calendar() {
        Activity main = main();
        main.findViewById(R.id.imgCalendar).performClick();
        // The calendar is opened with a plain start, which is why -1 is the expected request code.
        return open(main, CalendarActivity.class, -1);
    }

    /** New, in the calendar on Monday 15 March 2021 (the date a tapped day leaves in it). */
    static NewEntryActivity newEntry(CalendarActivity ca) {
        // The date is set before New is tapped, so the editor, opened with request 110, starts on
        // that day, a Monday.
        ca.setDate(15, Calendar.MARCH, 2021);
        ca.findViewById(R.id.viewNew).performClick();
        return open(ca, NewEntryActivity.class, 110);
    }

    static void type(NewEntryActivity nea, String text) {
        ((EditText) row(nea, 0).findViewById(R.id.edtEntryDescription)).setText(text);
    }

    static List<String> names(List<? extends DDPicObject> pics) {
        List<String> names = new ArrayList<>();
        for (DDPicObject p : pics)
            names.add(p.getName());
        return names;
    }

    static List<String> grid(Activity a, int code, int gridId) {
        GridView grid = row(a, code).findViewById(gridId);
        List<DDPicObject> items = new ArrayList<>();
        // Reads the adapter, not the child views, so every item is listed in adapter order even if
        // it is not laid out.
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            items.add((DDPicObject) grid.getAdapter().getItem(i));
        return names(items);
    }

    static void tapItem(Activity a, int code, int gridId, int position) {
        GridView grid = row(a, code).findViewById(gridId);
        // Passes the child view, the position and the adapter's id, as a real tap on a grid cell
        // would.
        grid.performItemClick(grid.getChildAt(position), position, grid.getAdapter().getItemId(position));
    }

    static ArrayList<DDEntry> entries() {
        DBManager db = new DBManager(app());
        // A new DBManager is used for each read and is closed in finally, even if the read throws.
        try {
            return db.readEntries();
        } finally {
            db.close();
        }
    }

    static <T extends DDPicObject> T pic(T pic, String name) throws IOException {
        pic.setName(name);
        // The file name is the lower-cased name plus .png, so "ANA" writes ana.png in the cache
        // directory.
        pic.setFile(image(name.toLowerCase() + ".png").getPath());
        return pic;
    }

    /** Stores a person or place (with an id) as the People and Places screens do. */
    static DDPerson person(String name) throws IOException {
        DBManager db = new DBManager(app());
        DDPerson p = pic(new DDPerson(), name);
        // The id that addPerson returns is kept on the object, so the tests can later look the
        // person up by id and compare with it.
        p.setId(db.addPerson(p));
        db.close();
        return p;
    }

    static DDPlace place(String name) throws IOException {
        DBManager db = new DBManager(app());
        DDPlace p = pic(new DDPlace(), name);
        p.setId(db.addPlace(p));
        db.close();
        return p;
    }

    /** An entry stored on 15 March 2021, afternoon, with its photo and audio files. */
    static DDEntry stored(String title, String... photos) throws IOException {
        // Time mark 1 and ten in the morning on the same day as newEntry. The audio path is an
        // image file named after the title with a .3gp extension.
        DDEntry e = new DDEntry();
        e.setTitle(title);
        e.setTimeMark(1);
        e.setDateSelected(new GregorianCalendar(2021, Calendar.MARCH, 15, 10, 0).getTimeInMillis());
        for (String photo : photos)
            e.getImages().add(pic(new DDPicObject(), photo));
        DDEntryAudio audio = new DDEntryAudio();
        audio.setPath(image(title + ".3gp").getPath());
        e.setAudio(audio);
        DBManager db = new DBManager(app());
        e.setId(db.addEntry(e));
        db.close();
        return e;
    }

    static View findText(View v, String text) {
        // Depth-first search in child order. It returns the first TextView whose whole text equals
        // text, or null if there is none.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
            return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = findText(((ViewGroup) v).getChildAt(i), text);
            if (found != null)
                return found;
        }
        return null;
    }

    /** The calendar's list tab, and the line of the entry with this title in it. */
    static View line(CalendarActivity ca, String title) {
        // Switches to the list tab on every call. The parent of the matching title is returned
        // because that parent is the line that takes taps and long presses.
        ca.findViewById(R.id.viewList).performClick();
        idle();
        View line = findText(ca.getWindow().getDecorView(), title);
        return line == null ? null : (View) line.getParent();
    }

    /** Long press, then the entry option with this label. */
    static void option(View pressed, String label) {
        pressed.performLongClick();
        // Walks up from the label to the first ancestor that has a click listener; if the label is
        // missing, v is null and the loop throws.
        View v = findText(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), label);
        while (!v.hasOnClickListeners())
            v = (View) v.getParent();
        // The dialog is reset before the click, so a later getLatestAlertDialog sees only dialogs
        // raised by the chosen option.
        ShadowAlertDialog.reset();
        v.performClick();
        idle();
    }

    static void touch(Activity a, View v, int action) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        // Touches the centre of v in window coordinates. For example, a view at 40,100 that is 80
        // by 20 is touched at 80,110. Dispatching from the decor view sends the event through
        // normal hit testing.
        MotionEvent ev = MotionEvent.obtain(now, now, action, at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f, 0);
        a.getWindow().getDecorView().dispatchTouchEvent(ev);
        // The MotionEvent came from the pool via obtain, so it is returned with recycle once
        // dispatched.
        ev.recycle();
    }

    /** A finger put on from, moved onto to and lifted there; longPress holds it first. */
    static void drag(Activity a, View from, View to, boolean longPress) {
        touch(a, from, MotionEvent.ACTION_DOWN);
        if (longPress)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(a, to, MotionEvent.ACTION_MOVE);
        touch(a, to, MotionEvent.ACTION_UP);
        // The short wait after lifting lets drop handling that the views post have run before the
        // test checks the result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    // ---- jobs ----

    @Test
    public void newEntryShowsTheCalendarDateAndTheSavedSectionsThatAreSwitchedOn() {
        // Reversed order with video (4) and places (5) switched off leaves 6, 3, 2, 1, 0.
        PreferenceUtil.setEntryViewsOrder(app(), new ArrayList<>(Arrays.asList(6, 5, 4, 3, 2, 1, 0)));
        PreferenceUtil.setFieldVideoActive(app(), false);
        PreferenceUtil.setPlacesActive(app(), false);
        NewEntryActivity nea = newEntry(calendar());

        assertEquals("MONDAY", text(nea, R.id.lblDay));
        assertEquals("15", text(nea, R.id.lblDayNumber));
        assertEquals("MARCH", text(nea, R.id.lblMonth));
        assertEquals("2021", text(nea, R.id.lblYear));
        // The header pictures follow the entry date: a Monday, in March.
        assertEquals(R.drawable.weekday_monday_monthview, drawable(nea.findViewById(R.id.imgDay)));
        assertEquals(R.drawable.month_march, drawable(nea.findViewById(R.id.imgMonth)));
        assertEquals(Arrays.asList(6, 3, 2, 1, 0), codes(nea));
    }

    @Test
    public void calendarFilteredByPeopleStartsTheEntryWithThem() throws IOException {
        // Two people are stored. The second row of the people list is checked, and the filter
        // opens a calendar from the people screen.
        person("ANA");
        person("LUIS");
        Activity main = main();
        main.findViewById(R.id.imgPeople).performClick();
        DDPeopleActivity people = open(main, DDPeopleActivity.class, -1);
        ((ListView) people.findViewById(android.R.id.list)).getChildAt(1).findViewById(R.id.ckPic).performClick();
        people.findViewById(R.id.viewFilter).performClick();

        NewEntryActivity nea = newEntry(open(people, CalendarActivity.class, -1));
        // The new entry starts with the filtered person already in its people grid.
        assertEquals(Arrays.asList("LUIS"), grid(nea, 6, R.id.gridPeople));
    }

    @Test
    public void typedDescriptionIsStoredAsTheUpperCaseTitle() throws IOException {
        NewEntryActivity nea = newEntry(calendar());
        type(nea, "Beach day");
        // A photo is added because closing an entry without one asks instead of saving; the title
        // is stored upper-cased.
        addPhoto(nea, "sea");
        tapBack(nea);
        assertEquals("BEACH DAY", entries().get(0).getTitle());
    }

    @Test
    public void photosAreAddedReplacedDeletedAndDraggedAndKeepTheirOrder() throws IOException {
        NewEntryActivity nea = newEntry(calendar());
        addPhoto(nea, "a");
        addPhoto(nea, "b");
        addPhoto(nea, "c");
        // Photo names are shown upper-cased in the order they were added.
        assertEquals(Arrays.asList("A", "B", "C"), grid(nea, 1, R.id.gridPhotos));

        // A tap opens the photo in PictureActivity; a newly picked picture replaces it.
        tapItem(nea, 1, R.id.gridPhotos, 1);
        // Tapping an existing photo opens PictureActivity with request 100 rather than 102, and
        // passes the photo's name and file as extras.
        PictureActivity pa = open(nea, PictureActivity.class, 100);
        assertEquals("B", pa.getIntent().getStringExtra("name"));
        pick(pa, image("sun.png"));
        tapBack(pa);
        answer(nea, pa);
        // Its Delete asks, then the photo goes, file and all.
        tapItem(nea, 1, R.id.gridPhotos, 0);
        pa = open(nea, PictureActivity.class, 100);
        // The file extra is the photo's stored file, which must be gone once Delete is confirmed.
        File a = new File(pa.getIntent().getStringExtra("file"));
        pa.findViewById(R.id.btnDelete).performClick();
        confirm(AlertDialog.BUTTON_POSITIVE);
        answer(nea, pa);
        assertFalse(a.exists());

        // A long press picks B up; it is dropped on C. A section moved afterwards rebinds the
        // rows, and the dragged order stays.
        GridView grid = row(nea, 1).findViewById(R.id.gridPhotos);
        // After A is deleted, the grid holds B then C. B is picked up by a long press and dropped
        // on C, which gives C, B.
        drag(nea, grid.getChildAt(0), grid.getChildAt(1), true);
        drag(nea, row(nea, 2).findViewById(R.id.drag_handle), row(nea, 0), false);
        assertEquals(Arrays.asList("C", "B"), grid(nea, 1, R.id.gridPhotos));

        tapBack(nea);
        List<DDPicObject> saved = entries().get(0).getImages();
        assertEquals(Arrays.asList("C", "B"), names(saved));
        // The replaced photo's file is stored under a DiaADia directory, not in the cache
        // directory it was picked from.
        assertTrue(saved.get(1).getFile().endsWith("DiaADia/sun.png"));
    }

    @Test
    public void timeOfDayIsChosenAndShownAsChosen() throws IOException {
        NewEntryActivity nea = newEntry(calendar());
        View time = row(nea, 2);
        // The selected time of day is shown as a disabled view; morning starts selected.
        assertFalse(time.findViewById(R.id.llEntryTimeMorning).isEnabled());
        time.findViewById(R.id.llEntryTimeEvening).performClick();
        time.findViewById(R.id.llEntryTimeNight).performClick();

        // Each choice enables the previously selected time again, so only night, the last choice,
        // stays disabled, both its layout and its label.
        assertTrue(time.findViewById(R.id.llEntryTimeMorning).isEnabled());
        assertTrue(time.findViewById(R.id.txtEntryTimeEvening).isEnabled());
        assertFalse(time.findViewById(R.id.llEntryTimeNight).isEnabled());
        assertFalse(time.findViewById(R.id.txtEntryTimeNight).isEnabled());
        addPhoto(nea, "sea");
        tapBack(nea);
        // Night is stored as time mark 2.
        assertEquals(2, entries().get(0).getTimeMark());
    }

    @Test
    public void recorderResultSetsTheAudioThatPlaysAndPausesOrClearsIt() {
        NewEntryActivity nea = newEntry(calendar());
        row(nea, 3).findViewById(R.id.imgEditAudio).performClick();
        // Tapping the audio edit icon opens RecorderActivity with request 107. Start then Stop
        // records, and back returns the file name in the fileName extra.
        RecorderActivity rec = open(nea, RecorderActivity.class, 107);
        rec.findViewById(R.id.btnStart).performClick();
        rec.findViewById(R.id.btnStop).performClick();
        tapBack(rec);
        String recording = shadowOf(rec).getResultIntent().getStringExtra("fileName");
        answer(nea, rec);

        View audio = row(nea, 3);
        assertTrue(audio.findViewById(R.id.viewPlayer).isShown());
        // The maximum is the 5000 ms duration the media info provider reports for every source.
        assertEquals(5000, ((SeekBar) audio.findViewById(R.id.PlayerSeekBar)).getMax());
        View play = audio.findViewById(R.id.btnPlay);
        // Each tap toggles play and pause; the button's icon follows the state.
        play.performClick();
        assertEquals(R.drawable.ic_audio_pause, drawable(play));
        play.performClick();
        assertEquals(R.drawable.ic_audio_play, drawable(play));

        // The recorder opens on the recording; its Delete clears the entry's audio.
        audio.findViewById(R.id.imgEditAudio).performClick();
        rec = open(nea, RecorderActivity.class, 107);
        // Reopening the recorder passes the current recording, so it opens on it.
        assertEquals(recording, rec.getIntent().getStringExtra("fileName"));
        rec.findViewById(R.id.btnDelete).performClick();
        answer(nea, rec);
        // Without audio, the row shows its empty icon in place of the player.
        assertTrue(row(nea, 3).findViewById(R.id.imgAudioEmpty).isShown());
        assertFalse(row(nea, 3).findViewById(R.id.viewPlayer).isShown());
    }

    @Test
    public void videoScreenResultSetsTheVideoWithItsThumbnailThatPlaysOrClearsIt() throws IOException {
        NewEntryActivity nea = newEntry(calendar());
        row(nea, 4).findViewById(R.id.imgEditVideos).performClick();
        // The video screen uses request 108, and its pick also goes through imgBook.
        VideoActivity va = open(nea, VideoActivity.class, 108);
        pick(va, image("clip.mp4"));
        tapBack(va);
        answer(nea, va);

        View overlay = row(nea, 4).findViewById(R.id.imgVideoOverlay);
        assertTrue(overlay.isShown());
        ImageView thumbnail = (ImageView) ((ViewGroup) overlay.getParent()).getChildAt(0);
        // The shown thumbnail differs from the placeholder icon, so a thumbnail was made from the
        // picked file.
        assertNotEquals(R.drawable.ic_thumbnail_video, drawable(thumbnail));
        overlay.performClick();
        Intent player = shadowOf(nea).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, player.getAction());
        assertEquals("video/*", player.getType());
        assertTrue(player.getData().getPath().endsWith("DiaADia/clip.mp4"));

        row(nea, 4).findViewById(R.id.imgEditVideos).performClick();
        va = open(nea, VideoActivity.class, 108);
        // Delete returns to the editor without a confirm dialog and clears the video, so the
        // overlay is hidden.
        va.findViewById(R.id.btnDelete).performClick();
        answer(nea, va);
        assertFalse(row(nea, 4).findViewById(R.id.imgVideoOverlay).isShown());
    }

    @Test
    public void placesAndPeopleAreChosenInTheirListsAndChangedInPictureActivity() throws IOException {
        DDPlace park = place("PARK");
        place("SCHOOL");
        DDPerson ana = person("ANA");
        NewEntryActivity nea = newEntry(calendar());
        row(nea, 5).findViewById(R.id.imgEditPlaces).performClick();
        // Places open with request 103 and people with 104; the second row of the list is the
        // second place stored.
        DDPlacesActivity places = open(nea, DDPlacesActivity.class, 103);
        ListView list = places.findViewById(android.R.id.list);
        list.getChildAt(1).findViewById(R.id.ckPic).performClick();
        tapBack(places);
        answer(nea, places);
        assertEquals(Arrays.asList("SCHOOL"), grid(nea, 5, R.id.gridPlaces));

        // Create mode again, the current place checked; the new selection replaces it.
        row(nea, 5).findViewById(R.id.imgEditPlaces).performClick();
        places = open(nea, DDPlacesActivity.class, 103);
        // Reopening passes the create extra as true and shows the current place already checked.
        assertTrue(places.getIntent().getBooleanExtra("create", false));
        list = places.findViewById(android.R.id.list);
        assertTrue(((CheckBox) list.getChildAt(1).findViewById(R.id.ckPic)).isChecked());
        // PARK is checked, then SCHOOL unchecked; the result replaces the earlier choice rather
        // than adding to it.
        list.getChildAt(0).findViewById(R.id.ckPic).performClick();
        list.getChildAt(1).findViewById(R.id.ckPic).performClick();
        tapBack(places);
        answer(nea, places);
        row(nea, 6).findViewById(R.id.imgEditPeople).performClick();
        DDPeopleActivity people = open(nea, DDPeopleActivity.class, 104);
        ((ListView) people.findViewById(android.R.id.list)).getChildAt(0).findViewById(R.id.ckPic).performClick();
        tapBack(people);
        answer(nea, people);
        assertEquals(Arrays.asList("PARK"), grid(nea, 5, R.id.gridPlaces));
        assertEquals(Arrays.asList("ANA"), grid(nea, 6, R.id.gridPeople));

        // A tapped place opens in PictureActivity and is renamed; a tapped person is deleted.
        tapItem(nea, 5, R.id.gridPlaces, 0);
        // A tapped place opens PictureActivity with request 105 and a tapped person with request
        // 106.
        PictureActivity pa = open(nea, PictureActivity.class, 105);
        ((EditText) pa.findViewById(R.id.editPicName)).setText("Garden");
        tapBack(pa);
        answer(nea, pa);
        tapItem(nea, 6, R.id.gridPeople, 0);
        pa = open(nea, PictureActivity.class, 106);
        pa.findViewById(R.id.btnDelete).performClick();
        confirm(AlertDialog.BUTTON_POSITIVE);
        answer(nea, pa);

        // The typed name is stored upper-cased, both in the grid and in the places table.
        assertEquals(Arrays.asList("GARDEN"), grid(nea, 5, R.id.gridPlaces));
        assertTrue(row(nea, 6).findViewById(R.id.imgPeopleEmpty).isShown());
        DBManager db = new DBManager(app());
        assertEquals("GARDEN", db.readPlace(park.getId()).getName());
        // Deleting the person from the entry editor removes it from the people table as well.
        assertNull(db.readPerson(ana.getId()));
        db.close();
    }

    @Test
    public void headerDateOpensTheDatePickerOnItAndThePickedDateBecomesTheEntryDate() throws IOException {
        NewEntryActivity nea = newEntry(calendar());
        nea.findViewById(R.id.rLayoutViewData).performClick();
        // Tapping the header date opens SelectDateActivity with request 109, with the picker on
        // the entry's date.
        SelectDateActivity sd = open(nea, SelectDateActivity.class, 109);
        DatePicker picker = sd.findViewById(R.id.mDatePicker);
        assertEquals(Arrays.asList(2021, Calendar.MARCH, 15), Arrays.asList(picker.getYear(), picker.getMonth(), picker.getDayOfMonth()));
        picker.updateDate(2020, Calendar.JULY, 4);
        // Leaving the date screen with the back key returns RESULT_OK, not a cancel.
        pressBack(sd);
        assertEquals(Activity.RESULT_OK, shadowOf(sd).getResultCode());
        answer(nea, sd);

        // 4 July 2020 is a Saturday, and the day number is zero-padded to two digits.
        assertEquals("SATURDAY", text(nea, R.id.lblDay));
        assertEquals("04", text(nea, R.id.lblDayNumber));
        assertEquals("JULY", text(nea, R.id.lblMonth));
        assertEquals("2020", text(nea, R.id.lblYear));
        addPhoto(nea, "sea");
        tapBack(nea);
        Calendar saved = Calendar.getInstance();
        saved.setTimeInMillis(entries().get(0).getDateSelected());
        // The stored date is read back in the default time zone and compared by year, month and
        // day only.
        assertEquals(Arrays.asList(2020, Calendar.JULY, 4), Arrays.asList(saved.get(Calendar.YEAR), saved.get(Calendar.MONTH), saved.get(Calendar.DAY_OF_MONTH)));
    }

    @Test
    public void sectionDraggedByItsHandleMovesAndTheOrderIsStoredForTheNextEntry() {
        NewEntryActivity nea = newEntry(calendar());
        // The time section's handle is dragged onto the text row, so code 2 moves to the front.
        drag(nea, row(nea, 2).findViewById(R.id.drag_handle), row(nea, 0), false);

        List<Integer> moved = Arrays.asList(2, 0, 1, 3, 4, 5, 6);
        assertEquals(moved, codes(nea));
        // The new order is stored as a preference and used by the next new entry.
        assertEquals(moved, PreferenceUtil.getEntryViewsOrder(app()));
        assertEquals(moved, codes(newEntry(calendar())));
    }

    @Test
    public void dropKeepsTheSwitchedOffSectionsInTheStoredOrder() {
        PreferenceUtil.setFieldTextActive(app(), false);
        PreferenceUtil.setFieldAudioActive(app(), false);
        NewEntryActivity nea = newEntry(calendar());
        // With text (0) and audio (3) switched off, five sections are shown.
        assertEquals(Arrays.asList(1, 2, 4, 5, 6), codes(nea));
        // A drag that starts off the handle moves nothing.
        drag(nea, row(nea, 6).findViewById(R.id.llPeople), row(nea, 1), false);
        assertEquals(Arrays.asList(1, 2, 4, 5, 6), codes(nea));

        drag(nea, row(nea, 6).findViewById(R.id.drag_handle), row(nea, 1), false);
        assertEquals(Arrays.asList(6, 1, 2, 4, 5), codes(nea));
        // The shown order is stored first, and the switched-off codes 0 and 3 are kept after it in
        // their earlier order.
        assertEquals(Arrays.asList(6, 1, 2, 4, 5, 0, 3), PreferenceUtil.getEntryViewsOrder(app()));
    }

    @Test
    public void dropWithPlacesOrPeopleOffStoresEachCodeOnceAndTheyComeBackWhenSwitchedOn() {
        PreferenceUtil.setPlacesActive(app(), false);
        NewEntryActivity nea = newEntry(calendar());
        drag(nea, row(nea, 2).findViewById(R.id.drag_handle), row(nea, 0), false);
        // Places (5) is off while shown sections are dragged, so code 5 is added once at the end
        // instead of being lost or repeated.
        assertEquals(Arrays.asList(2, 0, 1, 3, 4, 6, 5), PreferenceUtil.getEntryViewsOrder(app()));

        PreferenceUtil.setPlacesActive(app(), true);
        PreferenceUtil.setPeopleActive(app(), false);
        nea = newEntry(calendar());
        // With places back on and people off, 5 appears last and 6 is hidden.
        assertEquals(Arrays.asList(2, 0, 1, 3, 4, 5), codes(nea));
        // Places is dropped on the time row; once people is switched back on, 6 follows the
        // dragged order at the end.
        drag(nea, row(nea, 5).findViewById(R.id.drag_handle), row(nea, 2), false);
        PreferenceUtil.setPeopleActive(app(), true);
        assertEquals(Arrays.asList(5, 2, 0, 1, 3, 4, 6), codes(newEntry(calendar())));
    }

    @Test
    public void backStoresAnEntryWithAPhotoAsksWithoutOneAndJustClosesAnEmptyOne() throws IOException {
        CalendarActivity ca = calendar();
        NewEntryActivity empty = newEntry(ca);
        // An editor with nothing entered closes on back without a dialog and stores nothing.
        pressBack(empty);
        assertTrue(empty.isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The footer acts as back on a new entry; without a photo it asks, and Add photo stays.
        NewEntryActivity nea = newEntry(ca);
        type(nea, "picnic");
        // On a new entry the footer button acts as back. With text but no photo it shows
        // error_no_images, and the positive button keeps the editor open.
        nea.findViewById(R.id.btnEntryDelete).performClick();
        assertEquals(nea.getString(R.string.error_no_images), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        confirm(AlertDialog.BUTTON_POSITIVE);
        assertFalse(nea.isFinishing());
        assertTrue(entries().isEmpty());

        addPhoto(nea, "sea");
        tapBack(nea);
        // Once a photo exists, back saves the entry, returns RESULT_OK, and the calendar gets the
        // result.
        assertEquals(Activity.RESULT_OK, shadowOf(nea).getResultCode());
        answer(ca, nea);
        assertEquals(1, entries().size());
    }

    @Test
    public void exitWithoutAPhotoDiscardsTheEntryAndItsNewRecording() throws IOException {
        NewEntryActivity nea = newEntry(calendar());
        row(nea, 3).findViewById(R.id.imgEditAudio).performClick();
        RecorderActivity rec = open(nea, RecorderActivity.class, 107);
        rec.findViewById(R.id.btnStart).performClick();
        rec.findViewById(R.id.btnStop).performClick();
        tapBack(rec);
        // The microphone's file (MediaRecorder writes none here).
        File recording = new File(shadowOf(rec).getResultIntent().getStringExtra("fileName"));
        assertTrue(recording.createNewFile());
        answer(nea, rec);

        pressBack(nea);
        // The negative button of the no-photo dialog discards: the editor closes, the new
        // recording's file is deleted and nothing is stored.
        confirm(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(nea.isFinishing());
        assertFalse(recording.exists());
        assertTrue(entries().isEmpty());
    }

    @Test
    public void editSavesOverTheStoredEntryAndCopySavesANewOneWithItsOwnFiles() throws IOException {
        DDEntry trip = ViewEntryActivityTest.full("TRIP");
        DDEntryVideo video = trip.getVideo();
        CalendarActivity ca = calendar();
        // Edit opens the same editor with request 110, filled from the stored entry.
        option(line(ca, "TRIP"), "Edit");
        NewEntryActivity nea = open(ca, NewEntryActivity.class, 110);
        assertEquals("TRIP", ((EditText) row(nea, 0).findViewById(R.id.edtEntryDescription)).getText().toString());
        type(nea, "trip two");
        tapBack(nea);
        answer(ca, nea);
        assertEquals(1, entries().size());
        // Saving an edit keeps the stored id and replaces the title, so there is still one entry.
        assertEquals(trip.getId(), entries().get(0).getId());
        assertEquals("TRIP TWO", entries().get(0).getTitle());

        option(line(ca, "TRIP TWO"), "Copy");
        nea = open(ca, NewEntryActivity.class, 110);
        // Copy opens the editor titled ttl_copy_entry; backing out of it stores a second entry.
        assertEquals(nea.getString(R.string.ttl_copy_entry), text(nea, R.id.txtViewTitle));
        tapBack(nea);
        answer(ca, nea);
        ArrayList<DDEntry> all = entries();
        assertEquals(2, all.size());
        String source = trip.getImages().get(0).getFile();
        assertEquals(source, all.get(0).getImages().get(0).getFile());
        // The copy's files are the source paths with " Copy" appended; the source entry keeps its
        // own paths.
        assertEquals(source + " Copy", all.get(1).getImages().get(0).getFile());
        assertTrue(new File(source + " Copy").exists());
        // Audio and video are copied too, so deleting the copy leaves the source's files.
        assertEquals(trip.getAudio().getPath(), all.get(0).getAudio().getPath());
        assertEquals(trip.getAudio().getPath() + " Copy", all.get(1).getAudio().getPath());
        assertEquals(video.getPath() + " Copy", all.get(1).getVideo().getPath());
        assertTrue(new File(trip.getAudio().getPath() + " Copy").exists());
        assertTrue(new File(video.getPath() + " Copy").exists());
    }

    @Test
    public void placesAndPeopleDraggedKeepTheirOrderWhenTheRowsAreBoundAgain() throws IOException {
        // Two places and two people are added to the stored entry and written with updateEntry, so
        // Edit opens with both grids filled.
        DDEntry trip = stored("TRIP", "sea");
        trip.getPlaces().addAll(Arrays.asList(place("PARK"), place("SCHOOL")));
        trip.getPeople().addAll(Arrays.asList(person("ANA"), person("BOB")));
        DBManager db = new DBManager(app());
        db.updateEntry(trip);
        db.close();
        CalendarActivity ca = calendar();
        option(line(ca, "TRIP"), "Edit");
        NewEntryActivity nea = open(ca, NewEntryActivity.class, 110);
        GridView places = row(nea, 5).findViewById(R.id.gridPlaces);
        // Each first item is picked up by a long press and dropped on the second, which swaps the
        // two.
        drag(nea, places.getChildAt(0), places.getChildAt(1), true);
        GridView people = row(nea, 6).findViewById(R.id.gridPeople);
        drag(nea, people.getChildAt(0), people.getChildAt(1), true);
        // A section moved afterwards binds the rows again.
        drag(nea, row(nea, 2).findViewById(R.id.drag_handle), row(nea, 0), false);
        assertEquals(Arrays.asList("SCHOOL", "PARK"), grid(nea, 5, R.id.gridPlaces));
        assertEquals(Arrays.asList("BOB", "ANA"), grid(nea, 6, R.id.gridPeople));
    }

    @Test
    public void deleteOfAnEntryWhoseRecorderCameBackEmptyStillRemovesItsVideo() throws IOException {
        DDEntry trip = ViewEntryActivityTest.full("TRIP");
        DBManager db = new DBManager(app());
        // The entry's stored audio is cleared, and the recorder is then left without recording, so
        // the editor holds no audio when Delete is confirmed.
        db.clearAudioEntry(trip.getId());
        db.close();
        CalendarActivity ca = calendar();
        option(line(ca, "TRIP"), "Edit");
        NewEntryActivity nea = open(ca, NewEntryActivity.class, 110);
        row(nea, 3).findViewById(R.id.imgEditAudio).performClick();
        RecorderActivity rec = open(nea, RecorderActivity.class, 107);
        tapBack(rec);
        answer(nea, rec);
        nea.findViewById(R.id.btnEntryDelete).performClick();
        confirm(AlertDialog.BUTTON_POSITIVE);
        assertTrue(entries().isEmpty());
        // The entry is removed and its video file deleted even though it has no audio.
        assertFalse(new File(trip.getVideo().getPath()).exists());
    }

    @Test
    public void deleteInTheEditorOfAStoredEntryAsksRemovesItAndTheCalendarReloads() throws IOException {
        DDEntry trip = stored("TRIP", "sea");
        stored("WALK", "path");
        CalendarActivity ca = calendar();
        option(line(ca, "TRIP"), "Edit");
        NewEntryActivity nea = open(ca, NewEntryActivity.class, 110);
        nea.findViewById(R.id.btnEntryDelete).performClick();
        // Deleting a stored entry asks with msg_entry_eraser; confirming returns RESULT_OK to the
        // calendar.
        assertEquals(nea.getString(R.string.msg_entry_eraser), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        confirm(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Activity.RESULT_OK, shadowOf(nea).getResultCode());
        answer(ca, nea);

        assertEquals(Arrays.asList("WALK"), Arrays.asList(entries().get(0).getTitle()));
        // The entry's photo and audio files are deleted along with its row.
        assertFalse(new File(trip.getImages().get(0).getFile()).exists());
        assertFalse(new File(trip.getAudio().getPath()).exists());
        // The calendar reloads on the result, so only the remaining entry's title is still shown.
        assertNull(findText(ca.getWindow().getDecorView(), "TRIP"));
        assertTrue(findText(ca.getWindow().getDecorView(), "WALK") != null);
    }

    @Test
    public void unsavedCopyHasFreshImageFilesAndItsFooterActsAsBackKeepingTheSourceFiles() throws IOException {
        DDEntry trip = stored("TRIP", "sea", "sun");
        String sea = trip.getImages().get(0).getFile();
        // A file named "sea.png Copy" already exists, so copying sea takes the next free name,
        // "sea.png Copy Copy".
        image("sea.png Copy");
        CalendarActivity ca = calendar();
        option(line(ca, "TRIP"), "Copy");
        NewEntryActivity nea = open(ca, NewEntryActivity.class, 110);
        GridView grid = row(nea, 1).findViewById(R.id.gridPhotos);
        DDPicObject first = (DDPicObject) grid.getAdapter().getItem(0);
        DDPicObject second = (DDPicObject) grid.getAdapter().getItem(1);
        assertEquals(sea + " Copy Copy", first.getFile());
        // Unsaved copied photos get negative ids counting down from -1, one per photo.
        assertEquals(Arrays.asList(-1, -2), Arrays.asList(first.getId(), second.getId()));

        // On a copy the footer acts as back with no dialog; it saves the copy and leaves the
        // source's audio and photo files in place.
        nea.findViewById(R.id.btnEntryDelete).performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(Activity.RESULT_OK, shadowOf(nea).getResultCode());
        assertTrue(new File(trip.getAudio().getPath()).exists());
        assertTrue(new File(sea).exists());
        assertEquals(2, entries().size());
    }

    @Test
    public void entryBeingEditedSurvivesRecreationWithTheChangedDate() throws IOException {
        // A stored entry with a photo, a place, a person and a video, so recreation has every
        // section to restore.
        DDEntry trip = stored("TRIP", "sea");
        DBManager db = new DBManager(app());
        trip.getPlaces().add(place("PARK"));
        trip.getPeople().add(person("ANA"));
        DDEntryVideo video = new DDEntryVideo();
        video.setPath(image("clip.mp4").getPath());
        trip.setVideo(video);
        db.updateEntry(trip);
        db.close();
        CalendarActivity ca = calendar();
        option(line(ca, "TRIP"), "Edit");
        // The controller is kept so the editor can be recreated later, as on a configuration
        // change.
        ActivityController<NewEntryActivity> c = controller(ca, NewEntryActivity.class, 110);
        NewEntryActivity nea = c.get();
        nea.findViewById(R.id.rLayoutViewData).performClick();
        SelectDateActivity sd = open(nea, SelectDateActivity.class, 109);
        ((DatePicker) sd.findViewById(R.id.mDatePicker)).updateDate(2020, Calendar.JULY, 4);
        tapBack(sd);
        answer(nea, sd);
        type(nea, "changed");
        row(nea, 2).findViewById(R.id.llEntryTimeNight).performClick();

        // recreate() destroys and rebuilds the activity through saved instance state; the new
        // instance must show the changed date, text and time, and the same lists and media.
        nea = c.recreate().get();
        idle();
        assertEquals("04", text(nea, R.id.lblDayNumber));
        assertEquals("JULY", text(nea, R.id.lblMonth));
        assertEquals("CHANGED", ((EditText) row(nea, 0).findViewById(R.id.edtEntryDescription)).getText().toString());
        assertFalse(row(nea, 2).findViewById(R.id.llEntryTimeNight).isEnabled());
        // The grid shows "sea" in lower case because stored() writes the name as given.
        assertEquals(Arrays.asList("sea"), grid(nea, 1, R.id.gridPhotos));
        assertEquals(Arrays.asList("PARK"), grid(nea, 5, R.id.gridPlaces));
        assertEquals(Arrays.asList("ANA"), grid(nea, 6, R.id.gridPeople));
        assertTrue(row(nea, 3).findViewById(R.id.viewPlayer).isShown());
        assertTrue(row(nea, 4).findViewById(R.id.imgVideoOverlay).isShown());

        tapBack(nea);
        DDEntry saved = entries().get(0);
        // After recreation, saving still updates the same entry, with the picked day and time mark
        // 2.
        assertEquals(trip.getId(), saved.getId());
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(saved.getDateSelected());
        assertEquals(4, date.get(Calendar.DAY_OF_MONTH));
        assertEquals(2, saved.getTimeMark());
    }

    @Test
    public void entrySavedWithTheTextFieldOffOpensInTheViewerOnceTheFieldIsBackOn() throws IOException {
        // The entry is saved with the text field off, so it has no description.
        PreferenceUtil.setFieldTextActive(app(), false);
        NewEntryActivity nea = newEntry(calendar());
        addPhoto(nea, "sea");
        tapBack(nea);
        PreferenceUtil.setFieldTextActive(app(), true);

        CalendarActivity ca = calendar();
        ca.findViewById(R.id.viewList).performClick();
        idle();
        ((View) ca.findViewById(R.id.txtTitle).getParent()).performClick();
        ViewEntryActivity vea = open(ca, ViewEntryActivity.class, -1);
        assertFalse(vea.isFinishing());
        // The viewer stays open and shows only photos (1) and time (2): no text row, even though
        // the field is now switched on.
        assertEquals(Arrays.asList(1, 2), codes(vea));
    }
}
