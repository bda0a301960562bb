/*
 * Shows one month as a title line above a 6-row by 7-column grid of day cells, Monday first, all
 * drawn as Drawables on one custom view. refreshCalendar fills the 42 cells starting from the
 * Monday on or before the first of the month. It gives each cell an in-month or out-of-month
 * background and queues a GetStateTask per cell on a shared three-thread pool. Each task asks the
 * OnDayListener for an event count off the UI thread and posts nonzero results to the main looper,
 * which updates the cell if it still holds that date. Touches are matched to cells by their bounds
 * and reported as clicked dates, and an optional OnCalendarDrawListener can replace or add to each
 * cell's drawing.
 */
package crystal.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import crystal.android.library.R;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@SuppressWarnings("deprecation")
class MonthView extends LinearLayout implements View.OnClickListener{
    private static final String TOUCH = "TOUCH";

    /**
     * Fetches one cell's event count on a pool thread and applies it on the main thread. The date
     * is captured at creation, so a cell that has since been given another date is left alone.
     */
    public class GetStateTask implements Runnable {
        private Date date;
        private DatesView.DateCellItem cell;
        private Date endDate;
        private int count;
        private Date startDate;

        public GetStateTask(Date day, DatesView.DateCellItem cell,
                Date start, Date end) {
            this.date = day;
            this.cell = cell;
            this.startDate = start;
            this.endDate = end;
        }

        /**
         * Runs on an executor thread, so the listener's getEventCount must tolerate calls off the
         * UI thread. A zero count posts nothing, which leaves the count and the no-event
         * background that refreshCalendar already set.
         */
        @Override
        public void run() {
            count = onDayListener.getEventCount(date);
            if (count == 0)
                return;
            UIHandler.post(new Runnable() {
                @Override
                public void run() {
                    runOnUIThread();
                }
            });
        }

      

		/**
		 * Must run on the main thread, since it changes a cell that DatesView draws. It picks the
		 * out-of-month or in-month event background by the same range test refreshCalendar uses,
		 * then redraws only that cell.
		 */
		public void runOnUIThread() {
            // The cell was given another date by a later refresh; this count is not its.
            if (!date.equals(cell.date))
                return;
            // The range is half-open: start is the first of the month and end is the first of the
            // next month, so a date equal to end belongs to the following month.
            if (date.before(startDate)
                    || date.after(endDate)
                    || date.equals(endDate)) {
                // Event Date of next month/previous month
            	if (count == 0)
            		return;
            	cell.count = count;                
                if (count > 0)
                    cell.background = getResources().getDrawable(R.drawable.another_month_event_selector);
                cell.invalidateSelf();
            } else {
            	if (count == 0)
            		return;
            	cell.count = count;
            	if (count > 0)
            		cell.background = getResources().getDrawable(R.drawable.event_selector);
            	cell.invalidateSelf();
            }
        };
    }

    /**
     * Draws the 42 day cells as Drawables on a single view rather than as child views; each cell's
     * bounds come from onMeasure and its content from refreshCalendar.
     */
    public class DatesView extends View {
        private TextPaint datePaint;
        private TextPaint countPaint;
        private ColorDrawable transparentDrawable;
        private int borderWidth;
        private DateCellItem[] items;

        /**
         * One day cell. Its fields are written by refreshCalendar and by GetStateTask on the main
         * thread and read in draw; background is a state selector whose state follows touches.
         */
        public class DateCellItem extends Drawable {
            private Rect textBounds, countBounds;
            private String dateStr;
            private int color;
            private boolean isToday;
            /**
             * Number of Events on this day
             */
            private int count;
            /**
             * Select background for various state
             */
            private Drawable background;
            private Date date;

            public DateCellItem() {
                isToday = false;
                color = Color.BLACK;
                background = transparentDrawable;
                textBounds = new Rect();
                countBounds = new Rect();
                dateStr = "0";
            }

