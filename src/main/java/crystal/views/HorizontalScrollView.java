/*
 * Subclass of the platform horizontal scroller that passes every scroll change to at most one
 * listener set by setOnScrollListener, after the platform has processed it. With no listener set,
 * the changes go nowhere.
 */
package crystal.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The platform horizontal scroller, reporting its scroll changes to a listener.
 */
public class HorizontalScrollView extends android.widget.HorizontalScrollView {

	public interface OnScrollListener {
		public void onScrollChanged(int l, int t, int oldl, int oldt);
	}

	private OnScrollListener onScrollListener;

	public HorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnScrollListener(OnScrollListener onScrollListener) {
		this.onScrollListener = onScrollListener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (onScrollListener != null)
			onScrollListener.onScrollChanged(l, t, oldl, oldt);
	}
}
