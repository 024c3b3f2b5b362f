/*
 * Checks the picture screen, reached from the options, from the entry editor and from the people
 * and places lists, or built directly with a type extra. Pictures arrive as a gallery answer from
 * the shared pick helper or as an answer to the capture request that camera returns, in the form
 * of a file URI, a bitmap extra, an output file or nothing. Each test then reads the result intent
 * the screen sets when left, with its file, name and id, and where a caller exists hands it back
 * through back to see the caller update.
 */
package com.orange.diaadia.activity;

import static com.orange.diaadia.activity.PeoplePlacesTest.app;
import static com.orange.diaadia.activity.PeoplePlacesTest.back;
import static com.orange.diaadia.activity.PeoplePlacesTest.editor;
import static com.orange.diaadia.activity.PeoplePlacesTest.item;
import static com.orange.diaadia.activity.PeoplePlacesTest.jpeg;
import static com.orange.diaadia.activity.PeoplePlacesTest.main;
import static com.orange.diaadia.activity.PeoplePlacesTest.name;
import static com.orange.diaadia.activity.PeoplePlacesTest.open;
import static com.orange.diaadia.activity.PeoplePlacesTest.pick;
import static com.orange.diaadia.activity.PeoplePlacesTest.row;
import static com.orange.diaadia.activity.PeoplePlacesTest.shows;
import static com.orange.diaadia.activity.PeoplePlacesTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import com.orange.diaadia.R;
import com.orange.diaadia.database.DBManager;
import com.orange.diaadia.model.DDPerson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PictureActivityTest {

    /**
     * Builds the screen alone with only a type extra, so no stored file or id is passed in.
     */
    private static Activity picture(int type) {
        return Robolectric.buildActivity(PictureActivity.class,
                new Intent(app(), PictureActivity.class).putExtra("type", type)).setup().get();
    }

    private static Intent camera(Activity picture) {
        // Storage is granted first, since without it the camera button only asks for permission,
        // as the storage test shows.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        picture.findViewById(R.id.imgCamera).performClick();
        // The capture request is returned so each test can answer it with its own result.
        Intent i = shadowOf(picture).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, i.getAction());
        return i;
    }

    private static String hint(Activity picture) {
        return ((EditText) picture.findViewById(R.id.editPicName)).getHint().toString();
    }

    @Test
    public void personalPictureFromTheGalleryIsCopiedIntoTheAppFolderAndShown() throws Exception {
        Activity main = main();
        main.findViewById(R.id.imgMore).performClick();
        ActivityController<OptionsActivity> options = open(main, OptionsActivity.class);
        options.get().findViewById(R.id.btnPersonal).performClick();
        Activity picture = open(options.get(), PictureActivity.class).get();
        // Before any picture the empty background shows and the name field is hidden.
        assertTrue(picture.findViewById(R.id.imgPreviewBackground).isShown());
        assertFalse(picture.findViewById(R.id.llName).isShown());

        File src = jpeg("me.jpg");
        pick(picture, src, "image/*");
        // The gallery file is copied into the DiaADia folder of external storage under its own
        // name, so source and copy must hold the same bytes.
        File copy = new File(Environment.getExternalStorageDirectory(), "DiaADia/me.jpg");
        assertArrayEquals(Files.readAllBytes(src.toPath()), Files.readAllBytes(copy.toPath()));
        assertTrue(shows(picture.findViewById(R.id.imgPreview)));
        assertFalse(picture.findViewById(R.id.imgPreviewBackground).isShown());
        assertTrue(picture.findViewById(R.id.llName).isShown());

        name(picture, "Maria");
        picture.findViewById(R.id.lLayoutBack).performClick();
        // The result carries the copy's path, not the gallery file's.
        assertEquals(copy.getPath(), shadowOf(picture).getResultIntent().getStringExtra("file"));
        back(options, picture);
        // The options screen shows the returned name upper-cased, MARIA from Maria.
        assertEquals("MARIA", text(options.get(), R.id.txtPersonal));
    }

    @Test
    public void storageIsAskedForThenExplainedWithASettingsShortcut() {
        // Built with no permission granted.
        Activity picture = picture(1);
        picture.findViewById(R.id.imgBook).performClick();
        // The gallery button asks for storage before doing anything else.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(picture).getLastRequestedPermission().requestedPermissions[0]);
        picture.findViewById(R.id.imgCamera).performClick();
        // Drains every intent started so far; each must be a permission request, so neither the
        // picker nor the camera was opened.
        for (Intent i; (i = shadowOf(picture).getNextStartedActivity()) != null; )
            assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", i.getAction());

        // Once a rationale should be shown, the next tap explains with a snackbar instead of
        // asking.
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        picture.findViewById(R.id.imgBook).performClick();
        // The snackbar is posted, so the looper must run before its text can be read.
        PeoplePlacesTest.idle();
        assertEquals(app().getString(R.string.message_no_storage_permission_snackbar),
                text(picture, android.support.design.R.id.snackbar_text));
        assertEquals(app().getString(R.string.settings), text(picture, android.support.design.R.id.snackbar_action));
        // Its action opens this app's details page in system settings.
        picture.findViewById(android.support.design.R.id.snackbar_action).performClick();
        Intent settings = shadowOf(picture).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.fromParts("package", app().getPackageName(), null), settings.getData());
    }

    @Test
    public void cameraPictureForAnEntryIsShownAndSaved() throws Exception {
        ActivityController<NewEntryActivity> editor = editor();
        row(editor.get(), 1).findViewById(R.id.imgEditPhotos).performClick();
        Activity picture = open(editor.get(), PictureActivity.class).get();
        // From the entry's photos row the name field hints at a title.
        assertEquals(app().getString(R.string.lbl_title), hint(picture));

        File shot = jpeg("shot.jpg");
        // A camera answer carrying a file URI as its data.
        shadowOf(picture).receiveResult(camera(picture), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(shot)));
        assertTrue(shows(picture.findViewById(R.id.imgPreview)));
        name(picture, "At the beach");
        picture.findViewById(R.id.lLayoutBack).performClick();
        Intent result = shadowOf(picture).getResultIntent();
        assertEquals("AT THE BEACH", result.getStringExtra("name"));
        // That file is returned as it is, not copied, and the id extra is 0.
        assertEquals(shot.getPath(), result.getStringExtra("file"));
        assertEquals(0, result.getIntExtra("id", -1));
        back(editor, picture);
        GridView photos = row(editor.get(), 1).findViewById(R.id.gridPhotos);
        // The editor's photos grid then holds the one picture.
        assertEquals(1, photos.getAdapter().getCount());
    }

    @Test
    public void cameraAnswersWithABitmapOrItsOutputFileOrNothing() throws Exception {
        Activity picture = picture(0);
        // First case: the camera answers with a bitmap under the data extra.
        Intent data = new Intent().putExtra("data", Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888));
        shadowOf(picture).receiveResult(camera(picture), Activity.RESULT_OK, data);
        assertTrue(shows(picture.findViewById(R.id.imgPreview)));
        picture.findViewById(R.id.lLayoutBack).performClick();
        File saved = new File(shadowOf(picture).getResultIntent().getStringExtra("file"));
        // The screen writes that bitmap to a new, non-empty file in the DiaADia folder.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "DiaADia"), saved.getParentFile());
        assertTrue(saved.length() > 0);

        picture = picture(0);
        // Second case: an answer with no data and no extras leaves the screen empty, background
        // shown and no picture.
        shadowOf(picture).receiveResult(camera(picture), Activity.RESULT_OK, new Intent());
        assertTrue(picture.findViewById(R.id.imgPreviewBackground).isShown());
        assertFalse(picture.findViewById(R.id.llName).isShown());
        assertNull(((ImageView) picture.findViewById(R.id.imgPreview)).getDrawable());

        // Third case: with this brand set the capture request must carry an output URI for the
        // camera to write to.
        ShadowBuild.setBrand("google");
        ActivityController<PictureActivity> c = Robolectric.buildActivity(PictureActivity.class,
                new Intent(app(), PictureActivity.class).putExtra("type", 0)).setup();
        Intent shot = camera(c.get());
        Uri out = shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // An empty file at that path acts as the camera's written picture.
        new FileOutputStream(out.getPath()).close();
        // The screen is rebuilt while the camera is in front.
        picture = c.recreate().get();
        // The rebuilt screen never started the capture itself, so the result goes straight to
        // onActivityResult with request code 101 and no data; it can only name the output file if
        // that path survived recreation.
        shadowOf(picture).callOnActivityResult(101, Activity.RESULT_OK, null);
        picture.findViewById(R.id.lLayoutBack).performClick();
        assertEquals(out.getPath(), shadowOf(picture).getResultIntent().getStringExtra("file"));
    }

    @Test
    public void pickingAgainCopiesBesideTheStoredPictureAndAFailedPickKeepsIt() throws Exception {
        File src = jpeg("me.jpg");
        // The first pick stores a copy whose path is then passed in as the stored file of a new
        // screen.
        Activity first = picture(0);
        pick(first, src, "image/*");
        first.findViewById(R.id.lLayoutBack).performClick();
        String stored = shadowOf(first).getResultIntent().getStringExtra("file");

        Activity again = Robolectric.buildActivity(PictureActivity.class, new Intent(app(), PictureActivity.class)
                .putExtra("type", 0).putExtra("file", stored)).setup().get();
        // Picking a file of the same name again puts the copy beside the stored one with " Copy"
        // appended, so .../DiaADia/me.jpg becomes .../DiaADia/me.jpg Copy.
        pick(again, src, "image/*");
        // A pick of a file that does not exist must not replace the good copy.
        pick(again, new File(app().getCacheDir(), "gone.jpg"), "image/*");
        again.findViewById(R.id.lLayoutBack).performClick();
        File copy = new File(shadowOf(again).getResultIntent().getStringExtra("file"));
        assertEquals(stored + " Copy", copy.getPath());
        assertArrayEquals(Files.readAllBytes(src.toPath()), Files.readAllBytes(copy.toPath()));
        // The earlier stored file is deleted once replaced.
        assertFalse(new File(stored).exists());
    }

    @Test
    public void theTypeSetsTitleAndHint() {
        // Each row holds the title and name hint expected for the type at the same index in types.
        String[][] expected = {
                {app().getString(R.string.ttl_picture), app().getString(R.string.hint_personal_name)},
                {app().getString(R.string.ttl_picture), app().getString(R.string.lbl_title)},
                {app().getString(R.string.lbl_edit_place), app().getString(R.string.lbl_edit_place_hint)},
                {app().getString(R.string.lbl_edit_person), app().getString(R.string.lbl_edit_person_hint)}};
        int[] types = {0, 1, 5, 6};
        for (int t = 0; t < types.length; t++) {
            Activity picture = picture(types[t]);
            assertEquals(expected[t][0], text(picture, R.id.txtPictureTitle));
            assertEquals(expected[t][1], hint(picture));
            // None of these fresh screens, built with no stored file, labels delete with the
            // eraser text.
            assertFalse(app().getString(R.string.lbl_eraser).equals(text(picture, R.id.txtPictureDelete)));
        }
    }

    @Test
    public void clearingANewPlaceDeletesItsPictureAndReturnsNoFile() throws Exception {
        ActivityController<NewEntryActivity> editor = editor();
        row(editor.get(), 5).findViewById(R.id.imgEditPlaces).performClick();
        ActivityController<DDPlacesActivity> places = open(editor.get(), DDPlacesActivity.class);
        places.get().findViewById(R.id.viewAdd).performClick();
        Activity add = open(places.get(), PictureActivity.class).get();
        pick(add, jpeg("park.jpg"), "image/*");
        name(add, "Park");
        File copy = new File(Environment.getExternalStorageDirectory(), "DiaADia/park.jpg");
        // The picked file is copied as soon as it is chosen, before the screen is left.
        assertTrue(copy.exists());

        // On a place not yet stored, delete acts at once with no dialog, removing the copy and
        // emptying the name.
        add.findViewById(R.id.btnDelete).performClick();
        assertFalse(copy.exists());
        assertEquals("", ((EditText) add.findViewById(R.id.editPicName)).getText().toString());
        Intent result = shadowOf(add).getResultIntent();
        assertEquals("", result.getStringExtra("name"));
        assertNull(result.getStringExtra("file"));
        // The result holds an empty name, no file and id 0, and the list adds no row for it.
        assertEquals(0, result.getIntExtra("id", -1));
        back(places, add);
        assertNull(item(places.get(), 0));
        DBManager db = new DBManager(app());
        assertEquals(0, db.readPlaces().size());
        db.close();
    }

    @Test
    public void backKeyAfterPickingAnotherPictureKeepsThePictureThePersonStillHas() throws Exception {
        // ana has a stored file, as the checks below read it back from the database and from disk.
        DDPerson ana = NewEntryActivityTest.person("ANA");
        ActivityController<NewEntryActivity> editor = editor();
        row(editor.get(), 6).findViewById(R.id.imgEditPeople).performClick();
        ActivityController<DDPeopleActivity> people = open(editor.get(), DDPeopleActivity.class);
        item(people.get(), 0).findViewById(R.id.viewPic).performClick();
        Activity edit = open(people.get(), PictureActivity.class).get();
        pick(edit, jpeg("bob.jpg"), "image/*");
        // The back key is pressed, not the screen's own back button, after another file was
        // picked.
        NewEntryActivityTest.pressBack(edit);
        back(people, edit);
        DBManager db = new DBManager(app());
        // The person keeps the old file, which also stays on disk.
        assertEquals(ana.getFile(), db.readPerson(ana.getId()).getFile());
        db.close();
        assertTrue(new File(ana.getFile()).exists());
    }
}
