/*
 * Checks, against a local AttendanceServer, that a sync run started the way the Home screen does
 * it stores the server's live employees and their photos. It also checks that the last-download
 * time is stamped only when a run finishes. The single test stops the server mid-run to force a
 * failure. It then logs in against a fresh server, syncs fully, marks one employee not live and
 * syncs once more. Each login starts a new server, and stopServer stops only the last one.
 */
package crystal.nfcattendance.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import crystal.nfcattendance.NFCSyncService;
import crystal.nfcattendance.TestSupport;
import crystal.nfcattendance.beans.NFCDatabase;
import crystal.nfcattendance.beans.NFCUser;
import crystal.nfcattendance.service.web.WebService;
import crystal.util.sqlite.DataSetHelper;
import crystal.webservice.service.ManualSync;
import stub.server.AttendanceServer;

@RunWith(RobolectricTestRunner.class)
public class UserDownloaderTest {

	private final Context context = TestSupport.context();
	private AttendanceServer server;

	@After
	public void stopServer() {
		// Only the most recent server is held here; the one from the first login is stopped inside
		// the test itself.
		server.stop();
	}

	/** Connects to a fresh server stand-in and logs in as company 1's admin, as the login screen does. */
	private void login() throws Exception {
		server = TestSupport.startServer();
		// The base URL must be stored before logging in, because TestSupport.login reaches the
		// server through the stored URL.
		WebService.setBaseURL(context, TestSupport.baseUrl());
		assertEquals("Successful", TestSupport.login(1, "admin", "admin@123"));
	}

	/** Starts the sync tasks the way Home's Sync menu does; the returned flag turns true when the run ends. */
	private AtomicBoolean sync() {
		final AtomicBoolean done = new AtomicBoolean();
		// Both callbacks set the same flag, so callers learn that the run ended but not whether it
		// succeeded; the test tells the two apart through lastDownload.
		ManualSync sync = new ManualSync(context) {
			protected void syncFailed() {
				done.set(true);
			}

			protected void syncCompleted() {
				done.set(true);
			}
		};
		sync.start(NFCSyncService.getSyncTasks(context, sync, false));
		return done;
	}

	private static List<String> codes() {
		List<String> codes = new ArrayList<String>();
		// Reads every NFCUser row ordered by employeeCode, so the result can be compared against a
		// sorted expected list.
		for (NFCUser user : DataSetHelper.getTableHelper(TestSupport.context(), NFCDatabase.class, NFCUser.class)
				.getList(null, null, "employeeCode", null))
			codes.add(user.getEmployeeCode());
		return codes;
	}

	private boolean photo(String code) {
		// A missing file has length 0, so a missing photo and an empty file both count as absent.
		return new java.io.File(context.getFilesDir(), "Photos/" + code + ".jpg").length() > 0;
	}

	private long lastDownload() {
		// Reads the stored stamp back through a new UserDownloader; the test expects 0 until a run
		// has finished.
		return new UserDownloader(context).getLastDownload().getTime();
	}

	@Test
	public void downloadStoresLiveEmployeesAndPhotosSkipsMissingPhotoAndStampsOnlyFinishedRuns() throws Exception {
		login();
		// The server goes away once the list is stored: the photo requests after it fail.
		AtomicBoolean done = sync();
		TestSupport.waitFor("employees stored", () -> !codes().isEmpty());
		// Stopping right after the first rows appear makes the later photo requests fail, so the
		// run ends through syncFailed.
		server.stop();
		TestSupport.waitFor("failed run", done::get);
		// The failed run leaves the stamp at 0 even though the employee rows were already saved.
		assertEquals(0, lastDownload());
		assertFalse(photo("E1004"));

		login();
		done = sync();
		TestSupport.waitFor("download", done::get);
		assertEquals(List.of("E1001", "E1002", "E1003", "E1004", "E1005", "E1006", "E1008"), codes());
		assertTrue(photo("E1001") && photo("E1002") && photo("E1004"));
		// A 404 for one photo does not fail the run: the stamp check below passes even though
		// E1005 has no photo.
		assertFalse("no photo on the server (404)", photo("E1005"));
		assertFalse(photo("E1003"));
		assertTrue(lastDownload() > 0);

		// Marking E1002 not live on the running server makes the next sync drop its row. Stored
		// employees therefore follow the server's list rather than piling up across runs.
		server.setLive("E1002", false);
		done = sync();
		TestSupport.waitFor("second download", done::get);
		assertEquals(List.of("E1001", "E1003", "E1004", "E1005", "E1006", "E1008"), codes());
	}
}
