/*
 * Static wrappers around AlertDialog.Builder that build and show message, confirmation,
 * custom-view and option-list dialogs in one call. Shorter overloads supply "OK" and "Cancel"
 * labels or null listeners and pass them to a fuller overload. Four of the five builders skip a
 * null or empty title, but the confirmation builder sets it as given. Callbacks go straight to the
 * builder except where a wrapper adds behavior, such as closing after a single-choice pick. Item
 * pairs a label with an icon for the icon-list variant.
 */
package crystal.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

public class DialogHelper
{
	public static void showDialog(Context context, String Title, String Message)
	{
		showDialog(context, Title, Message, null);
	}

	public static void showDialog(Context context, String Title, String Message, final DialogInterface.OnClickListener listener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// A null or empty title leaves the dialog without a title; a null listener still shows the
		// OK button, which just closes it.
		if (Title != null && Title.length() > 0)
			builder.setTitle(Title);
		builder.setMessage(Message).setPositiveButton("OK", listener).create().show();
	}

	public static void showConfirmDialog(Context context, final String Title, final String Message, final DialogInterface.OnClickListener onClick)
	{
		showConfirmDialog(context, Title, Message, "OK", "Cancel", onClick);
	}

	public static void showConfirmDialog(Context context, final String Title, final String Message, final String Positive, final String Negative,
			final DialogInterface.OnClickListener onPositiveClick)
	{
		showConfirmDialog(context, Title, Message, Positive, Negative, onPositiveClick, null);
	}

	public static void showConfirmDialog(Context context, final String Title, final String Message, final String Positive, final String Negative,
			final DialogInterface.OnClickListener onPositiveClick, final DialogInterface.OnClickListener listener)
	{
		// Any exception while building or showing is caught and ignored, so the caller gets no
		// signal when nothing appears.
		try
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setCancelable(true);
			builder.setMessage(Message);
			builder.setTitle(Title);
			builder.setPositiveButton(Positive, onPositiveClick);
			// A null listener is replaced by one that does nothing; either way the Cancel button
			// closes the dialog.
			builder.setNegativeButton(Negative, (listener == null) ? new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
				}
			} : listener);
			AlertDialog dialog = builder.create();
			dialog.show();
		}
		catch (Exception exc)
		{}
	}

	/**
	 * Returns the shown dialog so the caller can read its custom view or dismiss it later; the
	 * negative button only closes it.
	 */
	public static AlertDialog showDialog(Context context, String Title, String Message, View view, String PositiveText, String NegativeText,
			DialogInterface.OnClickListener onClick)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if (Title != null && Title.length() > 0)
			builder.setTitle(Title);
		if (Message != null && Message.length() > 0)
			builder.setMessage(Message);
		builder.setView(view);
		builder.setPositiveButton(PositiveText, onClick);
		builder.setNegativeButton(NegativeText, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
		return dialog;
	}

	public static void showOptions(final Context context, String Title, String[] options, DialogInterface.OnClickListener onClick)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if (Title != null && Title.length() > 0)
			builder.setTitle(Title);
		// A plain item list closes after a tap, and onClick receives the tapped index.
		builder.setItems(options, onClick);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	public static void showOptions(final Context context, String Title, String[] options, int selected, final DialogInterface.OnClickListener onClick)
	{
		showOptions(context, Title, options, selected, onClick, null);
	}

	public static void showOptions(final Context context, String Title, String[] options, int selected, final DialogInterface.OnClickListener onClick,
			final DialogInterface.OnCancelListener onCancel)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if (Title != null && Title.length() > 0)
			builder.setTitle(Title);
		// A single-choice list does not close on a pick by itself, so the wrapper forwards the
		// index and then dismisses it.
		builder.setSingleChoiceItems(options, selected, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				if (onClick != null)
					onClick.onClick(dialog, which);
				dialog.dismiss();
			}
		});
		// Fires on back press or an outside touch, not after a pick, since dismissing does not
		// count as cancelling.
		if (onCancel != null)
			builder.setOnCancelListener(onCancel);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * toString returns the label, which ArrayAdapter shows as the row text; the Resources
	 * constructor resolves the drawable at once.
	 */
	public static class Item
	{
		public Drawable	icon;
		public String	text;

		public Item(String text, Drawable icon)
		{
			this.text = text;
			this.icon = icon;
		}

		public Item(String text, Resources res, int icon)
		{
			this.text = text;
			this.icon = res.getDrawable(icon);
		}

		@Override
		public String toString()
		{
			return this.text;
		}
	}

	public static void showOptions(final Context context, String Title, final Item[] options, DialogInterface.OnClickListener onClick)
	{
		showOptions(context, Title, options, onClick, null);
	}

	public static void showOptions(final Context context, String Title, final Item[] options, DialogInterface.OnClickListener onClick,
			DialogInterface.OnCancelListener onCancel)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if (Title != null && Title.length() > 0)
			builder.setTitle(Title);

		// Reuses the platform select_dialog_item row and draws each item's icon to the left of its
		// text.
		ListAdapter adapter = new ArrayAdapter<Item>(context, android.R.layout.select_dialog_item, android.R.id.text1, options)
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				View v = super.getView(position, convertView, parent);
				TextView tv = (TextView) v.findViewById(android.R.id.text1);
				tv.setCompoundDrawablesWithIntrinsicBounds(options[position].icon, null, null, null);

				// Converts 5dp to pixels with rounding: a density of 1.5 gives 7.5 + 0.5 = 8.
				int dp5 = (int) (5 * context.getResources().getDisplayMetrics().density + 0.5f);
				tv.setCompoundDrawablePadding(dp5);

				return v;
			}
		};

		// onClick receives the index into options.
		builder.setAdapter(adapter, onClick);
		if (onCancel != null)
			builder.setOnCancelListener(onCancel);
		AlertDialog dialog = builder.create();
		dialog.show();
	}
}
