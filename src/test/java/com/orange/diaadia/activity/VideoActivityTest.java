/*
 * Tests the video screen opened from the video row of the entry editor: taking a clip from the
 * gallery or the camera, previewing and playing it, saving it back to the editor, saving it again
 * and deleting it. video() writes a small file and registers its size, duration and one frame with
 * Robolectric's media retriever so a thumbnail can be made. videoScreen() opens the screen from
 * the editor's row, and saved() leaves it and reads the result the editor receives. The helpers
 * from PeoplePlacesTest build the editor, pick files and pass results back.
 */
package com.orange.diaadia.activity;

import static com.orange.diaadia.activity.PeoplePlacesTest.app;
import static com.orange.diaadia.activity.PeoplePlacesTest.back;
import static com.orange.diaadia.activity.PeoplePlacesTest.editor;
import static com.orange.diaadia.activity.PeoplePlacesTest.open;
import static com.orange.diaadia.activity.PeoplePlacesTest.pick;
import static com.orange.diaadia.activity.PeoplePlacesTest.row;
import static com.orange.diaadia.activity.PeoplePlacesTest.shows;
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
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;

import com.orange.diaadia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {

    /** A video the gallery or camera app would hold: some bytes, and a frame for its thumbnail. */
    private static File video(File f) throws Exception {
        try (FileOutputStream out = new FileOutputStream(f)) {
            // These bytes only need to exist so the file can be copied and compared; the picture
            // comes from the registered frame.
            out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        }
        String p = f.getPath();
        ShadowMediaMetadataRetriever.addMetadata(p, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(p, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        // The duration is in milliseconds and the frame time in microseconds, so the frame sits at
        // 1 s of the 2 s clip.
        ShadowMediaMetadataRetriever.addMetadata(p, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        ShadowMediaMetadataRetriever.addFrame(p, 1000000L, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
        return f;
    }

    private static Activity videoScreen(ActivityController<NewEntryActivity> editor) {
        // Row 4 of the editor holds the video button; open builds the screen it starts.
        row(editor.get(), 4).findViewById(R.id.imgEditVideos).performClick();
        return open(editor.get(), VideoActivity.class).get();
    }

    private static File saved(Activity video) {
        video.findViewById(R.id.lLayoutBack).performClick();
        Intent result = shadowOf(video).getResultIntent();
        // With a default of 0, a missing action extra fails the check; a save returns 1, while a
        // delete returns -1.
        assertEquals(1, result.getIntExtra("action", 0));
        return new File(result.getStringExtra("fileName"));
    }

    private static File inAppFolder(File f) {
        // Saved videos are expected in DiaADia on external storage under the picked file's own
        // name.
        return new File(Environment.getExternalStorageDirectory(), "DiaADia/" + f.getName());
    }

    @Test
    public void videoFromTheGalleryIsShownPlayedAndSavedForTheEntry() throws Exception {
        ActivityController<NewEntryActivity> editor = editor();
        Activity video = videoScreen(editor);
        // With no clip yet, the placeholder background shows and the play overlay is hidden;
        // picking a clip swaps them.
        assertTrue(video.findViewById(R.id.imgPreviewBackground).isShown());
        assertFalse(video.findViewById(R.id.imgOverlay).isShown());

        File clip = video(new File(app().getCacheDir(), "clip.mp4"));
        pick(video, clip, "video/*");
        assertTrue(shows(video.findViewById(R.id.imgPreview)));
        assertTrue(video.findViewById(R.id.imgOverlay).isShown());
        assertFalse(video.findViewById(R.id.imgPreviewBackground).isShown());

        video.findViewById(R.id.imgOverlay).performClick();
        Intent play = shadowOf(video).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals(Uri.fromFile(clip), play.getData());
        assertEquals("video/*", play.getType());

        File copy = saved(video);
        assertEquals(inAppFolder(clip), copy);
        assertArrayEquals(Files.readAllBytes(clip.toPath()), Files.readAllBytes(copy.toPath()));
        back(editor, video);
        // Once back is given the screen's result, the editor's video row shows its overlay too.
        assertEquals(View.VISIBLE, row(editor.get(), 4).findViewById(R.id.imgVideoOverlay).getVisibility());

        // Another clip of the same name is copied beside the stored one.
        video = videoScreen(editor);
        // This file has the same name but sits in another folder. The stored clip.mp4 is kept, and
        // the new copy becomes DiaADia/clip.mp4 Copy, with the suffix placed after the extension.
        File other = new File(app().getExternalCacheDir(), "clip.mp4");
        Files.write(other.toPath(), new byte[]{1, 2, 3});
        pick(video, other, "video/*");
        File second = saved(video);
        assertEquals(copy.getPath() + " Copy", second.getPath());
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(second.toPath()));
        assertArrayEquals(Files.readAllBytes(clip.toPath()), Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void cameraVideoWrittenToTheOutputFileIsTaken() throws Exception {
        // The brand and the write permission are set before the camera button is pressed.
        ShadowBuild.setBrand("google");
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<NewEntryActivity> editor = editor();
        row(editor.get(), 4).findViewById(R.id.imgEditVideos).performClick();
        ActivityController<VideoActivity> c = open(editor.get(), VideoActivity.class);
        c.get().findViewById(R.id.imgCamera).performClick();
        Intent capture = shadowOf(c.get()).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.getAction());
        // The capture intent asks for quality 1 and names an output file, where the test writes
        // the recorded video as the camera would.
        assertEquals(1, capture.getIntExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0));
        Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File recorded = video(new File(out.getPath()));
        // The screen is rebuilt while the camera is in front.
        Activity video = c.recreate().get();
        // The result reaches the recreated screen with request code 108 and no data. The copy can
        // only be found if the output path outlives the recreation.
        shadowOf(video).callOnActivityResult(108, Activity.RESULT_OK, null);
        assertTrue(video.findViewById(R.id.imgOverlay).isShown());

        File copy = saved(video);
        assertEquals(inAppFolder(recorded), copy);
        assertArrayEquals(Files.readAllBytes(recorded.toPath()), Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void savingTheEntrysVideoAgainKeepsItAndDeleteRemovesIt() throws Exception {
        ActivityController<NewEntryActivity> editor = editor();
        Activity video = videoScreen(editor);
        File clip = video(new File(app().getCacheDir(), "trip.mp4"));
        pick(video, clip, "video/*");
        saved(video);
        back(editor, video);

        video = videoScreen(editor);
        // Reopening passes the stored path as the file extra, and the screen shows it as already
        // picked.
        assertEquals(inAppFolder(clip).getPath(), video.getIntent().getStringExtra("file"));
        assertTrue(video.findViewById(R.id.imgOverlay).isShown());
        File again = saved(video);
        // Saving the stored video again returns the same path, with no Copy suffix, and the same
        // length.
        assertEquals(inAppFolder(clip), again);
        assertEquals(clip.length(), again.length());
        back(editor, video);

        video = videoScreen(editor);
        video.findViewById(R.id.btnDelete).performClick();
        // Delete returns action -1 and no file name, after which the editor's video row loses its
        // overlay.
        assertEquals(-1, shadowOf(video).getResultIntent().getIntExtra("action", 0));
        assertNull(shadowOf(video).getResultIntent().getStringExtra("fileName"));
        back(editor, video);
        assertEquals(View.GONE, row(editor.get(), 4).findViewById(R.id.imgVideoOverlay).getVisibility());
    }
}
