/*
 * Static date and time helpers for Android screens. The picker dialogs seed themselves by parsing
 * a TextView's text with a SimpleDateFormat, then write the picked value back in that format and
 * pass the raw fields to an optional listener. Other helpers parse TextView text, falling back to
 * the current moment, and strip or merge date and time parts through Calendar in the default time
 * zone. They also format millisecond durations. A month-and-year dialog returns a zero-based month
 * and an absolute year, and a nested key listener shapes typed input as MM/YYYY. The default
 * formats are shared static instances taken from Constants.
 */
package crystal.util;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.NumberKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import crystal.android.library.R;
import crystal.views.HorizontalScrollSpinner2;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

public class DateTimeHelper
{
	public static final long				DAY_TO_MILLISECOND		= 24 * 60 * 60 * 1000;
	public static final int					MIN_TO_MILLISECOND		= 60 * 1000;
	public static final int					DAY_TO_MIN				= 24 * 60;
	/**
	 * Pads to at least two integer digits, so 5 prints as "05"; not final, so replacing it changes
	 * every duration string.
	 */
	public static NumberFormat				TwoDigitsFormat			= numberFormat();
	public static final SimpleDateFormat	DateFormat				= Constants.DATE_FORMAT;
	public static final SimpleDateFormat	TimeFormat				= Constants.HH_MM_12_HOURS;

	public static Date						EPOCH_IN_TIME_ZONE;
	static
	{
		try
		{
			// The text holds only hour and minute, so a successful parse lands on the first day of
			// 1970 in the format's time zone; any exception leaves the field null.
			EPOCH_IN_TIME_ZONE = TimeFormat.parse("12:00 AM");
		}
		catch (Exception exc)
		{
		}
	}