            /**
             * Order: clip to the cell, background unless onPreDraw returns true, the onDraw hook,
             * the date number unless onDrawDate returns true, the event count, onPostDraw, then
             * restore the canvas state saved here.
             */
            @SuppressLint("WrongCall")
			@Override
            public void draw(Canvas canvas) {
                // Set Cell background
                Rect cellRect = getBounds();
                canvas.save();
                canvas.clipRect(cellRect);

                // PreDraw Event
                if (onDrawListener == null || !onDrawListener.onPreDraw(canvas, this, date)){
                    background.setBounds(cellRect);
                    background.draw(canvas);
                }                
                 
                if (onDrawListener != null)
                onDrawListener.onDraw(canvas, this, date);
                
                // Set text color and style
                datePaint.setColor(color);
                datePaint.setTypeface(isToday ? Typeface.DEFAULT_BOLD
                        : Typeface.DEFAULT);

                // Draw date number
                datePaint.setTextAlign(Paint.Align.CENTER);
                datePaint
                        .getTextBounds(dateStr, 0, dateStr.length(), textBounds);
                int x = cellRect.left + cellRect.width() / 2;
                // y is the text baseline, so adding half the text height centres the glyphs
                // vertically; for a 100-pixel-high cell at top 0 and 20-pixel-high text, the
                // baseline is 60.
                int y = cellRect.top + cellRect.height() / 2
                        + textBounds.height() / 2;
                
                if (onDrawListener == null || !onDrawListener.onDrawDate(canvas, this, date, datePaint, x, y))
                    canvas.drawText(dateStr, x, y, datePaint);
                
                // Draw the number of events in the date cell
                // The bounds start at the origin, but the text is centred on x.
                textBounds.offset(x - textBounds.width() / 2, y);
                if (showEventCount && count > 0) {
                    String countStr = Integer.toString(count);
                    countPaint.getTextBounds(countStr, 0, countStr.length(),
                            countBounds);

                    // Places the count 5dp in from the cell's top-right corner; countPaint keeps
                    // the default left alignment, so x is the count's left edge and y its
                    // baseline.
                    x = cellRect.right - countBounds.width() - fiveDP;
                    y = cellRect.top + countBounds.height() + fiveDP;
                    countBounds.offset(x, y);
                    // The count is skipped when its box would overlap the date number's box, as
                    // can happen in small cells.
                    if (!Rect.intersects(textBounds, countBounds))
                        canvas.drawText(countStr, x, y, countPaint);
                }
                if (onDrawListener != null)
                onDrawListener.onPostDraw(canvas, this, date);
           
                canvas.restore();
            }

            @Override
            public void setAlpha(int alpha) {
                datePaint.setAlpha(alpha);
            }

            @Override
            public void setColorFilter(ColorFilter cf) {
                datePaint.setColorFilter(cf);
            }

            @Override
            public int getOpacity() {
                return PixelFormat.TRANSPARENT;
            }

            /**
             * Forwards the pressed and empty states set in onTouchEvent to the background selector
             * so it shows touch feedback, then redraws the cell.
             */
            @Override
            protected boolean onStateChange(int[] state) {
                background.setState(state);
                invalidateSelf();
                return super.onStateChange(state);
            }

        }

        Calendar dummyCalendar = Calendar.getInstance();
        Rect rect;

