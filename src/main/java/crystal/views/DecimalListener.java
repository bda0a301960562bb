/*
 * Key listener for decimal fields. The platform digits filter first trims the typed text. The text
 * is then rebuilt as it would read after the edit, and the edit is refused if either side of the
 * point would hold too many digits.
 */
package crystal.views;

import android.text.Spanned;
import android.text.method.DigitsKeyListener;

/**
 * Decimal input: digits and at most one '.', with at most maxIntDigits digits before the '.' and
 * maxFractionDigits after it. Other characters already in the text (symbols, separators) are not
 * counted.
 */
public class DecimalListener extends DigitsKeyListener {
	private final int maxIntDigits, maxFractionDigits;

	public DecimalListener(int maxIntDigits, int maxFractionDigits) {
		super(false, true);
		this.maxIntDigits = maxIntDigits;
		this.maxFractionDigits = maxFractionDigits;
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end,
			Spanned dest, int dstart, int dend) {
		CharSequence newSource = super.filter(source, start, end, dest, dstart, dend);

		// super.filter returns null when it accepts the input unchanged.
		CharSequence kept = newSource == null ? source.subSequence(start, end) : newSource;

		// Example with limits 3 and 2: the text "12.3" with "45" typed at the end gives "12.345".
		// The dot is at index 2, which means 2 integer digits and 3 fraction digits, so the edit
		// is refused.
		String result = (dest.subSequence(0, dstart).toString() + kept
				+ dest.subSequence(dend, dest.length())).replaceAll("[^0-9\\.]", "");
		int dot = result.indexOf('.');
		int intDigits = dot < 0 ? result.length() : dot;
		int fractionDigits = dot < 0 ? 0 : result.length() - dot - 1;

		// Too many digits on either side: the input is dropped.
		if (intDigits > maxIntDigits || fractionDigits > maxFractionDigits)
			return "";

		// Returning the super result keeps its null meaning, so an accepted edit goes in exactly
		// as typed.
		return newSource;
	}
}
