/*
 * Tests the scrolling and dragging views in a plain Robolectric activity, feeding them synthetic
 * touch events and advancing the main looper. FixedHeaderScrollView is checked for header widths
 * matching the body, mirrored horizontal scrolling, row clicks, and refusal of malformed rows.
 * DragDeleteView is checked for its long-press drag, which is deleted on the delete bar or
 * animated back elsewhere. SlidingPanelLayout is checked for opening by swipe only while swiping
 * is enabled. Callbacks are recorded as strings in events so that the order of calls can be
 * asserted.
 */
package crystal.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SlidingPaneLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import crystal.android.library.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScrollViewsTest {
	private Activity activity;
	private final List<String> events = new ArrayList<String>();

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Each cell has a minimum width of 8 px per character, so the long texts make wide columns.
	 */
	private TableRow row(String... cells) {
		TableRow row = new TableRow(activity);
		for (String cell : cells) {
			TextView text = new TextView(activity);
			text.setText(cell);
			text.setMinWidth(8 * cell.length());
			row.addView(text);
		}
		return row;
	}

	/** Header "No", "A very long header name", "C"; body rows of three cells, row 2 of columns cells. */
	private FixedHeaderScrollView.FixedHeaderAdapter<String> adapter(final int columns, final boolean tableRows) {
		return new FixedHeaderScrollView.FixedHeaderAdapter<String>() {
			public View getHeaderRowView(View convertView, ViewGroup parent) {
				return row("No", "A very long header name", "C");
			}

			public View getRowView(int position, View convertView, ViewGroup parent) {
				// A plain TextView row exercises the refusal of rows that are not TableRows.
				if (!tableRows)
					return new TextView(activity);
				// Row 2 gets two cells instead of three when columns is not 3, exercising the
				// column-count check.
				if (position == 2 && columns != 3)
					return row("x", "y");
				return row("" + position, "b", "a rather long body cell number " + position + " of the table");
			}

			public int getRowCount() {
				return 40;
			}

			public String getRowItem(int position) {
				return "" + position;
			}
		};
	}

	@Test
	public void fixedHeaderTableMirrorsScrollMatchesWidthsAndReportsRowClicks() {
		FixedHeaderScrollView view = new FixedHeaderScrollView(activity, null);
		view.setAdapter(adapter(3, true));
		view.setOnItemClickListener((parent, row, position) -> events.add("click " + position));
		activity.setContentView(view);
		idle();

		// The fixed header container holds the header row as its first child.
		ViewGroup header = (ViewGroup) ((ViewGroup) view.findViewById(R.id.fixedHeader)).getChildAt(0);
		TableLayout table = (TableLayout) view.findViewById(R.id.tableLayout);
		assertEquals("No", ((TextView) header.getChildAt(0)).getText().toString());
		assertEquals(40, table.getChildCount());
		TableRow first = (TableRow) table.getChildAt(0);
		// Every header cell has the same width as its body column, although the header and body
		// texts differ in length.
		for (int i = 0; i < 3; i++)
			assertEquals("column " + i, first.getChildAt(i).getWidth(), header.getChildAt(i).getWidth());

		// A click on the fourth body row reaches the listener with position 3.
		table.getChildAt(3).performClick();
		assertEquals("[click 3]", events.toString());

		// Scrolling the body moves the header to the same x, and scrolling the header moves the
		// body's x without changing its y.
		View body = view.findViewById(R.id.scrollView), top = view.findViewById(R.id.fixedHeader);
		body.scrollTo(60, 200);
		assertEquals(60, top.getScrollX());
		top.scrollTo(90, 0);
		assertEquals(90, body.getScrollX());
		assertEquals(200, body.getScrollY());
	}

	@Test
	public void rowsThatAreNoTableRowOrHaveOtherColumnsAreRefused() {
		FixedHeaderScrollView view = new FixedHeaderScrollView(activity, null);
		try {
			view.setAdapter(adapter(3, false));
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals("RowView must be a TableRow", e.getMessage());
		}
		try {
			view.setAdapter(adapter(2, true));
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals("No of columns in Row 4 does not match", e.getMessage());
		}
	}

	/**
	 * Four 60 px rows: row 0 is a plain TextView, and rows 1 to 3 are DragItemViews. onBeforeDrag
	 * vetoes row 2.
	 */
	private DragDeleteView dragList() {
		DragDeleteView drag = new DragDeleteView(activity, null);
		ListView list = new ListView(activity);
		list.setAdapter(new ArrayAdapter<String>(activity, 0, new String[] { "a", "b", "c", "d" }) {
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView text = new TextView(activity);
				text.setText(getItem(position));
				if (position == 0) {
					text.setLayoutParams(new AbsListView.LayoutParams(-1, 60));
					return text;
				}
				DragItemView item = new DragItemView(activity);
				item.addView(text, new FrameLayout.LayoutParams(-1, 60));
				return item;
			}
		});
		drag.addView(list, new RelativeLayout.LayoutParams(-1, -1));
		drag.setOnDragCompletedListener(new DragDeleteView.OnDragCompletedListener() {
			public boolean onBeforeDrag(int position) {
				return position != 2;
			}

			public void onDelete(int position) {
				events.add("delete " + position);
			}

			public void onDragStart(int position) {
				events.add("start " + position);
			}

			public void onDragEnd(int position) {
				events.add("end " + position);
			}
		});
		activity.setContentView(drag);
		idle();
		return drag;
	}

	/** Sends a touch event at the centre of the view, through the window as a finger would. */
	private void touch(int action, View at) {
		int[] l = new int[2];
		at.getLocationOnScreen(l);
		long t = SystemClock.uptimeMillis();
		// The event goes through the decor view so that every parent sees it in window
		// coordinates, as with a real finger.
		activity.getWindow().getDecorView().dispatchTouchEvent(
				MotionEvent.obtain(t, t, action, l[0] + at.getWidth() / 2f, l[1] + at.getHeight() / 2f, 0));
	}

	private void longPress(View row) {
		touch(MotionEvent.ACTION_DOWN, row);
		// The looper is advanced 200 ms past the long-press timeout so that the long press fires
		// while the finger is still down.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
	}

	@Test
	public void longPressedRowDroppedOnTheDeleteBarIsDeleted() {
		DragDeleteView drag = dragList();
		ListView list = (ListView) drag.getChildAt(0);
		longPress(list.getChildAt(1));
		assertEquals("[start 1]", events.toString());
		assertEquals(View.VISIBLE, drag.getDeleteView().getVisibility());
		idle();
		// Moving onto the delete bar and lifting there ends the drag and deletes row 1, in that
		// order.
		touch(MotionEvent.ACTION_MOVE, drag.getDeleteView());
		touch(MotionEvent.ACTION_UP, drag.getDeleteView());
		assertEquals("[start 1, end 1, delete 1]", events.toString());
	}

	@Test
	public void vetoedOrPlainRowsStayAndADropElsewhereGoesBack() {
		DragDeleteView drag = dragList();
		ListView list = (ListView) drag.getChildAt(0);
		// Row 2 is vetoed by onBeforeDrag and row 0 is not a DragItemView, so neither starts a
		// drag or shows the delete bar.
		longPress(list.getChildAt(2));
		touch(MotionEvent.ACTION_UP, list.getChildAt(2));
		longPress(list.getChildAt(0));
		touch(MotionEvent.ACTION_UP, list.getChildAt(0));
		assertTrue(events.isEmpty());
		assertEquals(View.GONE, drag.getDeleteView().getVisibility());

		longPress(list.getChildAt(3));
		idle();
		touch(MotionEvent.ACTION_MOVE, list.getChildAt(1));
		touch(MotionEvent.ACTION_UP, list.getChildAt(1));
		assertEquals("[start 3]", events.toString());
		// Dropped away from the delete bar, row 3 goes back without being deleted; its end is
		// reported only after 1600 ms of looper time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
		assertEquals("[start 3, end 3]", events.toString());
		assertEquals(View.GONE, drag.getDeleteView().getVisibility());
		// The view is back to two children once the drag is over.
		assertEquals(2, drag.getChildCount());
	}

	private void drag(View view, int fromX, int toX) {
		long t = SystemClock.uptimeMillis();
		// A horizontal drag at y 100 in four equal steps, lifted 100 ms after the down.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
		for (int i = 1; i <= 4; i++)
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 4, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, 100, 0));
	}

	@Test
	public void slidingPanelOpensBySwipeOnlyWhileSwipeIsEnabled() {
		SlidingPanelLayout panel = new SlidingPanelLayout(activity);
		// A 200 px side pane, with content that fills the rest and is clickable.
		panel.addView(new View(activity), new SlidingPaneLayout.LayoutParams(200, -1));
		View content = new View(activity);
		content.setClickable(true);
		panel.addView(content, new SlidingPaneLayout.LayoutParams(-1, -1));
		activity.setContentView(panel);
		idle();
		// With swiping off, a 150 px drag leaves the content at 0; with it on, the same drag
		// slides the content more than 100 px.
		panel.setSwipeEnable(false);
		drag(panel, 10, 160);
		assertEquals(0, content.getLeft());
		panel.setSwipeEnable(true);
		drag(panel, 10, 160);
		assertTrue(content.getLeft() > 100);
	}
}
