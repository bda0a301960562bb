/*
 * Shared constants and formatting helpers: status strings, date formats, and number formats set up
 * once in the static block, plus money formatting that writes either a currency symbol or, for
 * INR, a rupee prefix that can be drawn with a custom font. getRupeeFont loads that font lazily
 * into a static field that getRupeeAmount and RupeeFontSpan both read, so the font path is used
 * only after getRupeeFont has succeeded. Currency lists are built from Currency.getAllCurrencies
 * and sorted by country name.
 */
package crystal.util;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Comparator;
import java.util.Locale;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class Constants {

	public static final String DATE_FORMAT_PATTERN = "dd/MM/yyyy";
	public static final String DD_MM_YYYY_HH_MM_SS_SSS_A = "dd/MM/yyyy hh:mm:ss.SSS a";
	public static final String MESSAGE = "Message";
	public static final String SYNC_DATE = "SyncDate";
	public static final String SUCCESSFUL = "Successful";
	public static final String SESSION_EXPIRED = "Session Expired";
	public static final String UNABLE_TO_PROCESS = "Unable to Process Request";

	/**
	 * SimpleDateFormat keeps mutable state, and each of these instances is shared by every caller
	 * in the app.
	 */
	public static final SimpleDateFormat MMM_DD_YYYY = new SimpleDateFormat(
			"MMM dd, yyyy");
	public static final SimpleDateFormat HH_MM_24_HOURS = new SimpleDateFormat(
			"HH:mm");

	public static final SimpleDateFormat HH_MM_12_HOURS = new SimpleDateFormat(
			"hh:mm a");
	public static final SimpleDateFormat MMM_DD_YYYY_HH_MM_12_HOURS = new SimpleDateFormat(
			"MMM dd, yyyy hh:mm a");
	public static final SimpleDateFormat DD_MM_YYYY_HH_MM_12_HOURS = new SimpleDateFormat(
			"dd/MM/yyyy hh:mm a");
	public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(
			DATE_FORMAT_PATTERN);
	public static final SimpleDateFormat FULL_DATE_TIME_FORMAT = new SimpleDateFormat(
			"dd/MM/yyyy hh:mm:ss.SSS a");
	public static final NumberFormat TWO_DIGIT_FORMAT = NumberFormat.getIntegerInstance();
	public static final NumberFormat AMOUNT_FORMAT = NumberFormat.getNumberInstance();
	
	static {
		// At least two integer digits and no grouping, so 7 formats as "07". Amounts always get
		// exactly two decimals with grouping, so 1234.5 becomes "1,234.50" in an English default
		// locale.
		TWO_DIGIT_FORMAT.setMinimumIntegerDigits(2);
		TWO_DIGIT_FORMAT.setGroupingUsed(false);
		
		AMOUNT_FORMAT.setMinimumFractionDigits(2);
		AMOUNT_FORMAT.setMaximumFractionDigits(2);
		AMOUNT_FORMAT.setGroupingUsed(true);
	}
	
	public static Currency CurrentCurrency = Currency.getInstance("IN");
	public static CharSequence getAmountFormatted(double amount) {
		return getAmountFormatted(amount, true);
	}
	public static CharSequence getAmountFormatted(double amount, boolean useFont) {
		return getAmountFormatted(CurrentCurrency, amount, useFont);
	}
	public static CharSequence getAmountFormatted(Currency currency, double amount, boolean useFont) {
		if(currency.getCurrencyCode().equalsIgnoreCase("INR")) {
			return getRupeeAmount(amount, useFont);
		} else {
			// A one-character symbol is joined directly, as in "$5.00", while a longer symbol is
			// followed by a space.
			return currency.getSymbol() + (currency.getSymbol().length() > 1 ? " " : "") + AMOUNT_FORMAT.format(amount);
		}
	}
	
	public static CharSequence getRupeeAmount(double amount, boolean useFont) {
		CharSequence value;
		
		String rupees = AMOUNT_FORMAT.format(amount);
		
		if(!useFont) {
			value = "Rs." + rupees;
		} else {
			SpannableStringBuilder builder = new SpannableStringBuilder();
			value = builder;
			if(rupeeFont == null) {
				builder.append("Rs.");
			} else {
				// The single character at index 0 carries a RupeeFontSpan, which draws it with the
				// loaded font.
				builder.append("`");
				builder.setSpan(new RupeeFontSpan(), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			builder.append(rupees);
		}
		
		return value;
	}
	
	private static Typeface rupeeFont;
	public static Typeface getRupeeFont(Context context) {
        if(rupeeFont == null) {
        	try {
        		// A failed load is swallowed and leaves the field null, so the next call tries
        		// again and callers must handle a null result.
        		rupeeFont = Typeface.createFromAsset(context.getAssets(), "rupee_font.ttf");
        	} catch(Exception ex) {}
        }
        
        return rupeeFont;
	}
	
	public static Locale getLocaleFromString(String localeName) {
		// A limit of 3 keeps any further underscores in the variant: "en" gives a language only,
		// "en_US" adds the country, and "a_b_c_d" gets the variant "c_d".
		String[] localeParts = localeName.split("_", 3); // Split at "_"
		return localeParts.length == 1 ? new Locale(localeParts[0]) : (localeParts.length == 2 ? new Locale(
			localeParts[0], localeParts[1]) : new Locale(localeParts[0], localeParts[1], localeParts[2]));
	}
	
	public static CharSequence[] getCountryCodes(Collection<Currency> availCurrency) {
		CharSequence[] codes = new CharSequence[availCurrency.size()];
		
		int i = 0;
		for(Currency curr : availCurrency) {
			// Entries follow the collection's iteration order, so passing the same collection here
			// and to getCountryName gives parallel arrays.
			codes[i++] = curr.getKey();
		}
		
		return codes;
	}

	public static CharSequence[] getCountryName(Collection<Currency> availCurrency) {
		CharSequence[] codes = new CharSequence[availCurrency.size()];
		
		int i = 0;
		for(Currency curr : availCurrency) {
			codes[i++] = curr.getCountryName() + " (" + curr.getCurrencyCode() + ")";
		}
		
		return codes;
	}

	public static Set<Currency> getAvailableCurrency() {
		SortedSet<Currency> availCurrency = new TreeSet<Currency>(new Comparator<Currency>() {
			
			@Override
			public int compare(Currency lhs, Currency rhs) {
				// The TreeSet treats equal country names as duplicates, so only the first currency
				// seen for each country name is kept.
				return lhs.getCountryName().compareTo(rhs.getCountryName());
			}
		});
		
		for(Currency curr : Currency.getAllCurrencies()) {
			availCurrency.add(curr);
		}
		
		return availCurrency;
	}
	
	public static class RupeeFontSpan extends TypefaceSpan {

		public RupeeFontSpan() {
			// "sans-serif" is the family used while rupeeFont has not been loaded.
			super("sans-serif");
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			if (rupeeFont != null) {
				applyCustomTypeFace(ds, rupeeFont);
			} else {
				super.updateDrawState(ds);
			}
		}

		@Override
		public void updateMeasureState(TextPaint paint) {
			if (rupeeFont != null) {
				applyCustomTypeFace(paint, rupeeFont);
			} else {
				super.updateMeasureState(paint);
			}
		}

		private static void applyCustomTypeFace(Paint paint, Typeface tf) {
			int oldStyle;

			Typeface old = paint.getTypeface();
			if (old == null) {
				oldStyle = 0;
			} else {
				oldStyle = old.getStyle();
			}

			// Style bits set in the old typeface but missing from the new one are simulated: an
			// old bold italic style with a plain font gives fake bold plus a -0.25 skew.
			int fake = oldStyle & ~tf.getStyle();

			if ((fake & Typeface.BOLD) != 0) {
				paint.setFakeBoldText(true);
			}

			if ((fake & Typeface.ITALIC) != 0) {
				paint.setTextSkewX(-0.25f);
			}

			paint.setTypeface(tf);
		}
	}

}
