/*
 * Exercises the input widgets in a plain Robolectric activity: the auto-complete views' progress
 * spinner and chip menus, the quick-search spinner's search dialog, the amount field's formatting,
 * and the audio or text note's recording and playback. Each test builds its view, makes it the
 * activity's content, and records callbacks as strings in events, so a whole sequence is compared
 * at once. idle and TestSupport.waitFor let posted and background work finish before the asserts.
 * Two AudioRecord shadows, chosen per test with @Config, replace the native recorder: one returns
 * a single frame and then silence, while the other blocks like a live microphone.
 */
package crystal.views;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RotateDrawable;
import android.media.AudioRecord;
import android.os.Looper;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.ListView;

import crystal.android.library.R;
import crystal.nfcattendance.TestSupport;
import crystal.util.ChipEntry;
import crystal.util.Currency;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InputViewsTest {
	private Activity activity;
	private final List<String> events = new ArrayList<String>();

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void autoCompleteShowsTheSpinningSearchSpinnerWhileFiltering() {
		final ProgressAutoCompleteTextView view = new ProgressAutoCompleteTextView(activity, null);
		view.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, new String[] { "apple" }) {
			public Filter getFilter() {
				return new Filter() {
					// The filter notes the text and whether the right compound drawable is a
					// running ProgressDrawable while filtering, which shows the spinner is up for
					// exactly that time.
					protected FilterResults performFiltering(CharSequence text) {
						Drawable d = view.getCompoundDrawables()[2];
						events.add("'" + text + "' " + (d instanceof ProgressDrawable && ((ProgressDrawable) d).isRunning()));
						return new FilterResults();
					}

					protected void publishResults(CharSequence text, FilterResults results) {
					}
				};
			}
		});
		activity.setContentView(view);
		view.setText("ap");
		// By the time setText returns, the filter has already run with the spinner going, and the
		// spinner has been taken off again.
		assertEquals("['ap' true]", events.toString());
		assertNull(view.getCompoundDrawables()[2]);

		view.showProgress();
		// showProgress puts up a ProgressDrawable that wraps a RotateDrawable.
		ProgressDrawable progress = (ProgressDrawable) view.getCompoundDrawables()[2];
		assertTrue(progress.getDrawable() instanceof RotateDrawable);
		int level = progress.getDrawable().getLevel();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(160));
		// In 160 ms of looper time the rotation level advances three steps of 200, so the steps
		// run as posted work on the main looper.
		assertEquals(level + 3 * 200, progress.getDrawable().getLevel());
		view.hideProgress();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(160));
		// After hideProgress the level stays put, so no more steps are posted.
		assertEquals(level + 3 * 200, progress.getDrawable().getLevel());

		// With threshold 0, taking the focus filters the empty text.
		view.setText("");
		// Focus is cleared and then requested again so it is newly gained; events is emptied so
		// that only the filtering caused by focus is recorded.
		view.setThreshold(0);
		view.clearFocus();
		events.clear();
		view.requestFocus();
		assertEquals("['' true]", events.toString());
	}

	/**
	 * A chip entry with fixed text and no photo.
	 */
	private static ChipEntry chip(final String text) {
		return new ChipEntry() {
			public String getText() {
				return text;
			}

			public Image getPhoto(Resources r) {
				return null;
			}
		};
	}

	@Test
	public void chipsOfferTheirMenuAndCanBeRemoved() {
		final ProgressChipAutoCompleteView view = new ProgressChipAutoCompleteView(activity, null);
		activity.setContentView(view);
		final ChipEntry ann = chip("Ann"), bob = chip("Bob");
		final ProgressChipAutoCompleteView.MenuItem call = new ProgressChipAutoCompleteView.MenuItem(1, "Call");
		view.addItem(ann);
		view.addItem(bob);
		assertEquals(Arrays.asList(ann, bob), view.getChips());
		view.setOnChipClick(new ProgressChipAutoCompleteView.OnChipClick() {
			public ProgressChipAutoCompleteView.MenuItem[] onCreateMenu(ChipEntry entry) {
				// Bob gets a one-item menu and Ann a two-item menu that starts with REMOVE_MENU.
				return entry == bob ? new ProgressChipAutoCompleteView.MenuItem[] { call }
						: new ProgressChipAutoCompleteView.MenuItem[] { ProgressChipAutoCompleteView.REMOVE_MENU, call };
			}

			public void onMenuSelected(ProgressChipAutoCompleteView.MenuItem item, ChipEntry entry) {
				events.add(item.getName() + " " + entry.getText());
			}
		});
		// One ClickableSpan per chip, in the order added, so spans[1] belongs to Bob.
		ClickableSpan[] spans = view.getText().getSpans(0, view.length(), ClickableSpan.class);
		spans[1].onClick(view);
		assertEquals("[Call Bob]", events.toString());
		// A menu of one item is chosen straight away, without any dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		spans[0].onClick(view);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// Two or more items open a dialog that lists the item names in the given order.
		assertArrayEquals(new CharSequence[] { "Remove", "Call" }, shadowOf(menu).getItems());
		// Choosing Remove drops Ann's chip, leaving only Bob's in both the list and the text.
		shadowOf(menu).clickOnItem(0);
		assertEquals(Arrays.asList(bob), view.getChips());
		assertEquals("ChipEntry ", view.getText().toString());
	}

	/**
	 * The name is mutable so that setFilterText can write the typed text into the placeholder
	 * item.
	 */
	static class Fruit {
		String name;

		Fruit(String name) {
			this.name = name;
		}

		public String toString() {
			return name;
		}
	}

	/**
	 * The adapter starts with three fruits. createNewItem makes a blank placeholder, setFilterText
	 * names it after the search text, and addNewItem records the item being added.
	 */
	private QuickSearchSpinner.QuickAddAdapter<Fruit> fruits(QuickSearchSpinner spinner) {
		List<Fruit> list = new ArrayList<Fruit>(Arrays.asList(new Fruit("apple"), new Fruit("banana"), new Fruit("cherry")));
		return new QuickSearchSpinner.QuickAddAdapter<Fruit>(spinner, activity, android.R.layout.simple_spinner_dropdown_item, list) {
			public void setFilterText(Fruit dummy, String filterText) {
				dummy.name = filterText;
			}

			protected View getNewItemView(LayoutInflater inflater, Fruit item, View convertView, ViewGroup parent) {
				return new LinearLayout(activity);
			}

			public void addNewItem(Fruit dummy) {
				events.add("added " + dummy);
			}

			public Fruit createNewItem() {
				return new Fruit("");
			}
		};
	}

	/** Opens the search dialog and types the text; returns the dialog's list once filtered. */
	private ListView search(QuickSearchSpinner spinner, String text, final int rows) throws Exception {
		// A click on the spinner opens the search dialog and reports the click as handled.
		assertTrue(spinner.performClick());
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.editSearch)).setText(text);
		final ListView list = (ListView) dialog.findViewById(R.id.list);
		// Filtering runs asynchronously, so the test waits for the expected row count.
		TestSupport.waitFor(rows + " rows", () -> list.getAdapter().getCount() == rows);
		return list;
	}

	@Test
	public void quickSearchFiltersPicksAndAddsNewItems() throws Exception {
		final QuickSearchSpinner spinner = new QuickSearchSpinner(activity, null);
		QuickSearchSpinner.QuickAddAdapter<Fruit> adapter = fruits(spinner);
		spinner.setAdapter(adapter);
		activity.setContentView(spinner);
		idle();

		// "ban" has no exact match: row 0 offers it as a new item, row 1 is banana.
		ListView list = search(spinner, "ban", 2);
		assertEquals("banana", list.getAdapter().getItem(1).toString());
		// Row 1 is banana; picking it selects banana and closes the dialog.
		list.performItemClick(null, 1, 1);
		TestSupport.waitFor("banana picked", () -> "banana".equals(String.valueOf(spinner.getSelectedItem())));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// "Kiwi" matches nothing, so the only row is the placeholder; picking it passes it to
		// addNewItem and selects it.
		list = search(spinner, "Kiwi", 1);
		list.performItemClick(null, 0, 0);
		TestSupport.waitFor("kiwi added", () -> "Kiwi".equals(String.valueOf(spinner.getSelectedItem())));
		assertEquals("[added Kiwi]", events.toString());
		// The added item joins the three fruits, making 4.
		assertEquals(4, adapter.getCount());

		// Cancelling the search keeps the selection the spinner had.
		list = search(spinner, "zz", 1);
		ShadowDialog.getLatestDialog().cancel();
		idle();
		assertEquals("Kiwi", spinner.getSelectedItem().toString());

		try {
			// setAdapter needs a non-null filter and refuses this adapter with an
			// IllegalArgumentException.
			spinner.setAdapter(new ArrayAdapter<String>(activity, 0) {
				public Filter getFilter() {
					return null;
				}
			});
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals("getFilter() cannot return null", e.getMessage());
		}
	}

	/**
	 * Appending one character at a time makes the field handle each keystroke in turn, as typing
	 * would.
	 */
	private static void type(EditText edit, String keys) {
		for (char c : keys.toCharArray())
			edit.getText().append(c);
	}

	@Test
	public void amountKeepsItsDigitLimitsAndShowsTheCurrency() {
		AmountEditText amount = new AmountEditText(activity, null);
		activity.setContentView(amount);
		// Only ten integer digits and two decimals are kept: from "12345678901.234", the eleventh
		// digit and the third decimal are dropped, and the rest is grouped with commas behind a
		// "`" prefix while no currency is set.
		type(amount, "12345678901.234");
		assertEquals("`1,234,567,890.23", amount.getText().toString());
		assertEquals(1234567890.23, amount.getAmount(), 0.001);

		// Setting a currency reformats the existing text with that currency's symbol.
		amount.setCurrency(Currency.getInstance("US"));
		assertEquals("$1,234,567,890.23", amount.getText().toString());
		amount.setText("");
		// A trailing decimal point is dropped when the field loses focus, so "12." shows as "$12"
		// and is worth 12.
		type(amount, "12.");
		amount.requestFocus();
		amount.clearFocus();
		assertEquals("$12", amount.getText().toString());
		assertEquals(12, amount.getAmount(), 0.001);
	}

	/** The platform recorder, but with a minimum buffer of whole stereo frames (Robolectric's ignores channels). */
	@Implements(AudioRecord.class)
	public static class StereoAudioRecord {
		@Implementation
		protected static int native_get_min_buff_size(int rate, int channels, int format) {
			// Two bytes per sample per channel for a tenth of a second; at 44100 with 2 channels
			// that is 17640 bytes.
			return rate * channels * 2 / 10;
		}

		/**
		 * Static, so the count is shared by every recorder instance in the test.
		 */
		private static int reads;

		/** One stereo frame of 7s, then silence: 4 bytes, whose Base64 ends in "=". */
		@Implementation
		protected int native_read_in_byte_array(byte[] data, int offset, int size, boolean blocking) {
			// Only the first read returns data; every later read returns 0 bytes.
			if (reads++ > 0)
				return 0;
			Arrays.fill(data, offset, offset + 4, (byte) 7);
			return 4;
		}
	}

	/** A microphone in real time: each read blocks for as long as the audio it returns lasts. */
	@Implements(AudioRecord.class)
	public static class LiveAudioRecord {
		@Implementation
		protected static int native_get_min_buff_size(int rate, int channels, int format) {
			return rate * channels * 2 / 10;
		}

		@Implementation
		protected int native_read_in_byte_array(byte[] data, int offset, int size, boolean blocking) throws InterruptedException {
			// The read sleeps for as long as size bytes last at 44100 four-byte frames a second,
			// so 17640 bytes take 100 ms.
			Thread.sleep(size * 1000L / (44100 * 4));
			return size;
		}
	}

	@Test
	@Config(shadows = LiveAudioRecord.class)
	public void recordingKeepsUpWithTheMicrophone() throws Exception {
		AudioTextView audio = new AudioTextView(activity, null);
		activity.setContentView(audio);
		audio.record();
		// The timer starts after record, so the measured time covers at least the whole recording.
		long start = System.nanoTime();
		Thread.sleep(650);
		audio.stopRecord();
		long ms = (System.nanoTime() - start) / 1000000;
		int kept = android.util.Base64.decode(audio.getContent(), android.util.Base64.DEFAULT).length;
		// More than two thirds of the bytes the microphone produced must be kept, at 176400 bytes
		// a second; over 700 ms that is more than 82320 bytes.
		assertTrue(kept + " bytes in " + ms + " ms", kept > ms * 44100 * 4 / 1000 * 2 / 3);
	}

	@Test
	@Config(shadows = StereoAudioRecord.class)
	public void audioTextSwitchesModesByContentAndRecordsBase64() throws Exception {
		AudioTextView audio = new AudioTextView(activity, null);
		activity.setContentView(audio);
		// Plain text shows the editor, while Base64-shaped content switches to the audio controls.
		audio.setContent("a plain note");
		assertEquals(View.VISIBLE, audio.editContent.getVisibility());
		assertEquals(View.GONE, audio.layoutAudioMode.getVisibility());
		audio.setContent("AQIDBA==");
		assertEquals(View.GONE, audio.editContent.getVisibility());
		assertEquals(View.VISIBLE, audio.layoutAudioMode.getVisibility());
		// The text-mode button shows the editor and empties the content.
		audio.buttonTextMode.performClick();
		assertEquals(View.VISIBLE, audio.editContent.getVisibility());
		assertEquals("", audio.getContent());

		audio.record();
		assertEquals(View.VISIBLE, audio.layoutAudioMode.getVisibility());
		// recordBytes is static; the test waits until the first frame has been captured.
		TestSupport.waitFor("sound", () -> AudioTextView.recordBytes.size() > 0);
		audio.stopRecord();
		// The content is the Base64 of the four 7-valued bytes the shadow returned.
		assertEquals("BwcHBw==", audio.getContent());
		// Setting the recorded content back keeps the audio mode.
		audio.setContent(audio.getContent());
		assertEquals(View.VISIBLE, audio.layoutAudioMode.getVisibility());

		// Play writes the decoded recording to the platform's audio output.
		final ByteArrayOutputStream played = new ByteArrayOutputStream();
		// The listener collects every byte written to an AudioTrack, so playback can be compared
		// with the recording.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.write(data, 0, data.length));
		audio.findViewById(R.id.buttonPlay).performClick();
		assertEquals("[7, 7, 7, 7]", Arrays.toString(played.toByteArray()));
	}
}
