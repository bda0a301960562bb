/*
 * Draws a grey, anti-aliased filled triangle. Its top edge spans the full width of the bounds at
 * one quarter of the height, and its point is centred at three quarters. The path is rebuilt on
 * every draw, so it follows changes to the bounds.
 */
package crystal.views;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A filled triangle pointing down, spanning the bounds: the drop-down arrow beside a title.
 */
public class TriangleDrawable extends Drawable {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public TriangleDrawable() {
		paint.setColor(0xFF808080);
		paint.setStyle(Paint.Style.FILL);
	}

	@Override
	public void draw(Canvas canvas) {
		Rect b = getBounds();
		Path path = new Path();
		// For bounds 0,0 to 40,40 the corners are (0,10), (40,10) and (20,30).
		path.moveTo(b.left, b.top + b.height() / 4f);
		path.lineTo(b.right, b.top + b.height() / 4f);
		path.lineTo(b.exactCenterX(), b.bottom - b.height() / 4f);
		path.close();
		canvas.drawPath(path, paint);
	}

	@Override
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		paint.setColorFilter(cf);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
