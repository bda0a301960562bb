package crystal.util;

import android.text.InputType;
import android.text.Spanned;
import android.text.method.DigitsKeyListener;

/**
 * Money input: digits, at most one '.', and one leading '$', which is inserted automatically on
 * the first keystroke.
 */
public class AmountTextListener extends DigitsKeyListener {
	public static final char[] ACCEPTABLE = new char[] { '0', '1', '2', '3',
			'4', '5', '6', '7', '8', '9', '.', '$' };

	@Override
	public int getInputType() {
		return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
	}

	@Override
	protected char[] getAcceptedChars() {
		return ACCEPTABLE;
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end,
			Spanned dest, int dstart, int dend) {
		CharSequence newSource = super
				.filter(source, start, end, dest, dstart, dend);

		// super.filter returns null when it accepts the input unchanged.
		if (newSource == null)
			newSource = source;

		// Don't allow anything before the $
		if (newSource.length() > 0 && dstart == 0
				&& dest.toString().startsWith("$"))
			return "";

		// Don't allow $ duplicates
		if (newSource.toString().contains("$")
				&& dest.toString().startsWith("$")) {
			newSource = newSource.toString().replace("$", "");
		}

		// Keep a leading 0 when deleting the digit in front of the .
		if (newSource.length() == 0 && dstart == 1 && dend < dest.length()
				&& dest.charAt(dend) == '.')
			return "0";

		// If first character, add $
		if (source.length() > 0) {
			if (!(dest.toString().startsWith("$") || newSource.toString()
					.startsWith("$"))) {
				return "$" + newSource;
			}
		} else if (dstart == 0)
			return "$";

		// Don't allow more than 1 .
		if (newSource.toString().contains(".")) {
			if (dest.toString().contains("."))
				return "";

			int indexOfDot = newSource.toString().indexOf(".");
			int lastIndexOfDot = newSource.toString().lastIndexOf(".");

			// Pasted text with several dots is cut before its second '.': "1.2.3" becomes "1.2".
			if (indexOfDot != lastIndexOfDot) {
				return newSource.subSequence(0, newSource.toString().indexOf(
						".", indexOfDot + 1));
			}
			
			// A '.' typed right after '$' becomes "$0.".
			if(dstart == 1 && newSource.toString().startsWith("."))
				return '0' + newSource.toString();
		}

		// Returning null tells the framework to keep source as typed.
		if (newSource.equals(source)) // Same as input
			return null;
		else
			return newSource;
	}

}
