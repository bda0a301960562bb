/*
 * Keeps a horizontal LinearLayout of adapter views inside a horizontal scroller and makes each
 * item as wide as the scroller's inner width, so the scroll offset divided by the item width is
 * the item index. setAdapter fills the row, and onMeasure resizes the items before each measure
 * pass. onLayout reapplies the selected offset, and onTouchEvent snaps to the nearest item after
 * the platform has handled the gesture. All of them share selectedIndex.
 */
package crystal.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.LinearLayout;

/**
 * A picker that shows one adapter item at a time, each item as wide as the view. The items are
 * swiped sideways, and on release the row settles on the nearest item, which becomes the
 * selected one.
 */
public class HorizontalScrollSpinner2 extends android.widget.HorizontalScrollView {
	private final LinearLayout itemsLayout;
	private int selectedIndex = 0;

	public HorizontalScrollSpinner2(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		itemsLayout = new LinearLayout(context);
		itemsLayout.setOrientation(LinearLayout.HORIZONTAL);
		addView(itemsLayout);
	}

	/** Shows one view per adapter item; the selection goes back to the first item. */
	public void setAdapter(Adapter adapter) {
		itemsLayout.removeAllViews();
		// Each item view is built fresh with no view to reuse; the old ones were removed just
		// above.
		for (int i = 0; i < adapter.getCount(); i++)
			itemsLayout.addView(adapter.getView(i, null, itemsLayout));
		selectedIndex = 0;
		scrollTo(0, 0);
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	public void setSelectedIndex(int index) {
		if (index < 0 || index >= itemsLayout.getChildCount())
			throw new ArrayIndexOutOfBoundsException(index);
		selectedIndex = index;
		// Before the first layout getWidth() is 0, so this scrolls to 0; onLayout repeats the
		// scroll once the real width is known.
		scrollTo(index * getItemWidth(), 0);
	}

	private int getItemWidth() {
		return getWidth() - getPaddingLeft() - getPaddingRight();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Every item takes the width left inside this view's padding.
		int itemWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
		for (int i = 0; i < itemsLayout.getChildCount(); i++) {
			View item = itemsLayout.getChildAt(i);
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) item.getLayoutParams();
			if (params.width != itemWidth) {
				params.width = itemWidth;
				item.setLayoutParams(params);
			}
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// A selection made before the first layout is shown once the item width is known.
		scrollTo(selectedIndex * getItemWidth(), 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean handled = super.onTouchEvent(ev);
		int action = ev.getActionMasked();
		int itemWidth = getItemWidth();
		// Example: item width 300 and scrollX 420 give 1.4, which rounds to item 1; scrollX 460
		// gives about 1.53, which is item 2, capped at the last index.
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && itemWidth > 0) {
			// Settle on the nearest item; this replaces any fling the release started.
			selectedIndex = Math.min(Math.round(getScrollX() / (float) itemWidth), itemsLayout.getChildCount() - 1);
			smoothScrollTo(selectedIndex * itemWidth, 0);
		}
		return handled;
	}
}
