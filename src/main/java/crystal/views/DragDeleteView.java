/*
 * Lets the user drag an item of a child AdapterView onto a delete bar at the bottom of this
 * RelativeLayout. A long click on a DragItemView draws that item into a bitmap held by a new
 * ImageView, restyles the original, slides the delete bar up and sets dragging. From then on
 * dispatchTouchEvent keeps every event from the children: moves animate the copy and highlight the
 * bar, and release either reports a delete or animates the copy back. resetDrag clears the shared
 * drag fields, hides the bar and reports the end. All positions are converted into this layout's
 * coordinates by getLocationToView or getPointFromParent.
 */
package crystal.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import crystal.android.library.R;

public class DragDeleteView extends RelativeLayout implements AdapterView.OnItemLongClickListener {
	/**
	 * While true, dispatchTouchEvent stops passing events to the child views.
	 */
	private boolean dragging = false;
	private View dragView;
	private int dragPosition;
	private DragItemView dragItem;
	private ImageView dummyView;
	private Drawable oldDrawable;

	private AdapterView<? extends Adapter> List;
	private RelativeLayout deleteLayout;

	/**
	 * -1 means not yet captured; these hold the first move point of a drag so later moves become
	 * offsets from it.
	 */
	private int InitialLeft = -1, InitialTop = -1;
	/**
	 * MIN_VALUE means no animation yet; otherwise these hold the last target, so each animation
	 * starts where the previous one ended.
	 */
	private int previousX = Integer.MIN_VALUE, previousY = Integer.MIN_VALUE;

	private OnDragCompletedListener onDragCompletedListener;

	public DragDeleteView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public DragDeleteView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * The copy has no layout rules, so it sits at this layout's top-left and the absolute offsets
	 * equal positions in this layout; fill-after keeps it at the target.
	 */
	public void moveTo(int x, int y, int duration, Animation.AnimationListener l) {
		int[] coordinates = getLocationToView(dragView);

		// On the first call the animation starts from the dragged view's place instead of the
		// layout's origin.
		if (previousX == Integer.MIN_VALUE)
			previousX = coordinates[0];
		if (previousY == Integer.MIN_VALUE)
			previousY = coordinates[1];

		TranslateAnimation animation = new TranslateAnimation(Animation.ABSOLUTE, previousX, Animation.ABSOLUTE, x,
				Animation.ABSOLUTE, previousY, Animation.ABSOLUTE, y);
		if (l != null) {
			animation.setAnimationListener(l);
		}
		animation.setDuration(duration);
		animation.setFillAfter(true);
		previousX = x;
		previousY = y;
		dummyView.startAnimation(animation);
		Log.v("Move To", "" + x + ", " + y);
	}

	/**
	 * Converts raw screen coordinates to this layout's; with the layout at screen (0,200), raw
	 * (300,500) gives (300,300).
	 */
	public Point getPointFromParent(float x, float y) {
		int[] loc = new int[2];
		this.getLocationOnScreen(loc);

		int left = Float.valueOf(x).intValue() - loc[0], top = Float.valueOf(y).intValue() - loc[1];

		return new Point(left, top);
	}

	/**
	 * Gives the dragged view's position plus the finger's movement since the first move. With a
	 * first move at (120,400) and the view at (0,380), a move to (130,450) gives (10,50)+(0,380) =
	 * (10,430).
	 */
	public Point getPointFromList(float x, float y) {
		int[] loc = new int[2];
		this.getLocationOnScreen(loc);

		int left = Float.valueOf(x).intValue() - loc[0], top = Float.valueOf(y).intValue() - loc[1];

		// Points left of or above the layout are clamped to its edge before the offset is taken.
		if (left < 0)
			left = 0;
		if (top < 0)
			top = 0;

		if (InitialLeft == -1)
			InitialLeft = left;
		if (InitialTop == -1)
			InitialTop = top;

		left -= InitialLeft;
		top -= InitialTop;

		int[] coordinates = getLocationToView(dragView);
		left += coordinates[0];
		top += coordinates[1];

		return new Point(left, top);
	}

	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		super.addView(child, index, params);

