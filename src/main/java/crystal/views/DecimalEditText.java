/*
 * Edit text for decimal numbers. The constructor sets a decimal keyboard, installs the
 * digit-limiting filter from createListener and listens to its own focus; getValue parses the text
 * for callers.
 */
package crystal.views;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

/**
 * Number entry limited to maxIntDigits before the '.' and maxFractionDigits after it, through the
 * filter createListener gives. A '.' left at the end is dropped when the view loses focus.
 */
public class DecimalEditText extends EditText implements View.OnFocusChangeListener {
	/**
	 * These fields are read by createListener during construction, before a subclass's field
	 * initializers run. A subclass must change the limits by overriding createListener.
	 */
	protected int maxIntDigits = 10;
	protected int maxFractionDigits = 2;

	public DecimalEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Raw, so no digits key listener joins the filters and strips the formatting AmountEditText writes.
		setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		// Replaces any filters set from XML attributes, such as maxLength.
		setFilters(new InputFilter[] { createListener() });
		// A focus listener set later by a caller replaces this one and ends the trailing '.'
		// cleanup.
		setOnFocusChangeListener(this);
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		Editable text = getText();
		// Acts only on losing focus: "12." becomes "12", and a lone "." becomes empty.
		if (!hasFocus && text.length() > 0 && text.charAt(text.length() - 1) == '.')
			text.delete(text.length() - 1, text.length());
	}

	protected InputFilter createListener() {
		return new DecimalListener(maxIntDigits, maxFractionDigits);
	}

	/** The entered number; 0 when the text is empty or does not parse. */
	public double getValue() {
		try {
			// Parsing follows Java's number format, so "1,5" fails and gives 0, while "12." parses
			// as 12.
			return Double.parseDouble(getText().toString());
		} catch (NumberFormatException ex) {
			return 0d;
		}
	}
}
