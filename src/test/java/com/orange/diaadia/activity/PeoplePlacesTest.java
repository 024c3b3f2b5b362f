/*
 * Drives the people and places list screens end to end under Robolectric, reaching them by real
 * taps from home and from the entry editor, with rows seeded straight into the database
 * beforehand. Control passes between screens through open, which builds the next screen from the
 * intent the previous one started, and back, which hands a finished screen's result to its paused
 * caller. The static helpers find views, make small JPEG files, answer gallery requests and
 * confirm dialogs, and the other screen tests of the package import them statically. Assertions
 * check what each screen shows, what it stores and what it returns in its result intent.
 */
package com.orange.diaadia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.orange.diaadia.R;
import com.orange.diaadia.database.DBManager;
import com.orange.diaadia.model.DDPerson;
import com.orange.diaadia.model.DDPlace;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

/**
 * People and places lists, from home (filter) and from the entry editor (create). The static
 * helpers here serve the other screen tests of this package too.
 */
@RunWith(RobolectricTestRunner.class)
public class PeoplePlacesTest {

    /**
     * Robolectric's application context; database access, permission grants, the cache directory
     * and string lookups all go through it.
     */
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Runs every task queued on the main looper, so work the screens posted has run before the
     * next assertion.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Activity main() {
        // The launch intent the package manager gives for this app, so home starts as it would
        // from the device launcher.
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        // setup() takes the activity through create, start, post-create, resume and visible.
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    /** Builds the activity that {@code from} started last, with that very intent. */
    static <T extends Activity> ActivityController<T> open(Activity from, Class<T> cls) {
        // Takes and removes the oldest intent the screen started, so two calls read two different
        // launches; if nothing was started this is null and the next line throws.
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        // Reusing the captured intent carries its extras, such as the picture type, into the new
        // screen.
        ActivityController<T> c = Robolectric.buildActivity(cls, i).setup();
        idle();
        return c;
    }

    /** Hands what {@code child} put in its result to the paused parent, which then resumes. */
    static void back(ActivityController<? extends Activity> parent, Activity child) {
        // The child must have called finish, since only then are its result code and intent final.
        assertTrue(child.isFinishing());
        parent.pause();
        // The child's own intent is the one the parent started for result, which lets Robolectric
        // match it to that request code when calling onActivityResult.
        shadowOf(parent.get()).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
                shadowOf(child).getResultIntent());
        // Resuming after the result follows the device order, so whatever the parent reloads on
        // resume sees the new data.
        parent.resume();
        idle();
    }

    /** Home, calendar, New: the entry editor for a new entry. */
    static ActivityController<NewEntryActivity> editor() {
        Activity main = main();
        // Home's calendar button, then the calendar's New button, each checked by open to have
        // started the expected screen.
        main.findViewById(R.id.imgCalendar).performClick();
        Activity calendar = open(main, CalendarActivity.class).get();
        calendar.findViewById(R.id.viewNew).performClick();
        return open(calendar, NewEntryActivity.class);
    }

    /** The editor's row for a section code (3 audio, 4 video, 5 places, 6 people, 1 photos). */
    static View row(NewEntryActivity editor, int code) {
        // Rows are matched by their adapter item, the Integer section code, not by position, and
        // getView with no recycled view builds a fresh row rather than reading a child of the
        // list.
        ListView list = editor.findViewById(R.id.listEntry);
        ListAdapter a = list.getAdapter();
        for (int p = 0; p < a.getCount(); p++)
            if (Integer.valueOf(code).equals(a.getItem(p)))
                return a.getView(p, null, list);
        // Fails the test when the editor has no row for that code.
        throw new AssertionError("no row " + code);
    }

    /** A JPEG the gallery or camera app would hold. */
    static File jpeg(String name) throws Exception {
        File f = new File(app().getCacheDir(), name);
        // A 40 by 30 RGB image, black since nothing is drawn on it, written as JPEG into the cache
        // directory.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", f);
        return f;
    }

    /** Waits for the image loader to put a picture into the view. */
    static boolean shows(ImageView v) throws InterruptedException {
        // Polls up to 100 times 50 ms apart, about 5 seconds in all, running the main looper each
        // round because the picture arrives asynchronously.
        for (int i = 0; i < 100 && v.getDrawable() == null; i++) {
            Thread.sleep(50);
            idle();
        }
        return v.getDrawable() != null;
    }

    /** Taps the gallery button of the picture or video screen and answers with the file. */
    static void pick(Activity screen, File f, String type) {
        // Storage is granted first; without it the gallery button asks for permission instead of
        // opening the picker.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.findViewById(R.id.imgBook).performClick();
        // The picker must have been started for result; the file URI sent back then arrives as if
        // that file were chosen.
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(type, pick.getType());
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
    }

