/*
 * Shows adapter rows as a table whose first row stays pinned above a body that scrolls both ways.
 * Position 0 from the adapter becomes the header row inside a horizontal scroller, and each later
 * position becomes a TableRow in the body; both are rebuilt whenever the adapter reports a change.
 * While measuring, the body scroller calls refreshHeader to line up header column widths with the
 * first body row, and the outer onMeasure measures again when header widths moved. Scroll
 * callbacks from either part copy the horizontal offset to the other, guarded by one shared flag.
 */
package crystal.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import crystal.android.library.R;

import java.util.Stack;

public class FixedHeaderScrollView extends RelativeLayout implements
		HorizontalScrollView.OnScrollListener,
		TwoDScrollView.OnScrollChangeListener {

	/**
	 * Holds the body rows only, with all columns stretched, and is the only child of the content
	 * scroll view.
	 */
	private TableLayout tableLayout;
	/**
	 * Header TableRow from the current adapter, kept across refreshes so it is passed back as
	 * convertView; setAdapter clears it.
	 */
	private TableRow headerRow;
	private ContentScrollView scrollView;
	private HeaderScrollView fixedHeader;

	public interface OnItemClickListener {
		public void onItemClick(FixedHeaderScrollView parent, View view,
				int position);
	}

	private OnItemClickListener onItemClickListener;

	public OnItemClickListener getOnItemClickListener() {
		return onItemClickListener;
	}

	public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}

	private FixedHeaderAdapter<?> adapter;
	/**
	 * Registered on adapter while this view is attached, or since setAdapter; null once a detach has
	 * unregistered it.
	 */
	private DataSetObserver observer;

	public FixedHeaderScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.tableLayout = new TableLayout(context);
		tableLayout.setStretchAllColumns(true);
		tableLayout.setId(R.id.tableLayout);

		// Link it up with scroll view
		scrollView = new ContentScrollView(context);
		scrollView.setId(R.id.scrollView);
		scrollView.setHorizontalFadingEdgeEnabled(true);
		scrollView.setVerticalFadingEdgeEnabled(true);
		scrollView.setOnScrollChangeListener(this);
		scrollView.setFillViewport(true);
		scrollView.addView(tableLayout);

		// Add it to view
		RelativeLayout.LayoutParams scrollViewLayout = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// The body sits below the header; the shadow view, added last, draws over the body's top
		// edge.
		scrollViewLayout.addRule(RelativeLayout.BELOW, R.id.fixedHeader);
		scrollViewLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		scrollViewLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		this.addView(scrollView, scrollViewLayout);

		// Initialize fixed header
		this.fixedHeader = new HeaderScrollView(context, null);
		fixedHeader.setHorizontalScrollBarEnabled(false);
		fixedHeader.setOnScrollListener(this);
		fixedHeader.setId(R.id.fixedHeader);
		RelativeLayout.LayoutParams fixedHeaderParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		fixedHeaderParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		fixedHeaderParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		this.addView(fixedHeader, fixedHeaderParams);

		// Shadow below the fixed header
		FrameLayout shadowView = new FrameLayout(context);
		shadowView.setBackgroundResource(R.drawable.actionbar_shadow);
		RelativeLayout.LayoutParams shadowParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		shadowParams.addRule(RelativeLayout.BELOW, R.id.fixedHeader);
		shadowParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		this.addView(shadowView, shadowParams);
	}

	public void setAdapter(FixedHeaderAdapter<?> adapter) {
		// The old adapter's changes must no longer rebuild this view.
		if (this.adapter != null && observer != null)
			this.adapter.unregisterDataSetObserver(observer);
		this.adapter = adapter;
		// Dropped so the old adapter's header row is never handed to the new adapter as a view to
		// reuse.
		this.headerRow = null;
		this.fixedHeader.removeAllViews();
		this.tableLayout.removeAllViews();
		setupAdapter();
	}

	private void setupAdapter() {
		adapter.registerDataSetObserver(observer = new DataSetObserver() {
			@Override
			public void onChanged() {
				super.onChanged();
				refreshTableLayout();
			}

			@Override
			public void onInvalidated() {
				super.onInvalidated();
				refreshTableLayout();
			}
		});
		refreshTableLayout();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Listens again after a detach, and shows what changed meanwhile.
		if (adapter != null && observer == null)
			setupAdapter();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// The adapter may outlive this view, so it lets go of it.
		if (adapter != null && observer != null) {
			adapter.unregisterDataSetObserver(observer);
			observer = null;
		}
	}

	protected void refreshTableLayout() {
		// Resetting the adapter's private counter lets the header, built first below, set the
		// column count that every body row must match.
		adapter.mColumnCount = -1;
		// Existing body rows are kept to be passed back as convertView; popping hands them out in
		// reverse order, so any old row may come back at any position.
		Stack<View> resuableViews = new Stack<View>();
		if (tableLayout.getChildCount() > 0) {
			for (int i = 0; i < tableLayout.getChildCount(); i++) {
				resuableViews.add(tableLayout.getChildAt(i));
			}
		}
		tableLayout.removeAllViews();
		// getCount is always at least one, so the header branch runs on every refresh and
		// headerRow is set before the width loop below.
		for (int i = 0; i < adapter.getCount(); i++) {
			if (i == 0) {
				// It is the header row
				this.fixedHeader.removeAllViews();
				headerRow = (TableRow) adapter.getView(i, headerRow,
						this.fixedHeader);
				this.fixedHeader.addView(headerRow);
			} else {
				View view;
				if (resuableViews.size() > 0) {
					view = adapter.getView(i, resuableViews.pop(), tableLayout);
				} else {
					view = adapter.getView(i, null, tableLayout);
				}
				tableLayout.addView(view);
				// Body positions start at zero: the view built for i = 3 is tagged 2, the same
				// index getRowView received.
				view.setTag(R.id.position, i - 1);
				view.setOnClickListener(itemClickListener);

				// A row without a background gets the list selector; a row with its own background
				// gets a two-layer drawable with the selector on top, so press feedback shows over
				// it.
				if (view.getBackground() == null) {
					view.setBackgroundResource(android.R.drawable.list_selector_background);
				} else {
					Drawable currentDrawable = view.getBackground();
					Drawable foreDraw = getResources().getDrawable(
							android.R.drawable.list_selector_background);
					Drawable[] drawableList = { currentDrawable, foreDraw };
					LayerDrawable drawablResult = new LayerDrawable(
							drawableList);
					view.setBackgroundDrawable(drawablResult);
				}
			}
		}
		// Every header cell goes back to WRAP_CONTENT, so the next measure pass through
		// refreshHeader sizes the columns from scratch.
		final int count = headerRow.getChildCount();
		for (int i = 0; i < count; i++) {
			View child = headerRow.getChildAt(i);
			TableRow.LayoutParams params = (TableRow.LayoutParams) child
					.getLayoutParams();
			params.width = TableRow.LayoutParams.WRAP_CONTENT;
			child.setLayoutParams(params);
		}
	}

	/**
	 * Set by refreshHeader when it changed a header cell width, and cleared by HeaderScrollView
	 * each time it measures its child.
	 */
	boolean reMeasureHeader = false;

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// A second pass lets header widths that changed while the body was measured take effect in
		// the same layout.
		if (reMeasureHeader) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	/**
	 * Horizontal scroller for the header row; its only addition is clearing reMeasureHeader after
	 * measuring.
	 */
	public class HeaderScrollView extends HorizontalScrollView {
		public HeaderScrollView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		@Override
		protected void measureChild(View child, int parentWidthMeasureSpec,
				int parentHeightMeasureSpec) {
			super.measureChild(child, parentWidthMeasureSpec,
					parentHeightMeasureSpec);
			reMeasureHeader = false;
		}

		@Override
		protected void measureChildWithMargins(View child,
				int parentWidthMeasureSpec, int widthUsed,
				int parentHeightMeasureSpec, int heightUsed) {
			super.measureChildWithMargins(child, parentWidthMeasureSpec,
					widthUsed, parentHeightMeasureSpec, heightUsed);
			reMeasureHeader = false;
		}
	}

	public class ContentScrollView extends TwoDScrollView {

		public ContentScrollView(Context context) {
			super(context);
		}

		@Override
		protected void onLayout(boolean changed, int left, int top, int right,
				int bottom) {
			super.onLayout(changed, left, top, right, bottom);
		}

		@Override
		protected void measureChild(View child, int parentWidthMeasureSpec,
				int parentHeightMeasureSpec) {
			super.measureChild(child, parentWidthMeasureSpec,
					parentHeightMeasureSpec);
			// When refreshHeader raised body cell minimum widths to fit the header, the table is
			// measured again so those minimums apply.
			if (refreshHeader()) {
				super.measureChild(child, parentWidthMeasureSpec,
						parentHeightMeasureSpec);
			}
		}

		@Override
		protected void measureChildWithMargins(View child,
				int parentWidthMeasureSpec, int widthUsed,
				int parentHeightMeasureSpec, int heightUsed) {
			super.measureChildWithMargins(child, parentWidthMeasureSpec,
					widthUsed, parentHeightMeasureSpec, heightUsed);
			if (refreshHeader()) {
				super.measureChildWithMargins(child, parentWidthMeasureSpec,
						widthUsed, parentHeightMeasureSpec, heightUsed);
			}
		}
	}

	/**
	 * Compares each header cell with the matching cell of the first body row, using measured
	 * widths from the pass just made. A header cell still at WRAP_CONTENT is pinned to its own
	 * measured width, raises the body cell's minimum width to match, and makes the method return
	 * true. Otherwise, a wider body cell, or a different one when the header cell's fixed width
	 * equals its measured width, is copied into the header. Example: a header fixed at 80 and
	 * measured at 80, over a body cell of 120, gets params.width 120 and sets reMeasureHeader.
	 * Returns false when the body is empty or its first child is not a TableRow.
	 */
	public boolean refreshHeader() {
		boolean changed = false;
		if (tableLayout != null && tableLayout.getChildCount() != 0 && headerRow != null && tableLayout.getChildAt(0) instanceof TableRow) {
			TableRow firstRow = (TableRow) tableLayout.getChildAt(0);
			// Match the header column widths with the first row
			final int count = firstRow.getChildCount();
			// Loops over the first body row's cells; the adapter's column-count check keeps
			// headerRow at the same count.
			for (int i = 0; i < count; i++) {
				final View child = headerRow.getChildAt(i);
				final View rowChild = firstRow.getChildAt(i);
				TableRow.LayoutParams params = (TableRow.LayoutParams) child
						.getLayoutParams();
				int newWidth = 0;
				if (rowChild.getMeasuredWidth() > child.getMeasuredWidth()
						|| (rowChild.getMeasuredWidth() != child
								.getMeasuredWidth() && params.width == child
								.getMeasuredWidth())) {
					newWidth = rowChild.getMeasuredWidth();
				}

				if (params.width == TableRow.LayoutParams.WRAP_CONTENT) {
					if (rowChild.getMeasuredWidth() != child.getMeasuredWidth()) {
						newWidth = child.getMeasuredWidth();
					}
					rowChild.setMinimumWidth(child.getMeasuredWidth());
					changed = true;
				}

				if (newWidth != 0 && newWidth != params.width) {
					params.width = newWidth;
					child.setLayoutParams(params);
					reMeasureHeader = true;
				}
			}
		}
		return changed;
	}

	/**
	 * Adapter whose position 0 is the header and whose positions 1 to getRowCount() are body rows
	 * 0 to getRowCount() - 1, so getCount adds one. Subclasses supply data through getRowItem,
	 * since getItem always returns null.
	 */
	public static abstract class FixedHeaderAdapter<T> extends BaseAdapter {

		/**
		 * Column count of the first view built since the last reset to -1; each later view must
		 * match it.
		 */
		private int mColumnCount = -1;

		@Override
		public final int getCount() {
			return getRowCount() + 1;
		}

		public abstract View getHeaderRowView(View convertView, ViewGroup parent);

		public abstract View getRowView(int position, View convertView,
				ViewGroup parent);

		public abstract int getRowCount();

		public abstract T getRowItem(int position);

		@Override
		public final T getItem(int position) {
			return null;
		}

		@Override
		public final long getItemId(int position) {
			return position;
		}

		@Override
		public final View getView(int position, View convertView,
				ViewGroup parent) {
			View view;
			if (position == 0) {
				view = getHeaderRowView(convertView, parent);
			} else {
				view = getRowView(position - 1, convertView, parent);
			}

			// Every row must be a TableRow with the same column count
			if (!(view instanceof TableRow)) {
				throw new IllegalArgumentException(
						(position == 0 ? "HeaderRowView" : "RowView")
								+ " must be a TableRow");
			}
			TableRow row = (TableRow) view;
			if (mColumnCount == -1) {
				mColumnCount = row.getChildCount();
			} else if (mColumnCount != row.getChildCount()) {
				// The message counts from one: a mismatch at position 2 names Row 3.
				throw new IllegalArgumentException("No of columns in Row "
						+ (position + 1) + " does not match");
			}
			return view;
		}
	}

	/**
	 * Shared by every body row; reads the position tag set in refreshTableLayout and does nothing
	 * when no listener is set or the view has no tag.
	 */
	public View.OnClickListener itemClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (onItemClickListener != null) {
				Integer position = (Integer) v.getTag(R.id.position);
				if (position != null) {
					onItemClickListener.onItemClick(
							FixedHeaderScrollView.this, v, position);
				}
			}
		}
	};

	/**
	 * True while one scroll part is being moved to follow the other, so the scroll this causes is
	 * not echoed back.
	 */
	boolean internalScrolling = false;

	@Override
	public void onScrollChanged(TwoDScrollView scrollView, int x, int y,
			int oldx, int oldy) {
		if (fixedHeader != null && !internalScrolling) {
			internalScrolling = true;
			// The header follows only the horizontal offset; its vertical offset stays 0.
			fixedHeader.scrollTo(x, 0);
			internalScrolling = false;
		}
	}

	@Override
	public void onScrollChanged(int l, int t, int oldl, int oldt) {
		if (scrollView != null && !internalScrolling) {
			internalScrolling = true;
			// The body takes the header's horizontal offset and keeps its own vertical one.
			scrollView.scrollTo(l, scrollView.getScrollY());
			internalScrolling = false;
		}
	}

}