	public static void showDatePicker(Context context, final TextView textView, final DatePickerDialog.OnDateSetListener listener,
			final SimpleDateFormat format)
	{
		// A null view or unparseable text seeds the dialog with the current moment instead of
		// failing.
		Date currentDate;
		try
		{
			if (textView != null)
				currentDate = format.parse(textView.getText().toString());
			else
				currentDate = new Date();
		}
		catch (Exception exc)
		{
			currentDate = new Date();
		}
		// This Calendar is captured by the callback, so whatever time of day was parsed (or taken
		// from now) survives into the formatted result.
		final Calendar calendar = Calendar.getInstance();
		calendar.setTime(currentDate);

		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		DatePickerDialog dialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener()
		{
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
			{
				// Only the date fields are overwritten; the hour and minute already in the
				// Calendar appear in the output if the format includes them.
				calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				calendar.set(Calendar.MONTH, monthOfYear);
				calendar.set(Calendar.YEAR, year);
				if (textView != null)
					textView.setText(format.format(calendar.getTime()));
				if (listener != null)
					listener.onDateSet(view, year, monthOfYear, dayOfMonth);
			}
		}, year, month, day);
		dialog.show();
	}

	public static void showDatePicker(Context context, final TextView textView, final DatePickerDialog.OnDateSetListener listener)
	{
		showDatePicker(context, textView, listener, DateFormat);
	}

	public static void showTimePicker(Context context, final TextView textView, final TimePickerDialog.OnTimeSetListener listener)
	{
		showTimePicker(context, textView, listener, TimeFormat);
	}

	public static void showTimePicker(Context context, final TextView textView, final TimePickerDialog.OnTimeSetListener listener,
			final SimpleDateFormat format)
	{
		Date currentDate;
		try
		{
			if (textView != null)
				currentDate = format.parse(textView.getText().toString());
			else
				currentDate = new Date();
		}
		catch (Exception exc)
		{
			currentDate = new Date();
		}
		final Calendar calendar = Calendar.getInstance();
		calendar.setTime(currentDate);

		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		// The false argument opens the dialog in 12-hour mode, while hourOfDay still arrives as 0
		// to 23.
		TimePickerDialog dialog = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener()
		{
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute)
			{
				// The Calendar is updated only to refresh the view; the listener gets the raw hour
				// and minute either way.
				if (textView != null)
				{
					calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
					calendar.set(Calendar.MINUTE, minute);

					textView.setText(format.format(calendar.getTime()));
				}
				if (listener != null)
					listener.onTimeSet(view, hourOfDay, minute);
			}
		}, hour, minute, false);
		dialog.show();
	}

	public static void showTimePicker(Context context, Date currentDate, final TimePickerDialog.OnTimeSetListener listener,
			final SimpleDateFormat format)
	{
		final Calendar calendar = Calendar.getInstance();
		// currentDate must not be null, since Calendar.setTime dereferences it; the picked time is
		// only forwarded and nothing is formatted.
		calendar.setTime(currentDate);

		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		TimePickerDialog dialog = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener()
		{
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute)
			{
				if (listener != null)
					listener.onTimeSet(view, hourOfDay, minute);
			}
		}, hour, minute, false);
		dialog.show();
	}

	public static Date getDate(TextView textView)
	{
		return getDate(textView, DateFormat);
	}

	public static Date getDate(TextView textView, SimpleDateFormat format)
	{
		try
		{
			// Only ParseException falls back, and the fallback is the current moment with its time
			// of day, not midnight; a null view throws.
			return format.parse(textView.getText().toString());
		}
		catch (ParseException exc)
		{
			return new Date();
		}
	}

	public static Date getTime(TextView textView)
	{
		return getTime(textView, TimeFormat);
	}

	public static Date getTime(TextView textView, SimpleDateFormat format)
	{
		try
		{
			return format.parse(textView.getText().toString());
		}
		catch (ParseException exc)
		{
			return new Date();
		}
	}

	/**
	 * Returns the duration as string
	 * 
	 * @param duration
	 *            in milliseconds
	 * @return the days (if any) followed by hours and minutes as HH:mm
	 */
	public static String getDurationString(int duration)
	{
		// Integer division drops leftover seconds, so 119,999 ms counts as 1 minute.
		int durationMin = duration / MIN_TO_MILLISECOND;

		String Result = "";

		// For 90,000,000 ms: 1500 minutes, days 1, remainder 60, giving hours 1 and mins 0, so the
		// result is "1Day 01:00".
		int days = durationMin / DAY_TO_MIN;
		if (days > 0)
			Result += days + (days == 1 ? "Day" : "Days") + " ";

		int hours = (durationMin % DAY_TO_MIN) / 60;
		int mins = (durationMin % DAY_TO_MIN) % 60;
		Result += TwoDigitsFormat.format(hours) + ":" + TwoDigitsFormat.format(mins);

		return Result;
	}

	private static NumberFormat numberFormat()
	{
		NumberFormat format = NumberFormat.getIntegerInstance();
		format.setMinimumIntegerDigits(2);
		return format;
	}

	/**
	 * Merge date and time into single date. Optionally sets the seconds to 0
	 * 
	 * @param date
	 * @param time
	 * @param setSecondToZero
	 * @return merged date and time
	 */
	public static Date mergeDateTime(Date date, Date time, boolean setSecondToZero)
	{
		// Year, month and day come from date and hour and minute from time; milliseconds always
		// stay those of date. A date at 14:05:30.250 and a time of 09:15:45 with setSecondToZero
		// give that day at 09:15:00.250.
		final Calendar mergedCalendar = Calendar.getInstance();
		final Calendar timeCalendar = Calendar.getInstance();

		mergedCalendar.setTime(date);
		timeCalendar.setTime(time);

		mergedCalendar.set(Calendar.HOUR_OF_DAY, timeCalendar.get(Calendar.HOUR_OF_DAY));
		mergedCalendar.set(Calendar.MINUTE, timeCalendar.get(Calendar.MINUTE));
		if (setSecondToZero)
			mergedCalendar.set(Calendar.SECOND, 0);
		else
			mergedCalendar.set(Calendar.SECOND, timeCalendar.get(Calendar.SECOND));

		return mergedCalendar.getTime();
	}

	public static Date getTodayDate()
	{
		return getDatePart(new Date());
	}

	public static Date getDatePart(Date date)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		return getDatePart(cal).getTime();
	}

	/**
	 * Mutates and returns the same Calendar it receives; the Date overload passes a fresh one, so
	 * its argument is untouched.
	 */
	public static Calendar getDatePart(Calendar cal)
	{
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal;
	}

	/**
	 * Compares the date part only, ignore the time part
	 * 
	 * @param date1
	 * @param date2
	 * @return true if both dates fall on the same day
	 */
	public static boolean isSameDate(Date date1, Date date2)
	{
		Calendar cal1 = Calendar.getInstance();
		Calendar cal2 = Calendar.getInstance();

		cal1.setTime(date1);
		cal2.setTime(date2);

		// Both fields are read in the default time zone, so the same two instants can compare
		// differently on devices set to different zones.
		return ((cal1.get(Calendar.DAY_OF_MONTH) == cal2.get(Calendar.DAY_OF_MONTH)) && (cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH)) && (cal1
				.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)));
	}

	public static Date getTodayDate(int days)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTime(getTodayDate());
		// Adding through Calendar rolls over month and year boundaries and accepts negative
		// counts; the result stays at midnight of the target day.
		cal.add(Calendar.DAY_OF_MONTH, days);
		return cal.getTime();
	}

	/**
	 * Passing false zeroes seconds and milliseconds. Passing true returns the current instant as
	 * is.
	 */
	public static Date getNow(boolean withSecAndMS)
	{
		Calendar cal = Calendar.getInstance();
		if (!withSecAndMS)
		{
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
		}
		return cal.getTime();
	}

	public static void showMonthDatePicker(Context mContext, Date currentDate, final DatePickerDialog.OnDateSetListener listener)
	{
		// Offers years 1990 through 2050 inclusive.
		showMonthDatePicker(mContext, 1990, 2050, currentDate, listener);
	}

	public static void showMonthDatePicker(Context mContext, final int startYear, final int endYear, Date currentDate,
			final DatePickerDialog.OnDateSetListener listener)
	{
		LayoutInflater inflater = LayoutInflater.from(mContext);
		View view = inflater.inflate(R.layout.month_year_picker_layout, null, false);

		final HorizontalScrollSpinner2 spinnerMonth = (HorizontalScrollSpinner2) view.findViewById(R.id.spinnerMonth);
		final HorizontalScrollSpinner2 spinnerYear = (HorizontalScrollSpinner2) view.findViewById(R.id.spinnerYear);

		ArrayList<String> months = new ArrayList<String>(Arrays.asList(mContext.getResources().getStringArray(R.array.MonthsNames)));
		ArrayAdapter<String> adapterMonth = new ArrayAdapter<String>(mContext, R.layout.month_year_spinner_item, months);
		spinnerMonth.setAdapter(adapterMonth);

		ArrayAdapter<String> yearAdapter = new ArrayAdapter<String>(mContext, R.layout.month_year_spinner_item, new ArrayList<String>());
		// Spinner index i stands for year startYear + i, so with 1990 as start, index 60 is
		// "2050".
		for (int i = startYear; i <= endYear; i++)
			yearAdapter.add(i + "");
		spinnerYear.setAdapter(yearAdapter);

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("Pick Month and Year");
		builder.setView(view);

		Calendar calendar = Calendar.getInstance();
		// A null date leaves the Calendar at the current moment.
		if (currentDate != null)
			calendar.setTime(currentDate);

		int month = calendar.get(Calendar.MONTH);
		// A year outside the range gives an index below zero or past the end; if setSelectedIndex
		// throws ArrayIndexOutOfBoundsException for it, the exception is swallowed and the dialog
		// still opens.
		int year = calendar.get(Calendar.YEAR) - startYear;
		try
		{
			// Calendar.MONTH is zero-based, matching the position in the MonthsNames array.
			spinnerMonth.setSelectedIndex(month);
		}
		catch (ArrayIndexOutOfBoundsException exc)
		{
			// ignore
		}
		try
		{
			spinnerYear.setSelectedIndex(year);
		}
		catch (ArrayIndexOutOfBoundsException exc)
		{
			// ignore
		}

		builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				int monthIndex = spinnerMonth.getSelectedIndex();
				int yearIndex = spinnerYear.getSelectedIndex();
				int month = monthIndex;
				int year = startYear + yearIndex;
				if (listener != null)
					listener.onDateSet(null, year, month, 0);
			}
		});
		builder.setNegativeButton("Cancel", null);
		builder.show();
	}

	/**
	 * Serves as both input filter and TextWatcher; the filter enforces month digits and length,
	 * and afterTextChanged inserts the slash, so both must be attached to the same field.
	 */
	public static class MonthYearKeyListener extends NumberKeyListener implements TextWatcher
	{
		/**
		 * True while afterTextChanged rewrites the text, so the filter and watcher let that
		 * replacement through unchanged.
		 */
		private boolean self = false;

		public static final char[] ACCEPTABLE = new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '/' };

		@Override
		public int getInputType()
		{
			return InputType.TYPE_CLASS_NUMBER;
		}

		@Override
		protected char[] getAcceptedChars()
		{
			return ACCEPTABLE;
		}

		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
		{

			// The base filter returns null when every character is accepted or a copy without the
			// rejected ones; in an InputFilter, null keeps the input as typed and "" drops it.
			CharSequence newSource = super.filter(source, start, end, dest, dstart, dend);
			// Only text appended at the end is validated
			if (self || dstart != dest.length())
			{
				return newSource;
			}

			if (newSource == null)
			{
				newSource = source;
			}

			// The first character is the month's tens digit, so only 0 or 1 is kept; typing 3 into
			// an empty field is dropped.
			if (dstart == 0 && dest.length() == 0 && newSource.length() == 1)
			{
				if (newSource.toString().equals("0") || newSource.toString().equals("1"))
				{
					return null;
				}
				else
				{
					return "";
				}
			}
			// After 0 the second digit may be 1 to 9 and after 1 only 0 to 2, so the month stays
			// within 01 to 12.
			if (dstart == 1 && dest.length() == 1 && source.length() == 1)
			{
				if (dest.toString().equals("0") && newSource.toString().matches("[1-9]"))
				{
					return null;
				}
				else if (dest.toString().equals("1") && newSource.toString().matches("[0-2]"))
				{
					return null;
				}
				else
				{
					return "";
				}
			}
			// A slash typed once the text has three or more characters is dropped.
			if (newSource.toString().contains("/") && dest.length() >= 3)
			{
				return "";
			}
			if (dest.length() == 2 || dest.length() == 3)
			{
				// Slashes are stripped and at most four characters kept, so pasting "2/025" after
				// "12" inserts "2025"; afterTextChanged adds the separator.
				String temp = newSource.toString().replace("/", "");
				return temp.substring(0, Math.min(4, temp.length()));
			}
			// Seven characters is a complete MM/YYYY, and six without a slash are six digits, so
			// further input is dropped.
			if (dest.length() == 7 || (!dest.toString().contains("/") && dest.length() == 6))
			{
				return "";
			}
			if (!newSource.equals(source))
			{
				return newSource;
			}
			return null;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
		}

		@Override
		public void afterTextChanged(Editable s)
		{
			// Replacing the text fires afterTextChanged again; the flag stops that from recursing.
			if (!self)
			{
				self = true;
				String formatted = format(s.toString());
				s.replace(0, s.length(), formatted);
				self = false;
			}
		}

		/**
		 * Strips slashes, keeps at most six digits and puts a slash after the first two once a
		 * third exists: "122025" becomes "12/2025", while "12" stays "12".
		 */
		private String format(String s)
		{
			String formatted = "";
			s = s.replaceAll("/", "");
			s = s.substring(0, Math.min(6, s.length()));
			String substring = s.substring(0, Math.min(2, s.length()));
			formatted += substring;
			if ((substring.length() == 2) && (s.length() > 2))
			{
				formatted += "/" + s.substring(2, Math.min(6, s.length()));
			}
			return formatted;

		}
	}

}
