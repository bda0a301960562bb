/*
 * ViewGroup that lays its visible children out in a grid of equal cells and draws a line of mWidth
 * pixels between and around them. Column and row counts come from the XML attributes. When these
 * are unset, columns = ceil(sqrt(visible)) and rows = ceil(visible / columns). onMeasure sets
 * totalColumns and totalRows, onLayout uses them to place children row by row and recomputes the
 * cell size, and onDraw places lines from that cell size, so the three depend on that call order.
 * The view always takes the full sizes from its measure specs.
 */
package crystal.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import crystal.android.library.R;

@Deprecated
public class BorderTableView extends ViewGroup {

	/**
	 * Briefly hold the largest child size during measuring, then the cell size. onDraw reads the
	 * value last set by onLayout.
	 */
	private int					mMaxChildWidth;
	private int					mMaxChildHeight;
	private int visibleChilds;
	private int	totalColumns;
	private int totalRows;
	
	/**
	 * -1 means the count was not given and is computed from the visible children. A colour of 0
	 * means the default.
	 */
	int mColumnCount=-1, mRowCount=-1, mColor=0;
	float mWidth=-1;
	
	private Paint paint;

	public BorderTableView(Context context, AttributeSet attrs) {
		super(context,attrs);

		if(attrs!=null){
		
			TypedArray types = context.obtainStyledAttributes(attrs, R.styleable.BorderTableView);
	
			// Attributes are read by position in the BorderTableView styleable, with -1 or 0 as
			// the "not given" markers.
			mColumnCount = types.getInt(0, -1);
			mRowCount= types.getInt(1, -1);
			mWidth=types.getDimension(2, -1);
			mColor= types.getColor(3, 0);
			types.recycle();
		}
		
		// The border defaults to 1 pixel. A colour of 0, which is fully transparent, also becomes
		// black.
		if(mWidth<0) mWidth=1;
		if(mColor==0) mColor=getResources().getColor(android.R.color.black);
		
		paint=new Paint();
		paint.setColor( mColor );
		paint.setStrokeWidth(mWidth);  
		// A ViewGroup skips onDraw unless told otherwise, and onDraw draws the lines.
		setWillNotDraw(false);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		mMaxChildWidth = 0;
		mMaxChildHeight = 0;

		// This first pass only counts the visible children; the largest sizes it finds are
		// replaced below by the cell size.
		int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(
				MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.UNSPECIFIED);
		int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(
				MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.UNSPECIFIED);

		int count = getChildCount();

		visibleChilds = 0;

		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				child.measure(childWidthMeasureSpec, childHeightMeasureSpec);

				mMaxChildWidth = Math.max(mMaxChildWidth,child.getMeasuredWidth());
				mMaxChildHeight = Math.max(mMaxChildHeight,child.getMeasuredHeight());

				visibleChilds++;
			}
		}
		
		// Example: 5 visible children with no attributes give 3 columns, ceil(sqrt(5)), and 2
		// rows, ceil(5 / 3).
		if(mColumnCount!=-1) totalColumns=mColumnCount;
		else totalColumns=Double.valueOf(Math.ceil(Math.sqrt(visibleChilds))).intValue();
		
		if(mRowCount!=-1) totalRows=mRowCount;
		else totalRows=Double.valueOf(Math.ceil((float)visibleChilds/(float)totalColumns)).intValue();
		
		int parentWidth=MeasureSpec.getSize(widthMeasureSpec);
		int parentHeight=MeasureSpec.getSize(heightMeasureSpec);
		
		mMaxChildHeight=Float.valueOf((parentHeight - mWidth) / totalRows).intValue();
		// Example: width 300, border 1 and 3 columns give (300 - 1) / 3 = 99.67, truncated to a
		// cell width of 99.
		mMaxChildWidth=Float.valueOf((parentWidth - mWidth) / totalColumns).intValue();
		
		// The second pass forces every visible child to exactly one cell.
		childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(mMaxChildWidth, MeasureSpec.EXACTLY);
		childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(mMaxChildHeight, MeasureSpec.EXACTLY);

		
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				
				child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
					
			}
		}
		
		setMeasuredDimension(parentWidth, parentHeight);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

		mMaxChildWidth = 0;
		mMaxChildHeight = 0;
		
		int parentWidth=getWidth();
		int parentHeight=getHeight();
		
		// Recomputed from the laid-out size, which onDraw then uses for its lines.
		mMaxChildHeight=Float.valueOf((parentHeight - mWidth) / totalRows).intValue();
		mMaxChildWidth=Float.valueOf((parentWidth - mWidth) / totalColumns).intValue();
				
		int border=Float.valueOf(mWidth).intValue();
		
		int c=0;
		for (int row = 0; row < totalRows; row++) {
			
			// Stops when children run out. With fixed counts, visible children beyond rows ×
			// columns are not laid out.
			for (int col = 0; col < totalColumns && c<getChildCount(); col++) {
				
				View child = getChildAt(c);

				if (child.getVisibility() != GONE) {
					
					c++;
 
					// Each cell has one border before it. With cell 99 and border 1, the columns
					// start at 1, 101 and 201.
					int startX=(col*mMaxChildWidth)+((col+1)*border);
					int startY=(row*mMaxChildHeight)+((row+1)*border);
					
					// The last column and row stretch to the view's own far edge minus one border,
					// which absorbs the remainder lost to truncation.
					int endX=(col<totalColumns-1)?startX+mMaxChildWidth:r-l-border;
					// Example: a 300-wide view ends its last column at 299 rather than 201 + 99 =
					// 300, leaving the final border pixel clear.
					int endY=(row<totalRows-1)?startY+mMaxChildHeight:b-t-border;
					
					child.layout(startX,startY,endX,endY);
				} else {
					// A gone child takes no cell, so the same cell goes to the next child.
					c++;
					col--;
				}
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		
		//draw horizontal lines
		int border_width=Float.valueOf(mWidth).intValue();
		
		int y;
		// Draws rows + 1 lines. An inner line sits at i × (cell + border), the border pixel just
		// before row i: with cell 99 and border 1, the lines are at 0, 100 and, for the last one,
		// height minus border.
		for(int i=0;i<totalRows+1;i++){
			
			if(i==totalRows)
				y=getHeight()-border_width;
			else if(i==0)
				y=0;
			else
				y=(i*(mMaxChildHeight+border_width));
			
			canvas.drawLine(0, y, getWidth(), y, paint);  
		}
		
		//draw vertical lines
		int x;
		// Same scheme as the horizontal lines, using the column count and the cell width.
		for(int i=0;i<totalColumns+1;i++){
			
			if(i==totalColumns)
				x=getWidth()-border_width;
			else if(i==0)
				x=0;
			else
				x=(i*(mMaxChildWidth+border_width));
			
			canvas.drawLine(x, 0, x, getHeight(), paint);  
		}
		
		
	}

	

}
