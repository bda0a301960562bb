/*
 * Drives the login jobs against a local AttendanceServer: connecting to a server URL, loading
 * companies, logging in, refusals, automatic relogin after a session ends, password change and
 * reloading at application start. Each test resets process state and starts the server. Helpers
 * type into LoginActivity's fields, click its buttons and then poll with waitFor for the
 * asynchronous result, seen as a form appearing, a dialog, a toast or a started activity. Direct
 * service calls hand their callback results out through one-element arrays that the waits poll.
 */
package crystal.nfcattendance;

import static crystal.nfcattendance.TestSupport.baseUrl;
import static crystal.nfcattendance.TestSupport.context;
import static crystal.nfcattendance.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import crystal.nfcattendance.beans.Company;
import crystal.nfcattendance.beans.Login;
import crystal.nfcattendance.service.NFCLoginService;
import crystal.nfcattendance.service.web.NFCWebService;
import crystal.nfcattendance.service.web.WebService;
import crystal.webservice.RequestCompletedListener;

import java.net.ServerSocket;
import java.util.List;

import org.apache.http.Header;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stub.server.AttendanceServer;

/** The login jobs, from the app's start against the server stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

	private AttendanceServer server;
	/**
	 * These are the default preferences the login service's keys, such as PASSWORD, are written to
	 * and read from.
	 */
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context());

	@Before
	public void setUp() throws Exception {
		TestSupport.newProcess();
		server = TestSupport.startServer();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void connectStoresTheBaseUrlAndLoadsCompanies() throws Exception {
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// With scheme and path stripped, the stored URL still equals baseUrl(), so connect adds
		// both back.
		connect(activity, baseUrl().replace("http://", "").replace("/WalletMobile", ""));
		Spinner companies = loginForm(activity);
		assertEquals(baseUrl(), WebService.getBaseURL(context()));
		assertEquals(2, companies.getCount());
		assertEquals("Crystal Textiles Ltd", companies.getItemAtPosition(0).toString());
	}

	@Test
	public void connectFailuresShowTheConnectDialogAndStoreNothing() throws Exception {
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Opening and closing a socket on port 0 yields a port with nothing listening, so the
		// connect gives "Unable to connect".
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		connect(activity, "127.0.0.1:" + closed.getLocalPort());
		assertDialog("Connect", "Unable to connect to Host Server");
		// The same host with another path answers, but not as the app expects, so the result is
		// "URL is invalid". Neither failure stores a URL, and the URL form stays up.
		connect(activity, baseUrl().replace("/WalletMobile", "/elsewhere"));
		assertDialog("Connect", "URL is invalid");
		assertNull(WebService.getBaseURL(context()));
		assertNotNull(activity.findViewById(R.id.editServerURL));
	}

	@Test
	public void companiesAreFetchedOnceThenReadFromTheTable() throws Exception {
		// Setting the URL directly skips the connect step. The first screen fetches the companies;
		// the second, built after the server stops, still lists both, so they come from the local
		// table.
		WebService.setBaseURL(context(), baseUrl());
		loginForm(Robolectric.buildActivity(LoginActivity.class).setup().get());
		server.stop();
		Spinner companies = loginForm(Robolectric.buildActivity(LoginActivity.class).setup().get());
		assertEquals(2, companies.getCount());
		assertEquals(2, ((Company) companies.getItemAtPosition(1)).getCompanyId());
	}

	@Test
	public void rightPasswordStoresTheLoginAndOpensHome() throws Exception {
		LoginActivity activity = loginScreen();
		// Company 2's manager is an admin; the login is kept both in the service's keys and as
		// JSON under "LoginBean".
		logIn(activity, 2, "manager", "hotel@123");
		waitForHome(activity);
		assertNotNull(NFCLoginService.getSessionID(context()));
		assertEquals("manager", NFCLoginService.getUserName(context()));
		assertEquals("hotel@123", NFCLoginService.getPassword(context()));
		assertEquals(2, NFCLoginService.getCompanyId(context()));
		assertEquals("manager", Login.getSingleton().getUsername());
		assertTrue(Login.getSingleton().isAdmin());
		assertTrue(prefs.getString("LoginBean", "").contains("\"Username\":\"manager\""));
	}

	@Test
	public void loginRefusals() throws Exception {
		LoginActivity activity = loginScreen();
		// A user name of spaces counts as empty. An empty password gets its own toast, and a wrong
		// one gets the server's message in a dialog. That message is kept as the required-login
		// message, no session is stored and Home is not started.
		logIn(activity, 1, "  ", "gate@123");
		assertEquals("Enter user name", ShadowToast.getTextOfLatestToast());
		logIn(activity, 1, "gate", "");
		assertEquals("Enter password", ShadowToast.getTextOfLatestToast());
		logIn(activity, 1, "gate", "admin@123");
		assertDialog("Login", AttendanceServer.INVALID_LOGIN);
		NFCLoginService service = new NFCLoginService(context());
		assertTrue(service.isRequiredLogin());
		assertEquals(AttendanceServer.INVALID_LOGIN, service.getRequiredLoginMessage());
		assertNull(NFCLoginService.getSessionID(context()));
		assertNull(shadowOf(activity).peekNextStartedActivityForResult());
	}

	@Test
	public void failedReloginLocksTheFormToTheStoredLogin() throws Exception {
		WebService.setBaseURL(context(), baseUrl());
		assertEquals("Successful", TestSupport.login(1, "gate", "gate@123"));
		// the password was changed elsewhere, then the session ends: the automatic login is refused
		prefs.edit().putString(NFCLoginService.PASSWORD, "gate@old").commit();
		server.expireSessions();
		// The secure call's automatic relogin uses the stale stored password, so it comes back
		// with status -11 and the server's refusal message.
		Object[] reply = liveEmployees();
		assertEquals(-11, reply[0]);
		assertEquals(AttendanceServer.INVALID_LOGIN, reply[1]);

		// After that refusal, the login screen fixes company and user to the stored login and
		// shows the refusal. Only the password can be entered, and the right one clears the
		// required-login state.
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Spinner companies = loginForm(activity);
		EditText user = (EditText) activity.findViewById(R.id.editUserName);
		assertFalse(companies.isEnabled());
		assertEquals(1, ((Company) companies.getSelectedItem()).getCompanyId());
		assertFalse(user.isEnabled());
		assertEquals("gate", user.getText().toString());
		TextView notice = (TextView) activity.findViewById(R.id.textAutoLoginFailed);
		assertEquals(View.VISIBLE, notice.getVisibility());
		assertEquals(AttendanceServer.INVALID_LOGIN, notice.getText().toString());

		((EditText) activity.findViewById(R.id.editPassword)).setText("gate@123");
		activity.findViewById(R.id.buttonLogin).performClick();
		waitForHome(activity);
		assertFalse(new NFCLoginService(context()).isRequiredLogin());
	}

	@Test
	public void sessionExpiredLogsInAgainAndRunsTheCallAgain() throws Exception {
		WebService.setBaseURL(context(), baseUrl());
		assertEquals("Successful", TestSupport.login(1, "admin", "admin@123"));
		String oldSession = NFCLoginService.getSessionID(context());
		server.expireSessions();
		// The expired session is replaced by a new login, and the call is run again: status 200
		// with all 7 employees, under a different session id.
		Object[] reply = liveEmployees();
		assertEquals(200, reply[0]);
		assertEquals(7, ((List<?>) reply[2]).size());
		assertNotEquals(oldSession, NFCLoginService.getSessionID(context()));
	}

	@Test
	public void changePasswordFollowsTheServer() throws Exception {
		WebService.setBaseURL(context(), baseUrl());
		assertEquals("Successful", TestSupport.login(1, "gate", "gate@123"));
		// A wrong current password returns the server's message and leaves the stored password
		// alone; the right one stores the new password, after which the server refuses the old
		// one.
		assertEquals(AttendanceServer.WRONG_PASSWORD, changePassword("gate@000", "gate@456"));
		assertEquals("gate@123", NFCLoginService.getPassword(context()));
		assertEquals("Successful", changePassword("gate@123", "gate@456"));
		assertEquals("gate@456", NFCLoginService.getPassword(context()));
		assertEquals(AttendanceServer.INVALID_LOGIN, TestSupport.login(1, "gate", "gate@123"));
		assertEquals("Successful", TestSupport.login(1, "gate", "gate@456"));
	}

	@Test
	public void applicationStartReloadsTheLoginAndVersionCode() throws Exception {
		WebService.setBaseURL(context(), baseUrl());
		assertEquals("Successful", TestSupport.login(1, "admin", "admin@123"));
		TestSupport.newProcess();
		// Version code 7 is set before onCreate runs, which copies it to VERSION_CODE and reloads
		// the stored login. With a session stored, the login screen then goes straight to Home.
		shadowOf(context().getPackageManager()).getInternalMutablePackageInfo(context().getPackageName()).versionCode = 7;
		((NFCApplication) context()).onCreate();
		assertEquals(7, NFCApplication.VERSION_CODE);
		assertEquals("admin", Login.getSingleton().getUsername());
		assertEquals(1, Login.getSingleton().getCompanyId());
		assertTrue(Login.getSingleton().isAdmin());
		waitForHome(Robolectric.buildActivity(LoginActivity.class).setup().get());
	}

	private static void connect(LoginActivity activity, String url) {
		((EditText) activity.findViewById(R.id.editServerURL)).setText(url);
		activity.findViewById(R.id.buttonConnect).performClick();
	}

	private static LoginActivity loginScreen() throws Exception {
		WebService.setBaseURL(context(), baseUrl());
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		loginForm(activity);
		return activity;
	}

	private static Spinner loginForm(final LoginActivity activity) throws Exception {
		// The company spinner exists only once the login form has replaced the URL form, so its
		// presence marks the form as ready.
		waitFor("login form", () -> activity.findViewById(R.id.spinnerCompany) != null);
		return (Spinner) activity.findViewById(R.id.spinnerCompany);
	}

	private static void logIn(LoginActivity activity, int companyId, String user, String password) throws Exception {
		Spinner companies = (Spinner) activity.findViewById(R.id.spinnerCompany);
		// The company is chosen by id, not by position; an id not in the list leaves the current
		// selection.
		for (int i = 0; i < companies.getCount(); i++) {
			if (((Company) companies.getItemAtPosition(i)).getCompanyId() == companyId)
				companies.setSelection(i);
		}
		((EditText) activity.findViewById(R.id.editUserName)).setText(user);
		((EditText) activity.findViewById(R.id.editPassword)).setText(password);
		activity.findViewById(R.id.buttonLogin).performClick();
	}

	private static void waitForHome(LoginActivity activity) throws Exception {
		// peek waits without taking the intent; the next line takes it to check that Home was
		// started.
		waitFor("home", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), intent.getComponent().getClassName());
	}

	private static void assertDialog(final String title, String message) throws Exception {
		waitFor(title + " dialog", () -> {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// Requiring the dialog to be showing, together with the dismiss below, stops a later
			// call from matching a dialog already checked.
			return dialog != null && dialog.isShowing() && title.equals(shadowOf(dialog).getTitle());
		});
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(message, shadowOf(dialog).getMessage());
		dialog.dismiss();
	}

	private static String changePassword(String current, String next) throws Exception {
		// The anonymous callback can only hand back its message through an array element; null
		// means no answer yet.
		final String[] result = new String[1];
		new NFCLoginService(context()).ChangePassword(current, next, new RequestCompletedListener() {
			@Override
			public void onRequestCompleted(int code, int status, String message, Object data, Header[] headers) {
				result[0] = message;
			}
		});
		waitFor("change password answer", () -> result[0] != null);
		return result[0];
	}

	/** A secure call: answers status, status line and data. */
	private static Object[] liveEmployees() throws Exception {
		final Object[][] result = new Object[1][];
		new NFCWebService(context()).GetAllLiveEmployees(new RequestCompletedListener() {
			@Override
			public void onRequestCompleted(int code, int status, String line, Object data, Header[] headers) {
				// The reply keeps the status, not the code argument, followed by the status line
				// and the data.
				result[0] = new Object[] { status, line, data };
			}
		});
		waitFor("live employees", () -> result[0] != null);
		return result[0];
	}
}
