/*
 * Lays out an icon and a text label side by side or stacked, as a clickable LinearLayout. The
 * constructor reads the text, icon, icon position and optional maximum width and height from XML
 * attributes, then refreshViews orders the two children and sets the orientation for the chosen
 * position. onMeasure shrinks the view to those maximums when its natural size exceeds them.
 * setPosition rebuilds the children, while setText and setIcon update them in place.
 */
package crystal.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import crystal.android.library.R;

public class IconTextButton extends LinearLayout{

	private String mText = "Button";
	private Drawable mIcon;
	private Position mPosition = Position.LEFT;
	private TextView textView;
	private ImageView imageIcon;
	/**
	 * A value of -1 means no cap, because onMeasure acts only on positive values; the attribute
	 * defaults are -1 too.
	 */
	private float maxWidth = -1;
	private float maxHeight = -1;
	
	public static enum Position {
		LEFT, RIGHT, TOP, BOTTOM;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Measures naturally first and, if a cap is exceeded, measures again with both sizes
		// EXACTLY. Example: maxWidth 100 and a natural size of 140 by 48 give a second pass at
		// exactly 100 by 48.
		if(maxWidth > 0 || maxHeight > 0){
			int requiredWidth = getMeasuredWidth();
			int requiredHeight = getMeasuredHeight();
			int changeWidth = requiredWidth;
			int changeHeight = requiredHeight;
			if(maxWidth > 0 && requiredWidth > maxWidth){
				changeWidth = (int) maxWidth;
			}
			if(maxHeight > 0 && requiredHeight > maxHeight){
				changeHeight = (int) maxHeight;
			}
			if(changeWidth != requiredWidth || changeHeight != requiredHeight){
				widthMeasureSpec = MeasureSpec.makeMeasureSpec(changeWidth, MeasureSpec.EXACTLY);
				heightMeasureSpec = MeasureSpec.makeMeasureSpec(changeHeight, MeasureSpec.EXACTLY);
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
	}

	public IconTextButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public IconTextButton(Context context, AttributeSet attrs, int defStyle) {
		super(context,attrs);
		this.textView = new TextView(context);
		this.imageIcon = new ImageView(context);
		this.mText = "IconText";
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs,
					R.styleable.IconTextButton);
			// Attributes are read by index into the IconTextButton styleable: 0 icon, 1 position,
			// 2 max height, 3 max width, 4 text.
			mText = a.getString(4);
			mIcon = a.getDrawable(0);
			maxHeight = a.getDimension(2, -1);
			maxWidth = a.getDimension(3, -1);
			int position = a.getInt(1, 0);
			// Values 0 to 3 map to LEFT, RIGHT, TOP and BOTTOM; any other value keeps LEFT.
			switch (position) {
			case 0:
				mPosition = Position.LEFT;
				break;
			case 1:
				mPosition = Position.RIGHT;
				break;
			case 2:
				mPosition = Position.TOP;
				break;
			case 3:
				mPosition = Position.BOTTOM;
				break;
			}
			// Returns the TypedArray to the framework for reuse, so it must not be read after this
			// call.
			a.recycle();
		}
		this.setClickable(true);
		this.textView.setText(mText);
		if (mIcon != null) {
			this.imageIcon.setImageDrawable(mIcon);
		}

		LayoutParams iconParam = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		// The icon takes weight 1 and the text 0, so spare space along the orientation goes to the
		// icon, which FIT_CENTER scales into it.
		iconParam.weight = 1;
		LayoutParams textParam = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		textParam.weight = 0;

		this.imageIcon.setLayoutParams(iconParam);
		this.textView.setLayoutParams(textParam);
		this.imageIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);

		this.refreshViews();
	}

	private void refreshViews() {
		// Both children are removed first so that repeated calls, such as from setPosition, re-add
		// them in the new order instead of failing because they already have a parent.
		this.removeAllViews();
		// LEFT and TOP add the icon before the text, while RIGHT and BOTTOM add the text first.
		// LEFT and RIGHT lay out horizontally and centre vertically; TOP and BOTTOM stack
		// vertically and centre horizontally.
		if (mPosition == Position.LEFT || mPosition == Position.TOP) {
			if (mPosition == Position.LEFT) {
				this.setOrientation(HORIZONTAL);
				this.setGravity(Gravity.CENTER_VERTICAL);
				textView.setGravity(Gravity.CENTER_VERTICAL);
			} else {
				this.setOrientation(VERTICAL);
				this.setGravity(Gravity.CENTER_HORIZONTAL);
				textView.setGravity(Gravity.CENTER_HORIZONTAL);
			}
			this.addView(imageIcon);
			this.addView(textView);
		} else {
			if (mPosition == Position.RIGHT) {
				this.setOrientation(HORIZONTAL);
				this.setGravity(Gravity.CENTER_VERTICAL);
				textView.setGravity(Gravity.CENTER_VERTICAL);
			} else {
				this.setOrientation(VERTICAL);
				this.setGravity(Gravity.CENTER_HORIZONTAL);
				textView.setGravity(Gravity.CENTER_HORIZONTAL);
			}
			this.addView(textView);
			this.addView(imageIcon);
		}
	}
	
	public String getText() {
		return mText;
	}

	public void setText(String mText) {
		this.mText = mText;
		this.textView.setText(this.mText);
	}

	public Drawable getIcon() {
		return mIcon;
	}

	public void setIcon(Drawable mIcon) {
		this.mIcon = mIcon;
		this.imageIcon.setImageDrawable(this.mIcon);
	}

	/**
	 * Loads the drawable from this view's resources and stores it as the icon, as
	 * setIcon(Drawable) does.
	 */
	public void setIcon(int resource){
		this.mIcon = getContext().getResources().getDrawable(resource);
		this.imageIcon.setImageDrawable(this.mIcon);
	}
	
	public Position getPosition() {
		return mPosition;
	}

	public void setPosition(Position mPosition) {
		this.mPosition = mPosition;
		refreshViews();
	}
}