    static void name(Activity picture, String name) {
        ((EditText) picture.findViewById(R.id.editPicName)).setText(name);
    }

    static void confirm(boolean yes) {
        // The dialog shown last; the screen must have opened one before this is called or the cast
        // target is null.
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(yes ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
    }

    static View item(Activity list, int position) {
        // getChildAt counts only laid-out children, so a position past the last row gives null
        // rather than an error.
        return ((ListView) list.findViewById(android.R.id.list)).getChildAt(position);
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static String text(Activity a, int id) {
        // Searching from the decor view also finds views outside the content area.
        return text(a.getWindow().getDecorView(), id);
    }

    static CheckBox box(Activity list, int position) {
        return item(list, position).findViewById(R.id.ckPic);
    }

    @Test
    public void peopleFromHomeFilterTheCalendarByTheCheckedOnes() throws Exception {
        // Rows are stored before home starts, so the list reads them when it first opens; the ids
        // the database returns are kept for the filter check.
        DBManager db = new DBManager(app());
        DDPerson ana = new DDPerson(), bob = new DDPerson();
        ana.setName("ANA");
        ana.setFile(jpeg("ana.jpg").getPath());
        ana.setId(db.addPerson(ana));
        bob.setName("BOB");
        bob.setFile(jpeg("bob.jpg").getPath());
        bob.setId(db.addPerson(bob));
        db.close();

        Activity main = main();
        main.findViewById(R.id.imgPeople).performClick();
        Activity people = open(main, DDPeopleActivity.class).get();
        assertEquals(app().getString(R.string.ttl_people), text(people, R.id.navTitle));
        // Opened from home the list only filters, so its add button is hidden.
        assertFalse(people.findViewById(R.id.viewAdd).isShown());
        assertEquals("ANA", text(item(people, 0), R.id.txtPic));
        assertEquals("BOB", text(item(people, 1), R.id.txtPic));
        // The second row's picture is a real JPEG, so the loader has something to decode into the
        // view.
        assertTrue(shows(item(people, 1).findViewById(R.id.imgPic)));
        View filter = people.findViewById(R.id.viewFilter);
        assertFalse(box(people, 0).isChecked() || box(people, 1).isChecked());
        // With no box checked the filter button is disabled.
        assertFalse(filter.isEnabled());

        // Checking, unchecking and checking again shows the filter follows the current checked
        // set, not whether a box was ever clicked.
        box(people, 1).performClick();
        assertTrue(filter.isEnabled() && people.findViewById(R.id.txtFilter).isEnabled());
        box(people, 1).performClick();
        assertFalse(filter.isEnabled());
        box(people, 1).performClick();
        filter.performClick();
        Activity calendar = open(people, CalendarActivity.class).get();
        // The calendar receives the list's type code and only the checked ids, here bob's alone.
        assertEquals(104, ((CalendarActivity) calendar).getType());
        assertEquals(Arrays.asList(bob.getId()), ((CalendarActivity) calendar).getFilters());
    }

    @Test
    public void placesFilterFollowsTheCheckboxesAfterRecreation() {
        DBManager db = new DBManager(app());
        DDPlace beach = new DDPlace();
        beach.setName("BEACH");
        // A path with no file behind it is enough, as no picture is asserted here.
        beach.setFile("/x/beach.jpg");
        beach.setId(db.addPlace(beach));
        db.close();

        Activity main = main();
        main.findViewById(R.id.imgPlaces).performClick();
        ActivityController<DDPlacesActivity> c = open(main, DDPlacesActivity.class);
        box(c.get(), 0).performClick();
        // Recreating the screen checks that the checked box, and with it the enabled filter,
        // survive the rebuild.
        c.recreate();
        idle();
        Activity places = c.get();
        assertEquals(app().getString(R.string.ttl_places), text(places, R.id.navTitle));
        assertTrue(box(places, 0).isChecked());
        assertTrue(places.findViewById(R.id.viewFilter).isEnabled());
        box(places, 0).performClick();
        assertFalse(places.findViewById(R.id.viewFilter).isEnabled());
        box(places, 0).performClick();
        assertTrue(places.findViewById(R.id.viewFilter).isEnabled());
        places.findViewById(R.id.viewFilter).performClick();
        CalendarActivity calendar = (CalendarActivity) open(places, CalendarActivity.class).get();
        // The places list passes a type code of its own, different from the people one.
        assertEquals(103, calendar.getType());
        assertEquals(Arrays.asList(beach.getId()), calendar.getFilters());
    }

    @Test
    public void editorAddsAndEditsAPersonAndGetsTheCheckedIds() throws Exception {
        ActivityController<NewEntryActivity> editor = editor();
        row(editor.get(), 6).findViewById(R.id.imgEditPeople).performClick();
        ActivityController<DDPeopleActivity> c = open(editor.get(), DDPeopleActivity.class);
        DDPeopleActivity people = c.get();
        // Opened from the editor the list creates people, so add is shown and the filter hidden,
        // the reverse of the home case.
        assertTrue(people.findViewById(R.id.viewAdd).isShown());
        assertFalse(people.findViewById(R.id.viewFilter).isShown());

        people.findViewById(R.id.viewAdd).performClick();
        Activity add = open(people, PictureActivity.class).get();
        pick(add, jpeg("ana.jpg"), "image/*");
        // Typed in mixed case; the stored name below is upper case.
        name(add, "Ana");
        add.findViewById(R.id.lLayoutBack).performClick();
        back(c, add);
        DBManager db = new DBManager(app());
        // The database started empty, so the only person is the one just added.
        DDPerson ana = db.readPeople().get(0);
        assertEquals("ANA", ana.getName());
        assertEquals("ANA", text(item(people, 0), R.id.txtPic));
        // A person added from the editor comes back already checked.
        assertTrue(box(people, 0).isChecked());

        item(people, 0).findViewById(R.id.viewPic).performClick();
        Activity edit = open(people, PictureActivity.class).get();
        assertEquals("ANA", ((EditText) edit.findViewById(R.id.editPicName)).getText().toString());
        pick(edit, jpeg("ana2.jpg"), "image/*");
        name(edit, "Anna");
        edit.findViewById(R.id.lLayoutBack).performClick();
        back(c, edit);
        DDPerson anna = db.readPerson(ana.getId());
        db.close();
        assertEquals("ANNA", anna.getName());
        // The new file is copied into the DiaADia folder and the previous copy is deleted from
        // disk.
        assertTrue(anna.getFile().endsWith("/DiaADia/ana2.jpg"));
        assertFalse(new File(ana.getFile()).exists());
        assertEquals("ANNA", text(item(people, 0), R.id.txtPic));

        people.findViewById(R.id.lLayoutBack).performClick();
        // Leaving the list returns the checked ids under the selecteds extra.
        assertEquals(Arrays.asList(ana.getId()), shadowOf(people).getResultIntent().getIntegerArrayListExtra("selecteds"));
        back(editor, people);
        // The editor's people grid then holds the one selected person.
        assertEquals(1, ((android.widget.GridView) row(editor.get(), 6).findViewById(R.id.gridPeople)).getAdapter().getCount());
    }

    @Test
    public void editorDeletesAStoredPlaceAfterAsking() throws Exception {
        File file = jpeg("beach.jpg");
        DBManager db = new DBManager(app());
        DDPlace beach = new DDPlace();
        beach.setName("BEACH");
        beach.setFile(file.getPath());
        // The database stays open while the screens run and is closed only after the delete is
        // checked.
        beach.setId(db.addPlace(beach));

        ActivityController<NewEntryActivity> editor = editor();
        row(editor.get(), 5).findViewById(R.id.imgEditPlaces).performClick();
        ActivityController<DDPlacesActivity> c = open(editor.get(), DDPlacesActivity.class);
        item(c.get(), 0).findViewById(R.id.viewPic).performClick();
        Activity edit = open(c.get(), PictureActivity.class).get();
        // A stored place opens with the eraser label on its delete button.
        assertEquals(app().getString(R.string.lbl_eraser), text(edit, R.id.txtPictureDelete));

        edit.findViewById(R.id.btnDelete).performClick();
        assertEquals(app().getString(R.string.msg_delete_place), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // Declining leaves the screen open and the file on disk.
        confirm(false);
        assertFalse(edit.isFinishing());
        assertTrue(file.exists());

        edit.findViewById(R.id.btnDelete).performClick();
        confirm(true);
        // A confirmed delete answers with the id alone, file and name left out, and removes both
        // the row and the file.
        Intent result = shadowOf(edit).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        assertEquals(beach.getId(), result.getIntExtra("id", 0));
        assertNull(result.getStringExtra("file"));
        assertNull(result.getStringExtra("name"));
        assertNull(db.readPlace(beach.getId()));
        db.close();
        assertFalse(file.exists());
        back(c, edit);
        // After the result the list has no rows left.
        assertEquals(0, ((ListView) c.get().findViewById(android.R.id.list)).getChildCount());
    }
}
