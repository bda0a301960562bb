/*
 * Tests EnrollActivity, which lists the stored employees in pages of ten, filters them by a search
 * text and writes an attendance record onto a tapped NFC card for the employee picked. @Before
 * fills the employee table in reverse code order and gives one employee a downloaded photo file.
 * Each test opens the activity for a card id, waits for the first page, then drives the list, the
 * search field and new NFC intents through the ActivityController. Results are read from the
 * adapter items, the visible rows, toasts, dialogs and the message stored on the NfcCard.
 */
package crystal.nfcattendance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import crystal.nfcattendance.beans.NFCDatabase;
import crystal.nfcattendance.beans.NFCUser;
import crystal.util.sqlite.TableHelper;
import crystal.util.sqlite.DataSetHelper;
import stub.nfc.NfcCard;

@RunWith(RobolectricTestRunner.class)
public class EnrollTest {

	/**
	 * This is the card the activity is opened for; the record written to the card holds it in hex
	 * as "04A1B2C3".
	 */
	private static final byte[] CARD_ID = {0x04, (byte) 0xA1, (byte) 0xB2, (byte) 0xC3};

	/** 23 employees E001..E023 stored out of order; E001 has a downloaded photo, E003 one not downloaded. */
	@Before
	public void storeEmployees() throws Exception {
		TestSupport.enableNfc();
		Context context = TestSupport.context();
		TableHelper<NFCUser> table = DataSetHelper.getTableHelper(context, NFCDatabase.class, NFCUser.class);
		// Rows go in from 23 down to 1, so the E001-first order of the list must come from sorting
		// by code. The names of 1 and 17 contain the search text at the start of a word, and the
		// name of 20 contains it only inside a word.
		for (int i = 23; i >= 1; i--) {
			String code = String.format("E%03d", i);
			String name = i == 1 ? "Arjun Nair" : i == 17 ? "Nairobi Das" : i == 20 ? "Konair Shah" : "Staff " + code;
			// HasImage is true for 1 and 3, but only 1 gets a file, so 3 has the flag and still
			// shows the default image.
			NFCUser user = new Gson().fromJson("{EmployeeCode:'" + code + "',EmployeeName:'" + name + "',HasImage:"
					+ (i == 1 || i == 3) + "}", NFCUser.class);
			table.insertOrUpdate(null, user);
			// The photo is copied to the path user.getPhoto gives, which is where the list row
			// finds it.
			if (i == 1)
				Files.copy(new File("stubs/server-data/photos/E1001.png").toPath(), user.getPhoto(context).toPath(),
						StandardCopyOption.REPLACE_EXISTING);
		}
	}

	private static ActivityController<EnrollActivity> open(byte[] cardId) {
		// TAG_ID carries the card id the enrollment must later match.
		Intent intent = new Intent(TestSupport.context(), EnrollActivity.class).putExtra(EnrollActivity.TAG_ID, cardId);
		return Robolectric.buildActivity(EnrollActivity.class, intent).setup();
	}

