/*
 * An auto-complete text field that shows a spinning ProgressDrawable at its right edge while a
 * filter runs. performFiltering installs and starts the spinner, and onFilterComplete stops and
 * removes it. The threshold is cached so that a threshold of 0 lets empty text pass
 * enoughToFilter.
 */
package crystal.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

public class ProgressAutoCompleteTextView extends AutoCompleteTextView {
	private ProgressDrawable progress;
	private boolean shown = false;
	public ProgressAutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		progress = new ProgressDrawable(context.getResources());
	}
	
	@Override
	public void onFilterComplete(int count) {
		super.onFilterComplete(count);
		// Called after the superclass has handled the results, so the spinner lasts exactly as
		// long as the filter.
		hideProgress();
	}
	
	public void hideProgress() {
		shown = false;
		// Stopped while still the view's drawable, so its pending tick can be unscheduled.
		progress.stop();
		setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
	}
	
	@Override
	protected void performFiltering(CharSequence text, int keyCode) {
		// The spinner is installed before the superclass call that starts the filter.
		showProgress();
		super.performFiltering(text, keyCode);
	}
	
	public void showProgress() {
		setCompoundDrawablesWithIntrinsicBounds(null, null, progress, null);
		shown = true;
		progress.start();
	}
	
	@Override
	public void setText(CharSequence text, TextView.BufferType type) {
		super.setText(text, type);
	}
	
	/**
	 * -1 means not yet read; the first getThreshold call then copies the superclass value.
	 */
	private int threshold = -1;

	@Override
	public void setThreshold(int value) {
		threshold = value;
		super.setThreshold(value);
	}
	
	@Override
	public int getThreshold() {
		if (threshold == -1) {
			threshold = super.getThreshold();
		}
		return threshold;
	}
	
	@Override
	public boolean enoughToFilter() {
		// With threshold 0 and empty text, 0 >= 0 is true; with threshold 2, two characters are
		// needed.
		return getText().length() >= getThreshold();
	}
	
	@Override
	protected void onFocusChanged(boolean focused, int direction,
			Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		// Only when focus is gained with a zero threshold and an empty field is the empty text set
		// again.
		if (focused && getThreshold() == 0 && getText().length() == 0) {
			setText("");
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}
}
