/*
 * A multi-token auto-complete field that turns picked ChipEntry items into chips.
 * convertSelectionToString builds placeholder text that carries a ChipSpan, which draws a
 * ChipDrawable in place of the characters, and a ClickSpan. SpaceTokenizer splits tokens at
 * spaces. ChipDrawable fits the entry's text to MAX_WIDTH, which onMeasure keeps in step with the
 * view width, and rebuilds itself in draw when that width has changed. Tapping a chip asks
 * OnChipClick for menu items, and REMOVE_MENU deletes the chip. A spinner is shown while filtering
 * runs.
 */
package crystal.views;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import crystal.android.library.R;
import crystal.util.ChipEntry;
import crystal.util.DialogHelper;
import crystal.util.ScreenHelper;

import java.util.ArrayList;
import java.util.Random;

public class ProgressChipAutoCompleteView extends MultiAutoCompleteTextView {
	private ProgressDrawable progress;
	private TextPaint textPaint;
	/**
	 * Pixels per dp, for example 2.0 on a density-2 screen; every size below is scaled by it.
	 */
	private float ONE_DP;
	/**
	 * Widest a chip's text may be, in pixels. It starts as the screen width minus 120 dp and is
	 * replaced in onMeasure.
	 */
	private int MAX_WIDTH;
	/**
	 * MenuItem does not override equals, so only this exact instance triggers removal.
	 */
	public static final MenuItem REMOVE_MENU = new MenuItem(0, "Remove");
	private Random generator;
	private Drawable background;
	private BitmapDrawable closeButton;
	
