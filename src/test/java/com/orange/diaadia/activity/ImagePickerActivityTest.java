/*
 * Robolectric tests of the image picker that May's folder button in Options starts. A
 * ContentProvider registered under the media authority answers the picker's queries from a static
 * row list, so each test clears the rows and registers it before adding images. The first test
 * checks that rows with no file are left out, that the rest are listed newest first by modified
 * time, and that a tap returns the file and month to Options, which stores and shows it. The
 * second checks that the picker reloads its thumbnails after the background and ends its loader
 * thread when destroyed.
 */
package com.orange.diaadia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.orange.diaadia.R;
import com.orange.diaadia.utils.PreferenceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagePickerActivityTest {

    /** Stand-in for the device's MediaStore: image rows (_data, _id, date_modified). */
    public static class Media extends ContentProvider {
        /**
         * Rows are static so the provider instance Robolectric creates sees what the test added;
         * each test clears them first.
         */
        static final List<Object[]> rows = new ArrayList<>();
        /**
         * This is the column order of every row: file path, id, modified time.
         */
        static final List<String> columns = Arrays.asList(MediaStore.Images.Media.DATA,
                MediaStore.Images.Media._ID, MediaStore.Images.Media.DATE_MODIFIED);

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            List<Object[]> sorted = new ArrayList<>(rows);
            // sortOrder is used as one column name whose values are Longs, sorted ascending; any
            // other form would fail the lookup or the cast.
            if (sortOrder != null)
                sorted.sort(Comparator.comparing(row -> (Long) row[columns.indexOf(sortOrder)]));
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Object[] row : sorted) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++)
                    values[i] = row[columns.indexOf(projection[i])];
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    /** A one-colour picture file and its MediaStore row. */
    private String image(String name, int colour, long modified, boolean exists) throws Exception {
        File file = new File(app.getExternalCacheDir(), name);
        // With exists false only the row is added, for a file the picker must leave out.
        if (exists) {
            // A 60x40 picture in one colour lets a thumbnail's centre pixel tell which file it
            // came from.
            Bitmap b = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
            new Canvas(b).drawColor(colour);
            try (FileOutputStream out = new FileOutputStream(file)) {
                b.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        // Ids count up from 1 in the order images are added.
        Media.rows.add(new Object[]{file.getAbsolutePath(), Media.rows.size() + 1, modified});
        return file.getAbsolutePath();
    }

    /** Home > Options. */
    private OptionsActivity options() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        return OptionsActivityTest.open(main, R.id.imgMore, OptionsActivity.class);
    }

    /** The picker that May's folder button in Options starts. */
    private static ActivityController<ImagePickerActivity> picker(OptionsActivity opt) {
        opt.findViewById(R.id.btnFolderMay).performClick();
        return Robolectric.buildActivity(ImagePickerActivity.class, shadowOf(opt).getNextStartedActivityForResult().intent).setup();
    }

    private static int thumbnail(GridView grid, int position) {
        // The thumbnail view's id equals its grid position.
        ImageView thumb = (ImageView) grid.getChildAt(position).findViewById(position);
        // A cell with no loaded bitmap yet reads as 0, which the settle conditions wait past.
        if (!(thumb.getDrawable() instanceof BitmapDrawable))
            return 0;
        Bitmap b = ((BitmapDrawable) thumb.getDrawable()).getBitmap();
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    @Test
    public void pickerListsExistingImagesNewestFirstAndATapReturnsTheFileForTheMonth() throws Exception {
        Media.rows.clear();
        // Under the media authority the provider receives the MediaStore image queries.
        Robolectric.setupContentProvider(Media.class, "media");
        String middle = image("middle.png", Color.RED, 200, true);
        image("gone.png", Color.BLACK, 300, false);
        image("newest.png", Color.BLUE, 250, true);
        image("oldest.png", Color.GREEN, 100, true);

        OptionsActivity opt = options();
        ImagePickerActivity picker = picker(opt).get();
        GridView grid = picker.findViewById(R.id.PhoneImageGrid);
        // Thumbnails arrive later, so the test waits until three cells exist and each has a
        // bitmap.
        OptionsActivityTest.settle(() -> grid.getChildCount() == 3 && thumbnail(grid, 0) != 0
                && thumbnail(grid, 1) != 0 && thumbnail(grid, 2) != 0);
        assertEquals(3, grid.getAdapter().getCount());
        // Modified times 250, 200 and 100 give blue, red, green; gone.png at 300 has no file and
        // is not listed.
        assertEquals(Color.BLUE, thumbnail(grid, 0));
        assertEquals(Color.RED, thumbnail(grid, 1));
        assertEquals(Color.GREEN, thumbnail(grid, 2));

        // Position 1 is the red middle.png.
        grid.getChildAt(1).findViewById(1).performClick();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(middle, result.getStringExtra("file"));
        // 4 is May, with months counted from 0.
        assertEquals(4, result.getIntExtra("month", -1));
        // receiveResult hands the result to Options as its onActivityResult would receive it.
        shadowOf(opt).receiveResult(picker.getIntent(), Activity.RESULT_OK, result);
        assertEquals(middle, PreferenceUtil.getMonthImage(app, 4));
        Bitmap may = OptionsActivityTest.bitmap(opt.findViewById(R.id.imgMay));
        assertEquals(Color.RED, may.getPixel(may.getWidth() / 2, may.getHeight() / 2));
    }

    @Test
    public void pickerBackFromTheBackgroundDrawsAndLoadsItsThumbnailsAgain() throws Exception {
        Media.rows.clear();
        Robolectric.setupContentProvider(Media.class, "media");
        image("red.png", Color.RED, 100, true);
        image("blue.png", Color.BLUE, 200, true);
        ActivityController<ImagePickerActivity> c = picker(options());
        GridView grid = c.get().findViewById(R.id.PhoneImageGrid);
        OptionsActivityTest.settle(() -> grid.getChildCount() == 2 && thumbnail(grid, 0) != 0 && thumbnail(grid, 1) != 0);
        // The bitmap on screen before the background trip, checked below for recycling.
        Bitmap shown = ((BitmapDrawable) ((ImageView) grid.getChildAt(0).findViewById(0)).getDrawable()).getBitmap();

        // A full background-and-return cycle through the controller.
        c.pause().stop().restart().start().resume();
        // The cache is emptied, but a bitmap that leaves it may still be on screen: it is not recycled.
        assertFalse(shown.isRecycled());
        shadowOf(Looper.getMainLooper()).idle();
        View screen = c.get().getWindow().getDecorView();
        // Drawing the screen once runs layout and draw as a visible frame would.
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
        // After reloading, blue (modified 200) is still first and red (100) second.
        OptionsActivityTest.settle(() -> thumbnail(grid, 0) == Color.BLUE && thumbnail(grid, 1) == Color.RED);

        // Closing the picker ends its loader thread.
        long loaders = loaders();
        c.pause().stop().destroy();
        // Destroying must leave one fewer live loader thread than before, and settle waits for
        // that thread to end.
        OptionsActivityTest.settle(() -> loaders() == loaders - 1);
    }

    /** Live loader threads of pickers. */
    private static long loaders() {
        // This counts any live thread with a picker ImageLoaderQueue frame in its stack, so
        // threads of other pickers count too, which is why the check compares counts before and
        // after.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> Arrays.stream(t.getStackTrace())
                .anyMatch(f -> f.getClassName().endsWith("ImagePickerActivity$ImageLoaderQueue"))).count();
    }
}
