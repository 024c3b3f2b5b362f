/*
 * Drives CalendarActivity end to end under Robolectric, with AsyncTasks moved onto real threads so
 * loading runs concurrently as on a device. Each test first seeds the database and preferences. It
 * then opens the calendar through Main or a People or Places filter, and acts by clicks, fake
 * drags, accessibility actions and dialog choices. settle() has to follow every action so
 * background loads and posted work reach the views before assertions read them. Expected headers,
 * Monday-first week starts and grid positions are recomputed from java.util.Calendar, so the
 * checks hold on whatever day the tests run.
 */
package com.orange.diaadia.fragments;

import static java.util.Calendar.DAY_OF_MONTH;
import static java.util.Calendar.DAY_OF_WEEK;
import static java.util.Calendar.DAY_OF_YEAR;
import static java.util.Calendar.MONTH;
import static java.util.Calendar.YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.orange.diaadia.R;
import com.orange.diaadia.activity.CalendarActivity;
import com.orange.diaadia.activity.DDPeopleActivity;
import com.orange.diaadia.activity.DDPlacesActivity;
import com.orange.diaadia.activity.GalleryActivity;
import com.orange.diaadia.activity.MainActivity;
import com.orange.diaadia.activity.NewEntryActivity;
import com.orange.diaadia.activity.ViewEntryActivity;
import com.orange.diaadia.adapter.CalendarAdapter;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.DateFormatSymbols;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