	private OnChipClick onChipClick;
	public ProgressChipAutoCompleteView(Context context, AttributeSet attrs) {
		super(context, attrs);
		progress = new ProgressDrawable(context.getResources());
		textPaint = new TextPaint();
		ONE_DP = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, this.getResources().getDisplayMetrics());
		MAX_WIDTH = (int) (ScreenHelper.getDisplayMetrics(context).widthPixels - ONE_DP*120);
		textPaint.setTextSize(ONE_DP*15);
		setTokenizer(new SpaceTokenizer());
		setSaveEnabled(false);
		generator = new Random();
		// Without a link movement method, taps would not reach the ClickSpan's onClick.
		setMovementMethod(LinkMovementMethod.getInstance());
		background = getResources().getDrawable(R.drawable.chip_background);
		closeButton = (BitmapDrawable) getResources().getDrawable(R.drawable.chip_delete);
		closeButton.setBounds(0, 0, closeButton.getIntrinsicWidth(), closeButton.getIntrinsicHeight());
	}
	
	@Override
	protected CharSequence convertSelectionToString(Object selectedItem) {
		CharSequence text = null;
		if (selectedItem instanceof ChipEntry) {
			SpannableStringBuilder result = (SpannableStringBuilder) (text = new SpannableStringBuilder());
			ChipEntry entry = (ChipEntry) selectedItem;
			// The placeholder characters are never seen, because the ChipSpan draws over the whole
			// range they occupy.
			CharSequence label = "ChipEntry";
			result.append(label);
			ChipSpan span = new ChipSpan(entry);
			result.setSpan(span, 0, result.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			// Both spans cover the same range. The ClickSpan keeps the ChipSpan so it can later
			// find and delete it.
			result.setSpan(new ClickSpan(span), 0, result.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		} else {
			text = super.convertSelectionToString(selectedItem);
		}
		return text;
	}
	
	public void setOnChipClick(OnChipClick onChipClick) {
		this.onChipClick = onChipClick;
	}

	public OnChipClick getOnChipClick() {
		return onChipClick;
	}

	private class ClickSpan extends ClickableSpan {
		private ChipSpan entry;
		public ClickSpan(ChipSpan entry) {
			this.entry = entry;
		}
		@Override
		public void onClick(View widget) {
			clearFocus();
			if (onChipClick != null) {
				ArrayList<String> options = new ArrayList<String>();
				final MenuItem[] menus;
				if (onChipClick != null) {
					menus = onChipClick.onCreateMenu(entry.getChipEntry());
					if (menus != null) {
						for (MenuItem item: menus) {
							options.add(item.name);
						}
					}
				} else {
					menus = null;
				}
				// When the listener returns null or no items, a tap does nothing.
				if (options.size() != 0) {
					// A single non-remove option is applied directly without showing a dialog
					if (menus == null || menus.length != 1 || onChipClick == null || menus[0].equals(REMOVE_MENU)) {
						DialogHelper.showOptions(getContext(), null, options.toArray(new String[options.size()]), new DialogInterface.OnClickListener() {
						
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (menus != null) {
									// which indexes options, and options were filled from menus in
									// the same order, so it also indexes menus.
									MenuItem menu = menus[which];
									if (menu.equals(REMOVE_MENU)) {
										remove();
									} else if (onChipClick != null) {
										onChipClick.onMenuSelected(menu, entry.getChipEntry());
									}
								}
							}
						});
					} else {
						// Reached only for exactly one item that is not REMOVE_MENU.
						onChipClick.onMenuSelected(menus[0], entry.getChipEntry());
					}
				}
			}
		}
		
		protected void remove() {
			removeChip(entry);
		}
	}
	/**
	 * onCreateMenu may return null for no menu. Selections other than REMOVE_MENU are passed to
	 * onMenuSelected.
	 */
	public static interface OnChipClick {
		MenuItem[] onCreateMenu(ChipEntry entry);
		void onMenuSelected(MenuItem item, ChipEntry entry);
	}
	
	public static class MenuItem {
		private int resId;
		private String name;
		public MenuItem(int resId, String name) {
			this.resId = resId;
			this.name = name;
		}
		public int getResId() {
			return resId;
		}
		public String getName() {
			return name;
		}
	}
	public class SpaceTokenizer implements MultiAutoCompleteTextView.Tokenizer {
		
		/**
		 * Walks back to just after the previous space, then skips spaces up to the cursor. For "ab
		 * cd" with the cursor at 5, i stops at 3.
		 */
		public int findTokenStart(CharSequence text, int cursor) {
			
			int i = cursor;
			
			while (i > 0 && text.charAt(i - 1) != ' ') {
				i--;
			}
			while (i < cursor && text.charAt(i) == ' ') {
				i++;
			}
			
			return i;
		}
		
		/**
		 * Returns the first space at or after the cursor, or the text length if there is none.
		 */
		public int findTokenEnd(CharSequence text, int cursor) {
			int i = cursor;
			int len = text.length();
			
			while (i < len) {
				if (text.charAt(i) == ' ') {
					return i;
				} else {
					i++;
				}
			}
			
			return len;
		}
		
		public CharSequence terminateToken(CharSequence text) {
			int i = text.length();
			
			// The loop stops at index 0 or before a non-space character, so the check below is
			// false and a space is always appended.
			while (i > 0 && text.charAt(i - 1) == ' ') {
				i--;
			}
			
			if (i > 0 && text.charAt(i - 1) == ' ') {
				return text;
			} else {
				if (text instanceof Spanned) {
					SpannableString sp = new SpannableString(text + " ");
					// Copying the spans keeps the ChipSpan and ClickSpan on the terminated token
					// at the same offsets.
					TextUtils.copySpansFrom((Spanned) text, 0, text.length(), Object.class, sp, 0);
					return sp;
				} else {
					return text + " ";
				}
			}
		}
	}
	
	private boolean shown = false;
	@Override
	public void onFilterComplete(int count) {
		super.onFilterComplete(count);
		shown = false;
		progress.stop();
		setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
	}
	
	@Override
	protected void performFiltering(CharSequence text, int keyCode) {
		// Shown before the superclass starts the filter and removed in onFilterComplete.
		setCompoundDrawablesWithIntrinsicBounds(null, null, progress, null);
		shown = true;
		progress.start();
		super.performFiltering(text, keyCode);
	}
	
	/**
	 * Rebuilds every chip's text layout and image from its entry.
	 */
	public void refreshChips() {
		if (getText() != null) {
			ChipSpan[] spans = getText().getSpans(0, getText().length(), ChipSpan.class);
			for (ChipSpan span: spans) {
				ChipDrawable drawable = span.getDrawable();
				drawable.refreshText();
			}
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// For example, a measured width of 600 px, ONE_DP of 2 and 10 px padding on each side give
		// 600 - 96 - 20 = 484.
		int maxWidth = (int) (this.getMeasuredWidth() - ONE_DP*48) - getPaddingLeft() - getPaddingRight();
		if (maxWidth != MAX_WIDTH) {
			// Each ChipDrawable compares its currentMax against this value when it draws.
			MAX_WIDTH = maxWidth;
		}
	}
	
	@SuppressWarnings("unchecked")
	public <T extends ChipEntry> ArrayList<T> getChips() {
		ChipSpan[] spans = getText().getSpans(0, getText().length(), ChipSpan.class);
		ArrayList<ChipEntry> result = new ArrayList<ChipEntry>();
		for (ChipSpan span: spans) {
			result.add(span.getChipEntry());
		}
		return (ArrayList<T>) result;
	}
	
	private class ChipSpan extends ImageSpan {
		private ChipEntry chipEntry;

		public ChipSpan(ChipEntry entry) {
			// ImageSpan sizes itself from the drawable's bounds, which ChipDrawable sets in
			// calcSize.
			super(new ChipDrawable(entry));
			this.chipEntry = entry;
		}
		
		public ChipEntry getChipEntry() {
			return chipEntry;
		}
		
		@Override
		public ChipDrawable getDrawable() {
			return (ChipDrawable) super.getDrawable();
		}
	}
	
	@Override
	public void setText(CharSequence text, TextView.BufferType type) {
		super.setText(text, type);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}
	
	/**
	 * If the span is not in the text, its start and end are -1, so the space loop and the delete
	 * are both skipped. For a chip spanning 0..9 followed by two spaces, the deleted range is
	 * 0..11.
	 */
	void removeChip(ChipSpan span) {
		Spannable spannable = getSpannable();
        int spanStart = spannable.getSpanStart(span);
        int spanEnd = spannable.getSpanEnd(span);
        final Editable text = getText();
        
        // Also remove the spaces following the chip
        while (spanEnd >=0 && spanEnd < text.length() 
                && text.charAt(spanEnd) == ' ') {
            spanEnd++;
        }
        
        // The span is detached before its characters are deleted.
        spannable.removeSpan(span);
        if (spanStart >= 0 && spanEnd > 0) 
            text.delete(spanStart, spanEnd);
    }
    
    private Spannable getSpannable() {
        return getText();
        
    }
    
    private class ChipDrawable extends Drawable {
    	private StaticLayout textLayout;
    	public CharSequence text;
    	private ChipEntry entry;
    	private ChipEntry.Image image;
    	/**
    	 * The MAX_WIDTH the current layout was built for.
    	 */
    	public int currentMax;
    	
    	public ChipDrawable(ChipEntry entry) {
    		this.entry = entry;
    		refreshText();
    	}
    	
    	public void refreshText() {
    		// A bitmap icon is preferred over a resource id. The result is stored on the Image, so
    		// it is loaded once, and a failed load leaves no image to draw.
    		image = entry.getPhoto(getResources());
    		if (image != null && image.drawable == null) {
    			if (image.icon != null) {
            		image.drawable = new BitmapDrawable(getResources(),
							image.icon);
    			} else if (image.resId != 0){
    				try {
    					image.drawable = getResources().getDrawable(image.resId);
    				} catch (Exception e) {
    					
    				}
    			}
    		}
    		currentMax = MAX_WIDTH;
    		this.text = entry.getText();
    		// The text width is rounded up and capped. A desired width of 300.2 px becomes 301,
    		// and with MAX_WIDTH at 250 it becomes 250 with a middle ellipsis.
    		int width = (int) Math.ceil(Layout.getDesiredWidth(text, textPaint));
    		if (width > MAX_WIDTH) {
    			width = MAX_WIDTH;
    		}
    		CharSequence text = TextUtils.ellipsize(this.text, textPaint, width, TextUtils.TruncateAt.MIDDLE);
    		textLayout = new StaticLayout(text, textPaint, width, Layout.Alignment.ALIGN_CENTER, 1.0f, 1.0f, false);
    		calcSize();
    	}
    	
    	private void calcSize() {
    		// The chip's bounds, and through ImageSpan its size in the text, follow the new
    		// layout.
    		setBounds(0, 0, getIntrinsicWidth(), getIntrinsicHeight());
    	}
    	
		@Override
		public void draw(Canvas canvas) {
			// The available width changed since the layout was built
			if (currentMax != MAX_WIDTH) {
				refreshText();
				// The chip's size may have changed, so a layout pass is posted to run after this
				// draw.
				post(new Runnable() {
					
					@Override
					public void run() {
						requestLayout();
					}
				});
			}
			background.setBounds(getBounds());
			background.draw(canvas);
			canvas.save();
			// A 5 dp inset on the left and top, which matches the 10 dp added to the height.
			canvas.translate(ONE_DP*5, ONE_DP*5);
			textLayout.draw(canvas);
			canvas.restore();
			// The image starts 15 dp past the text, the same gap that getIntrinsicWidth reserves.
			int left = (int) (textLayout.getWidth() + ONE_DP*15);
			int height = textLayout.getHeight();
			if (image != null && image.drawable != null) {
				image.drawable.setBounds(left, 0, getBounds().right, getBounds().bottom);
				image.drawable.draw(canvas);
			}
		}

		@Override
		public void setAlpha(int alpha) {
			
		}

		@Override
		public void setColorFilter(ColorFilter cf) {
			
		}

		@Override
		public int getOpacity() {
			return PixelFormat.UNKNOWN;
		}
		
		@Override
		public boolean setState(int[] stateSet) {
			return super.setState(stateSet);
		}
		
		@Override
		public int getIntrinsicHeight() {
			return (int) (textLayout.getHeight() + ONE_DP*10);
		}
		
		@Override
		public int getIntrinsicWidth() {
			// The image slot is square, as wide as the chip is tall. With text 100x40 px and
			// ONE_DP of 2, the height is 60 and the width is 100 + 30 + 60 = 190, so the image
			// spans 130 to 190.
			int width = 0;
			if (image != null && image.drawable != null) {
				width = getIntrinsicHeight();
			}
			return (int) (textLayout.getWidth() + ONE_DP*15 + width);
		}
    	
    }
	
	/**
	 * Renders a chip offscreen at its intrinsic size. A new drawable's currentMax already equals
	 * MAX_WIDTH, so draw does not rebuild it or post a layout.
	 */
	public Bitmap buildBitmap(ChipEntry entry) {
		ChipDrawable drawable = new ChipDrawable(entry);
		Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.TRANSPARENT);
		drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}
	
	public void addItem(ChipEntry entry) {
		CharSequence text = convertSelectionToString(entry);
		// Appends the chip and a separating space directly, without going through the tokenizer.
		getText().append(text).append(' ');
	}
}
