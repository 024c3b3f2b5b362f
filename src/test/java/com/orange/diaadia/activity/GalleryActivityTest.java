/*
 * Robolectric tests of the entry gallery. They store an entry with three photos, places and
 * people, walk from Home through the calendar's list to the entry viewer, and tap a picture to
 * open the gallery. They then check the pager's count, current page, caption and indicator dot.
 * Touch helpers build raw multi-pointer MotionEvents and dispatch them to the window's decor view,
 * so pinches zoom a GestureImageView and swipes drive the pager. A zoomed picture must hold the
 * page, while an unzoomed one lets it turn. Helpers imported from PeoplePlacesTest start the app,
 * make picture files and follow activity starts.
 */
package com.orange.diaadia.activity;

import static com.orange.diaadia.activity.PeoplePlacesTest.app;
import static com.orange.diaadia.activity.PeoplePlacesTest.idle;
import static com.orange.diaadia.activity.PeoplePlacesTest.jpeg;
import static com.orange.diaadia.activity.PeoplePlacesTest.main;
import static com.orange.diaadia.activity.PeoplePlacesTest.open;
import static com.orange.diaadia.activity.PeoplePlacesTest.shows;
import static com.orange.diaadia.activity.PeoplePlacesTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;

import com.orange.diaadia.R;
import com.orange.diaadia.database.DBManager;
import com.orange.diaadia.model.DDEntry;
import com.orange.diaadia.model.DDPerson;
import com.orange.diaadia.model.DDPicObject;
import com.orange.diaadia.model.DDPlace;
import com.orange.diaadia.widget.ViewPagerDisable;
import com.polites.android.GestureImageView;
import com.viewpagerindicator.CirclePageIndicator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {

    /** An entry of today with three named photos, places and people. */
    private static void entry() throws Exception {
        DBManager db = new DBManager(app());
        DDEntry e = new DDEntry();
        e.setTitle("TRIP");
        // The entry is dated now, so it falls on today and appears in the calendar's list.
        e.setDateSelected(System.currentTimeMillis());
        e.setDateCreated(System.currentTimeMillis());
        for (int i = 0; i < 3; i++) {
            DDPicObject photo = new DDPicObject();
            DDPlace place = new DDPlace();
            DDPerson person = new DDPerson();
            photo.setName("PHOTO " + i);
            photo.setFile(jpeg("photo" + i + ".jpg").getPath());
            place.setName("PLACE " + i);
            place.setFile(jpeg("place" + i + ".jpg").getPath());
            // addPlace and addPerson return the new row's id, which is set back on the object
            // before the entry refers to it.
            place.setId(db.addPlace(place));
            person.setName("PERSON " + i);
            person.setFile(jpeg("person" + i + ".jpg").getPath());
            person.setId(db.addPerson(person));
            e.getImages().add(photo);
            e.getPlaces().add(place);
            e.getPeople().add(person);
        }
        db.addEntry(e);
        db.close();
    }

    /** Home, calendar, list tab, the entry: its viewer. */
    private static Activity viewer() throws Exception {
        entry();
        Activity main = main();
        main.findViewById(R.id.imgCalendar).performClick();
        Activity calendar = open(main, CalendarActivity.class).get();
        calendar.findViewById(R.id.viewList).performClick();
        ListView days = null;
        // The day list fills after a delay, so this polls up to 100 times, 50 ms apart (about 5
        // s), running the main looper each time, until the list has a row.
        for (int i = 0; i < 100 && (days == null || days.getChildCount() == 0); i++) {
            Thread.sleep(50);
            idle();
            days = calendar.findViewById(R.id.calendarList);
        }
        ((ViewGroup) days.getChildAt(0)).getChildAt(1).performClick();
        return open(calendar, ViewEntryActivity.class).get();
    }

    /** Scrolls the viewer to the section's row, taps its picture at {@code index}, opens the gallery. */
    private static Activity gallery(Activity viewer, int section, int grid, int index) {
        ListView rows = viewer.findViewById(R.id.listEntry);
        int p = 0;
        // Viewer rows at section positions hold Integer markers; this finds the requested one,
        // which must be present.
        while (!Integer.valueOf(section).equals(rows.getItemAtPosition(p)))
            p++;
        rows.setSelection(p);
        // Running the looper for 100 ms lets the list lay out after setSelection, so the row has a
        // child view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Child indexes count from the first visible position, hence the subtraction.
        GridView g = rows.getChildAt(p - rows.getFirstVisiblePosition()).findViewById(grid);
        ((ViewGroup) g.getChildAt(index)).getChildAt(0).performClick();
        return open(viewer, GalleryActivity.class).get();
    }

    private static String page(Activity gallery) {
        ViewPagerDisable pager = gallery.findViewById(R.id.pager);
        // The shown page is the pager child whose left edge equals the pager's horizontal scroll,
        // since neighbouring pages are children too.
        for (int i = 0; i < pager.getChildCount(); i++)
            if (pager.getChildAt(i).getLeft() == pager.getScrollX())
                return text(pager.getChildAt(i), R.id.txtImage);
        throw new AssertionError("no page in view");
    }

    private static int dot(Activity gallery) throws Exception {
        // The indicator's current page is read from its private field by reflection, so the check
        // sees the dot it draws rather than the pager's item.
        Field f = CirclePageIndicator.class.getDeclaredField("mCurrentPage");
        f.setAccessible(true);
        return (Integer) f.get(gallery.findViewById(R.id.indicator));
    }

    private static void touch(Activity a, long down, int action, float... xy) {
        // xy holds x,y pairs, one per pointer, so n pointers need 2n values.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
        }
        // Every event of one gesture shares the down time, and the touchscreen source with finger
        // tool type makes it read as a finger.
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, n, props, coords,
                0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
        a.getWindow().getDecorView().dispatchTouchEvent(e);
        e.recycle();
        // 20 ms of looper time lets the views handle the event before the next one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Two fingers in the middle of the screen moving apart (from < to) or together. */
    private static void pinch(Activity a, int from, int to) {
        float x = 160, y = 260;
        // Pointer index 1 goes into the action's index bits, so this is the second finger going
        // down.
        int second = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        long down = SystemClock.uptimeMillis();
        touch(a, down, MotionEvent.ACTION_DOWN, x - from, y);
        touch(a, down, second, x - from, y, x + from, y);
        // The half-distance d steps by 10 toward to, so from and to must differ by a multiple of
        // 10 or the loop never ends; 20 to 120 gives 10 moves.
        for (int d = from; d != to; d += from < to ? 10 : -10)
            touch(a, down, MotionEvent.ACTION_MOVE, x - d, y, x + d, y);
        // Swapping POINTER_DOWN for POINTER_UP keeps the index bits, so the second finger lifts
        // first, then the first with ACTION_UP.
        touch(a, down, second - MotionEvent.ACTION_POINTER_DOWN + MotionEvent.ACTION_POINTER_UP, x - to, y, x + to, y);
        touch(a, down, MotionEvent.ACTION_UP, x - to, y);
    }

    /** A finger dragged from right to left, then frames drawn while the pager settles. */
    private static void swipe(Activity a) {
        long down = SystemClock.uptimeMillis();
        // Fourteen moves follow, from 280 to 20 in 20-pixel steps.
        touch(a, down, MotionEvent.ACTION_DOWN, 300, 260);
        for (int x = 280; x >= 20; x -= 20)
            touch(a, down, MotionEvent.ACTION_MOVE, x, 260);
        touch(a, down, MotionEvent.ACTION_UP, 20, 260);
        View root = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // Sixty 16 ms frames, about a second, are drawn so the pager's settling scroll, which
        // advances as it draws, runs to its end.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            root.draw(new Canvas(b));
        }
    }

    @Test
    public void photoInTheViewerOpensTheGalleryThatZoomsAndPages() throws Exception {
        Activity gallery = gallery(viewer(), 1, R.id.gridPhotos, 1);
        ViewPagerDisable pager = gallery.findViewById(R.id.pager);
        // The entry has three photos, and the gallery opens on the tapped one at index 1.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertEquals("PHOTO 1", page(gallery));
        assertEquals(1, dot(gallery));
        GestureImageView photo = null;
        for (int i = 0; i < pager.getChildCount(); i++)
            if (text(pager.getChildAt(i), R.id.txtImage).equals("PHOTO 1"))
                photo = pager.getChildAt(i).findViewById(R.id.imgPhoto);
        assertTrue(shows(photo));

        // The fingers spread from 40 to 240 pixels apart, zooming the photo, so the swipe after it
        // must leave page 1 in place.
        pinch(gallery, 20, 120);
        assertTrue(photo.isZoomed());
        swipe(gallery);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(1, dot(gallery));

        // Pinching from 300 back to 40 pixels apart zooms out, so the same swipe now turns to page
        // 2.
        pinch(gallery, 150, 20);
        assertFalse(photo.isZoomed());
        swipe(gallery);
        assertEquals(2, pager.getCurrentItem());
        assertEquals("PHOTO 2", page(gallery));
        assertEquals(2, dot(gallery));
    }

    @Test
    public void placesAndPeopleOfTheEntryOpenTheirOwnGallery() throws Exception {
        Activity viewer = viewer();
        // Sections 5 and 6 are the viewer rows whose grids hold the places and the people.
        Activity places = gallery(viewer, 5, R.id.gridPlaces, 2);
        assertEquals(3, ((ViewPagerDisable) places.findViewById(R.id.pager)).getAdapter().getCount());
        assertEquals("PLACE 2", page(places));
        Activity people = gallery(viewer, 6, R.id.gridPeople, 0);
        assertEquals("PERSON 0", page(people));
        // The people gallery opened at index 0, so one swipe moves on to the second person.
        swipe(people);
        assertEquals("PERSON 1", page(people));
    }
}
