/*
 * SlidingPaneLayout whose swipe gesture can be switched off. When it is disabled, touches are not
 * intercepted while the pane is closed, so the pane cannot be dragged open. All three constructors
 * call init, whose body is empty.
 */
package crystal.views;

import android.content.Context;
import android.support.v4.widget.SlidingPaneLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class SlidingPanelLayout extends SlidingPaneLayout {

  /**
   * Starts true, so the layout behaves like SlidingPaneLayout until setSwipeEnable(false) is
   * called.
   */
  private boolean swipeEnable = true;

  public SlidingPanelLayout(Context context) {
    super(context);
    init(context);
  }

  public SlidingPanelLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  public SlidingPanelLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(context);
  }

  private void init(Context context) {

  }

  public void setSwipeEnable(boolean swipeEnable) {
    this.swipeEnable = swipeEnable;
  }

  public boolean isSwipeEnable() {
    return swipeEnable;
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    if (!swipeEnable) {
      // with swiping disabled, touches are only intercepted while the pane is open
      if (!isOpen())
        return false;
    }
    // Swiping is enabled or the pane is open, so the base class decides.
    return super.onInterceptTouchEvent(ev);
  }

}
