/*
 * Two-way scroller built on FrameLayout. Its measure overrides give the single child unbounded
 * space, and scrollTo clamps every position to how far the child overflows the padded viewport.
 * Touch handling turns drags into scrollBy calls and fast releases into an OverScroller fling,
 * which computeScroll advances frame by frame. onInterceptTouchEvent and onTouchEvent share the
 * dragging flag and the last touch point, so a drag that began over a child carries on here.
 */
package crystal.views;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.OverScroller;

/**
 * Holds one child and scrolls it both horizontally and vertically. The child is measured without
 * limits in either direction; with fillViewport it is stretched to at least the viewport.
 */
public class TwoDScrollView extends FrameLayout {

	public interface OnScrollChangeListener {
		public void onScrollChanged(TwoDScrollView scrollView, int x, int y, int oldx, int oldy);
	}

	private OnScrollChangeListener onScrollChangeListener;
	private boolean fillViewport = false;

	private final OverScroller scroller;
	/**
	 * Slop and fling limits come from ViewConfiguration, scaled to this screen's density; the
	 * velocities are in pixels per second.
	 */
	private final int touchSlop, minFlingVelocity, maxFlingVelocity;
	private VelocityTracker velocityTracker;
	private boolean dragging = false;
	private float lastX, lastY;

	public TwoDScrollView(Context context) {
		super(context);
		scroller = new OverScroller(context);
		ViewConfiguration config = ViewConfiguration.get(context);
		touchSlop = config.getScaledTouchSlop();
		minFlingVelocity = config.getScaledMinimumFlingVelocity();
		maxFlingVelocity = config.getScaledMaximumFlingVelocity();
		// ViewGroups start with drawing skipped; this turns drawing back on for this view.
		setWillNotDraw(false);
	}

	public void setFillViewport(boolean fillViewport) {
		this.fillViewport = fillViewport;
		requestLayout();
	}

	public void setOnScrollChangeListener(OnScrollChangeListener onScrollChangeListener) {
		this.onScrollChangeListener = onScrollChangeListener;
	}

	@Override
	protected void measureChild(View child, int parentWidthMeasureSpec, int parentHeightMeasureSpec) {
		measureUnlimited(child, parentWidthMeasureSpec, parentHeightMeasureSpec);
	}

