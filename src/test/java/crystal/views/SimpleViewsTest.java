/*
 * Checks the simpler views in a themed Robolectric activity. NoRecordListView is checked for its
 * empty message, alternating row colours, and the empty view it carries along; IconTextButton for
 * icon placement and size caps; BorderTableView for cell layout and grid lines; CountDrawable and
 * CountImageView for badge placement. Geometry is read back from layout bounds, or from canvases
 * whose translate or drawLine calls are recorded, so asserts compare plain strings of coordinates.
 */
package crystal.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import crystal.android.library.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SimpleViewsTest {
	private Activity activity;

	@Before
	public void setUp() {
		ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class);
		controller.get().setTheme(R.style.AppTheme);
		activity = controller.setup().get();
	}

	/** Draws on a canvas that notes every translate as "x,y". */
	private static List<String> translations(View view, android.graphics.drawable.Drawable drawable) {
		final List<String> moves = new ArrayList<String>();
		// Every translate is noted before being applied, so the order of moves during a draw can
		// be compared.
		Canvas canvas = new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)) {
			@Override
			public void translate(float dx, float dy) {
				moves.add((int) dx + "," + (int) dy);
				super.translate(dx, dy);
			}
		};
		if (view != null)
			view.draw(canvas);
		else
			drawable.draw(canvas);
		return moves;
	}

	@Test
	public void noRecordListShowsItsMessageWhenEmptyAndAlternatesRowBackgrounds() {
		// The message attribute is set, so the empty view shows that text.
		NoRecordListView list = new NoRecordListView(activity,
				Robolectric.buildAttributeSet().addAttribute(R.attr.message, "Nothing here").build());
		FrameLayout root = new FrameLayout(activity);
		root.addView(list);
		activity.setContentView(root);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, new ArrayList<String>());
		list.setAdapter(adapter);
		shadowOf(Looper.getMainLooper()).idle();
		// With an empty adapter the empty view is shown and the list itself is gone.
		View empty = list.getEmptyView();
		assertEquals("Nothing here", ((TextView) empty.findViewById(R.id.textMessage)).getText().toString());
		assertEquals(View.VISIBLE, empty.getVisibility());
		assertEquals(View.GONE, list.getVisibility());

		// Adding five items hides the empty view and lays out five rows.
		adapter.addAll("a", "b", "c", "d", "e");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, empty.getVisibility());
		assertEquals(5, list.getChildCount());
		// Built in code it has its empty view too, with the default message.
		NoRecordListView plain = new NoRecordListView(activity);
		root.addView(plain);
		plain.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, new ArrayList<String>()));
		assertEquals("No Record Found", ((TextView) plain.getEmptyView().findViewById(R.id.textMessage)).getText().toString());
		// Rows at even positions take list_even_row and rows at odd positions take list_odd_row.
		int even = activity.getResources().getColor(R.color.list_even_row), odd = activity.getResources().getColor(R.color.list_odd_row);
		for (int i = 0; i < 5; i++)
			assertEquals("row " + i, i % 2 == 0 ? even : odd, ((ColorDrawable) list.getChildAt(i).getBackground()).getColor());

		// Scrolled by one row, the recycled rows take the colour of their new position.
		for (int i = 0; i < 60; i++)
			adapter.add("more " + i);
		shadowOf(Looper.getMainLooper()).idle();
		// Scrolling by one row height plus the divider makes position 1 the first visible one, so
		// child i now holds position i + 1 and the colours swap.
		list.scrollListBy(list.getChildAt(0).getHeight() + list.getDividerHeight());
		assertEquals(1, list.getFirstVisiblePosition());
		for (int i = 0; i < list.getChildCount(); i++)
			assertEquals("row " + (i + 1), i % 2 == 1 ? even : odd, ((ColorDrawable) list.getChildAt(i).getBackground()).getColor());

		// Attached again, as in a recycled container, it brings its one empty view along.
		FrameLayout other = new FrameLayout(activity);
		root.addView(other);
		root.removeView(list);
		other.addView(list);
		assertEquals(other, empty.getParent());
		root.removeView(other);
		root.addView(other);
		// Detaching and re-attaching the parent leaves just the list and its one empty view, with
		// no second empty view added.
		assertEquals(2, other.getChildCount());

		// Inflated without the message attribute, it keeps the default message.
		NoRecordListView unnamed = new NoRecordListView(activity, Robolectric.buildAttributeSet().build());
		assertEquals("No Record Found", ((TextView) unnamed.getEmptyView().findViewById(R.id.textMessage)).getText().toString());
	}

	@Test
	public void iconTextButtonPlacesIconAndTextAndKeepsToItsSizeLimits() {
		// The icon is placed to the right of the text, and the size is capped at 50 by 20 px.
		IconTextButton button = new IconTextButton(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.position, "right").addAttribute(R.attr.text, "A rather long button text")
				.addAttribute(R.attr.icon, "@android:drawable/ic_menu_add")
				.addAttribute(R.attr.maxWidth, "50px").addAttribute(R.attr.maxHeight, "20px").build());
		assertEquals(LinearLayout.HORIZONTAL, button.getOrientation());
		assertEquals("A rather long button text", ((TextView) button.getChildAt(0)).getText().toString());
		assertTrue(((ImageView) button.getChildAt(1)).getDrawable() != null);
		// Even with unspecified measure specs, the button keeps to its 50 by 20 px limits.
		button.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		assertEquals(50, button.getMeasuredWidth());
		assertEquals(20, button.getMeasuredHeight());

		// Each entry gives a position, the expected orientation (0 for horizontal, 1 for vertical)
		// and which child comes first.
		String[] expected = { "LEFT 0 image", "RIGHT 0 text", "TOP 1 image", "BOTTOM 1 text" };
		for (String e : expected) {
			String[] p = e.split(" ");
			button.setPosition(IconTextButton.Position.valueOf(p[0]));
			assertEquals(e, Integer.parseInt(p[1]), button.getOrientation());
			assertEquals(e, p[2].equals("image"), button.getChildAt(0) instanceof ImageView);
		}
	}

	@Test
	public void borderTableSpreadsItsChildrenOverAGrid() {
		// Two columns with 2 px borders.
		BorderTableView table = new BorderTableView(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.columns, "2").addAttribute(R.attr.borderWidth, "2px").build());
		for (int i = 0; i < 4; i++)
			table.addView(new View(activity));
		table.measure(View.MeasureSpec.makeMeasureSpec(203, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(102, View.MeasureSpec.EXACTLY));
		// Laid out away from its parent's corner, the cells keep to the table's own edges.
		table.layout(60, 235, 263, 337);
		// Cell bounds are relative to the table, so the layout offset of 60,235 does not appear in
		// them.
		assertEquals("2,2,102,52 104,2,201,52 2,54,102,100 104,54,201,100 ", cells(table));

		// Without attributes: 5 cells make 3 columns and 2 rows, with 1px borders.
		table = new BorderTableView(activity, null);
		// Without attributes the table uses 3 columns and 1 px borders, so the fourth and fifth
		// cells form a second row that starts at y 102.
		for (int i = 0; i < 5; i++)
			table.addView(new View(activity));
		table.measure(View.MeasureSpec.makeMeasureSpec(301, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(201, View.MeasureSpec.EXACTLY));
		table.layout(0, 0, 301, 201);
		assertTrue(cells(table).endsWith(" 1,102,101,200 102,102,202,200 "));

		// A gone child leaves its cell to the next visible one.
		BorderTableView gaps = new BorderTableView(activity, null);
		// The gone child gets empty bounds, and the third child takes the second column.
		for (int i = 0; i < 3; i++)
			gaps.addView(new View(activity));
		gaps.getChildAt(1).setVisibility(View.GONE);
		gaps.measure(View.MeasureSpec.makeMeasureSpec(201, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(101, View.MeasureSpec.EXACTLY));
		gaps.layout(0, 0, 201, 101);
		assertEquals("1,1,101,100 0,0,0,0 102,1,200,100 ", cells(gaps));

		// Without a background its 3 + 4 lines are still drawn, when its parent draws it.
		FrameLayout root = new FrameLayout(activity);
		// Drawn through its parent without a background, the 3-column table still draws its lines,
		// each recorded by its start point: 3 horizontal lines at y 0, 101 and 200, and 4 vertical
		// lines at x 0, 101, 202 and 300.
		root.addView(table);
		root.measure(View.MeasureSpec.makeMeasureSpec(301, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(201, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 301, 201);
		final List<String> lines = new ArrayList<String>();
		root.draw(new Canvas(Bitmap.createBitmap(301, 201, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
				lines.add((int) startX + "," + (int) startY);
			}
		});
		assertEquals("[0,0, 0,101, 0,200, 0,0, 101,0, 202,0, 300,0]", lines.toString());
	}

	/**
	 * Lists each child's left, top, right and bottom in child order.
	 */
	private static String cells(ViewGroup table) {
		String cells = "";
		for (int i = 0; i < table.getChildCount(); i++) {
			View c = table.getChildAt(i);
			cells += c.getLeft() + "," + c.getTop() + "," + c.getRight() + "," + c.getBottom() + " ";
		}
		return cells;
	}

	@Test
	public void countBadgeIsDrawnTopRightAndItsTypeMakesRoomForIt() {
		// A 40 by 40 icon; the badge size is taken as half of the extra intrinsic width.
		GradientDrawable icon = new GradientDrawable();
		icon.setSize(40, 40);
		CountDrawable count = new CountDrawable(activity.getResources(), icon);
		int badge = (count.getIntrinsicWidth() - 40) / 2;
		assertTrue(badge > 0);
		count.setBounds(0, 0, 200, 100);
		// Before any type is set, with no count the draw makes no translate, and the icon is inset
		// by the badge size on both sides.
		assertTrue(translations(null, count).isEmpty());
		assertEquals(new Rect(badge, 0, 200 - badge, 100), icon.getBounds());
		// TYPE_DEFAULT keeps room for the badge on the right only.
		count.setType(CountDrawable.TYPE_DEFAULT);
		assertEquals(40 + badge, count.getIntrinsicWidth());
		translations(null, count);
		assertEquals(new Rect(0, 0, 200 - badge, 100), icon.getBounds());
		// TYPE_OVERLAP keeps no room: the width is the icon's own.
		count.setType(CountDrawable.TYPE_OVERLAP);
		assertEquals(40, count.getIntrinsicWidth());

		// With a count, the badge is drawn after a move to the top right, at 200 - badge, 0, and
		// the icon fills the bounds.
		count.setCount(3);
		assertEquals((200 - badge) + ",0", translations(null, count).get(0));
		assertEquals(new Rect(0, 0, 200, 100), icon.getBounds());
		// showZero draws the badge even for a count of 0.
		count.setCount(0);
		count.setShowZero(true);
		assertEquals((200 - badge) + ",0", translations(null, count).get(0));

		final List<String> redraws = new ArrayList<String>();
		// invalidate is overridden to record each region asked for.
		CountImageView image = new CountImageView(activity) {
			@Override
			public void invalidate(int l, int t, int r, int b) {
				redraws.add(l + "," + t + "," + r + "," + b);
				super.invalidate(l, t, r, b);
			}
		};
		image.layout(0, 0, 100, 100);
		assertTrue(translations(image, null).isEmpty());
		// An image view with no count set draws no badge.
		image.setCount(3);
		// A new count asks for the badge to be drawn again.
		assertEquals("[0,0,100,100]", redraws.toString());
		assertTrue(translations(image, null).contains((100 - badge) + ",0"));
	}
}
