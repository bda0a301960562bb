/*
 * Drives a CalendarView in a plain Robolectric activity, using stub listeners that record several
 * things: which days had their event counts asked for, which days were clicked, which pages were
 * shown, and, through the draw listener, each cell's centre. setUp installs the day and draw
 * listeners before the view is attached and idles the main looper, so the first layout has run
 * before any test starts. drawCentre redraws the middle month onto a canvas that appends every
 * drawn text and its colour to the current cell's entry. The tests compare those strings, tap and
 * swipe with synthetic touches, and drive the month-year picker dialog.
 */
package crystal.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import crystal.android.library.R;
import crystal.nfcattendance.TestSupport;
import crystal.util.DateTimeHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CalendarViewTest {
	/**
	 * Synchronized because the counts are asked for on another thread, as the latch in the second
	 * test shows, while the test thread reads the size.
	 */
	private final List<Date> asked = Collections.synchronizedList(new ArrayList<Date>());
	private final List<Date> clicked = new ArrayList<Date>();
	private final List<Calendar> pages = new ArrayList<Calendar>();
	/** What each cell drew: "text@color[b]" per drawText, b when bold. */
	private final Map<Date, String> drawn = new HashMap<Date, String>();
	/**
	 * The x,y each date was handed to onDrawDate, used to aim a tap inside that date's cell.
	 */
	private final Map<Date, int[]> centres = new HashMap<Date, int[]>();
	/**
	 * The date whose cell is being drawn, set by onPreDraw so the recording canvas in drawCentre
	 * knows which entry to append to.
	 */
	private Date cell;
	private CalendarView calendar;

	@Before
	public void setUp() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		calendar = new CalendarView(activity);
		calendar.setOnDayListener(new OnDayListener() {
			public CalendarView.State getEventState(Date day) {
				return CalendarView.State.NO_EVENT;
			}

			public int getEventCount(Date day) {
				asked.add(day);
				// Only the 15th of a month has events, 3 of them, so exactly one cell per month
				// draws a count.
				return day.getDate() == 15 ? 3 : 0;
			}

			public void onDateClicked(Date day) {
				clicked.add(day);
			}
		});
		calendar.setOnDrawListener(new OnCalendarDrawListener() {
			public boolean onPreDraw(Canvas canvas, Drawable d, Date date) {
				// Resetting the entry to "" makes the drawText appends start from an empty string
				// rather than from "null".
				cell = date;
				drawn.put(date, "");
				return false;
			}

			public boolean onDrawDate(Canvas canvas, Drawable d, Date date, TextPaint p, int x, int y) {
				centres.put(date, new int[] { x, y });
				return false;
			}

			public void onDraw(Canvas canvas, Drawable d, Date date) {
			}

			public void onPostDraw(Canvas canvas, Drawable d, Date date) {
			}
		});
		activity.setContentView(calendar);
		// Runs the layout and work posted while attaching, so each test starts from a drawn month.
		shadowOf(Looper.getMainLooper()).idle();
		calendar.setOnPageChangeListener(c -> pages.add(c));
	}

	/** Draws the month now in the middle slot, recording the text of every cell. */
	private MonthView drawCentre() {
		// Slot 1 is the middle month, with slots 0 and 2 holding its neighbours, as the swipe and
		// picker tests check; child 0 is the title and child 1 the dates grid.
		MonthView month = calendar.getMonthView(1);
		View dates = month.getChildAt(1);
		// Cleared so that entries come only from this pass, not from an earlier draw.
		drawn.clear();
		// Only drawText is intercepted; a 15th with its count draws two texts, giving an entry
		// like "15@<colour> 3@ff888888 ".
		dates.draw(new Canvas(Bitmap.createBitmap(dates.getWidth(), dates.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				drawn.put(cell, drawn.get(cell) + text + "@" + Integer.toHexString(paint.getColor())
						+ (paint.getTypeface() == Typeface.DEFAULT_BOLD ? "b " : " "));
			}
		});
		return month;
	}

	/**
	 * The clone leaves the caller's month untouched, and getDatePart drops the time so the Date
	 * matches the keys the view passes to the listeners.
	 */
	private static Date day(Calendar month, int day) {
		Calendar c = (Calendar) month.clone();
		c.set(Calendar.DAY_OF_MONTH, day);
		return DateTimeHelper.getDatePart(c).getTime();
	}

	private static String title(MonthView month) {
		return ((TextView) month.getChildAt(0)).getText().toString();
	}

	@Test
	public void currentMonthShowsTodayWeekendsCountsAndReportsAClick() throws Exception {
		Calendar now = Calendar.getInstance();
		// The title of the middle month is the full month name and year of the current month.
		assertEquals(String.format("%1$tB %1$tY", now.getTime()), title(calendar.getMonthView(1)));
		final Date fifteenth = day(now, 15);
		// Counts arrive asynchronously, so the grid is redrawn until the 15th's cell ends with its
		// count 3 in the colour ff888888.
		TestSupport.waitFor("the count of the 15th", () -> drawCentre() != null && drawn.get(fifteenth).endsWith(" 3@ff888888 "));

		int today = now.get(Calendar.DAY_OF_MONTH);
		// Today's number is drawn first in its cell, in its own colour and bold.
		assertTrue(drawn.get(day(now, today)).startsWith(today + "@ff1565c0b "));
		// Across the first seven days, Saturdays and weekdays each have a fixed colour; Sundays
		// are not checked and today is skipped because its text differs.
		for (int d = 1; d <= 7; d++) {
			Calendar c = Calendar.getInstance();
			c.setTime(day(now, d));
			if (d == today)
				continue;
			int dow = c.get(Calendar.DAY_OF_WEEK);
			if (dow == Calendar.SATURDAY)
				assertEquals(d + "@ffc62828 ", drawn.get(c.getTime()));
			else if (dow != Calendar.SUNDAY)
				assertEquals(d + "@ff000000 ", drawn.get(c.getTime()));
		}

		// Counts are asked once per day, whatever the time of day; clearCache asks again.
		int asks = asked.size();
		// A time 13 hours into the 15th still maps to the cached count for that day, so the
		// listener is not asked again.
		assertEquals(3, calendar.getEventCount(new Date(fifteenth.getTime() + 13 * 3600000L)));
		assertEquals(asks, asked.size());
		// After clearCache the same day is asked of the listener again.
		calendar.clearCache();
		assertEquals(3, calendar.getEventCount(fifteenth));
		assertTrue(asked.size() > asks);

		int[] at = centres.get(fifteenth);
		View dates = calendar.getMonthView(1).getChildAt(1);
		long t = SystemClock.uptimeMillis();
		// The tap lands 5 px above the text position reported for the 15th, and the down and up 50
		// ms apart make one click, reported once.
		dates.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0], at[1] - 5, 0));
		dates.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at[0], at[1] - 5, 0));
		assertEquals(Collections.singletonList(fifteenth), clicked);
	}

	@Test
	public void countsThatArriveAfterTheMonthChangedStayOffItsCells() throws Exception {
		// Every count request blocks on this latch until the middle month has been switched to
		// 2040, so all answers come back after the switch.
		final java.util.concurrent.CountDownLatch late = new java.util.concurrent.CountDownLatch(1);
		final java.util.Set<Date> newDays = Collections.synchronizedSet(new java.util.HashSet<Date>());
		calendar.setOnDayListener(new OnDayListener() {
			public CalendarView.State getEventState(Date day) {
				return CalendarView.State.NO_EVENT;
			}

			public int getEventCount(Date day) {
				try {
					late.await();
				} catch (InterruptedException e) {
				}
				// Date.getYear counts from 1900; days after 2035 belong to the new month and
				// answer 0, while any older day answers 7, which would show as a drawn count.
				if (day.getYear() + 1900 > 2035) {
					newDays.add(day);
					return 0;
				}
				return 7;
			}

			public void onDateClicked(Date day) {
			}
		});
		// The counts of this month are asked for again, and only come once the centre shows 2040.
		calendar.clearCache();
		calendar.getMonthView(1).setYear(2040);
		late.countDown();
		// The test waits for 42 distinct 2040-era days, six rows of seven, before going on.
		TestSupport.waitFor("the counts of 2040", () -> newDays.size() == 42);
		// The sleep lets any late answers for the old month arrive, and the idle runs their posted
		// work before the redraw.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		drawCentre();
		// No cell carries the count colour, so the 7s answered for the earlier month never reached
		// the 2040 cells.
		assertTrue(drawn.toString(), !drawn.toString().contains("@ff888888"));
	}

	/**
	 * Drags the pager 60% of a page, to the left (next month) for dir 1 or to the right, and lets
	 * it settle: the frames that would call computeScroll are not drawn here, so it is called.
	 */
	private void swipe(int dir) {
		ViewPager pager = (ViewPager) calendar.getChildAt(0);
		// The finger starts 2 px from the edge it moves away from: the right edge for dir 1, the
		// left edge otherwise.
		int w = calendar.getWidth(), y = calendar.getHeight() / 2, x = dir > 0 ? w - 2 : 2;
		long t = SystemClock.uptimeMillis();
		calendar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 3; i++)
			calendar.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x - dir * w * i / 5, y, 0));
		calendar.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x - dir * w * 3 / 5, y, 0));
		// Once the clock is a second ahead, the pager's settle scroll is past its end when
		// computeScroll runs, and the idle then delivers the page change.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		pager.computeScroll();
		pager.computeScroll();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void swipesPageToTheNextAndPreviousMonth() {
		Calendar month = calendar.getCalendar();
		pages.clear();
		swipe(1);
		month.add(Calendar.MONTH, 1);
		// After settling, the pager is back at item 1 and the middle slot now holds the next
		// month.
		assertEquals(1, ((ViewPager) calendar.getChildAt(0)).getCurrentItem());
		assertEquals(String.format("%1$tB %1$tY", month.getTime()), title(calendar.getMonthView(1)));
		// The page listener reported the new month.
		assertEquals(month.getTime(), pages.get(0).getTime());
		month.add(Calendar.MONTH, 1);
		assertEquals(String.format("%1$tB %1$tY", month.getTime()), title(calendar.getMonthView(2)));
		swipe(-1);
		swipe(-1);
		// month stood at current plus two for the next-slot check; the two swipes back from
		// current plus one land on current minus one, which the listener reports as its third
		// entry.
		month.add(Calendar.MONTH, -3);
		assertEquals(String.format("%1$tB %1$tY", month.getTime()), title(calendar.getMonthView(1)));
		assertEquals(month.getTime(), pages.get(2).getTime());
		month.add(Calendar.MONTH, -1);
		assertEquals(String.format("%1$tB %1$tY", month.getTime()), title(calendar.getMonthView(0)));
	}

	@Test
	public void monthTitleOpensTheMonthYearPicker() {
		TextView title = (TextView) calendar.getMonthView(1).getChildAt(0);
		// Index 2 of the compound drawables is the right-hand one.
		assertTrue(title.getCompoundDrawables()[2] instanceof TriangleDrawable);
		title.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((HorizontalScrollSpinner2) dialog.findViewById(R.id.spinnerMonth)).setSelectedIndex(1);
		((HorizontalScrollSpinner2) dialog.findViewById(R.id.spinnerYear)).setSelectedIndex(2030 - 1990);
		// Month index 1 and year index 2030 - 1990 are chosen; the year spinner counts from 1990.
		// The positive button then centres the calendar on February 2030.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("January 2030", title(calendar.getMonthView(0)));
		assertEquals("February 2030", title(calendar.getMonthView(1)));
		assertEquals("March 2030", title(calendar.getMonthView(2)));
		Calendar picked = pages.get(pages.size() - 1);
		// Comparing year * 12 + month avoids the day and time fields; Calendar.MONTH starts at 0,
		// so February is 1.
		assertEquals(2030 * 12 + 1, picked.get(Calendar.YEAR) * 12 + picked.get(Calendar.MONTH));
	}
}
