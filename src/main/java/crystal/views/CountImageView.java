/*
 * An ImageView that paints a CountDrawable badge over its image, showing the number passed to
 * setCount.
 */
package crystal.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CountImageView extends ImageView {
	private CountDrawable count;
	
	public CountImageView(Context context) {
		super(context);
		
		init(context);
	}

	public CountImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init(context);
	}

	public CountImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	private void init(Context context)
	{
		this.count = new CountDrawable(context.getResources());
		// The badge's invalidateSelf reaches this view, so a new count is drawn straight away.
		this.count.setCallback(this);
	}
	
	@Override
	protected boolean verifyDrawable(Drawable who) {
		// Marks the badge as this view's own drawable so its invalidation requests are accepted.
		return who == count || super.verifyDrawable(who);
	}
	
	
	public void setCount(int count) {
		this.count.setCount(count);
	}
	
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		
		// Bounds follow the view's current size on every draw, so the badge stays in the top-right
		// corner after a resize.
		count.setBounds(0, 0, this.getRight() - this.getLeft(), this.getBottom() - this.getTop());
		
		count.draw(canvas);
	}


}
