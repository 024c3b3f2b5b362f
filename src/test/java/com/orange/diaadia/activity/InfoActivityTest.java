/*
 * Robolectric tests of the Info screen opened from Home. They check its version and HTML text,
 * whose links and legal button each start a browser view intent. Two buttons open
 * DDGalleryActivity on numbered drawable sets; every page is visited and its centre pixel compared
 * with the decoded resource. Raw touch events show that a swipe turns the page only when the
 * picture is not zoomed. The last test checks that a page left far behind is rebuilt as a new
 * fragment, and rebuilt again after the activity returns from the background.
 */
package com.orange.diaadia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.orange.diaadia.R;
import com.orange.diaadia.widget.ViewPagerDisable;
import com.polites.android.GestureImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InfoActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private InfoActivity info() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        return OptionsActivityTest.open(main, R.id.imgInfo, InfoActivity.class);
    }

    @Test
    public void infoShowsTheVersionAndTheTextWithWorkingLinksAndLegalOpensTheBrowser() {
        InfoActivity info = info();
        assertEquals("Version 1.0", ((TextView) info.findViewById(R.id.txtVersion)).getText().toString());

        TextView text = info.findViewById(R.id.txtLegal);
        Spanned html = (Spanned) text.getText();
        // The text was parsed from HTML, so no tags remain as literal characters.
        assertFalse(html.toString().contains("<"));
        assertTrue(text.getMovementMethod() instanceof LinkMovementMethod);
        URLSpan[] links = html.getSpans(0, html.length(), URLSpan.class);
        assertTrue(links.length > 0);
        // Every link is clicked, and each must start a view intent for its own URL with an http
        // scheme.
        for (URLSpan link : links) {
            link.onClick(text);
            Intent browser = shadowOf(info).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals(Uri.parse(link.getURL()), browser.getData());
            assertTrue(link.getURL().startsWith("http"));
        }

        // The legal button must open a fixed address with a view intent.
        info.findViewById(R.id.btnLegal).performClick();
        Intent legal = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, legal.getAction());
        assertEquals("http://www.projects.example/dailyapp/license.html", legal.getDataString());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sends a touch with one pointer per x (all at y 200) to the view. */
    private static void touch(View view, long time, int action, float... xs) {
        // Each pointer's id equals its index and every pointer sits at y 200.
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 200;
        }
        // Down time and event time are both the caller's time, so the gesture's speed follows the
        // spacing the caller gives.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, xs.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** A finger drags from right to left across the screen. */
    private static void swipe(Activity activity) {
        View screen = activity.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        touch(screen, t, MotionEvent.ACTION_DOWN, 280);
        // Ten 25-pixel moves, 10 ms apart, take the finger from 280 to 30.
        for (int i = 1; i <= 10; i++)
            touch(screen, t + 10 * i, MotionEvent.ACTION_MOVE, 280 - 25 * i);
        touch(screen, t + 110, MotionEvent.ACTION_UP, 30);
        idle();
    }

    /** A two-finger pinch that spreads the fingers apart, then lifts them. */
    private static void pinch(View view) {
        long t = SystemClock.uptimeMillis();
        touch(view, t, MotionEvent.ACTION_DOWN, 150);
        // The second finger goes down at 170, with pointer index 1 in the action bits.
        touch(view, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 150, 170);
        // Each step moves both fingers 20 pixels outward, from 20 to 220 pixels apart after the
        // fifth move.
        for (int i = 1; i <= 5; i++)
            touch(view, t + 10 + 20 * i, MotionEvent.ACTION_MOVE, 150 - 20 * i, 170 + 20 * i);
        // Pointer 1 lifts at the last spread position, then pointer 0 with ACTION_UP.
        touch(view, t + 150, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50, 270);
        touch(view, t + 160, MotionEvent.ACTION_UP, 50);
        idle();
    }

    private static int centre(Bitmap b) {
        // Pictures are matched by their centre pixel only.
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    private static GestureImageView page(ViewPagerDisable pager, int position) {
        // The jump is made without animation and the looper idled, so the page exists when the
        // adapter is asked for it.
        pager.setCurrentItem(position, false);
        idle();
        // For a page the adapter holds, the test relies on instantiateItem returning that page's
        // fragment.
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, position);
        return page.getView().findViewById(R.id.imgPhoto);
    }

    @Test
    public void galleriesShowTheirPicturesOneAPageAndAZoomedPictureHoldsThePage() {
        InfoActivity info = info();
        // Drawable names are the prefix plus the page index: explore_ has 22 pages and sample_ has
        // 8.
        String[] sets = {"explore_", "sample_"};
        int[] sizes = {22, 8};
        int[] buttons = {R.id.btnExplore, R.id.btnSample};
        DDGalleryActivity gallery = null;
        for (int set = 0; set < 2; set++) {
            gallery = OptionsActivityTest.open(info, buttons[set], DDGalleryActivity.class);
            idle();
            ViewPagerDisable pager = gallery.findViewById(R.id.pager);
            assertEquals(sizes[set], pager.getAdapter().getCount());
            for (int i = 0; i < sizes[set]; i++) {
                Bitmap shown = ((BitmapDrawable) page(pager, i).getDrawable()).getBitmap();
                // The expected picture's id is looked up by its name.
                int res = app.getResources().getIdentifier(sets[set] + i, "drawable", app.getPackageName());
                // The message names the drawable that failed.
                assertEquals(sets[set] + i, centre(BitmapFactory.decodeResource(app.getResources(), res)), centre(shown));
            }
        }

        // gallery is the last one opened, the sample set.
        ViewPagerDisable pager = gallery.findViewById(R.id.pager);
        page(pager, 0);
        // Unzoomed, a swipe from page 0 turns to page 1.
        swipe(gallery);
        assertEquals(1, pager.getCurrentItem());
        // Back on page 0 the picture is zoomed, and a zoomed picture must keep the swipe from
        // turning the page.
        GestureImageView first = page(pager, 0);
        pinch(first);
        assertTrue(first.isZoomed());
        swipe(gallery);
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void galleryLetsGoOfPagesLeftBehindAndBuildsTheShownPageAgainOnReturn() {
        InfoActivity info = info();
        info.findViewById(R.id.btnExplore).performClick();
        ActivityController<DDGalleryActivity> c = Robolectric.buildActivity(DDGalleryActivity.class, shadowOf(info).getNextStartedActivity()).setup();
        idle();
        ViewPagerDisable pager = c.get().findViewById(R.id.pager);
        Fragment first = (Fragment) pager.getAdapter().instantiateItem(pager, 0);
        // Visiting every later page takes the pager far from page 0, so its fragment is let go.
        for (int i = 1; i < 22; i++)
            page(pager, i);
        page(pager, 0);
        Fragment back = (Fragment) pager.getAdapter().instantiateItem(pager, 0);
        // A different fragment shows page 0 was built again rather than kept.
        assertNotSame(first, back);

        // After a background round trip the shown page is built once more and must still have a
        // picture.
        c.pause().stop().restart().start().resume();
        idle();
        Fragment resumed = (Fragment) pager.getAdapter().instantiateItem(pager, 0);
        assertNotSame(back, resumed);
        assertNotNull(((GestureImageView) resumed.getView().findViewById(R.id.imgPhoto)).getDrawable());
    }
}