		// Every AdapterView added becomes List, so the last one added receives the long-click
		// hook.
		if (child instanceof AdapterView<?>) {
			List = (AdapterView<?>) child;
			List.setOnItemLongClickListener(this);
			List.setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return false;
				}
			});
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		boolean result = true;

		// The do-while(false) lets each break skip the final call to super, so a handled drag
		// event returns true without reaching the children.
		do {
			if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
				if (dragging) {
					Point p = getPointFromParent(event.getRawX(), event.getRawY());

					// A cancelled gesture drops nothing, so the copy goes back.
					if (event.getAction() == MotionEvent.ACTION_UP && isInDeleteView(p.x, p.y)) {
						// The position is copied first because resetDrag sets dragPosition to -1;
						// resetDrag also fires onDragEnd, so onDragEnd comes before onDelete.
						int pos = dragPosition;
						resetDrag();
						if (onDragCompletedListener != null) {
							onDragCompletedListener.onDelete(pos);
						} else {
							Log.v("DragDeleteView", "OnDragCompletedListener is not set");
						}
						break;
					} else {
						moveViewBack();
						break;
					}
				}
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				if (dragging && dummyView != null) {
					Point p = getPointFromList(event.getRawX(), event.getRawY());
					Point deleteViewPoint = getPointFromParent(event.getRawX(), event.getRawY());

					// Each move is a 50 ms step from the last target.
					moveTo(p.x, p.y, 1000 / 20, null);
					refreshDeleteView(deleteViewPoint.x, deleteViewPoint.y);
					break;
				}
			}

			if (!dragging)
				result = super.dispatchTouchEvent(event);
		} while (false);

		return result;
	}

	protected void refreshDeleteView(int x, int y) {
		if (isInDeleteView(x, y)) {
			getDeleteView().setBackgroundResource(R.drawable.delete_view_selected);
		} else {
			getDeleteView().setBackgroundResource(R.drawable.delete_view_normal);
		}
	}

	/**
	 * The bar's rectangle and the point are both in this layout's coordinates.
	 */
	protected boolean isInDeleteView(int x, int y) {
		int[] loc = getLocationToView(getDeleteView());

		Rect rect = new Rect(loc[0], loc[1], loc[0] + getDeleteView().getWidth(), loc[1] + getDeleteView().getHeight());

		return rect.contains(x, y);
	}

	/**
	 * The return takes 1000 ms and resetDrag runs only at its end, so dragging stays true and
	 * events stay consumed until then.
	 */
	protected void moveViewBack() {
		int[] loc = getLocationToView(dragView);
		moveTo(loc[0], loc[1], 1000, new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				resetDrag();
			}
		});
	}

	/**
	 * Must run only during a drag, since dragItem is dereferenced; the bar slides down by its own
	 * height over 500 ms and then becomes GONE.
	 */
	protected void resetDrag() {
		// Saved before the fields are cleared so onDragEnd gets the dragged position.
		int endedPosition = dragPosition;
		InitialLeft = -1;
		InitialTop = -1;
		previousX = Integer.MIN_VALUE;
		previousY = Integer.MIN_VALUE;
		dragging = false;
		dragView = null;
		dragPosition = -1;
		dragItem.setBackgroundDrawable(oldDrawable);
		dragItem = null;
		removeView(dummyView);
		dummyView = null;

		TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 0, getDeleteView().getHeight());
		translateAnimation.setDuration(500);
		translateAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				getDeleteView().setVisibility(View.GONE);
			}
		});
		getDeleteView().startAnimation(translateAnimation);

		if (onDragCompletedListener != null)
			onDragCompletedListener.onDragEnd(endedPosition);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		boolean isLongClick = false;

		do {
			// The listener can veto a drag by returning false from onBeforeDrag.
			if (onDragCompletedListener != null) {
				if (!onDragCompletedListener.onBeforeDrag(position))
					break;
			}

			if (view instanceof DragItemView) {
			} else {
				break;
			}

			dragItem = (DragItemView) view;

			// The item's first child is the view whose size and position the drag uses, so an
			// empty item cannot be dragged.
			if (dragItem.getChildCount() == 0) {
				break;
			}

			dragView = dragItem.getChildAt(0);
			dragPosition = position;

			int width = dragView.getWidth(), height = dragView.getHeight();

			oldDrawable = dragItem.getBackground();
			// The background is swapped before drawing, so the snapshot shows the drag background.
			dragItem.setBackgroundResource(R.drawable.drag_item);

			dummyView = new ImageView(getContext());

			LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			dummyView.setLayoutParams(params);
			dummyView.setMinimumHeight(height);
			dummyView.setMinimumWidth(width);
			dummyView.setDrawingCacheEnabled(true);

			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			// The whole item is drawn into a bitmap sized to its first child; anything larger is
			// clipped.
			dragItem.draw(canvas);

			dummyView.setImageBitmap(bitmap);

			int[] coordinates = getLocationToView(dragView);
			// Starting the animation sets previousX/previousY to the original's place, so the copy
			// appears over the original.
			moveTo(coordinates[0], coordinates[1], 1000 / 20, null);

			addView(dummyView);

			dragging = true;

			getDeleteView().setVisibility(View.VISIBLE);
			// The bar slides from its height below into place over 500 ms; bringing the copy to
			// front last keeps it above the bar.
			TranslateAnimation animation = new TranslateAnimation(0, 0, getDeleteView().getHeight(), 0);
			animation.setDuration(500);
			getDeleteView().startAnimation(animation);
			getDeleteView().bringToFront();
			dummyView.bringToFront();

			if (onDragCompletedListener != null) {
				onDragCompletedListener.onDragStart(dragPosition);
			}

			isLongClick = true;
		} while (false);

		return isLongClick;
	}

	/**
	 * Subtracts this layout's screen location from the view's; a view at screen (40,300) in a
	 * layout at (0,200) gives (40,100).
	 */
	public int[] getLocationToView(View view) {
		int[] loc1 = new int[2];
		view.getLocationOnScreen(loc1);
		int[] loc2 = new int[2];
		this.getLocationOnScreen(loc2);
		loc1[0] = loc1[0] - loc2[0];
		loc1[1] = loc1[1] - loc2[1];

		return loc1;
	}

	public View getDeleteView() {
		// Built once on first call, aligned to the bottom and hidden; it is not an AdapterView, so
		// addView leaves listeners alone.
		if (deleteLayout == null) {
			deleteLayout = new RelativeLayout(getContext());
			LayoutParams layoutParam = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			layoutParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			deleteLayout.setLayoutParams(layoutParam);
			deleteLayout.setBackgroundResource(R.drawable.delete_view_normal);

			ImageView deleteImage = new ImageView(getContext());
			deleteImage.setImageResource(android.R.drawable.ic_menu_delete);

			RelativeLayout.LayoutParams imageParam = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			imageParam.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			imageParam.leftMargin = 10;
			imageParam.rightMargin = 10;
			imageParam.topMargin = 10;
			imageParam.bottomMargin = 10;
			deleteImage.setLayoutParams(imageParam);

			deleteLayout.addView(deleteImage);

			addView(deleteLayout);
			deleteLayout.setVisibility(View.GONE);
		}

		return deleteLayout;
	}

	public OnDragCompletedListener getOnDragCompletedListener() {
		return onDragCompletedListener;
	}

	public void setOnDragCompletedListener(OnDragCompletedListener onDragCompletedListener) {
		this.onDragCompletedListener = onDragCompletedListener;
	}

	/**
	 * Call order: onBeforeDrag, then onDragStart; a drop on the bar gives onDragEnd then onDelete,
	 * any other release gives onDragEnd after the return animation.
	 */
	public interface OnDragCompletedListener {

		public boolean onBeforeDrag(int position);

		public void onDelete(int position);

		public void onDragStart(int position);

		public void onDragEnd(int position);
	}
}