        /**
         * Text sizes are in sp and the border in dp, so they scale with the display metrics.
         */
        public DatesView(Context context) {
            super(context);
            rect = new Rect();
            datePaint = new TextPaint();
            datePaint.setTextSize(TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_SP, 18, getResources()
                            .getDisplayMetrics()));
            countPaint = new TextPaint();
            countPaint.setTextSize(TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_SP, 12, getResources()
                            .getDisplayMetrics()));
            countPaint.setColor(Color.GRAY);
            todayColor = getContext().getResources().getColor(
                    R.color.Calender_today_color);
            weakOffDayColor = getContext().getResources().getColor(
                    R.color.calenderview_satday_color);
            transparentDrawable = new ColorDrawable(Color.TRANSPARENT);
            borderWidth = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 1,
                    getResources().getDisplayMetrics());
            // Six Monday-to-Sunday weeks always cover a month: a 31-day month starting on a Sunday
            // uses one day of the first row and spills two days into the sixth.
            items = new DateCellItem[7 * 6];

            for (int i = 0; i < items.length; i++) {
                items[i] = new DateCellItem();
                // With this view as callback, a cell's invalidateSelf reaches the view;
                // verifyDrawable below must accept the cell for that redraw to happen.
                items[i].setCallback(this);
            }
        }

        /**
         * Re-queries counts for the dates already in the cells without resetting them; each cell
         * keeps its current count and background until a nonzero result arrives.
         */
        public void refreshEvents() {
            for (int i = 0; i < 6 * 7; i++) {
                DateCellItem date = items[i];
                GetStateTask task = new GetStateTask(date.date, date,
                        currentMonthStart, currentMonthEnd);
                getExecutorService().execute(task);
            }
        }

        @Override
        public void invalidate() {
            super.invalidate();
            for (int i = 0; i < 6 * 7; i++) {
                DateCellItem date = items[i];
                date.invalidateSelf();
            }
        }

        /**
         * Claims the 42 cells as this view's own drawables, which View checks before acting on
         * their invalidation callbacks.
         */
        @Override
        protected boolean verifyDrawable(Drawable who) {
            for (int i = 0; i < 6 * 7; i++) {
                DateCellItem date = items[i];
                if (date == who)
                    return true;
            }
            return super.verifyDrawable(who);
        }

        /**
         * Fills all 42 cells for the month in calendar, which the constructor and setters keep at
         * day 1. It first records the half-open month range, then moves dummyCalendar back to the
         * Monday on or before the first.
         */
        public void refreshCalendar() {
            dummyCalendar.setTime(calendar.getTime());
            currentMonthStart = dummyCalendar.getTime();
            dummyCalendar.add(Calendar.MONTH, 1);
            currentMonthEnd = dummyCalendar.getTime();
            dummyCalendar.setTime(calendar.getTime());
            // Calendar numbers SUNDAY 1 and MONDAY 2, so Sunday steps back six days and other days
            // step back DAY_OF_WEEK minus 2: a Thursday (5) steps back 3.
            if (dummyCalendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
                dummyCalendar.add(Calendar.DAY_OF_MONTH, -6);
            else if (dummyCalendar.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
                dummyCalendar.add(Calendar.DAY_OF_MONTH, -dummyCalendar.get(Calendar.DAY_OF_WEEK) + 2);
            }
            for (int i = 0; i < 6; i++)
                for (int j = 0; j < 7; j++) {
                    DateCellItem date = items[i * 7 + j];

                    String drawText = new StringBuilder().append(
                            dummyCalendar.get(Calendar.DAY_OF_MONTH)).toString();
                    Drawable drawable;
                    boolean today = false;
                    int cellColor = Color.BLACK;

                    if (isToday(dummyCalendar)) {
                        today = true;
                        cellColor = todayColor;
                    } else {
                        datePaint.setTypeface(Typeface.DEFAULT);
                        if (dummyCalendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY
                                || dummyCalendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
                            cellColor = weakOffDayColor;
                    }
                    // Out-of-month days get the other-month selector, by the half-open range
                    // recorded above.
                    if (dummyCalendar.getTime().before(currentMonthStart)
                            || dummyCalendar.getTime().after(currentMonthEnd)
                            || dummyCalendar.getTime().equals(currentMonthEnd))
                        drawable = getResources()
                                .getDrawable(
                                        R.drawable.another_month_no_event_selector);
                    else
                        drawable = getResources().getDrawable(
                                R.drawable.no_event_selector);
                    // Resets count and background before queueing the task, because the task posts
                    // only nonzero counts; a day with no events therefore keeps count 0 and the
                    // no-event background.
                    date.count = 0;
                    date.background = drawable;
                    date.dateStr = drawText;
                    date.isToday = today;
                    date.color = cellColor;
                    date.date = dummyCalendar.getTime();
                    // The task captures this Date; runOnUIThread compares it with cell.date to
                    // ignore results that arrive after a later refresh.
                    GetStateTask task = new GetStateTask(dummyCalendar
                            .getTime(), date, currentMonthStart,
                            currentMonthEnd);
                    getExecutorService().execute(task);

                    dummyCalendar.add(Calendar.DAY_OF_MONTH, 1);
                    invalidate();
                }
        }

        /**
         * Index into items of the pressed cell, or -1 when no press is active.
         */
        private int mClickPos = -1;

        /**
         * A press selects the cell under the finger; moving into a different cell drops the press,
         * and a release anywhere reports the pressed cell's date. Moving into the border gaps
         * between cells does not drop the press.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            int x = (int) event.getX();
            int y = (int) event.getY();
            DateCellItem cellItem;
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                mClickPos = -1;
                Log.v(TOUCH, "ActionDown");
                for (int i = 0; i < 6 * 7; i++) {
                    cellItem = items[i];
                    if (cellItem.getBounds().contains(x, y)) {
                        mClickPos = i;
                        cellItem.setState(new int[] { android.R.attr.state_pressed });
                        break;
                    }
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                Log.v(TOUCH, "ActionUp");
                if (mClickPos != -1) {
                    cellItem = items[mClickPos];
                    cellItem.setState(new int[] {});
                    mClickPos = -1;
                    if (onDayListener != null)
                        onDayListener.onDateClicked(cellItem.date);
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                Log.v(TOUCH, "ActionMove");
                for (int i = 0; i < 6 * 7; i++) {
                    cellItem = items[i];
                    if (cellItem.getBounds().contains(x, y)) {
                        if (mClickPos != -1 && mClickPos != i) {
                            cellItem = items[mClickPos];
                            cellItem.setState(new int[] {});
                            mClickPos = -1;
                        }
                        break;
                    }
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                Log.v(TOUCH, "ActionCancel");
                if (mClickPos != -1) {
                    cellItem = items[mClickPos];
                    cellItem.setState(new int[] {});
                    mClickPos = -1;
                }
                break;
            }
            }
            // Always consumes the event, so the view keeps receiving the rest of the gesture after
            // ACTION_DOWN.
            return true;
        }

        /**
         * Initialised right after the View superclass constructor and before the constructor body,
         * so getResources is already usable here.
         */
        private int fiveDP = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 5, getResources()
                        .getDisplayMetrics());
        private int todayColor;
        private int weakOffDayColor;

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            int width = getMeasuredWidth();
            int height = getMeasuredHeight();
            // Each column gets an equal share after one border per gap: width 722 and border 1
            // give (721 / 7) - 1 = 102. The last column and row stretch to the edge minus one
            // border, absorbing the rounding remainder.
            int cellWidth = (width - borderWidth) / 7 - borderWidth;
            int cellHeight = (height - borderWidth) / 6 - borderWidth;
            for (int i = 0; i < 6; i++) {
                int w = 0;
                for (int j = 0; j < 7; j++) {
                    DateCellItem cell = items[i * 7 + j];
                    rect.left = borderWidth + w;
                    if (j < 6)
                        rect.right = rect.left + cellWidth;
                    else
                        rect.right = width - borderWidth;
                    // Row i starts after i cell heights and i + 1 borders, leaving a border-wide
                    // gap where the dark grey fill from onDraw shows as a grid line.
                    rect.top = (borderWidth + cellHeight) * i + borderWidth;
                    if (i < 5)
                        rect.bottom = rect.top + cellHeight;
                    else
                        rect.bottom = height - borderWidth;
                    cell.setBounds(rect);
                    w = rect.right;
                }
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Filling the whole view first makes the gaps between cell bounds appear as grid
            // lines.
            canvas.drawColor(Color.DKGRAY);

            for (int i = 0; i < 6 * 7; i++) {
                DateCellItem date = items[i];
                date.draw(canvas);
            }
        }

    }

    /**
     * Shared by every MonthView and created lazily by getExecutorService; its three threads serve
     * all event-count queries.
     */
    private static ExecutorService executorService;
    /**
     * Bound to the main looper so that GetStateTask can post cell updates to the UI thread from
     * pool threads.
     */
    private static Handler UIHandler = new Handler(Looper.getMainLooper());

    private Calendar calendar;
    private TextView textMonth;
    private DatesView datesView;
    // Label Real Month Range
    private Date currentMonthStart = new Date(), currentMonthEnd = new Date();
    public OnDayListener getOnDayListener() {
		return onDayListener;
	}

	public void setOnDayListener(OnDayListener onDayListener) {
		this.onDayListener = onDayListener;
	}

	/**
	 * Returns the first of the shown month; getCurrentMonthEnd returns the first of the next
	 * month, the exclusive end of the range.
	 */
	public Date getCurrentMonthStart() {
		return currentMonthStart;
	}

	public Date getCurrentMonthEnd() {
		return currentMonthEnd;
	}

	/**
	 * Read by every cell draw, so a change shows on the next redraw.
	 */
	private boolean showEventCount = false;
	private OnCalendarDrawListener onDrawListener;
	
	/**
	 * The default listener reports zero events for every day, so tasks post nothing until
	 * setOnDayListener installs another. Tasks read this field when they run, so a listener set
	 * after queueing is still used.
	 */
	private OnDayListener onDayListener = new OnDayListener() {

		@Override
		public void onDateClicked(Date day) {}

		@Override
		public CalendarView.State getEventState(Date day) {
			return CalendarView.State.NO_EVENT;
		}

		@Override
		public int getEventCount(Date day) {
			return 0;
		}

	};
	
	/**
	 * Creates the pool on first use and returns the same one afterwards; refreshCalendar and
	 * refreshEvents both queue on it.
	 */
	private static ExecutorService getExecutorService(){
		if (executorService == null)
			executorService = Executors.newFixedThreadPool(3);
		return executorService;
	}
    public MonthView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MonthView(Context context) {
        this(context, Calendar.getInstance());
    }

    public MonthView(Context context, Calendar c) {
        this(context, null, 0, c);
    }

    public MonthView(Context context, AttributeSet attrs, int defStyle) {
    	this(context, attrs, defStyle, Calendar.getInstance());
    }
    /**
     * Every other constructor ends here. The given Calendar is stored, not copied, and moved to
     * midnight on day 1 of its month, so the caller's object changes too.
     */
    public MonthView(Context context, AttributeSet attrs, int defStyle, Calendar c) {
    	
        super(context, attrs);
        calendar = c;
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        setOrientation(VERTICAL);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflates the title layout into this LinearLayout; the dates grid is added after it, so
        // the grid sits below the title.
        inflater.inflate(R.layout.calendar_layout, this);
        textMonth = (TextView) findViewById(R.id.textCurrentMonth);
        TriangleDrawable arrow = new TriangleDrawable();
        int twelveDP = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 12, context.getResources()
                        .getDisplayMetrics());
        arrow.setBounds(0, 0, twelveDP, twelveDP);
        textMonth.setGravity(Gravity.CENTER_VERTICAL);
        textMonth.setCompoundDrawablePadding(twelveDP / 2);
        textMonth.setCompoundDrawables(null, null, arrow, null);
        // onMonthClickListener is still null at this point; setOnMonthClickListener installs a
        // listener later.
        textMonth.setOnClickListener(onMonthClickListener);
        
        textMonth.setBackgroundResource(android.R.drawable.list_selector_background);
        textMonth.setPadding(twelveDP, 0, twelveDP, 0);
        datesView = new DatesView(context);
        addView(datesView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setupMonth();
    }

    
    
	/**
	 * The null check covers calls made before the constructor assigns datesView.
	 */
	@Override
	public void invalidate() {
		super.invalidate();
		if (datesView != null)
		datesView.invalidate();
	}

	/**
	 * Takes effect on the next redraw; nothing is invalidated here.
	 */
	public void setShowEventCount(boolean showEventCount) {
		this.showEventCount = showEventCount;
	}

	public boolean isShowEventCount() {
		return showEventCount;
	}

	public OnClickListener getOnMonthClickListener() {
		return onMonthClickListener;
	}

	public void setOnDrawListener(OnCalendarDrawListener onDrawListener) {
		this.onDrawListener = onDrawListener;
	}

	public OnCalendarDrawListener getOnDrawListener() {
		return onDrawListener;
	}

	private OnClickListener onMonthClickListener;
	
	public void setOnMonthClickListener(OnClickListener onMonthClickListener) {
		this.onMonthClickListener = onMonthClickListener;
		if (textMonth != null)
		textMonth.setOnClickListener(onMonthClickListener);
	}

	/**
	 * Sets the title to the full month name and year in the default locale, then rebuilds the grid
	 * and queues new event-count tasks.
	 */
	protected void setupMonth() {
        textMonth.setText(String.format("%1$tB %1$tY", calendar.getTime()));
        datesView.refreshCalendar();
    }

    public void refreshEvents() {
        datesView.refreshEvents();
    }

    

    /**
     * Compares only day, month and year with a fresh Calendar for the current time, so the time of
     * day is ignored.
     */
    public boolean isToday(Calendar date) {
        Calendar today = Calendar.getInstance();
        return today.get(Calendar.DAY_OF_MONTH) == date
                .get(Calendar.DAY_OF_MONTH)
                && today.get(Calendar.MONTH) == date.get(Calendar.MONTH)
                && today.get(Calendar.YEAR) == date.get(Calendar.YEAR);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /**
     * Uses Calendar's zero-based month numbering. The day stays at 1, so the grid is rebuilt from
     * the new month's first day.
     */
    public void setMonth(int Month) {
        calendar.set(Calendar.MONTH, Month);
        setupMonth();
    }

    public void setYear(int Year) {
        calendar.set(Calendar.YEAR, Year);
        setupMonth();
    }

    public int getYear() {
        return calendar.get(Calendar.YEAR);
    }

    public int getMonth() {
        return calendar.get(Calendar.MONTH);
    }

    /**
     * Two MonthViews are equal when they show the same year and month, whatever their listeners or
     * other state.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof MonthView) {
            MonthView monthView = (MonthView) o;
            return monthView.getYear() == getYear()
                    && monthView.getMonth() == getMonth();
        } else
            return super.equals(o);
    }

	/**
	 * Handles clicks from views whose tag is a Date; views without a tag are ignored. The day
	 * listener receives the tag as the clicked date.
	 */
	public void onClick(View v) {
		if (v.getTag() != null){
			Date date = (Date) v.getTag();
			onDayListener.onDateClicked(date);
		}
	}

	public Calendar getCalendar() {
		return calendar;
	}

	/**
	 * Like the constructor, stores the caller's Calendar itself; only its day of month is set to 1
	 * here before the grid is rebuilt.
	 */
	public void setCalendar(Calendar calendar) {
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		this.calendar = calendar;
		setupMonth();
	}
}
