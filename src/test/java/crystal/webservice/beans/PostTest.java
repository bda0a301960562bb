/*
 * Exercises Post, the store of pending web service calls. submitPost saves a call under an
 * identifier and sends it when a network is active, getPost finds a stored post by numeric ID or
 * by identifier, and doPost sends one post and deletes it only after a successful answer. Each
 * test starts a local AttendanceServer, points the NFC web service at it and logs in. It then
 * switches the Robolectric connectivity shadow between no network and the original one, which
 * decides whether posts go out at once.
 */
package crystal.webservice.beans;

import static crystal.nfcattendance.TestSupport.context;
import static crystal.nfcattendance.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import crystal.nfcattendance.TestSupport;
import crystal.nfcattendance.service.web.NFCWebService;
import crystal.nfcattendance.service.web.WebService;
import crystal.webservice.SynchronizationThread;
import crystal.webservice.service.SyncListener;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.server.AttendanceServer;

@RunWith(RobolectricTestRunner.class)
public class PostTest {

	private AttendanceServer server;
	/**
	 * The network active at setup, kept so a test can restore it after setting it to null.
	 */
	private NetworkInfo network;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.startServer();
		network = ((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		WebService.setBaseURL(context(), TestSupport.baseUrl());
		assertEquals("Successful", TestSupport.login(1, "admin", "admin@123"));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Request body for one punch. The stub server answers the code X9999 with INVALID_EMPLOYEE, as
	 * the second test asserts.
	 */
	private static JSONObject punch(String employeeCode) throws Exception {
		return new JSONObject().put("EmployeeCode", employeeCode).put("InOutDateTime", "05/03/2024 09:15:00.000 AM");
	}

	private static void setNetwork(NetworkInfo network) {
		shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
	}

	/**
	 * Waits until a marker task submitted to SynchronizationThread has run, so that work queued
	 * earlier by submitPost has had its turn before the server is checked.
	 */
	private static void drainSyncThread() throws Exception {
		final boolean[] reached = new boolean[1];
		SynchronizationThread.connect().submit(() -> reached[0] = true);
		waitFor("sync thread", () -> reached[0]);
	}

	@Test
	public void submittedPostIsStoredFoundAndSentWhenOnline() throws Exception {
		setNetwork(null);
		// With no network, the post is stored and its ID returned, but nothing reaches the server.
		int offline = Post.submitPost(context(), NFCWebService.class, "InsertNFCPunch", "punch-1", punch("E1001"));
		drainSyncThread();
		assertEquals(0, server.getPunches().size());
		assertEquals("punch-1", Post.getPost(context(), offline).Identifier);
		assertEquals(offline, Post.getPost(context(), "punch-1").ID);
		assertEquals(NFCWebService.class.getName(), Post.getPost(context(), "punch-1").ServiceClass);

		setNetwork(network);
		// Once a network is back, submitting a new post also sends the stored one. Both arrive,
		// the older first, and both are deleted.
		int online = Post.submitPost(context(), NFCWebService.class, "InsertNFCPunch", "punch-2", punch("E1002"));
		waitFor("both posts sent", () -> server.getPunches().size() == 2);
		waitFor("both deleted", () -> Post.getPost(context(), offline) == null && Post.getPost(context(), online) == null);
		assertEquals("E1001", server.getPunches().get(0).get("EmployeeCode").getAsString());
		// SubmitTime was never put in punch(), so it is added on the way to the server.
		assertNotNull(server.getPunches().get(1).get("SubmitTime"));
	}

	@Test
	public void onlySuccessfulAnswerDeletesAndGonePostIsNotSentAgain() throws Exception {
		setNetwork(null);
		int bad = Post.submitPost(context(), NFCWebService.class, "InsertNFCPunch", "bad", punch("X9999"));
		int good = Post.submitPost(context(), NFCWebService.class, "InsertNFCPunch", "good", punch("E1003"));
		setNetwork(network);
		final String[] result = new String[1];
		SyncListener listener = new SyncListener() {
			public void onSyncCompleted() {
				result[0] = "completed";
			}

			public void onSyncFailed(int statusCode, String message) {
				result[0] = statusCode + " " + message;
			}
		};
		// A rejection still comes with status 200, is reported through onSyncFailed, and leaves
		// the post stored.
		Post.getPost(context(), bad).doPost(context(), listener);
		waitFor("answer", () -> result[0] != null);
		assertEquals("200 " + AttendanceServer.INVALID_EMPLOYEE, result[0]);
		assertNotNull(Post.getPost(context(), bad));

		Post post = Post.getPost(context(), good);
		result[0] = null;
		post.doPost(context(), listener);
		waitFor("answer", () -> result[0] != null);
		assertEquals("completed", result[0]);
		assertNull(Post.getPost(context(), good));
		result[0] = null;
		// The post object outlives its deleted row. Sending it again completes at once without
		// waiting, and no second punch is recorded.
		post.doPost(context(), listener);
		assertEquals("completed", result[0]);
		assertEquals(1, server.getPunches().size());
	}
}