	/**
	 * A trailing null item stands for the pending row that loads the next page, so it is reported
	 * as "pending".
	 */
	private static List<String> shown(ListView list) {
		List<String> codes = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			NFCUser user = (NFCUser) list.getAdapter().getItem(i);
			codes.add(user == null ? "pending" : user.getEmployeeCode());
		}
		return codes;
	}

	/**
	 * Only rows already laid out as children are searched, so the code must be among the visible
	 * rows.
	 */
	private static View row(ListView list, String code) {
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			TextView text = (TextView) row.findViewById(R.id.textEmployeeCode);
			if (text != null && text.getText().toString().equals(code))
				return row;
		}
		throw new AssertionError("no row " + code);
	}

	private static boolean isDefaultUser(ImageView image) {
		// The placeholder and a loaded photo are told apart by the resource the drawable was
		// created from.
		return shadowOf(image.getDrawable()).getCreatedFromResId() == R.drawable.default_user;
	}

	@Test
	public void listPagesByTenInCodeOrderFiltersByCodeOrNameWordAndShowsPhotos() throws Exception {
		EnrollActivity activity = open(CARD_ID).get();
		final ListView list = (ListView) activity.findViewById(R.id.list);
		// The first page is 10 employees plus the pending row, giving 11.
		TestSupport.waitFor("first page", () -> list.getAdapter().getCount() == 11);
		assertEquals(List.of("E001", "E002", "E003", "E004", "E005", "E006", "E007", "E008", "E009", "E010", "pending"),
				shown(list));

		final View first = row(list, "E001");
		assertEquals("Arjun Nair", ((TextView) first.findViewById(R.id.textEmployeeName)).getText().toString());
		TestSupport.waitFor("photo shown", () -> ((ImageView) first.findViewById(R.id.imagePhoto)).getDrawable() instanceof BitmapDrawable
				&& !isDefaultUser((ImageView) first.findViewById(R.id.imagePhoto)));
		assertTrue("no photo", isDefaultUser((ImageView) row(list, "E002").findViewById(R.id.imagePhoto)));
		assertTrue("photo not downloaded", isDefaultUser((ImageView) row(list, "E003").findViewById(R.id.imagePhoto)));

		// scrolling the last row into view shows the pending row, which loads the next page
		list.setSelection(9);
		// The second page adds 10 more rows, giving 20 plus the pending row, 21. The last page
		// adds only E021..E023, giving 23 with no pending row left.
		TestSupport.waitFor("second page", () -> list.getAdapter().getCount() == 21);
		list.setSelection(19);
		TestSupport.waitFor("last page", () -> list.getAdapter().getCount() == 23);
		assertEquals("E023", shown(list).get(22));

		EditText search = (EditText) activity.findViewById(R.id.editSearch);
		search.setText("nair");
		// Only two names match at a word start, fewer than a page, so no pending row follows them.
		TestSupport.waitFor("name search", () -> list.getAdapter().getCount() == 2);
		assertEquals(List.of("E001", "E017"), shown(list));
		search.setText("E01");
		// E010..E019 make a full page of ten, so the pending row still follows even though no
		// eleventh match exists.
		TestSupport.waitFor("code search", () -> list.getAdapter().getCount() == 11);
		assertEquals(List.of("E010", "E011", "E012", "E013", "E014", "E015", "E016", "E017", "E018", "E019", "pending"),
				shown(list));
	}

	@Test
	public void aPageLoadedBeforeTheSearchChangedIsNotAppended() throws Exception {
		EnrollActivity activity = open(CARD_ID).get();
		final ListView list = (ListView) activity.findViewById(R.id.list);
		TestSupport.waitFor("first page", () -> list.getAdapter().getCount() == 11);
		EnrollActivity.SearchAdapter adapter = (EnrollActivity.SearchAdapter) list.getAdapter();
		// Running cacheInBackground directly loads the next page of the unfiltered list without
		// appending it; the search then changes before appendCachedData runs.
		assertTrue(adapter.cacheInBackground()); // the second page of the whole list, still unappended
		((EditText) activity.findViewById(R.id.editSearch)).setText("nair");
		TestSupport.waitFor("name search", () -> list.getAdapter().getCount() == 2);
		// Appending the stale page must not add its rows: the count stays at 2 and the order stays
		// as the search gave it.
		adapter.appendCachedData();
		adapter.notifyDataSetChanged();
		TestSupport.waitFor("search reloaded", () -> list.getAdapter().getCount() == 2);
		assertEquals(List.of("E001", "E017"), shown(list));
	}

	@Test
	public void pickingAnEmployeeThenTappingTheCardWritesItsRecordAndRefusesUnfitTags() throws Exception {
		ActivityController<EnrollActivity> controller = open(CARD_ID);
		EnrollActivity activity = controller.get();
		final ListView list = (ListView) activity.findViewById(R.id.list);
		TestSupport.waitFor("first page", () -> list.getAdapter().getCount() == 11);
		EditText search = (EditText) activity.findViewById(R.id.editSearch);
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is shown first so the item click can be seen hiding it.
		imm.showSoftInput(search, 0);
		// Position 1 is E002, the second row in code order.
		list.performItemClick(row(list, "E002"), 1, 1);
		assertFalse("keyboard hidden", shadowOf(imm).isSoftInputVisible());
		assertEquals(activity.getString(R.string.touch_the_nfc_card_enroll),
				((TextView) activity.findViewById(R.id.text)).getText().toString());

		// The tag offers only NFC_A and no NDEF technology, so it is refused as unsupported.
		Tag noNdef = new Tag(CARD_ID, new int[] {TagTechnology.NFC_A}, new Bundle[] {new Bundle()}, 1, 0, null);
		controller.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, noNdef));
		assertEquals("This tag is not supported", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		// A card with an empty id is also refused as unsupported.
		controller.newIntent(new NfcCard(new byte[0], 1024, null).tap());
		assertEquals("This tag is not supported", ShadowToast.getTextOfLatestToast());
		// A capacity of 99 gets the "at least 100 bytes" refusal; nothing is written and the
		// activity stays open. A capacity of 100 is the smallest one accepted.
		NfcCard small = new NfcCard(CARD_ID, 99, null);
		controller.newIntent(small.tap());
		assertEquals("This tag is not supported. Request atleast 100 bytes tag", ShadowToast.getTextOfLatestToast());
		assertNull(small.getMessage());
		assertFalse(activity.isFinishing());

		NfcCard card = new NfcCard(CARD_ID, 100, null);
		controller.newIntent(card.tap());
		NdefRecord[] records = card.getMessage().getRecords();
		assertEquals(1, records.length);
		// One absolute-URI record is written, with the type holding "attendance:" + the card id in
		// hex + ":" + the employee code. The activity then finishes.
		assertEquals(NdefRecord.TNF_ABSOLUTE_URI, records[0].getTnf());
		assertEquals("attendance:04A1B2C3:E002", new String(records[0].getType(), "UTF-8"));
		assertEquals("Employee enrolled successfully", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aCardWithAnotherIdGivesTheDynamicIdDialogThatClosesEnroll() throws Exception {
		// a shorter id sharing the first bytes, then one of the same length differing in the last byte
		byte[][] others = {{0x04, (byte) 0xA1, (byte) 0xB2}, {0x04, (byte) 0xA1, (byte) 0xB2, (byte) 0xC4}};
		for (byte[] other : others) {
			ActivityController<EnrollActivity> controller = open(CARD_ID);
			final ListView list = (ListView) controller.get().findViewById(R.id.list);
			TestSupport.waitFor("first page", () -> list.getAdapter().getCount() == 11);
			list.performItemClick(row(list, "E002"), 1, 1);
			NfcCard card = new NfcCard(other, 1024, null);
			// Both ids differ from the one the activity was opened for, so the comparison covers
			// the whole id. The dialog appears, nothing is written, and the activity finishes only
			// after the positive button.
			controller.newIntent(card.tap());
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("This card have dynamic id. Please use some other type of card",
					shadowOf(dialog).getMessage().toString());
			assertNull(card.getMessage());
			assertFalse(controller.get().isFinishing());
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// The looper is idled so the button's posted work runs before finishing is checked.
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(controller.get().isFinishing());
		}
	}
}
