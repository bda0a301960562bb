/*
 * End-to-end tests of the Home screen. Each test resets process state, starts a local
 * AttendanceServer, enables NFC, logs in through LoginActivity's own screens and builds
 * HomeActivity from the intent the login started. Card taps arrive as new intents from an NfcCard
 * holding a chosen NDEF record. Punches go into the local Post queue, read through queued(), and a
 * sync, started by the service or the "Sync" menu, uploads them; the tests then compare the
 * punches the server received. The cases cover upload, queuing while the server is down, relogin
 * without a session, refused cards, admin enrollment and exit.
 */
package crystal.nfcattendance;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;

import crystal.webservice.beans.Post;
import crystal.webservice.service.DatabaseHelper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stub.nfc.NfcCard;
import stub.server.AttendanceServer;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

	private static final byte[] CARD_ID = {0x04, (byte) 0xA1, (byte) 0xB2, (byte) 0xC3};

	private AttendanceServer server;

	@Before
	public void setUp() throws Exception {
		TestSupport.newProcess();
		server = TestSupport.startServer();
		TestSupport.enableNfc();
	}

	@After
	public void tearDown() {
		// tearDown reads the field, so a server restarted inside a test is the one stopped.
		server.stop();
	}

	/** Logs in through the launcher's own screens and opens the Home screen it starts. */
	private ActivityController<HomeActivity> login(String user, String password) throws Exception {
		final LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		((EditText) login.findViewById(R.id.editServerURL)).setText(TestSupport.baseUrl().replace("/WalletMobile", ""));
		login.findViewById(R.id.buttonConnect).performClick();
		// Connect works asynchronously, so the credentials can be typed only once the login form
		// has replaced the URL form.
		TestSupport.waitFor("login form", () -> login.findViewById(R.id.editPassword) != null);
		((EditText) login.findViewById(R.id.editUserName)).setText(user);
		((EditText) login.findViewById(R.id.editPassword)).setText(password);
		login.findViewById(R.id.buttonLogin).performClick();
		// peek leaves the started intent in place so the next line can take it to build Home.
		TestSupport.waitFor("home started", () -> shadowOf(login).peekNextStartedActivity() != null);
		return Robolectric.buildActivity(HomeActivity.class, shadowOf(login).getNextStartedActivity()).setup();
	}

	/** A card holding what EnrollActivity writes: "attendance:" + card id in hex + ':' + employee code. */
	private static Intent tap(String record) {
		// A null record gives a card with no NDEF message, a blank card.
		NdefMessage message = record == null ? null : new NdefMessage(new NdefRecord[] {new NdefRecord(
				NdefRecord.TNF_ABSOLUTE_URI, record.getBytes(StandardCharsets.UTF_8), new byte[0], new byte[0])});
		return new NfcCard(CARD_ID, 1024, message).tap();
	}

	private static List<Post> queued() {
		DatabaseHelper<Post> posts = Post.getDatabaseHelper(TestSupport.context());
		try {
			// Four nulls read the whole queue with no filter; the helper is closed in finally even
			// if the read throws.
			return posts.getList(null, null, null, null);
		} finally {
			posts.close();
		}
	}

	private static void menu(HomeActivity home, String title) {
		// The menu is filled by the activity's own onCreateOptionsMenu, so a title lookup finds
		// the real item.
		RoboMenu menu = new RoboMenu(home);
		home.onCreateOptionsMenu(menu);
		home.onOptionsItemSelected(menu.findMenuItem(title));
	}

	/** Picks "Sync" and waits until its progress dialog closes. */
	private static void sync(HomeActivity home) throws Exception {
		menu(home, "Sync");
		// Sync shows a progress dialog at once; its closing is taken as the end of the sync.
		final Dialog progress = ShadowAlertDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		TestSupport.waitFor("sync to end", () -> !progress.isShowing());
	}

	private static String lastSync(HomeActivity home) {
		return ((TextView) home.findViewById(R.id.lastSync)).getText().toString();
	}

	@Test
	public void enrolledCardPunchIsUploadedAndLeavesTheQueue() throws Exception {
		ActivityController<HomeActivity> home = login("gate", "gate@123");
		assertEquals(home.get().getString(R.string.touch_the_nfc_card),
				((TextView) home.get().findViewById(R.id.text)).getText().toString());
		// Home starts NFCSyncService when it is created.
		assertEquals(NFCSyncService.class.getName(),
				shadowOf(home.get()).getNextStartedService().getComponent().getClassName());
		home.newIntent(tap("attendance:04A1B2C3:E1001"));
		// Before any sync the toast starts with the employee code; after a sync brings employees
		// down it starts with the name instead.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("E1001 - "));
		// Both conditions are awaited because reaching the server and leaving the local queue are
		// separate steps.
		TestSupport.waitFor("punch uploaded", () -> server.getPunches().size() == 1 && queued().isEmpty());
		JsonObject punch = server.getPunches().get(0);
		assertEquals("E1001", punch.get("EmployeeCode").getAsString());
		assertEquals("04A1B2C3", punch.get("TagId").getAsString());
		assertEquals(1, punch.get("CompanyId").getAsInt());
		assertTrue(punch.has("InOutDateTime") && punch.has("SubmitTime"));
	}

	@Test
	public void punchQueuedWhileServerIsDownGoesUpWithMenuSync() throws Exception {
		ActivityController<HomeActivity> controller = login("gate", "gate@123");
		HomeActivity home = controller.get();
		assertEquals("", lastSync(home));
		// The regex keeps the digits between the last colon and the next slash, so
		// ":8123/WalletMobile" gives 8123; the restarted server reuses that port so the stored URL
		// still reaches it.
		int port = Integer.parseInt(TestSupport.baseUrl().replaceAll(".*:(\\d+)/.*", "$1"));
		// With the server down the punch is queued, and the sync fails with a toast, keeps the
		// punch and leaves the last-sync text empty.
		server.stop();
		controller.newIntent(tap("attendance:04A1B2C3:E1002"));
		sync(home);
		assertEquals("Sync failed", ShadowToast.getTextOfLatestToast());
		assertEquals(1, queued().size());
		assertEquals("", lastSync(home));

		// back up, with its sessions forgotten: the sync logs in again
		server = new AttendanceServer();
		// The new server has no sessions, so this sync only succeeds by logging in again.
		server.start(port, new File("stubs/server-data"));
		sync(home);
		assertEquals(1, server.getPunches().size());
		assertEquals("E1002", server.getPunches().get(0).get("EmployeeCode").getAsString());
		assertTrue(queued().isEmpty());
		assertTrue(lastSync(home).startsWith("Last Sync: "));
		// the employees came down with the sync: a punch now shows the name
		controller.newIntent(tap("attendance:04A1B2C3:E1002"));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Meera Pillai - "));
	}

	@Test
	public void syncWithoutAStoredSessionLogsInAgainOrSaysItFailed() throws Exception {
		ActivityController<HomeActivity> controller = login("gate", "gate@123");
		HomeActivity home = controller.get();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(home);
		// no session and no password to log in with: the calls are answered "Unable to Login"
		preferences.edit().remove("SessionID").remove("Password").commit();
		controller.newIntent(tap("attendance:04A1B2C3:E1003"));
		sync(home);
		assertEquals("Sync failed", ShadowToast.getTextOfLatestToast());
		assertEquals(1, queued().size());
		// with the password back the sync logs in again and sends the punch, reporting no failure
		preferences.edit().putString("Password", "gate@123").commit();
		// An unchanged toast count shows that the second sync reported no failure.
		int toasts = ShadowToast.shownToastCount();
		sync(home);
		assertEquals(toasts, ShadowToast.shownToastCount());
		assertTrue(queued().isEmpty());
		assertEquals("E1003", server.getPunches().get(0).get("EmployeeCode").getAsString());
	}

	@Test
	public void cardMadeForAnotherIdIsRefusedAndBlankCardIsNotEnrolledForNonAdmin() throws Exception {
		ActivityController<HomeActivity> home = login("gate", "gate@123");
		// The record names another card id than the tapped card's, so it is refused as invalid. A
		// blank card tapped by a non-admin is reported as not enrolled; it opens nothing and
		// queues nothing.
		home.newIntent(tap("attendance:0411223344:E1001"));
		assertEquals("Invalid card", ShadowToast.getTextOfLatestToast());
		home.newIntent(tap(null));
		assertEquals("This card is not enrolled", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(home.get()).getNextStartedActivity());
		assertTrue(queued().isEmpty());
	}

	@Test
	public void adminTappingBlankCardOpensEnrollForIt() throws Exception {
		ActivityController<HomeActivity> home = login("admin", "admin@123");
		home.newIntent(tap(null));
		Intent enroll = shadowOf(home.get()).getNextStartedActivity();
		assertEquals(EnrollActivity.class.getName(), enroll.getComponent().getClassName());
		// For an admin, a blank card opens EnrollActivity carrying the tapped card's id.
		assertArrayEquals(CARD_ID, enroll.getByteArrayExtra(EnrollActivity.TAG_ID));
	}

	@Test
	public void exitClosesHomeAndTheLoginScreen() throws Exception {
		HomeActivity home = login("gate", "gate@123").get();
		menu(home, "Exit");
		Intent exit = shadowOf(home).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), exit.getComponent().getClassName());
		// the new task replaces Home and the login under it, and that login finishes at once
		int flags = Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK;
		// Only these two flags are masked, so other flags on the intent do not affect the check.
		assertEquals(flags, exit.getFlags() & flags);
		// A LoginActivity created from the exit intent finishes at once, which is what closes the
		// app.
		assertTrue(Robolectric.buildActivity(LoginActivity.class, exit).create().get().isFinishing());
	}
}