/**
 * The calendar as a user reaches it: Main's Calendar button (or People's filter), its tabs, the
 * pagers' swipes, taps and long presses. Entries are stored through DBManager with real pictures.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarViewsTest {
    /**
     * DAYS, CELLS and MARKS are parallel arrays indexed Monday = 0 to Sunday = 6, matching the
     * week page's columns.
     */
    private static final int[] DAYS = {R.id.txtCalencarMonday, R.id.txtCalencarTuesday, R.id.txtCalencarWednesday,
            R.id.txtCalencarThursday, R.id.txtCalencarFriday, R.id.txtCalencarSaturday, R.id.txtCalencarSunday};
    private static final int[] CELLS = {R.id.rLayoutCalendarMonday, R.id.rLayoutCalendarTuesday, R.id.rLayoutCalendarWednesday,
            R.id.rLayoutCalendarThursday, R.id.rLayoutCalendarFriday, R.id.rLayoutCalendarSaturday, R.id.rLayoutCalendarSunday};
    private static final int[] MARKS = {R.id.lLayoutMondayEvent, R.id.lLayoutTuesdayEvent, R.id.lLayoutWednesdayEvent,
            R.id.lLayoutThursdayEvent, R.id.lLayoutFridayEvent, R.id.lLayoutSaturdayEvent, R.id.lLayoutSundayEvent};
    /**
     * Index 0 is January, matching Calendar.MONTH. Callers upper-case the names to match the
     * header labels.
     */
    private static final String[] MONTHS = new DateFormatSymbols(Locale.US).getMonths();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every thread started for an AsyncTask is recorded here so settle() can join it. The list is
     * locked because it is appended to from whichever thread runs a task.
     */
    private final List<Thread> tasks = new ArrayList<>();
    private ActivityController<CalendarActivity> controller;
    private CalendarActivity a;

    @Before
    public void runTasksOnTheirOwnThreads() {
        // Replaces Robolectric's paused AsyncTask executor so each task starts on its own thread
        // at once. Its result still has to be delivered through the main looper, which settle()
        // idles.
        ShadowPausedAsyncTask.overrideExecutor(r -> {
            Thread t = new Thread(r);
            synchronized (tasks) {
                tasks.add(t);
            }
            t.start();
        });
    }

    /** Lets AsyncTasks, the day view's loading threads and posted work deliver. */
    private void settle() throws InterruptedException {
        // Three rounds give chained work time to finish, since a delivered result can post or
        // start further loads. Each round runs posted work, waits for the known threads, then
        // advances the clock 300 ms for delayed posts.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            List<Thread> running;
            synchronized (tasks) {
                // Works on a copy so threads added by newly started tasks do not disturb the
                // iteration.
                running = new ArrayList<>(tasks);
            }
            // The day view's loader threads are not AsyncTasks, so they are found among all live
            // threads by their name.
            for (Thread t : Thread.getAllStackTraces().keySet())
                if ("load Entries".equals(t.getName()))
                    running.add(t);
            for (Thread t : running)
                t.join(5000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        }
    }

    private void calendar(Intent intent) throws InterruptedException {
        // setup() drives the activity through create, start, resume and visible before the views
        // are read.
        controller = Robolectric.buildActivity(CalendarActivity.class, intent).setup();
        a = controller.get();
        settle();
    }

    private Activity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void open() throws InterruptedException {
        Activity main = main();
        main.findViewById(R.id.imgCalendar).performClick();
        // The intent Main started is used to build the calendar, so any extras Main puts on it
        // reach the activity as in the app.
        calendar(shadowOf(main).getNextStartedActivity());
    }

    private void click(int id) throws InterruptedException {
        a.findViewById(id).performClick();
        settle();
    }

    /** Drags the shown pager by a fraction of its width (negative: towards the previous page). */
    private void drag(float pages) throws InterruptedException {
        ViewPager p = a.findViewById(R.id.pager);
        p.beginFakeDrag();
        // A negative drag offset moves the content left, towards the next page, so positive pages
        // means forward. Seven tenths of the width is used to move a page, while a tenth is
        // expected to spring back.
        p.fakeDragBy(-pages * p.getWidth());
        p.endFakeDrag();
        finish(p);
    }

    /** Lets a started page scroll end and what waits for its idle state run. */
    private void finish(ViewPager p) throws InterruptedException {
        // No frames are drawn, so the clock is advanced past the settle animation and
        // computeScroll is called by hand. The first call moves to the final offset; the second
        // finds the scroller finished and completes the scroll, which sets the pager idle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        p.computeScroll();
        p.computeScroll();
        settle();
    }

    private void swipe(int pages) throws InterruptedException {
        // One drag per page, each 0.7 of the width in the direction of the sign. For example, -2
        // makes two backward drags.
        for (int i = 0; i < Math.abs(pages); i++)
            drag(Math.signum(pages) * 0.7f);
    }

    private void year(int y) throws InterruptedException {
        // Swipes by the difference between the wanted year and the one on lblYear. It only works
        // while the year view is shown, since it relies on each page moving one year.
        swipe(y - Integer.parseInt(text(a.findViewById(android.R.id.content), R.id.lblYear)));
    }

    private Fragment shown(String tag) {
        return a.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private View yearPage() {
        // Index 1 is the middle of the three pages the year pager keeps, which is the page on
        // screen. The month, week and day helpers below use the same index.
        return ((CalendarYearFragment) shown("fragmentYear")).fragList[1].getView();
    }

    private GridView monthGrid() {
        return ((CalendarMonthFragment) shown("fragmentMonth")).fragList.get(1).getView().findViewById(R.id.gridviewMonth);
    }

    private View cell(int position) {
        // A fresh cell view is built from the adapter, as no layout pass creates the grid's own
        // children here.
        return monthGrid().getAdapter().getView(position, null, monthGrid());
    }

    private void tapDay(Calendar day) throws InterruptedException {
        GridView grid = monthGrid();
        // The position comes from the adapter's list of ISO dates, so the tap hits that date
        // wherever it falls among the cells.
        grid.performItemClick(null, ((CalendarAdapter) grid.getAdapter()).dayString.indexOf(ymd(day)), 0);
        settle();
    }

    private View weekPage() {
        return ((CalendarWeekFragment) shown("fragmentWeek")).fragList[1].getView();
    }

    private CalendarDayView dayPage() {
        return ((CalendarDayFragment) shown("fragmentDay")).fragList.get(1);
    }

    private ViewGroup cards() {
        return dayPage().getView().findViewById(R.id.layoutDayAdapter);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        return text(a.findViewById(android.R.id.content), id);
    }

    /** The header as read: month, year, and the second month when shown. */
    private String header() {
        String h = text(R.id.lblMonth) + " " + text(R.id.lblYear);
        // lLayoutData2 holds the second month name, shown only when a week spans two months.
        return a.findViewById(R.id.lLayoutData2).getVisibility() == View.VISIBLE ? h + " " + text(R.id.lblMonth2) : h;
    }

    private static String monthHeader(Calendar c) {
        return MONTHS[c.get(MONTH)].toUpperCase() + " " + c.get(YEAR);
    }

    private static String weekHeader(Calendar monday) {
        Calendar sunday = plus(monday, 6);
        String h = monthHeader(monday);
        // For the week from Monday 30 Dec 2024 to Sunday 5 Jan 2025 this gives "DECEMBER 2024
        // JANUARY". Only the Monday's year is named.
        return sunday.get(MONTH) == monday.get(MONTH) ? h : h + " " + MONTHS[sunday.get(MONTH)].toUpperCase();
    }

    private static String ymd(Calendar c) {
        // %tF formats as yyyy-MM-dd, the form looked up in CalendarAdapter.dayString.
        return String.format(Locale.US, "%tF", c);
    }

    private static String dd(Calendar c) {
        // %td pads to two digits ("05"), the form compared with lblDayNumber.
        return String.format(Locale.US, "%td", c);
    }

    private static Calendar day(int y, int m, int d) {
        Calendar c = Calendar.getInstance();
        // clear() zeroes every other field, including milliseconds, so two calls for the same date
        // compare equal. Noon keeps day arithmetic and date windows away from midnight.
        c.clear();
        c.set(y, m, d, 12, 0);
        return c;
    }

    private static Calendar today() {
        Calendar now = Calendar.getInstance();
        return day(now.get(YEAR), now.get(MONTH), now.get(DAY_OF_MONTH));
    }

    private static Calendar plus(Calendar c, int days) {
        Calendar d = (Calendar) c.clone();
        d.add(DAY_OF_YEAR, days);
        return d;
    }

    private static Calendar monday(Calendar c) {
        // DAY_OF_WEEK runs Sunday = 1 to Saturday = 7, and (dow + 5) % 7 counts days since Monday.
        // Monday (2) gives 0, Saturday (7) gives 5, Sunday (1) gives 6.
        return plus(c, -((c.get(DAY_OF_WEEK) + 5) % 7));
    }

    private int color(int id) {
        return app.getResources().getColor(id);
    }

    private static int bg(View v) {
        // Returns 0 for a missing or non-colour background, so a comparison with a colour fails
        // rather than throwing.
        return v.getBackground() instanceof ColorDrawable ? ((ColorDrawable) v.getBackground()).getColor() : 0;
    }

    /** Width of the picture the image loader's threads put in v. */
    private static int pictureWidth(View v) throws InterruptedException {
        ImageView image = (ImageView) v;
        // Polls for up to 200 × 25 ms (five seconds), running main-looper work between sleeps so
        // the loader's posted image can land. If no bitmap arrives, the cast below fails the test.
        for (int i = 0; i < 200 && !(image.getDrawable() instanceof BitmapDrawable); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth();
    }

    private static int res(Drawable d) {
        // Gives the resource id a drawable was created from, or 0 when there is no drawable, so
        // "no marker" compares as 0.
        return d == null ? 0 : shadowOf(d).getCreatedFromResId();
    }

    private File file(String name, int width, int height) throws IOException {
        File f = new File(app.getFilesDir(), name);
        // Writes a real PNG of the given size so the app's loaders decode a bitmap whose width can
        // be checked.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", f);
        return f;
    }

    /** An entry at noon of the day, with pictures of 8x5, 9x6, ... pixels. */
    private DDEntry entry(Calendar day, int timeMark, String title, int pictures) throws IOException {
        DDEntry e = new DDEntry();
        e.setDateSelected(day.getTimeInMillis());
        e.setDateCreated(System.currentTimeMillis());
        e.setTimeMark(timeMark);
        e.setTitle(title);
        for (int i = 0; i < pictures; i++) {
            DDPicObject pic = new DDPicObject();
            // Picture i measures (8 + i) × (5 + i), so the first picture of every entry is 8
            // pixels wide.
            pic.setFile(file(title + i + ".png", 8 + i, 5 + i).getPath());
            pic.setName(title + i);
            e.getImages().add(pic);
        }
        return e;
    }

    private DDEntry save(DDEntry e) {
        // A separate manager is opened and closed per save, so the rows exist in the database
        // before the activity reads it.
        DBManager db = new DBManager(app);
        e.setId(db.addEntry(e));
        db.close();
        return e;
    }

    /** A person or place stored with a real picture of the given width. */
    private <T extends DDPicObject> T stored(T p, String name, int width) throws IOException {
        p.setName(name);
        p.setFile(file(name + ".png", width, 6).getPath());
        DBManager db = new DBManager(app);
        // Chooses the insert by runtime type; any object that is not a DDPerson is cast to
        // DDPlace.
        p.setId(p instanceof DDPerson ? db.addPerson((DDPerson) p) : db.addPlace((DDPlace) p));
        db.close();
        return p;
    }

    /** Main, People or Places, every row ticked, then the filter button's calendar. */
    private void filterFrom(int button, Class<? extends Activity> screen) throws InterruptedException {
        Activity main = main();
        main.findViewById(button).performClick();
        Activity list = Robolectric.buildActivity(screen, shadowOf(main).getNextStartedActivity()).setup().get();
        ListView rows = list.findViewById(android.R.id.list);
        // Builds each row view from the adapter and clicks its checkbox, ticking every row. The
        // filter button then starts the calendar with that selection.
        for (int i = 0; i < rows.getAdapter().getCount(); i++)
            rows.getAdapter().getView(i, null, rows).findViewById(R.id.ckPic).performClick();
        list.findViewById(R.id.viewFilter).performClick();
        calendar(shadowOf(list).getNextStartedActivity());
    }

    /** Long-presses v and picks option 1 delete, 2 edit, 3 copy or 4 share of the entry menu. */
    private void option(View v, int option) throws InterruptedException {
        // getChildAt(option) relies on the menu's options sitting at children 1 to 4 of the
        // dialog's view.
        v.performLongClick();
        ((ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getChildAt(option).performClick();
        settle();
    }

    private void confirm() throws InterruptedException {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /**
     * Preferences written during the test persist into the next open(), so each step switches more
     * views off. The calendar then opens on the first view still on in year, month, week, day
     * order.
     */
    @Test
    public void opensOnTheFirstSwitchedOnViewWithTheSwitchedOnTabs() throws Exception {
        Calendar t = today();
        open();
        assertNotNull(shown("fragmentYear"));
        for (int id : new int[]{R.id.viewYear, R.id.viewMonth, R.id.viewWeek, R.id.viewDay, R.id.viewList})
            assertTrue(a.findViewById(id).isShown());
        assertFalse(a.findViewById(R.id.viewBlocked).isShown());
        assertEquals("" + t.get(YEAR), text(R.id.lblYear));

        PreferenceUtil.setViewYearActive(app, false);
        PreferenceUtil.setViewListActive(app, false);
        // With editing off, viewBlocked is expected to show.
        PreferenceUtil.setEditingAllowed(app, false);
        open();
        assertNotNull(shown("fragmentMonth"));
        assertFalse(a.findViewById(R.id.viewYear).isShown());
        assertFalse(a.findViewById(R.id.viewList).isShown());
        assertTrue(a.findViewById(R.id.viewWeek).isShown());
        assertTrue(a.findViewById(R.id.viewBlocked).isShown());
        assertEquals(monthHeader(t), header());

        PreferenceUtil.setViewMonthActive(app, false);
        PreferenceUtil.setViewWeekActive(app, false);
        open();
        assertNotNull(shown("fragmentDay"));
        assertTrue(a.findViewById(R.id.viewDay).isShown());
        assertFalse(a.findViewById(R.id.viewMonth).isShown());
        assertEquals(dd(t), text(R.id.lblDayNumber));
    }

    @Test
    public void yearViewShowsTheMonthsSwipesYearsAndOpensAMonth() throws Exception {
        int[] names = {R.id.txtViewYearJanuary, R.id.txtViewYearFebruary, R.id.txtViewYearMarch, R.id.txtViewYearApril,
                R.id.txtViewYearMay, R.id.txtViewYearJune, R.id.txtViewYearJuly, R.id.txtViewYearAugust,
                R.id.txtViewYearSeptember, R.id.txtViewYearOctober, R.id.txtViewYearNovember, R.id.txtViewYearDecember};
        int[] cells = {R.id.viewYearJanuary, R.id.viewYearFebruary, R.id.viewYearMarch, R.id.viewYearApril,
                R.id.viewYearMay, R.id.viewYearJune, R.id.viewYearJuly, R.id.viewYearAugust,
                R.id.viewYearSeptember, R.id.viewYearOctober, R.id.viewYearNovember, R.id.viewYearDecember};
        int y = today().get(YEAR), m = today().get(MONTH);
        open();
        View page = yearPage();
        for (int i = 0; i < 12; i++) {
            assertEquals(MONTHS[i].toUpperCase(), text(page, names[i]));
            ViewGroup cell = page.findViewById(cells[i]);
            assertNotNull(((ImageView) cell.getChildAt(0)).getDrawable());
            assertEquals(i == m, bg(cell) == color(R.color.bj_blue));
        }
        // A screen reader's scroll forward and back moves a year each way too.
        ViewPager years = a.findViewById(R.id.pager);
        // Each pair is an accessibility action and the year expected after it: forward to next
        // year, then back.
        for (int[] step : new int[][]{{AccessibilityNodeInfo.ACTION_SCROLL_FORWARD, y + 1}, {AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD, y}}) {
            years.performAccessibilityAction(step[0], null);
            finish(years);
            assertEquals("" + step[1], text(R.id.lblYear));
        }
        swipe(1);
        assertEquals("" + (y + 1), text(R.id.lblYear));
        // Only the current month of the current year is highlighted in blue.
        assertNotEquals(color(R.color.bj_blue), bg(yearPage().findViewById(cells[m])));
        swipe(-2);
        assertEquals("" + (y - 1), text(R.id.lblYear));

        // February, whatever today's day of the month: its neighbours are January and March
        yearPage().findViewById(R.id.viewYearFebruary).performClick();
        settle();
        assertEquals("FEBRUARY " + (y - 1), header());
        // The grid for February of the year before must hold the 28th.
        assertTrue(((CalendarAdapter) monthGrid().getAdapter()).dayString.contains((y - 1) + "-02-28"));
        swipe(-1);
        assertEquals("JANUARY " + (y - 1), header());
        swipe(2);
        assertEquals("MARCH " + (y - 1), header());
    }

    @Test
    public void monthViewShowsAMondayFirstGridWithMarkersSwipesAndOpensADay() throws Exception {
        Calendar t = today();
        save(entry(t, 0, "today", 1));
        PreferenceUtil.setMarker(app, 2); // blue, as Options stores it
        open();
        click(R.id.viewMonth);
        assertTrue(a.findViewById(R.id.lLayoutDays).isShown());
        Calendar first = day(t.get(YEAR), t.get(MONTH), 1);
        // lead is the number of cells before the 1st in a Monday-first grid. For a month starting
        // on a Wednesday, DAY_OF_WEEK is 4, giving (4 + 5) % 7 = 2, so the 1st sits at position 2.
        // length is the month's last day.
        int lead = (first.get(DAY_OF_WEEK) + 5) % 7, length = first.getActualMaximum(DAY_OF_MONTH);
        CalendarAdapter grid = (CalendarAdapter) monthGrid().getAdapter();
        // The grid always has 42 cells, six full weeks.
        assertEquals(42, grid.getCount());
        assertEquals(ymd(first), grid.getItem(lead));
        for (int p = 0; p < 42; p++) {
            View cell = cell(p);
            // p - lead + 1 turns a position into a day of the month. Results below 1 or above the
            // month's length are filler cells. Columns 5 and 6 (p % 7 >= 5) are Saturday and
            // Sunday.
            int day = p - lead + 1, background = bg(cell.findViewById(R.id.rLayoutDayOfMonth));
            if (day < 1 || day > length)
                assertEquals(color(R.color.calendar_bg), background);
            else if (day == t.get(DAY_OF_MONTH))
                assertEquals(color(R.color.calendar_today), background);
            else
                assertEquals(p % 7 >= 5 ? color(R.color.calendar_day_weekend) : color(android.R.color.white), background);
            // Only today has an entry, so only today's cell carries the blue marker chosen above.
            assertEquals(day == t.get(DAY_OF_MONTH) ? R.drawable.ic_calendar_marker_blue : 0,
                    res(((ImageView) cell.findViewById(R.id.imgDateEvent)).getDrawable()));
        }
        Calendar next = (Calendar) first.clone();
        next.add(MONTH, 1);
        swipe(1);
        assertEquals(monthHeader(next), header());
        Calendar previous = (Calendar) first.clone();
        previous.add(MONTH, -1);
        swipe(-2);
        assertEquals(monthHeader(previous), header());
        // Tapping a day in the month grid is expected to switch to the day view on that date.
        Calendar tenth = day(previous.get(YEAR), previous.get(MONTH), 10);
        tapDay(tenth);
        assertNotNull(shown("fragmentDay"));
        assertEquals("10", text(R.id.lblDayNumber));
        assertEquals(monthHeader(tenth), header());

        // Leaving the month view right after a swipe, before its pages are swapped 100 ms later.
        click(R.id.viewMonth);
        ViewPager months = a.findViewById(R.id.pager);
        // The listener switches to the week view from a post as soon as the pager goes idle,
        // before the month fragment's delayed page swap. The test passes if the week fragment is
        // then shown.
        months.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == ViewPager.SCROLL_STATE_IDLE)
                    months.post(() -> a.findViewById(R.id.viewWeek).performClick());
            }
        });
        drag(0.7f);
        assertNotNull(shown("fragmentWeek"));
    }

    @Test
    public void weekViewShowsMondayToSundayWithTodayAndMarkersSwipesAndOpensADay() throws Exception {
        Calendar t = today(), monday = monday(t);
        save(entry(monday, 0, "monday", 1));
        save(entry(plus(monday, 6), 2, "sunday", 1));
        open();
        click(R.id.viewWeek);
        assertTrue(a.findViewById(R.id.lLayoutDays).isShown());
        View page = weekPage();
        for (int i = 0; i < 7; i++) {
            assertEquals("" + plus(monday, i).get(DAY_OF_MONTH), text(page, DAYS[i]));
            // Markers show only on Monday and Sunday, the two days given entries.
            assertEquals(i == 0 || i == 6, page.findViewById(MARKS[i]).isShown());
            assertEquals(plus(monday, i).equals(t), bg(page.findViewById(CELLS[i])) == color(R.color.calendar_today));
        }
        assertEquals(weekHeader(monday), header());
        swipe(1);
        assertEquals("" + plus(monday, 7).get(DAY_OF_MONTH), text(weekPage(), DAYS[0]));
        assertEquals(weekHeader(plus(monday, 7)), header());
        // The following week has no entries, so its Monday shows no marker.
        assertFalse(weekPage().findViewById(MARKS[0]).isShown());
        swipe(-2);
        Calendar before = plus(monday, -7);
        for (int i = 0; i < 7; i++)
            assertEquals("" + plus(before, i).get(DAY_OF_MONTH), text(weekPage(), DAYS[i]));
        assertEquals(weekHeader(before), header());
        weekPage().findViewById(CELLS[2]).performClick();
        settle();
        assertNotNull(shown("fragmentDay"));
        assertEquals(dd(plus(before, 2)), text(R.id.lblDayNumber));
    }

    @Test
    public void aWeekAcrossNewYearNamesBothMonthsAndStepsBackIntoDecember() throws Exception {
        open();
        // The steps below depend only on the 2024 calendar, whatever the current year.
        year(2024);
        yearPage().findViewById(R.id.viewYearDecember).performClick();
        settle();
        // 30 Dec 2024 is a Monday, so its week runs into January 2025.
        tapDay(day(2024, 11, 30));
        click(R.id.viewWeek);
        assertEquals("DECEMBER 2024 JANUARY", header());
        assertEquals("30", text(weekPage(), DAYS[0]));
        assertEquals("5", text(weekPage(), DAYS[6]));
        swipe(-1);
        assertEquals("23", text(weekPage(), DAYS[0]));
        assertEquals("DECEMBER 2024", header());
        swipe(2);
        assertEquals("6", text(weekPage(), DAYS[0]));
        assertEquals("JANUARY 2025", header());
    }

    @Test
    public void dayViewShowsTheEntriesInOrderWithTheSectionsSwitchedOn() throws Exception {
        Calendar t = today();
        // The media files are empty. addMediaInfo registers durations (5 s, and 3 s below) so the
        // shadow player can prepare them.
        File audio = new File(app.getFilesDir(), "voice.3gp"), video = new File(app.getFilesDir(), "clip.mp4");
        assertTrue(audio.createNewFile() && video.createNewFile());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(audio.getPath())), new ShadowMediaPlayer.MediaInfo(5000, 0));
        DDEntry night = entry(t, 2, "night", 2);
        night.setAudio(new DDEntryAudio());
        night.getAudio().setPath(audio.getPath());
        night.setVideo(new DDEntryVideo());
        night.getVideo().setPath(video.getPath());
        night.getPeople().add(stored(new DDPerson(), "Ana", 6));
        night.getPlaces().add(stored(new DDPlace(), "Beach", 6));
        save(night);
        save(entry(t, 0, "morning", 1));
        File voice = new File(app.getFilesDir(), "afternoon.3gp");
        assertTrue(voice.createNewFile());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(voice.getPath())), new ShadowMediaPlayer.MediaInfo(3000, 0));
        DDEntry afternoon = entry(t, 1, "afternoon", 1);
        afternoon.setAudio(new DDEntryAudio());
        afternoon.getAudio().setPath(voice.getPath());
        save(afternoon);
        // The night card must show its sections in this stored order, as checked below. Places are
        // switched off, so that card lists six sections instead of seven.
        PreferenceUtil.setEntryViewsOrder(app, new ArrayList<>(Arrays.asList(4, 0, 1, 2, 3, 5, 6)));
        PreferenceUtil.setPlacesActive(app, false);
        open();
        click(R.id.viewDay);

        ViewGroup cards = cards();
        // Cards follow the time mark (0, 1, 2), not the order of saving, in which night came
        // first.
        assertEquals(3, cards.getChildCount());
        assertEquals("morning", text(cards.getChildAt(0), R.id.edtEntryDescription));
        assertEquals("afternoon", text(cards.getChildAt(1), R.id.edtEntryDescription));
        ViewGroup card = (ViewGroup) cards.getChildAt(2);
        int[] sections = {R.id.llVideos, R.id.llDescription, R.id.llPhotos, R.id.llTime, R.id.llAudio, R.id.llPeople};
        assertEquals(sections.length, card.getChildCount());
        for (int i = 0; i < sections.length; i++)
            assertEquals(sections[i], card.getChildAt(i).getId());
        ViewGroup morning = (ViewGroup) cards.getChildAt(0);
        // The morning entry has no audio, video or people, so its card keeps only three sections,
        // description first.
        assertEquals(3, morning.getChildCount());
        assertEquals(R.id.llDescription, morning.getChildAt(0).getId());
        assertTrue(card.findViewById(R.id.txtEntryTimeNight).getVisibility() == View.VISIBLE);

        View play = card.findViewById(R.id.btnPlay);
        play.performClick();
        // The player is read from the day view's private mPlayer field. The second click on the
        // same button stops playback.
        MediaPlayer player = ReflectionHelpers.getField(dayPage(), "mPlayer");
        assertTrue(player.isPlaying());
        play.performClick();
        assertFalse(player.isPlaying());
        // The afternoon's button plays the afternoon's audio.
        cards.getChildAt(1).findViewById(R.id.btnPlay).performClick();
        player = ReflectionHelpers.getField(dayPage(), "mPlayer");
        assertTrue(player.isPlaying());
        assertEquals(DataSource.toDataSource(app, Uri.parse(voice.getPath())), shadowOf(player).getDataSource());

        card.findViewById(R.id.imgVideoOverlay).performClick();
        Intent watch = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, watch.getAction());
        assertEquals(Uri.fromFile(video), watch.getData());
        assertEquals("video/*", watch.getType());

        GridView photos = card.findViewById(R.id.gridPhotos);
        ((ViewGroup) photos.getAdapter().getView(1, null, photos)).getChildAt(0).performClick();
        // Tapping the second photo opens the gallery with that photo's index and the entry's id.
        Intent gallery = shadowOf(a).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals(1, gallery.getIntExtra("index", -1));
        assertEquals(night.getId(), gallery.getIntExtra("id", -1));

        swipe(1);
        assertEquals(dd(plus(t, 1)), text(R.id.lblDayNumber));
        // The next day has no entries: no cards, and the empty-day background shows.
        assertEquals(0, cards().getChildCount());
        assertTrue(dayPage().getView().findViewById(R.id.imgCalendarDayBackground).isShown());
        swipe(-2);
        assertEquals(dd(plus(t, -1)), text(R.id.lblDayNumber));
        assertEquals(monthHeader(plus(t, -1)), header());
    }

    @Test
    public void aDragThatSettlesBackOnTheSameDayHidesTheLoadingOverlay() throws Exception {
        open();
        click(R.id.viewDay);
        // A tenth of the width falls short of a page change, so the pager settles back. The
        // loading overlay must still be hidden and the day unchanged.
        drag(0.1f);
        assertFalse(a.findViewById(R.id.viewSpinner).isShown());
        assertEquals(dd(today()), text(R.id.lblDayNumber));
    }

    @Test
    public void listViewGroupsEntriesByDayOldestFirstAndOpensAnEntry() throws Exception {
        // Calendar months are zero-based, so 5 is June. The january entry is saved between the two
        // June ones.
        Calendar june = day(2025, 5, 3);
        save(entry(june, 2, "june night", 2));
        DDEntry january = save(entry(day(2024, 0, 20), 1, "january", 1));
        save(entry(june, 0, "june morning", 2));
        open();
        click(R.id.viewList);
        assertTrue(a.findViewById(R.id.txtViewTitle).isShown());
        ListView list = a.findViewById(R.id.calendarList);
        // One row per day with entries, oldest first, so January comes before June even though it
        // was saved second.
        assertEquals(2, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list), second = list.getAdapter().getView(1, null, list);
        assertEquals("20", text(first, R.id.lblListDayNumber));
        assertEquals("JANUARY 2024", text(first, R.id.lblMonth) + " " + text(first, R.id.lblYear));
        assertEquals("3", text(second, R.id.lblListDayNumber));
        LinearLayout lines = second.findViewById(R.id.llItem);
        // The entry lines start at child 1, hence i + 1 below. They come in time-mark order,
        // morning before night.
        assertEquals(3, lines.getChildCount());
        String[] titles = {"june morning", "june night"};
        int[] icons = {R.drawable.ic_time_morning, R.drawable.ic_time_night};
        settle();
        for (int i = 0; i < 2; i++) {
            View line = lines.getChildAt(i + 1);
            assertEquals(titles[i], text(line, R.id.txtTitle));
            assertEquals(icons[i], res(((ImageView) line.findViewById(R.id.imgDayTime)).getDrawable()));
            // The first picture of each entry is 8 pixels wide.
            assertEquals(8, pictureWidth(line.findViewById(R.id.imgPic)));
        }
        ((LinearLayout) first.findViewById(R.id.llItem)).getChildAt(1).performClick();
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(ViewEntryActivity.class.getName(), view.getComponent().getClassName());
        assertEquals(january.getId(), view.getIntExtra("id", -1));
    }

    @Test
    public void todayBringsEachViewBackAndStoresTheDate() throws Exception {
        Calendar t = today(), monday = monday(t);
        open();
        // viewToday must bring each view back to the current date after a swipe, and viewNew then
        // sends that date to the editor.
        swipe(1);
        click(R.id.viewToday);
        assertEquals("" + t.get(YEAR), text(R.id.lblYear));

        click(R.id.viewMonth);
        swipe(2);
        click(R.id.viewToday);
        assertEquals(monthHeader(t), header());
        assertTrue(((CalendarAdapter) monthGrid().getAdapter()).dayString.contains(ymd(t)));
        click(R.id.viewNew);
        Intent create = shadowOf(a).getNextStartedActivity();
        // The month extra is zero-based like Calendar.MONTH.
        assertEquals(t.get(DAY_OF_MONTH) + "/" + t.get(MONTH) + "/" + t.get(YEAR), create.getIntExtra("day", 0) + "/"
                + create.getIntExtra("month", 0) + "/" + create.getIntExtra("year", 0));

        click(R.id.viewDay);
        swipe(-1);
        click(R.id.viewToday);
        assertEquals(dd(t), text(R.id.lblDayNumber));
        assertEquals(monthHeader(t), header());

        // The week view shows today's week from Monday, and the stored date is today
        click(R.id.viewWeek);
        swipe(1);
        click(R.id.viewToday);
        assertEquals("" + monday.get(DAY_OF_MONTH), text(weekPage(), DAYS[0]));
        assertEquals(weekHeader(monday), header());
        click(R.id.viewDay);
        assertEquals(dd(t), text(R.id.lblDayNumber));
    }

    @Test
    public void newOpensTheEditorOnTheSelectedDayAndTheViewReloadsAfterASave() throws Exception {
        Calendar t = today(), tenth = day(t.get(YEAR), t.get(MONTH), 10);
        open();
        click(R.id.viewMonth);
        tapDay(tenth);
        click(R.id.viewNew);
        ShadowActivity.IntentForResult create = shadowOf(a).getNextStartedActivityForResult();
        // The editor is started for result with request code 110.
        assertEquals(110, create.requestCode);
        assertEquals(NewEntryActivity.class.getName(), create.intent.getComponent().getClassName());
        assertEquals(10, create.intent.getIntExtra("day", 0));
        assertEquals(t.get(MONTH), create.intent.getIntExtra("month", -1));
        assertEquals(t.get(YEAR), create.intent.getIntExtra("year", 0));
        assertEquals(0, cards().getChildCount());

        save(entry(tenth, 0, "written", 1)); // as the editor stores it before RESULT_OK
        // Returning RESULT_OK for that request makes the day view reload from the database.
        shadowOf(a).receiveResult(create.intent, Activity.RESULT_OK, null);
        settle();
        assertEquals(1, cards().getChildCount());
        assertEquals("written", text(cards(), R.id.edtEntryDescription));
    }

    @Test
    public void dayEntryOptionsEditCopyShareAndDelete() throws Exception {
        Calendar t = today();
        save(entry(t, 0, "kept", 1));
        DDEntry gone = save(entry(t, 1, "gone", 2));
        open();
        click(R.id.viewDay);
        // Card 1 is the "gone" entry, by its time mark of 1.
        View description = cards().getChildAt(1).findViewById(R.id.llDescription);

        option(description, 2);
        ShadowActivity.IntentForResult edit = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(110, edit.requestCode);
        assertTrue(edit.intent.getBooleanExtra("edit", false));
        assertFalse(edit.intent.getBooleanExtra("copy", false));
        assertEquals(gone.getId(), edit.intent.getIntExtra("id", -1));
        option(description, 3);
        ShadowActivity.IntentForResult copy = shadowOf(a).getNextStartedActivityForResult();
        assertTrue(copy.intent.getBooleanExtra("copy", false));
        assertEquals(gone.getId(), copy.intent.getIntExtra("id", -1));
        option(description, 4);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(a).getNextStartedActivity().getAction());

        // Delete then confirm removes the entry's row and its picture files, leaving one card.
        option(description, 1);
        confirm();
        assertEquals(1, cards().getChildCount());
        assertEquals("kept", text(cards(), R.id.edtEntryDescription));
        assertFalse(new File(gone.getImages().get(0).getFile()).exists());
        DBManager db = new DBManager(app);
        assertEquals(1, db.readEntries().size());
        db.close();

        PreferenceUtil.setEditingAllowed(app, false);
        // With editing off, a long press must open no new dialog, so the latest dialog stays the
        // same one.
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        cards().getChildAt(0).findViewById(R.id.llDescription).performLongClick();
        assertEquals(last, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void listEntryOptionsDeleteTheEntryAndItsEmptiedDay() throws Exception {
        save(entry(day(2025, 5, 3), 0, "stays", 1));
        DDEntry gone = save(entry(day(2025, 5, 4), 0, "gone", 1));
        open();
        click(R.id.viewList);
        ListView list = a.findViewById(R.id.calendarList);
        // Row 1 is the June 4 day, by date order, and child 1 of its lines is that day's entry.
        View line = ((ViewGroup) list.getAdapter().getView(1, null, list).findViewById(R.id.llItem)).getChildAt(1);
        option(line, 2);
        assertEquals(gone.getId(), shadowOf(a).getNextStartedActivityForResult().intent.getIntExtra("id", -1));
        option(line, 1);
        confirm();
        // Deleting the day's only entry removes the whole day row.
        assertEquals(1, list.getAdapter().getCount());
        assertFalse(new File(gone.getImages().get(0).getFile()).exists());
    }

    @Test
    public void aPeopleOrPlacesFilterShowsTheirPicturesAndOnlyEntriesWithAllOfThem() throws Exception {
        Calendar t = today();
        DDPerson ana = stored(new DDPerson(), "Ana", 6), ben = stored(new DDPerson(), "Ben", 7);
        DDEntry both = entry(t, 0, "both", 1);
        both.getPeople().addAll(Arrays.asList(ana, ben));
        save(both);
        DDEntry anaOnly = entry(t, 1, "ana", 1);
        anaOnly.getPeople().add(ana);
        save(anaOnly);
        // The other day stays inside the current month: the day before, unless today is the 1st,
        // then the day after.
        Calendar other = plus(t, t.get(DAY_OF_MONTH) > 1 ? -1 : 1);
        DDEntry anaOther = entry(other, 0, "ana other day", 1);
        anaOther.getPeople().add(ana);
        save(anaOther);
        DDEntry there = entry(t, 2, "there", 1);
        there.getPlaces().add(stored(new DDPlace(), "Beach", 6));
        save(there);

        filterFrom(R.id.imgPeople, DDPeopleActivity.class);

        assertTrue(a.findViewById(R.id.lLayoutFilter).isShown());
        ViewGroup strip = (ViewGroup) ((ViewGroup) a.findViewById(R.id.hlvCustomListWithDividerAndFadingEdge)).getChildAt(0);
        // The filter strip shows both ticked people, in the order stored, with picture widths 6
        // and 7.
        assertEquals(2, strip.getChildCount());
        for (int i = 0; i < 2; i++)
            assertEquals(6 + i, pictureWidth(strip.getChildAt(i).findViewById(R.id.imgPicture)));

        click(R.id.viewMonth);
        CalendarAdapter grid = (CalendarAdapter) monthGrid().getAdapter();
        // Only today is marked: the other day's entry has Ana but not Ben, so the filter leaves it
        // out.
        assertTrue(grid.dayWithEvents.get(grid.dayString.indexOf(ymd(t))));
        assertFalse(grid.dayWithEvents.get(grid.dayString.indexOf(ymd(other))));
        click(R.id.viewWeek);
        for (int i = 0; i < 7; i++)
            assertEquals(plus(monday(t), i).equals(t), weekPage().findViewById(MARKS[i]).isShown());
        click(R.id.viewDay);
        assertEquals(1, cards().getChildCount());
        assertEquals("both", text(cards(), R.id.edtEntryDescription));
        click(R.id.viewList);
        ListView list = a.findViewById(R.id.calendarList);
        assertEquals(1, list.getAdapter().getCount());
        // The single day row holds a header child plus the one matching line.
        assertEquals(2, ((ViewGroup) list.getAdapter().getView(0, null, list).findViewById(R.id.llItem)).getChildCount());

        // A new filter from Places replaces the people filter, leaving only the entry at the
        // beach.
        filterFrom(R.id.imgPlaces, DDPlacesActivity.class);
        click(R.id.viewDay);
        assertEquals(1, cards().getChildCount());
        assertEquals("there", text(cards(), R.id.edtEntryDescription));
        click(R.id.viewList);
        list = a.findViewById(R.id.calendarList);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("there", text(list.getAdapter().getView(0, null, list), R.id.txtTitle));
    }

    @Test
    public void tabsKeepTheDateAndARecreatedCalendarShowsTheSameViewAndDate() throws Exception {
        PreferenceUtil.setViewYearActive(app, false);
        // first is the 1st of next month. With the year view off, the calendar opens on the month
        // view, so one swipe shows that month.
        Calendar first = today();
        first.set(DAY_OF_MONTH, 1);
        first.add(MONTH, 1);
        open();
        swipe(1);
        click(R.id.viewWeek);
        // The week label is not padded, so it is padded to two digits to compare with dd.
        assertEquals(dd(monday(first)), String.format(Locale.US, "%02d", Integer.parseInt(text(weekPage(), DAYS[0]))));
        click(R.id.viewMonth);
        assertEquals(monthHeader(first), header());
        click(R.id.viewWeek);
        // The pages of the views shown before went with them: the activity holds the week view only.
        assertEquals(1, a.getSupportFragmentManager().getFragments().size());
        String days = text(weekPage(), DAYS[0]) + "-" + text(weekPage(), DAYS[6]);

        controller.recreate();
        a = controller.get();
        settle();
        assertNotNull(shown("fragmentWeek"));
        // The tab of the shown view is disabled.
        assertFalse(a.findViewById(R.id.viewWeek).isEnabled());
        // After recreation the week page must show the same Monday-to-Sunday span as before.
        assertEquals(days, text(weekPage(), DAYS[0]) + "-" + text(weekPage(), DAYS[6]));
        assertEquals(weekHeader(monday(first)), header());

        click(R.id.viewList);
        controller.recreate();
        a = controller.get();
        settle();
        assertNotNull(shown("fragmentList"));
        assertTrue(a.findViewById(R.id.txtViewTitle).isShown());
    }

    @Test
    public void theAllEntriesTitleShowsOnTheListOnly() throws Exception {
        open();
        swipe(1);
        click(R.id.viewList);
        assertEquals("All entries", text(R.id.txtViewTitle));
        assertTrue(a.findViewById(R.id.txtViewTitle).isShown());
        click(R.id.viewYear);
        assertFalse(a.findViewById(R.id.txtViewTitle).isShown());
        click(R.id.viewList);
        click(R.id.viewWeek);
        assertFalse(a.findViewById(R.id.txtViewTitle).isShown());
    }

    @Test
    public void monthPagesAroundAChosenDayAndTheFillerDaysOfFebruary2027() throws Exception {
        save(entry(day(2027, 1, 28), 0, "feb 28", 1));
        save(entry(day(2027, 2, 1), 0, "mar 1", 1));
        save(entry(day(2027, 2, 14), 0, "mar 14", 1));
        open();
        year(2027);
        yearPage().findViewById(R.id.viewYearFebruary).performClick();
        settle();
        CalendarAdapter grid = (CalendarAdapter) monthGrid().getAdapter();
        assertEquals("2027-02-01", grid.getItem(0));
        // Feb 28, at cell 27, carries the marker.
        assertNotNull(((ImageView) cell(27).findViewById(R.id.imgDateEvent)).getDrawable());
        // Filler cells show white text, the calendar background and no marker, even though March 1
        // and 14 have entries.
        for (int p : new int[]{28, 41}) {
            assertEquals(Integer.valueOf(0xFFFFFFFF), Integer.valueOf(((TextView) cell(p).findViewById(R.id.date)).getCurrentTextColor()));
            assertEquals(color(R.color.calendar_bg), bg(cell(p).findViewById(R.id.rLayoutDayOfMonth)));
            assertNull(((ImageView) cell(p).findViewById(R.id.imgDateEvent)).getDrawable());
        }

        // 1 Jan 2022 is a Saturday and 31 Jan 2021 a Sunday: the month shown around them is January
        for (Calendar chosen : new Calendar[]{day(2022, 0, 1), day(2021, 0, 31)}) {
            click(R.id.viewYear);
            year(chosen.get(YEAR));
            yearPage().findViewById(R.id.viewYearJanuary).performClick();
            settle();
            tapDay(chosen);
            click(R.id.viewMonth);
            assertTrue(((CalendarAdapter) monthGrid().getAdapter()).dayString.contains(chosen.get(YEAR) + "-01-15"));
            swipe(-1);
            assertEquals("DECEMBER " + (chosen.get(YEAR) - 1), header());
            swipe(2);
            assertEquals("FEBRUARY " + chosen.get(YEAR), header());
        }
    }
}
