/*
 * Shows a month calendar as a three-page ViewPager of MonthView pages for the previous, current
 * and next month, kept in the adapter's months array at slots 0, 1 and 2. After a swipe settles,
 * onPageScrollStateChanged rotates that array, gives the page that wrapped round a new month and
 * jumps back to the middle slot, so there is always a page on each side. Pages send taps and
 * event-count lookups back to this view, which forwards them to the OnDayListener and caches day
 * counts. The adapter's constructor is what first sets calendar, so it must run before anything
 * reads that field.
 */
package crystal.views;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;

import crystal.util.DateTimeHelper;
import crystal.util.Util;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class CalendarView extends LinearLayout implements ViewPager.OnPageChangeListener, crystal.views.OnDayListener {

	/**
	 * Carries the shown month across state restores as a string in Util.DateFormat, written after
	 * the superclass data and read back in that same order.
	 */
	static class SavedState extends BaseSavedState {
		Calendar calendar;

		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			@Override
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};

		private SavedState(android.os.Parcel in) {
			super(in);

			// If the stored string fails to parse, calendar keeps the current time from
			// getInstance.
			calendar = Calendar.getInstance();

			try {
				calendar.setTime(Util.DateFormat.parse(in.readString()));
			} catch (ParseException e) {

			}
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeString(Util.DateFormat.format(calendar.getTime()));
		}

		SavedState(Parcelable superState) {
			super(superState);
		}
	}

	public enum State {
		NO_EVENT, EVENT
	}

	/**
	 * Gets a copy of the shown month each time it changes, and once as soon as the listener is
	 * set.
	 */
	public interface OnPageChangeListener {
		public void onPageChange(Calendar newCalendar);
	}

	/**
	 * Keeps its pages in months for the view's whole life: destroyItem does nothing, and
	 * getItemPosition reports each page's current slot, so after switchView and
	 * notifyDataSetChanged the pager moves existing pages instead of rebuilding them.
	 */
	public class MonthPageAdapter extends PagerAdapter implements OnClickListener {

		private MonthView[] months;

		public MonthPageAdapter() {

			months = new MonthView[TOTAL_VIEW];
			// Sets the outer view's calendar field to the first of the current month;
			// setOnPageChangeListener and the pages built later read it.
			calendar = Calendar.getInstance();
			crystal.util.DateTimeHelper.getDatePart(calendar);
			calendar.set(Calendar.DAY_OF_MONTH, 1);
		}

		@Override
		public int getCount() {
			return TOTAL_VIEW;
		}

		@Override
		public int getItemPosition(Object object) {

			MonthView v = (MonthView) object;

			for (int i = 0; i < months.length; i++)
				if (months[i] == v)
					return i;

			Log.v("Position", "None");

			return POSITION_NONE;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}

		/**
		 * Builds each slot only once; slot p shows the month p - 1 away from calendar, so with
		 * calendar on March, slot 0 is February and slot 2 is April.
		 */
		public Object instantiateItem(ViewGroup container, int position) {
			MonthView page;

			if (months[position] != null)
				page = months[position];
			else {
				Calendar dummy = Calendar.getInstance();
				dummy.setTime(calendar.getTime());
				dummy.add(Calendar.MONTH, position - 1);

				page = new MonthView(getContext(), dummy);
				page.setOnDayListener(CalendarView.this);
				page.setOnDrawListener(CalendarView.this.onDrawListener);
				page.setId(new Random().nextInt());

				page.setShowEventCount(showEventCount);

				page.refreshEvents();

				container.addView(page, 0);

				page.setOnMonthClickListener(this);

				months[position] = page;

			}
			return page;
		}

		/**
		 * Pages are never removed, because the adapter reuses them in every rotation.
		 */
		public void destroyItem(ViewGroup container, int position, Object object) {

		}

		public MonthView getMonthView(int position) {
			return months[position];
		}

		/**
		 * onPageScrollStateChanged chains two of these swaps to rotate all three slots.
		 */
		public void switchView(int position1, int position2) {
			MonthView temp = months[position1];
			months[position1] = months[position2];
			months[position2] = temp;
		}

		public void onClick(View v) {
			showPicker();
		}

	}

	private static final int CENTER_VIEW = 1;
	private static final int TOTAL_VIEW = 3;

	private Calendar calendar;
	private ViewPager pager;
	private MonthPageAdapter adapter;
	private int currentPage = CENTER_VIEW;

	private boolean showEventCount;

	/**
	 * A no-op default that reports no events, so the view works before setOnDayListener is called.
	 */
	private OnDayListener onDayListener = new OnDayListener() {

		@Override
		public void onDateClicked(Date date) {

		}

		@Override
		public State getEventState(Date date) {
			return State.NO_EVENT;
		}

		@Override
		public int getEventCount(Date date) {
			return 0;
		}
	};

	private OnCalendarDrawListener onDrawListener;
	private OnPageChangeListener onPageChangeListener;

	// Filled from MonthView's pool threads, so a concurrent map.
	private Map<Long, Integer> CacheValues = new java.util.concurrent.ConcurrentHashMap<Long, Integer>();

	/**
	 * Keyed by the exact millisecond of the Date, not by day, so getCache only finds a value
	 * stored under that same instant.
	 */
	private Map<Long, Object> customCache = new HashMap<Long, Object>();

	public CalendarView(Context context) {
		this(context, null);
	}

	public CalendarView(final Context context, AttributeSet attrs) {
		this(context, attrs, 0);

	}

	public CalendarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);

		showEventCount = true;

		adapter = new MonthPageAdapter();

		pager = new ViewPager(context);

		pager.setAdapter(adapter);

		addView(pager);

		pager.setCurrentItem(currentPage);

		pager.setOnPageChangeListener(this);

	};

	/**
	 * Clears both caches, then reapplies the current month to every page and notifies the page
	 * change listener.
	 */
	public void clearCache() {
		this.CacheValues.clear();
		this.customCache.clear();
		this.setCalendar(calendar);
	}

	public Object getCache(Date date) {
		return customCache.get(date.getTime());
	}

	public Calendar getCalendar() {
		Calendar retVal = Calendar.getInstance();
		retVal.setTime(calendar.getTime());

		return retVal;
	}

	/**
	 * Cuts the date to midnight in the default time zone and uses those millis as the key, so
	 * 09:00 and 14:30 on one day share a single entry. A miss asks onDayListener and stores its
	 * answer; with no listener the result is 0 and nothing is stored.
	 */
	@Override
	public int getEventCount(Date date) {
		int value = 0;

		Calendar calendar = Calendar.getInstance();

		calendar.setTime(date);
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.HOUR_OF_DAY, 0);

		date = calendar.getTime();

		if (CacheValues.containsKey(date.getTime())) {
			Integer val = CacheValues.get(date.getTime());

			if (val != null) {
				value = val;
				return value;
			}
		}

		if (onDayListener != null) {
			value = onDayListener.getEventCount(date);

			CacheValues.put(date.getTime(), value);
		}

		return value;
	}

	@Override
	public State getEventState(Date date) {
		return State.NO_EVENT;
	}

	public OnDayListener getOnDayListener() {
		return onDayListener;
	}

	public OnCalendarDrawListener getOnDrawListener() {
		return onDrawListener;
	}

	public OnPageChangeListener getOnPageChangeListener() {
		return onPageChangeListener;
	}

	@Override
	public void invalidate() {
		super.invalidate();

		if (this.getMonthView(0) != null)
			this.getMonthView(0).invalidate();

		if (this.getMonthView(1) != null)
			this.getMonthView(1).invalidate();

		if (this.getMonthView(2) != null)
			this.getMonthView(2).invalidate();
	}

	public boolean isShowEventCount() {
		return showEventCount;
	}

	/**
	 * Asks the ancestors not to intercept touches, so horizontal swipes reach the pager even
	 * inside a scrolling parent.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		requestDisallowInterceptTouchEvent(true);

	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		requestDisallowInterceptTouchEvent(false);
	};

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Each touch-down clears the ancestors' flag, so it is set again for every gesture.
		if (ev.getAction() == MotionEvent.ACTION_DOWN)
			requestDisallowInterceptTouchEvent(true);
		return super.onInterceptTouchEvent(ev);
	}

	public void onDateClicked(Date date) {
		if (onDayListener != null)
			onDayListener.onDateClicked(date);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	/**
	 * Acts only once a swipe has settled; currentPage, set by onPageSelected, gives the direction:
	 * below the middle slot means the previous month, above it the next.
	 */
	@Override
	public void onPageScrollStateChanged(int state) {

		if (state == ViewPager.SCROLL_STATE_IDLE) {
			if (currentPage < CENTER_VIEW) {
				// LEFT = Move left.
				calendar.add(Calendar.MONTH, -1);

				// Read before the swaps, because slot 0 is about to receive the recycled page.
				Calendar newCalendar = (Calendar) getMonthView(0).getCalendar()
						.clone();
				newCalendar.add(Calendar.MONTH, -1);

				// LEFT = Move views to right.
				for (int i = 2; i > 0; i--)
					this.adapter.switchView(i, i - 1);

				// The swaps turned [A, B, C] into [C, A, B]; old next-month page C is now slot 0
				// and takes the month before A.
				getMonthView(0).setCalendar(newCalendar);

				for (int i = 0; i < TOTAL_VIEW; i++)
					adapter.getMonthView(i).setVisibility(VISIBLE);

				// The page the user swiped to now sits in slot 1, so jumping there without
				// animation shows no visible change.
				adapter.notifyDataSetChanged();
				pager.setCurrentItem(CENTER_VIEW, false);

				if (onPageChangeListener != null) {
					Calendar calendarCopy = Calendar.getInstance();
					calendarCopy.setTime(calendar.getTime());
					onPageChangeListener.onPageChange(calendarCopy);
				}
			} else if (currentPage > CENTER_VIEW) {
				// RIGHT = Next month.
				calendar.add(Calendar.MONTH, 1);

				// Read before the swaps, while slot 2 still holds the furthest month.
				Calendar newCalendar = (Calendar) getMonthView(TOTAL_VIEW - 1)
						.getCalendar().clone();
				newCalendar.add(Calendar.MONTH, 1);

				// RIGHT = Move other two views to left.
				for (int i = 0; i < TOTAL_VIEW - 1; i++)
					adapter.switchView(i, i + 1);

				// The swaps turned [A, B, C] into [B, C, A]; old previous-month page A is now slot
				// 2 and takes the month after C.
				getMonthView(TOTAL_VIEW - 1).setCalendar(newCalendar);

				for (int i = 0; i < TOTAL_VIEW; i++)
					adapter.getMonthView(i).setVisibility(VISIBLE);

				adapter.notifyDataSetChanged();

				pager.setCurrentItem(CENTER_VIEW, false);

				if (onPageChangeListener != null) {
					Calendar calendarCopy = Calendar.getInstance();
					calendarCopy.setTime(calendar.getTime());
					onPageChangeListener.onPageChange(calendarCopy);
				}
			}
		}
	}

	/**
	 * Stores a reference to calendar, not a copy; it is turned into text only when the state is
	 * written to a parcel.
	 */
	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		final SavedState ss = new SavedState(superState);

		ss.calendar = calendar;

		return ss;
	}

	public void onPageSelected(int position) {
		currentPage = position;
	}

	public void putCache(Date date, Object value) {
		customCache.put(date.getTime(), value);
	};

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		if (!(state instanceof SavedState)) {
			super.onRestoreInstanceState(state);
			return;
		}

		SavedState ss = (SavedState) state;
		super.onRestoreInstanceState(ss.getSuperState());

		setCalendar(ss.calendar);
	}

	public MonthView getMonthView(int i) {
		return this.adapter == null ? null : this.adapter.getMonthView(i);
	}

	/**
	 * Changes the passed Calendar in place to the first of its month and keeps that same object,
	 * so later changes by the caller also move this view's month. Slot i gets the month i - 1 from
	 * it. If any page is still null, the method returns before the listener is told.
	 */
	public void setCalendar(Calendar newCalendar) {
		DateTimeHelper.getDatePart(newCalendar);
		newCalendar.set(Calendar.DAY_OF_MONTH, 1);
		this.calendar = newCalendar;

		for (int i = 0; i < TOTAL_VIEW; i++) {
			if (this.getMonthView(i) == null)
				return;

			Calendar dummyCalendar = (Calendar) newCalendar.clone();
			dummyCalendar.add(Calendar.MONTH, i - 1);

			this.getMonthView(i).setCalendar(dummyCalendar);

		}

		if (onPageChangeListener != null) {
			Calendar calendarCopy = Calendar.getInstance();
			calendarCopy.setTime(newCalendar.getTime());
			onPageChangeListener.onPageChange(calendarCopy);
		}

	}

	/**
	 * Pages keep reporting to this view rather than to the new listener, so counts still go
	 * through the day cache.
	 */
	public void setOnDayListener(OnDayListener newDayListener) {
		this.onDayListener = newDayListener;

		if (this.getMonthView(0) != null)
			this.getMonthView(0).setOnDayListener(this);

		if (this.getMonthView(1) != null)
			this.getMonthView(1).setOnDayListener(this);

		if (this.getMonthView(2) != null)
			this.getMonthView(2).setOnDayListener(this);
	}

	public void setOnDrawListener(OnCalendarDrawListener onDrawListener) {
		this.onDrawListener = onDrawListener;

		if (this.getMonthView(0) != null)
			this.getMonthView(0).setOnDrawListener(onDrawListener);

		if (this.getMonthView(1) != null)
			this.getMonthView(1).setOnDrawListener(onDrawListener);

		if (this.getMonthView(2) != null)
			this.getMonthView(2).setOnDrawListener(onDrawListener);
	}

	public void setOnPageChangeListener(OnPageChangeListener onPageChangeListener) {
		this.onPageChangeListener = onPageChangeListener;

		if (onPageChangeListener != null) {
			Calendar calendarCopy = Calendar.getInstance();
			calendarCopy.setTime(calendar.getTime());
			onPageChangeListener.onPageChange(calendarCopy);
		}
	}

	public void setShowEventCount(boolean showEventCount) {
		this.showEventCount = showEventCount;

		if (this.getMonthView(0) != null)
			this.getMonthView(0).setShowEventCount(showEventCount);

		if (this.getMonthView(1) != null)
			this.getMonthView(1).setShowEventCount(showEventCount);

		if (this.getMonthView(2) != null)
			this.getMonthView(2).setShowEventCount(showEventCount);
	}

	/**
	 * The chosen day is ignored, since setCalendar moves to the first of the month anyway.
	 */
	public void showPicker() {
		crystal.util.DateTimeHelper.showMonthDatePicker(getContext(),
				calendar.getTime(), new DatePickerDialog.OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {
						calendar.set(Calendar.HOUR_OF_DAY, 0);
						calendar.set(Calendar.MINUTE, 0);
						calendar.set(Calendar.SECOND, 0);
						calendar.set(Calendar.MILLISECOND, 0);
						calendar.set(Calendar.MONTH, monthOfYear);
						calendar.set(Calendar.YEAR, year);

						setCalendar(calendar);
					}
				});
	}
}
