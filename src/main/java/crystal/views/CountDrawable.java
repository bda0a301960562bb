/*
 * Draws a count badge, the count_drawable resource with the number centred on it, in the top-right
 * corner of an optional wrapped drawable. The type decides how the wrapped drawable shares the
 * bounds: TYPE_OVERLAP lets the badge sit on top of it, TYPE_DEFAULT keeps a badge-wide strip free
 * on the right, and TYPE_CENTER frees a strip on both sides. setCount rebuilds the text layout
 * that both draw and getIntrinsicWidth size the badge from.
 */
package crystal.views;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.util.TypedValue;

import crystal.android.library.R;

public class CountDrawable extends Drawable {
	private int count = 0;

	private boolean showZero = false;

	private StaticLayout textLayout;	
	private Drawable countDrawable;
	private Drawable actualDrawable;

	private Rect rect;					
	private Rect bounds;				
	/**
	 * Static, so each constructor overwrites the value for every instance with 5 dp in its own
	 * display metrics.
	 */
	private static int PADDING = 5;			

	public static final int TYPE_OVERLAP = 0;
	public static final int TYPE_DEFAULT = 1;
	public static final int TYPE_CENTER = 2;

	private int type = TYPE_CENTER;

	private TextPaint textPaint;

	public CountDrawable(Resources res) {

		this(res, null);

	}

	public CountDrawable(Resources res, Drawable nextDrawable) {
		this.actualDrawable = nextDrawable;

		this.textPaint = new TextPaint();
		this.textPaint.setTextSize(TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 10, res.getDisplayMetrics()));

		this.textPaint.setColor(Color.WHITE);
		this.textPaint.setTypeface(Typeface.DEFAULT_BOLD);
		this.textPaint.setTextAlign(Paint.Align.CENTER);

		PADDING = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				5, res.getDisplayMetrics());

		this.countDrawable = res.getDrawable(R.drawable.count_drawable);

		refreshTextLayout();

		this.rect = new Rect();
		this.bounds = new Rect();
	}

	public CountDrawable(Resources res, int drawable) {
		this(res, res.getDrawable(drawable));
	}

	/**
	 * The layout is exactly as wide as the text, so its width and height give the badge size.
	 */
	private void refreshTextLayout() {
		String text = String.valueOf(count);

		int textWidth = (int) StaticLayout.getDesiredWidth(text, textPaint);

		this.textLayout = new StaticLayout(text, textPaint, textWidth,
				Layout.Alignment.ALIGN_CENTER, 1.0f, 1.0f, false);
	}

	@Override
	public void draw(Canvas canvas) {
		// The badge is a square of side max(text width, text height) plus padding on both sides;
		// text 12 by 14 px with 5 px padding gives 14 + 10 = 24 px.
		int widthToUse = textLayout.getWidth() > textLayout.getHeight() ? textLayout
				.getWidth() : textLayout.getHeight();

		// getBounds is narrowed in place for the wrapped drawable, so a copy is kept and restored
		// before the badge is placed.
		bounds.set(getBounds());
		
		if (this.type != TYPE_OVERLAP) {
			getBounds().right = getBounds().right - widthToUse - PADDING * 2;
			
			if (this.type == TYPE_CENTER)
				getBounds().left = getBounds().left + widthToUse + PADDING * 2;
		}

		if (actualDrawable != null) {
			actualDrawable.setBounds(getBounds());
			actualDrawable.draw(canvas);
		}
		
		getBounds().set(bounds);

		// Zero is hidden unless setShowZero(true) was called.
		if (count != 0 || this.showZero) {
			rect.left = 0;
			rect.top = 0;

			Log.v("CountDrawable", "Size : " + widthToUse);

			rect.right = widthToUse + PADDING * 2;
			rect.bottom = widthToUse + PADDING * 2;

			Log.v("CountDrawable", "Rect : " + rect.toString());
			
			int xPos = getBounds().right - rect.right;
			int yPos = getBounds().top;

			Log.v("CountDrawable", "Bounds : " + getBounds());
			Log.v("CountDrawable", "" + xPos + ", " + yPos);

			canvas.translate(xPos, yPos);

			countDrawable.setBounds(rect);
			countDrawable.draw(canvas);

			canvas.translate(-xPos, -yPos);

			// textPaint is centre-aligned, so x is the badge's middle; y adds half the spare
			// height plus the padding to centre the text vertically.
			xPos = getBounds().right - rect.right / 2;
			yPos = getBounds().top
					+ (widthToUse - textLayout.getHeight()) / 2 + PADDING;

			canvas.translate(xPos, yPos);
			textLayout.draw(canvas);
			canvas.translate(-xPos, -yPos);

		}

	}

	@Override
	public int getIntrinsicWidth() {
		// type doubles as the number of badge widths added (0, 1 or 2), matching the strips draw
		// cuts off; a 24 px badge on 48 px content with TYPE_CENTER gives 96. Without a wrapped
		// drawable the result is -1, meaning no intrinsic size.
		return this.actualDrawable == null ? -1 : (Math.max(textLayout
				.getWidth(), textLayout.getHeight())
				+ PADDING * 2)
				* type + actualDrawable.getIntrinsicWidth();
	}

	@Override
	public int getIntrinsicHeight() {
		return this.actualDrawable == null ? -1 : this.actualDrawable
				.getIntrinsicHeight();
	}

	public boolean isShowZero() {
		return showZero;
	}

	public void setShowZero(boolean showZero) {
		this.showZero = showZero;
		invalidateSelf();
	}

	public void setType(int type) {
		this.type = type;
		invalidateSelf();
	}

	public int getType() {
		return this.type;
	}

	/**
	 * Rebuilds the layout only when the value changes.
	 */
	public void setCount(int count) {
		if (count != this.count) {
			this.count = count;
			refreshTextLayout();
			invalidateSelf();
		}
	}

	public int getCount() {
		return this.count;
	}

	/**
	 * Alpha and colour filter reach only the wrapped drawable, never the badge.
	 */
	@Override
	public void setAlpha(int alpha) {
		if (actualDrawable != null)
			actualDrawable.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		if (actualDrawable != null)
			actualDrawable.setColorFilter(cf);
	}

	@Override
	public int getOpacity() {
		return actualDrawable != null ? actualDrawable.getOpacity() : PixelFormat.UNKNOWN;
	}

}