	@Override
	protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed,
			int parentHeightMeasureSpec, int heightUsed) {
		measureUnlimited(child, parentWidthMeasureSpec, parentHeightMeasureSpec);
	}

	/**
	 * Both measure paths end here; the parent's limits decide only the fillViewport stretch, and
	 * the margins and used space passed in are not taken into account.
	 */
	private void measureUnlimited(View child, int parentWidthMeasureSpec, int parentHeightMeasureSpec) {
		int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		child.measure(unspecified, unspecified);
		if (!fillViewport)
			return;
		// A child smaller than the viewport is measured again at the viewport's size.
		int width = child.getMeasuredWidth(), height = child.getMeasuredHeight();
		// Example: a viewport 400 wide with 20 padding on each side and a child 300 wide give
		// width max(300, 360) = 360, so the child is measured again at exactly 360 wide.
		if (MeasureSpec.getMode(parentWidthMeasureSpec) != MeasureSpec.UNSPECIFIED)
			width = Math.max(width, MeasureSpec.getSize(parentWidthMeasureSpec) - getPaddingLeft() - getPaddingRight());
		if (MeasureSpec.getMode(parentHeightMeasureSpec) != MeasureSpec.UNSPECIFIED)
			height = Math.max(height, MeasureSpec.getSize(parentHeightMeasureSpec) - getPaddingTop() - getPaddingBottom());
		if (width != child.getMeasuredWidth() || height != child.getMeasuredHeight())
			child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Keep the scroll position inside the new range.
		scrollTo(getScrollX(), getScrollY());
	}

	private int getMaxScrollX() {
		if (getChildCount() == 0)
			return 0;
		// The range is the child's width beyond the inner width, never below 0: a child 1000 wide
		// in a 400 view with 20 padding per side gives 640.
		return Math.max(0, getChildAt(0).getWidth() - (getWidth() - getPaddingLeft() - getPaddingRight()));
	}

	private int getMaxScrollY() {
		if (getChildCount() == 0)
			return 0;
		return Math.max(0, getChildAt(0).getHeight() - (getHeight() - getPaddingTop() - getPaddingBottom()));
	}

	@Override
	public void scrollTo(int x, int y) {
		// scrollBy and every fling step also end here, so this clamp is the one place that keeps
		// positions within 0 to the maximum.
		x = Math.max(0, Math.min(x, getMaxScrollX()));
		y = Math.max(0, Math.min(y, getMaxScrollY()));
		if (x != getScrollX() || y != getScrollY())
			super.scrollTo(x, y);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (onScrollChangeListener != null)
			onScrollChangeListener.onScrollChanged(this, l, t, oldl, oldt);
	}

	@Override
	protected int computeHorizontalScrollRange() {
		return getChildCount() == 0 ? super.computeHorizontalScrollRange() : getChildAt(0).getWidth();
	}

	@Override
	protected int computeVerticalScrollRange() {
		return getChildCount() == 0 ? super.computeVerticalScrollRange() : getChildAt(0).getHeight();
	}

	@Override
	public void computeScroll() {
		// While a fling runs, each frame takes the scroller's next position and asks for another
		// frame.
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidateOnAnimation();
		}
	}

	/** Takes the touch stream from the children once the finger has moved past the touch slop. */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastX = ev.getX();
			lastY = ev.getY();
			// A touch during a fling stops it and starts a drag at once.
			dragging = !scroller.isFinished();
			scroller.abortAnimation();
			break;
		case MotionEvent.ACTION_MOVE:
			// A drag starts only when the slop is passed on either axis; resetting the start point
			// here keeps the first scroll step from jumping by the slop distance.
			if (Math.abs(ev.getX() - lastX) > touchSlop || Math.abs(ev.getY() - lastY) > touchSlop) {
				dragging = true;
				lastX = ev.getX();
				lastY = ev.getY();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			break;
		}
		// Returning true hands the rest of the gesture to onTouchEvent, and the children receive a
		// cancel.
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (getChildCount() == 0)
			return false;
		// The tracker lasts one gesture: it is obtained on the first event here and recycled on up
		// or cancel.
		if (velocityTracker == null)
			velocityTracker = VelocityTracker.obtain();
		velocityTracker.addMovement(ev);

		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			scroller.abortAnimation();
			lastX = ev.getX();
			lastY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			float x = ev.getX(), y = ev.getY();
			if (!dragging && (Math.abs(x - lastX) > touchSlop || Math.abs(y - lastY) > touchSlop)) {
				dragging = true;
				// Keeps ancestors from taking over the gesture once this view is dragging.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			if (dragging) {
				// A finger moving left gives a positive dx and scrolls right. Example: lastX 100
				// and x 97.6 give dx 2 and lastX becomes 98, leaving 0.4 for the next move.
				int dx = (int) (lastX - x), dy = (int) (lastY - y);
				scrollBy(dx, dy);
				// Only whole pixels are used up; the rest carries over to the next move.
				lastX -= dx;
				lastY -= dy;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (dragging) {
				// The velocity is capped at the system maximum. The fling is negated because
				// content follows the finger while the scroll position moves the other way, and
				// its bounds match the scroll range.
				velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
				int vx = (int) velocityTracker.getXVelocity(), vy = (int) velocityTracker.getYVelocity();
				if (Math.abs(vx) > minFlingVelocity || Math.abs(vy) > minFlingVelocity) {
					scroller.fling(getScrollX(), getScrollY(), -vx, -vy, 0, getMaxScrollX(), 0, getMaxScrollY());
					postInvalidateOnAnimation();
				}
			}
			// fall through
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			velocityTracker.recycle();
			velocityTracker = null;
			break;
		}
		return true;
	}
}
