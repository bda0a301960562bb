/*
 * Exercises the shared helper classes under Robolectric. These cover the intent builders in
 * SendUtil, fuzzy lookup in StringSearchList, collection and keyword utilities, amount formatting
 * and input filters, date helpers and picker dialogs, alert dialogs, file helpers and the network
 * check. Each test builds real views and dialogs on one Activity and takes the newest dialog from
 * ShadowDialog. It presses buttons through click and records callback results in calls, which the
 * assertions compare as strings.
 */
package crystal.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.SparseArray;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import crystal.SendUtil;
import crystal.StringSearchList;
import crystal.android.library.R;
import crystal.views.HorizontalScrollSpinner2;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

	/**
	 * JUnit makes a new HelpersTest for each test method, so every test gets its own Activity, and
	 * calls starts empty in each.
	 */
	private final Activity activity = Robolectric.setupActivity(Activity.class);
	private final List<String> calls = new ArrayList<String>();

	private void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling the main looper runs whatever the click posted, such as the dialog's listener,
		// before the next assertion reads calls or isShowing.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Date date(int y, int m, int d, int h, int min) {
		// Months are zero-based as in GregorianCalendar, so date(2024, 2, 5, ...) is the fifth of
		// March.
		return new GregorianCalendar(y, m, d, h, min).getTime();
	}

	/**
	 * Answers every query with the same one-column _data cursor. The test adds rows to it and
	 * afterwards checks that the cursor was closed, which shows that FileTypeHelper.getPath closes
	 * what it queries.
	 */
	public static class FilesProvider extends ContentProvider {
		final MatrixCursor cursor = new MatrixCursor(new String[] { "_data" });

		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return cursor; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void sendUtilBuildsMailSmsAndMmsIntents() {
		File log = new File("/sdcard/a.png");
		Intent mail = SendUtil.composeMail("<b>Hi</b>", new String[] { "a@b.c" }, new String[] { "cc@b.c" }, new File[] { log }, "Logs")
				.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
		// The HTML body comes back as plain text, with its tags stripped.
		assertEquals("Hi", mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
		assertEquals("cc@b.c", mail.getStringArrayExtra(Intent.EXTRA_CC)[0]);
		assertEquals(Uri.fromFile(log), mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0));
		// With only a body and no attachments, composeMail uses ACTION_SEND instead of
		// ACTION_SEND_MULTIPLE.
		assertEquals(Intent.ACTION_SEND, ((Intent) SendUtil.composeMail("Hi").getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

		Intent sms = SendUtil.composeMessage("hello", new String[] { "111", "222" });
		// Several recipients are joined with semicolons in one smsto URI.
		assertEquals("smsto:111;222", sms.getDataString());
		assertEquals("hello", sms.getStringExtra("sms_body"));
		assertEquals("vnd.android-dir/mms-sms", SendUtil.composeMessage("hello").getType());
		Intent mms = SendUtil.composeMMS("m", new String[] { "111" }, Uri.fromFile(log));
		assertEquals("com.android.mms", mms.getComponent().getPackageName());
		// The MMS type follows the attached file; here the .png name gives image/png.
		assertEquals("image/png", mms.getType());
		assertEquals("111", mms.getStringExtra("address"));
		// With a null attachment, the body is still set on the intent.
		assertEquals("m", SendUtil.composeMMS("m", new String[] { "111" }, null).getStringExtra("sms_body"));
	}

	@Test
	public void stringSearchListFindsBestAndAllMatches() {
		StringSearchList<Integer> list = new StringSearchList<Integer>();
		list.createPath("Chennai", 1);
		list.createPath("Mumbai", 2);
		list.createPath("Mumbra", 3);
		// The lookup ignores case, since the key was stored as Chennai.
		assertEquals(Integer.valueOf(1), list.searchItem("CHENNAI").getValue());
		StringSearchList<Integer>.Result typo = list.searchItem("Chennei");
		assertEquals(Integer.valueOf(1), typo.getValue());
		// 85 fits six matching letters out of seven, 6 * 100 / 7 in integer division.
		assertEquals(85, typo.getProbability());
		// Under the default criteria, a missing last letter still finds Mumbai rather than Mumbra.
		assertEquals(Integer.valueOf(2), list.searchItem("Mumba").getValue());

		List<StringSearchList<Integer>.Result> all = new ArrayList<StringSearchList<Integer>.Result>();
		// searchAll gathers every candidate with its score. The loop below picks the highest score
		// itself, so the test does not depend on the order of the results.
		list.searchAll("mumbra", all);
		StringSearchList<Integer>.Result best = all.get(0);
		boolean other = false;
		for (StringSearchList<Integer>.Result result : all) {
			best = result.getProbability() > best.getProbability() ? result : best;
			// Mumbai must also be reported, with a score below 100, as a near match for mumbra.
			other |= result.getValue() == 2 && result.getProbability() < 100;
		}
		assertEquals(Integer.valueOf(3), best.getValue());
		assertEquals(100, best.getProbability());
		assertTrue(other);

		// Once the criteria are narrowed to these two flags, Mumba no longer matches, so a missing
		// final letter falls outside them.
		list.setCriteria(StringSearchList.MIDDLE_MISMATCH | StringSearchList.MIDDLE_MISSING);
		assertNull(list.searchItem("Mumba"));
		// A stored key that is a prefix of the path is passed over, not the end of the search.
		list.createPath("rice", 4);
		list.createPath("ricebag", 5);
		assertEquals(Integer.valueOf(5), list.searchItem("ricebg").getValue());
		// After setTotalThreshold(0), the one-letter typo that matched earlier finds nothing.
		list.setTotalThreshold(0);
		assertNull(list.searchItem("Chennei"));
	}

	@Test
	public void stringSearchListPrefersLongerKeyOverStoredPrefix() {
		StringSearchList<Integer> list = new StringSearchList<Integer>();
		list.createPath("Mumbai", 2);
		list.createPath("Mumbaikar", 6);
		// An exact full-length key wins over its stored prefix Mumbai.
		assertEquals(Integer.valueOf(6), list.searchItem("mumbaikar").getValue());
		// "Mumbai" leaves two of eight characters unmatched.
		StringSearchList<Integer>.Result prefix = list.searchItem("mumbaiqq");
		assertEquals(Integer.valueOf(2), prefix.getValue());
		// Six matched characters out of eight gives 6 * 100 / 8 = 75.
		assertEquals(75, prefix.getProbability());
		List<StringSearchList<Integer>.Result> all = new ArrayList<StringSearchList<Integer>.Result>();
		list.searchAll("mumbaikar", all);
		for (StringSearchList<Integer>.Result result : all) {
			// Only Mumbaikar may score 100; its prefix Mumbai may appear, but only with a lower
			// score.
			assertTrue(result.getValue() == 6 || result.getProbability() < 100);
		}
		list.createPath("", 0);
		assertEquals(100, list.searchItem("").getProbability());
	}

	@Test
	public void collectionsKeywordsAmountsAndCurrencies() throws Exception {
		// join skips null elements rather than writing them out.
		assertEquals("a,b", CollectionUtil.join(Arrays.asList("a", null, "b"), ","));
		assertEquals("[x, y]", Arrays.toString(CollectionUtil.getArray(CollectionUtil.getList("x", "y"), String.class)));
		// Iterating a JSONArray yields its elements cast to the explicit type argument.
		assertEquals(Integer.valueOf(5), CollectionUtil.<Integer> iterate(new JSONArray("[5]")).next());
		SparseArray<String> sparse = new SparseArray<String>();
		sparse.put(0, "a");
		sparse.put(5, "b");
		sparse.put(9, "c");
		Iterator<String> values = CollectionUtil.iterate(sparse);
		values.next();
		assertEquals("b", values.next());
		// remove deletes key 5, the last one returned, and the next call still yields c, so the
		// iterator stays in step after a removal.
		values.remove();
		assertEquals("c", values.next());
		assertEquals("{0=a, 9=c}", sparse.toString());
		Node root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader("<r><a/><b/><c/></r>"))).getDocumentElement();
		Iterator<Node> nodes = CollectionUtil.iterate(root);
		assertEquals("a", nodes.next().getNodeName());
		// The Node iterator walks the child nodes of root, and remove detaches a from the DOM
		// itself. That leaves b as the first child and two children in all.
		nodes.remove();
		assertEquals("b", nodes.next().getNodeName());
		assertEquals("b", root.getFirstChild().getNodeName());
		assertEquals(2, root.getChildNodes().getLength());
		// Punctuation is dropped and the words The and a are left out. The hyphenated word is kept
		// both whole and split, and world is listed once although it appears twice.
		assertEquals("[well, known, well-known, world]", KeywordUtil.getKeywords("The well-known (world)! a world.").toString());

		// With false, the amount uses the Rs. prefix as plain text. The one-argument form instead
		// marks its first character with a single RupeeFontSpan.
		assertEquals("Rs.1,234.50", Constants.getAmountFormatted(1234.5, false).toString());
		assertTrue(Constants.getRupeeFont(activity) != null);
		Spanned rupees = (Spanned) Constants.getAmountFormatted(1234.5);
		assertEquals("`1,234.50", rupees.toString());
		assertEquals(1, rupees.getSpans(0, 1, Constants.RupeeFontSpan.class).length);
		// Currency here is this package's class, looked up by country code: US gives a $ prefix,
		// while CH gives its code and a space.
		assertEquals("$5.00", Constants.getAmountFormatted(Currency.getInstance("US"), 5, true));
		assertEquals("CHF 5.00", Constants.getAmountFormatted(Currency.getInstance("CH"), 5, true));
		assertEquals("INR", Currency.getInstance("IN").getCurrencyCode());

		EditText amount = new EditText(activity);
		// The filter keeps the text in the $ form with a single decimal point, so the second typed
		// point is dropped and 5..25 becomes $5.25.
		amount.setFilters(new InputFilter[] { new AmountTextListener() });
		for (String key : new String[] { "5", ".", ".", "2", "5" })
			amount.getText().append(key);
		assertEquals("$5.25", amount.getText().toString());
		// Deleting the 5 after the $ and then typing 9 in front of the $ ends as $0.25. The 9 does
		// not land before the prefix, and the empty whole part shows as 0.
		amount.getText().delete(1, 2);
		amount.getText().insert(0, "9");
		assertEquals("$0.25", amount.getText().toString());
		amount.setText("");
		// Appending 1.2.3 in one edit keeps only the text before the second point, giving $1.2.
		amount.getText().append("1.2.3");
		assertEquals("$1.2", amount.getText().toString());
	}

	@Test
	public void datesDurationsAndPickers() {
		// 90061000 ms is 86400000 + 3600000 + 60000 + 1000, that is one day, one hour, one minute
		// and one second; the seconds are not shown.
		assertEquals("1Day 01:01", DateTimeHelper.getDurationString(90061000));
		// Two days or more take the plural Days, and 300000 ms is five minutes.
		assertEquals("2Days 00:05", DateTimeHelper.getDurationString(2 * 86400000 + 300000));
		// The date is taken from the first argument and the time of day from the second.
		assertEquals(date(2024, 2, 5, 13, 45), DateTimeHelper.mergeDateTime(date(2024, 2, 5, 0, 0), date(1970, 0, 1, 13, 45), true));
		assertTrue(DateTimeHelper.isSameDate(date(2024, 2, 5, 1, 0), date(2024, 2, 5, 23, 0)));
		// getTodayDate(-1) equals the date part of the moment one day before now.
		assertEquals(DateTimeHelper.getDatePart(new Date(System.currentTimeMillis() - 86400000L)), DateTimeHelper.getTodayDate(-1));
		Calendar now = Calendar.getInstance();
		now.setTime(DateTimeHelper.getNow(false));
		// getNow(false) drops seconds and milliseconds, while getNow(true) keeps the current time
		// to within a second.
		assertEquals(0, now.get(Calendar.SECOND) + now.get(Calendar.MILLISECOND));
		assertTrue(Math.abs(DateTimeHelper.getNow(true).getTime() - System.currentTimeMillis()) < 1000);

		TextView text = new TextView(activity);
		text.setText("05/03/2024");
		// The picker opens on the date already in the view, read day first, so 05/03/2024 gives
		// month index 2, which is March.
		DateTimeHelper.showDatePicker(activity, text, new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view, int year, int month, int day) {
				calls.add(year + "-" + month + "-" + day);
			}
		});
		DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		assertEquals(2, datePicker.getDatePicker().getMonth());
		datePicker.updateDate(2025, 0, 31);
		click(datePicker, DialogInterface.BUTTON_POSITIVE);
		// On OK the view is rewritten as dd/MM/yyyy, and the listener receives the zero-based
		// month, recorded as 2025-0-31.
		assertEquals("31/01/2025", text.getText().toString());

		text.setText("09:30 PM");
		DateTimeHelper.showTimePicker(activity, text, null);
		TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// 09:30 PM in the view opens the picker at hour 21.
		assertEquals(21, shadowOf(timePicker).getHourOfDay());
		timePicker.updateTime(8, 5);
		click(timePicker, DialogInterface.BUTTON_POSITIVE);
		// A null listener is accepted, and the view still receives 12-hour text with AM or PM.
		assertEquals("08:05 AM", text.getText().toString());

		DatePickerDialog.OnDateSetListener monthYear = new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view, int year, int month, int day) {
				calls.add(year + "/" + month);
			}
		};
		DateTimeHelper.showMonthDatePicker(activity, date(2024, 2, 15, 0, 0), monthYear);
		AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
		((HorizontalScrollSpinner2) picker.findViewById(R.id.spinnerMonth)).setSelectedIndex(11);
		click(picker, DialogInterface.BUTTON_POSITIVE);
		// Opened on 1980 and confirmed untouched, the dialog reports 1990/5, so the earlier year
		// comes back as 1990 while the month is kept.
		DateTimeHelper.showMonthDatePicker(activity, date(1980, 5, 1, 0, 0), monthYear);
		click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("[2025-0-31, 2024/11, 1990/5]", calls.toString());

		EditText monthYearText = new EditText(activity);
		DateTimeHelper.MonthYearKeyListener listener = new DateTimeHelper.MonthYearKeyListener();
		monthYearText.setFilters(new InputFilter[] { listener });
		monthYearText.addTextChangedListener(listener);
		// Keys that would make an invalid month, the leading 2 and then 3 after 1, and a fifth
		// year digit do not appear in the result, and the slash is supplied without being typed.
		for (String key : new String[] { "2", "1", "3", "2", "2", "0", "2", "4", "5" })
			monthYearText.getText().append(key);
		assertEquals("12/2024", monthYearText.getText().toString());
	}

	@Test
	public void dialogsFilesAndNetwork() throws Exception {
		DialogHelper.showDialog(activity, "Title", "Saved", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				calls.add("ok");
			}
		});
		// OK runs the listener, which records ok.
		click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		DialogHelper.showConfirmDialog(activity, "Delete", "Sure?", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				calls.add("yes");
			}
		});
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Sure?", shadowOf(confirm).getMessage().toString());
		// Cancel closes the confirm dialog without running its listener, which is why calls never
		// holds yes.
		click(confirm, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(confirm.isShowing());
		DialogHelper.showOptions(activity, "Pick", new String[] { "a", "b" }, 0, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				calls.add("item" + which);
			}
		});
		AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
		// Tapping item 1 passes index 1 to the listener and dismisses the dialog.
		shadowOf(options).clickOnItem(1);
		assertFalse(options.isShowing());
		assertEquals("[ok, item1]", calls.toString());

		// The extension lookup ignores case.
		assertEquals("image/png", FileTypeHelper.getMimeType("/x/A.PNG"));
		// A name with no dot comes back whole as its extension.
		assertEquals("readme", FileTypeHelper.getExtension("readme"));
		// Only the last extension is removed, along with the directories.
		assertEquals("archive.tar", FileTypeHelper.getFileNameWithoutExtension("/a/archive.tar.gz"));
		Intent view = FileTypeHelper.getIntentForFile(new File("/x/clip.mp4")).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("video/mp4", view.getType());
		FileTypeHelper.copyAssets(activity, "rupee_font.ttf", "fonts/rupee.ttf");
		File copy = FileTypeHelper.getFileInRoot(activity, "fonts/rupee.ttf");
		// Comparing with the length of the source asset shows the whole file was copied into the
		// root folder.
		assertEquals(new File("src/main/assets/rupee_font.ttf").length(), copy.length());
		// The root folder also gets a .nomedia file.
		assertTrue(new File(FileTypeHelper.getRootPath(activity), ".nomedia").exists());
		// A file URI maps straight to its path, while a content URI is resolved by querying its
		// _data column, as the provider below answers.
		assertEquals(copy.getPath(), FileTypeHelper.getPath(activity, Uri.fromFile(copy)));
		FilesProvider files = Robolectric.buildContentProvider(FilesProvider.class).create("crystal.test.files").get();
		files.cursor.addRow(new Object[] { "/x/a.png" });
		assertEquals("/x/a.png", FileTypeHelper.getPath(activity, Uri.parse("content://crystal.test.files/1")));
		assertTrue(files.cursor.isClosed());
		FileTypeHelper.deleteAll(copy.getParentFile());
		// deleteAll removes the folder itself as well as the file inside it.
		assertFalse(copy.getParentFile().exists());

		assertTrue(InternetHelper.isNetworkAvailable(activity));
		// Robolectric reports an active network by default; clearing it makes the check return
		// false.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(InternetHelper.isNetworkAvailable(activity));
	}
}
