/*
 * A View subclass that adds nothing beyond constructors, each chaining down to View's two-argument
 * constructor.
 */
package crystal.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class GridTextView extends View {

	public GridTextView(Context context) {
		this(context,null);
	}

	public GridTextView(Context context, AttributeSet attrs) {
		this(context,attrs,0);
	}

	public GridTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);
	}

}
