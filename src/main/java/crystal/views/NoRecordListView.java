package crystal.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import crystal.android.library.R;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * <code>NoRecordListView</code> extends {@link ListView} to display a message when there are no items and to alternate the background of its rows.
 * <p><b>XML Code</b></p>
 * <pre class="prettyprint">
   &lt;crystal.views.NoRecordListView
		android:layout_width="fill_parent"
		android:layout_height="fill_parent"
		android:id="@+id/listView1"
		crystal:message="No Record Not Available"/&gt;
</pre>
 *<b>Java Code</b><br/>
 *<pre class="prettyprint">
        NoRecordListView myListView = findViewById(R.id.listView1);
        myListView.setNoRecordMessage("No Items Available");
        myListView.setNoRecordTextVisibility(View.GONE);
        myListView.setNoRecordTextVisibility(View.VISIBLE);
        myListView.setOddEvenColor(true);
        ArrayAdapter adapter = new ArrayAdapter (context, android.R.layout.simple_list_item_1, myAdapterDataList);
        myListView.setAdapter(adapter);
  </pre>
 * This layout is refreshing its listview item's background color, based on its position even or odd.
 * @see ListView
 * @see ArrayAdapter
 */
public class NoRecordListView extends ListView
{
	
	/**
	 * Inflated in init; stays null in edit mode.
	 */
	private View EmptyView;
	private String Message = "No Record Found";
	private boolean oddEvenColor = true;
	/**
	 * The row backgrounds refreshColors set, so a recycled row is coloured again for its new position.
	 */
	private final Set<Drawable> rowBackgrounds = Collections.newSetFromMap(new WeakHashMap<Drawable, Boolean>());

	public NoRecordListView(Context context)
	{
		this(context, null);
	}

	public NoRecordListView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public NoRecordListView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		setVerticalFadingEdgeEnabled(true);
		if (attrs != null)
		{
			TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.commons, 0, 0);
			// Replaces the default message with attribute 1 of commons, when it is set.
			if (typedArray.hasValue(1))
				Message = typedArray.getString(1);
			typedArray.recycle();
		}
		Drawable divider = getResources().getDrawable(R.drawable.list_divider);
		setDivider(divider);
		setDividerHeight(1);

		// The layout preview shows sample rows and skips init, so no empty view is created.
		if (isInEditMode())
		{
			ArrayAdapter<String> datas = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, new String[]
			{ "Record 1", "Record 2", "Record 3", "Record 4", "Record 5", "Record 6", "Record 7", "Record 8", "Record 9", "Record 10", "Record 11", "Record 12" });
			setAdapter(datas);
		}
		if (!this.isInEditMode())
			init();
	}

	private void init()
	{
		LayoutInflater inflater = LayoutInflater.from(getContext());
		EmptyView = inflater.inflate(R.layout.no_record_message, null);
		EmptyView.setId(0x85213675);
		((TextView) EmptyView.findViewById(R.id.textMessage)).setText(Message);
		setEmptyView(EmptyView);
		if (isInEditMode())
			setNoRecordMessage("No Record Found");

		// Rows are recoloured as they scroll into view.
		setOnScrollListener(new OnScrollListener()
		{

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount)
			{
				refreshColors();
			}
		});
	}

	public void setOddEvenColor(boolean oddEvenColor) {
		this.oddEvenColor = oddEvenColor;
	}

	public boolean isOddEvenColor() {
		return oddEvenColor;
	}

	/**
	 * Refresh Background Colors according to the row number
	 */
	public void refreshColors() {
		// Rows with no background, or with one set here, are coloured; a background the adapter
		// gave a row is kept. Parity comes from the adapter position minus headers: first visible
		// 5 with 1 header makes child 0 even and gives drawable 1.
		if (!oddEvenColor || this.getAdapter() == null)
		{
			return;
		}
		for (int i = 0; i < getChildCount(); i++)
		{
			TypedArray typedArray = getContext().obtainStyledAttributes(R.styleable.ListView);
			if (getChildAt(i).getBackground() == null || rowBackgrounds.contains(getChildAt(i).getBackground()))
			{
				if ((getFirstVisiblePosition() - getHeaderViewsCount() + i) % 2 == 0)
					getChildAt(i).setBackgroundDrawable(typedArray.getDrawable(1));
				else
					getChildAt(i).setBackgroundDrawable(typedArray.getDrawable(2));
				rowBackgrounds.add(getChildAt(i).getBackground());
			}
			typedArray.recycle();
		}
	}

	

	/**
	 * set Visibility of the custom no record text
	 * 
	 * @param visibility the visibility to apply to the no record text
	 */
	public void setNoRecordTextVisibility(int visibility)
	{
		if (EmptyView != null)
		{
			// A VISIBLE request becomes GONE while the adapter has items.
			if (visibility == View.VISIBLE && this.getAdapter() != null
					&& this.getAdapter().getCount() > 0)
			{
				EmptyView.setVisibility(View.GONE);
			}
			else
			{
				EmptyView.setVisibility(visibility);
			}
		}
	}

	/**
	 * Set text of no record text
	 * 
	 * @param text the text to be displayed when there is no record
	 */
	public void setNoRecordMessage(String text)
	{
		// EmptyView is non-null only after init, so this cannot be used in edit mode.
		this.Message = text;
		((TextView) EmptyView.findViewById(R.id.textMessage)).setText(Message);
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		// On a new attach to the same parent the empty view is still there; a new parent takes it over.
		if (!isInEditMode() && EmptyView.getParent() != getParent()) {
			if (EmptyView.getParent() != null)
				((ViewGroup) EmptyView.getParent()).removeView(EmptyView);
			((ViewGroup) getParent()).addView(EmptyView);
			EmptyView.setLayoutParams(getLayoutParams());
		}
	}

	@Override
	protected void layoutChildren()
	{
		super.layoutChildren();
		// Recolours rows after every layout pass.
		refreshColors();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}
}
