/*
 * Hooks MonthView calls while drawing each day cell: a true result from onPreDraw skips the
 * background, and one from onDrawDate skips the date number.
 */
package crystal.views;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;

import java.util.Date;

public interface OnCalendarDrawListener {
	
	public boolean onPreDraw(Canvas canvas,Drawable cellDrawable, Date date);
	public boolean onDrawDate(Canvas canvas,Drawable cellDrawable,  Date date,
			TextPaint textPaint, int x, int y);
	public void onDraw(Canvas canvas,Drawable cellDrawable, Date date);
	public void onPostDraw(Canvas canvas,Drawable cellDrawable, Date date);
}
