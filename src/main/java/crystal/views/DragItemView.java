/*
 * Adds no behaviour to FrameLayout; both constructors pass straight through, so the view works
 * when built in code and when inflated from a layout.
 */
package crystal.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Row container for lists inside a DragDeleteView. Only rows of this type can be dragged; the
 * first child is the part that is lifted, and the container's background shows the drag state.
 */
public class DragItemView extends FrameLayout {

	public DragItemView(Context context) {
		super(context);
	}

	public DragItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
