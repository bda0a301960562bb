/*
 * Edit box for money amounts that rewrites its text after every change into the form
 * Constants.getAmountFormatted gives for the view's currency. The internal flag is shared by the
 * text watcher, the input filter and setCurrency. While it is set, the filter passes text through
 * and the watcher does nothing, so the view's own rewrites are neither re-entered nor rejected by
 * the decimal limits. Reading the value strips every character but digits and dots before parsing.
 */
package crystal.views;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;

import crystal.util.Constants;
import crystal.util.Currency;

public class AmountEditText extends DecimalEditText implements View.OnFocusChangeListener {

	private Currency	currency;
	/**
	 * Set only around the view's own text replacements.
	 */
	private boolean	internal	= false;

	public class AmountListener extends DecimalListener{

		public AmountListener(int maxIntDigits, int maxFractionDigits) {
			super(maxIntDigits, maxFractionDigits);
		}
		
		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			// During an internal rewrite, the formatted text, with its separators and symbols, is
			// accepted as is instead of passing DecimalListener's digit limits.
			if(internal)
				return source;
			else
				return super.filter(source, start, end, dest, dstart, dend);
		}
		
	}
	
	public class AmountTextWatcher implements TextWatcher {

		@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {	}
		@Override public void onTextChanged(CharSequence s, int start, int before, int count) {	}

		@Override
		public void afterTextChanged(Editable s) {
			if(internal)
				return;
			
			// s.replace fires afterTextChanged again; the flag makes that nested call return at
			// once instead of looping.
			internal=true;

			CharSequence formattedText=getFormattedText(s);
			
			s.replace(0, s.length(), formattedText);

			internal=false;
		}
	}
	
	public AmountEditText(Context context, AttributeSet attrs) {
		super(context, attrs);

		initCurrency();

		addTextChangedListener(new AmountTextWatcher());
	}
	
	public Currency getCurrency() {
		return currency;
	}

	public void setCurrency(Currency currency) {
		this.currency=currency;

		// update the current text to match the new currency
		internal=true;
		
		// Reformats the existing text with the new currency, under the flag so the filter and
		// watcher leave it alone.
		setText(getFormattedText(getText()));
		
		internal=false;
	}
	
	@Override
	protected InputFilter createListener() {
		
		// use the amount listener
		initCurrency();
		
		// initCurrency is called here too, so the currency is set whenever the filter is built.
		return new AmountListener(maxIntDigits, maxFractionDigits);
	}

	public void initCurrency(){
		// initialize the display params for current currency
		Constants.getRupeeFont(getContext());
		
		// Fills in the default only when unset, so a currency given through setCurrency is kept.
		if(currency==null)
			this.currency=Constants.CurrentCurrency;	
	}	
	
	@Override
	public double getValue(){
		
		double value=0d;
		
		try{
			// Example: "1,234.50" becomes "1234.50" and then 1234.5. Empty or unparseable text,
			// such as "1.2.3", throws inside the try and gives 0.
			value=Double.valueOf(this.getText().toString().replaceAll("[^0-9\\.]",""));
		}
		catch(Exception ex){ }

		return value;
	}

	public double getAmount() {
		return getValue();
	}
	
	/**
	 * Keeps the formatted amount only up to its first dot and appends the user's own text from the
	 * dot on. A partly typed fraction such as "12." or "12.5" is therefore not padded or rounded.
	 * Text that does not parse is returned unchanged.
	 */
	private CharSequence getFormattedText(Spannable text){
		
		String amountString=text.toString().replaceAll("[^0-9\\.]","");

		double value;
		
		
		String textAfterDot="";
		
		int indexOfDot=amountString.indexOf(".");
		
		// The kept tail includes the dot itself, so "12." still ends in a dot after formatting.
		if(indexOfDot>=0)
			textAfterDot=amountString.substring(indexOfDot);
				
		try{
			value=Double.parseDouble(amountString);
		}
		catch(Exception ex){
			
			return text;
		}
		
		CharSequence amount=Constants.getAmountFormatted(currency, value, true);
		
		indexOfDot=amount.toString().indexOf(".");
		
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		
		ssb.append(amount, 0, indexOfDot);
		
		if(textAfterDot.length()>0){
			
			ssb.append(textAfterDot);
		}

		return ssb;
	}
}
