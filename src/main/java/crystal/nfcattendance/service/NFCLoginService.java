/*
 * Manages sign-in state for the attendance app on top of the shared LoginService, wrapping
 * AuthenticationService calls and storing their results in the default shared preferences.
 * Authenticate is the central path: a successful reply writes session ID, user name, password and
 * company ID, and AutoLogin and the Bundle overload both feed back into it from saved or supplied
 * values. GetCompanies keeps a local Company table filled from the server and flagged by
 * COMPANY_LOADED, while TestURL validates a server address before saving it as the base URL.
 * ChangePassword keeps the stored password in step with the server.
 */
package crystal.nfcattendance.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import crystal.nfcattendance.beans.Company;
import crystal.nfcattendance.beans.Login;
import crystal.nfcattendance.beans.NFCDatabase;
import crystal.nfcattendance.service.web.AuthenticationService;
import crystal.nfcattendance.service.web.WebService;
import crystal.util.sqlite.DataSetHelper;
import crystal.util.sqlite.TableHelper;
import crystal.webservice.IRequestListener;
import crystal.webservice.RequestCompletedListener;
import crystal.webservice.service.LoginListener;
import crystal.webservice.service.LoginService;
import crystal.webservice.service.SyncService;

import java.util.List;

import org.apache.http.Header;

/**
 * Preference keys are public so that callers can build the Bundle that Authenticate(Bundle,
 * LoginListener) reads, using the same names.
 */
public class NFCLoginService extends LoginService {
	public static final String COMPANY_ID = "CompanyID";
	public static final String USER_NAME = "UserName";
	public static final String PASSWORD = "Password";
	public static final String SESSION_ID = "SessionID";
	private static final String COMPANY_LOADED = "CompanyLoaded";
	
	public NFCLoginService(Context context) {
		super(context);
	}
	
	public static int getCompanyId(Context context) {
		return SyncService.getPreferenceInt(context, COMPANY_ID);
	}
	
	public static String getUserName(Context context) {
		return SyncService.getPreference(context, USER_NAME);
	}
	public static String getPassword(Context context) {
		return SyncService.getPreference(context, PASSWORD);
	}
	
	/**
	 * The request runs asynchronously; the outcome reaches the caller only through listener, never
	 * through a return value.
	 */
	public void Authenticate(final int CompanyID, final String UserName, final String Password, final LoginListener listener) {
		AuthenticationService service = new AuthenticationService(getContext());
		service.Authenticate(CompanyID, UserName, Password, new RequestCompletedListener() {
			
			@Override
			public void onRequestCompleted(int RequestCode, int StatusCode, String StatusLine,
					Object Data, Header[] Headers) {
				String Message = getMessage(StatusCode, Headers);
				String SessionID = getSessionID(Headers);
				// Success needs all three: HTTP 200, a session header, and a Login body; a 200
				// missing either of the last two still counts as a failure.
				if (StatusCode == 200 && SessionID != null && Data != null) {
					SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(getContext());
					setRequiredLogin(false);
					Login login = (Login) Data;
					// Credentials are stored only after a full success, which is what lets
					// AutoLogin replay them later.
					preference.edit()
						.putString(SESSION_ID, SessionID)
						.putString(USER_NAME, UserName)
						.putString(PASSWORD, Password)
						.putInt(COMPANY_ID, CompanyID)
						.commit();
					login.save(getContext());
					listener.onLoginComplete("Successful", UserName);
				} else {
					// A 200 that fails the checks above passes the server's message to
					// setRequiredLogin, while non-200 replies leave the login-required state
					// unchanged.
					if (StatusCode == 200) {
						setRequiredLogin(Message);
					}
					listener.onLoginFailed(Message);
				}
				
			}
		});
		
	}
	/**
	 * Returns true when a server request was started and the answer arrives later, false when
	 * cached rows were delivered to listener before returning.
	 */
	public boolean GetCompanies(IRequestListener<List<Company>> listener, boolean refresh) {
		if (refresh || !SyncService.getPreferenceBoolean(getContext(), COMPANY_LOADED)) {
			AuthenticationService service = new AuthenticationService(getContext());
			service.GetCompanies(new RequestCompletedListener() {
				
				@Override
				public void onRequestCompleted(int RequestCode, int StatusCode, String StatusLine, Object Data, Header[] Headers) {
					String Message = getMessage(StatusCode, Headers);
					if (StatusCode == 200 && Data != null) {
						List<Company> array = (List<Company>)Data;
						TableHelper<Company> helper = null;
						SQLiteDatabase db = null;
						try {
							helper = DataSetHelper.getTableHelper(getContext(), NFCDatabase.class, Company.class);
							db = helper.getWritableDatabase();
							for (Company company : array) {
								helper.insertOrUpdate(db, company);
							}
							// The flag is set only for a non-empty list, so an empty reply makes
							// the next call go back to the server.
							SyncService.setPreference(getContext(), COMPANY_LOADED, array.size() > 0);
							listener.onRequestCompleted(array);
							// Returning inside try still runs finally, so the database and helper
							// are closed on success as well.
							return;
						} catch (Exception e) {
							Log.e("GetCompanies","Error", e);
							listener.onRequestFailed("Unable to Process Request");
						} finally {
							if (db != null)
								db.close();
							if (helper != null)
								helper.close();
						}
					} else {
						listener.onRequestFailed(Message);
					}
				}				
			});
			return true;
		} else {
			TableHelper<Company> helper = null;
			SQLiteDatabase db = null;
			try {
				helper = DataSetHelper.getTableHelper(getContext(), NFCDatabase.class, Company.class);
				db = helper.getWritableDatabase();
				listener.onRequestCompleted(helper.getList(db, null, null, null, null));
			} catch (Exception e) {
				Log.e("GetCompanies","Error", e);
				listener.onRequestFailed("Unable to Process Request");
			} finally {
				if (db != null)
					db.close();
				if (helper != null)
					helper.close();
			}
		}
		return false;
	}
	
	public void TestURL(String BaseURL, final IRequestListener<Boolean> listener) {
		if (!BaseURL.startsWith("http"))
			BaseURL = "http://" + BaseURL;
		if (!BaseURL.endsWith("/"))
			BaseURL += "/";					
		BaseURL+="WalletMobile";
		final String baseURLFinal = BaseURL;
		AuthenticationService service = new AuthenticationService(getContext(), BaseURL);
		service.TestURL(new RequestCompletedListener() {
			
			@Override
			public void onRequestCompleted(int RequestCode, int StatusCode, String StatusLine,
					Object Data, Header[] Headers) {
				String Message = getMessage(StatusCode, Headers);
				if (StatusCode == 200) {					
					// The base URL is saved only after the test request succeeds, so a bad address
					// never replaces the current one.
					WebService.setBaseURL(getContext(), baseURLFinal);
					listener.onRequestCompleted(true);
				} else {
					listener.onRequestFailed(Message);
				}
			}
		});
	}

	@Override
	public void Authenticate(Bundle bundle, LoginListener listener) {
		Authenticate(bundle.getInt(COMPANY_ID), bundle.getString(USER_NAME), bundle.getString(PASSWORD), listener);
	}

	@Override
	public boolean AutoLogin(LoginListener listener) {
		SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(getContext());
		// -1 marks a missing company ID; any missing value means there is nothing to replay.
		int CompanyId = preference.getInt(COMPANY_ID, -1);
		String UserName = preference.getString(USER_NAME, null);
		String Password = preference.getString(PASSWORD, null);
		if (CompanyId != -1 && UserName != null && Password != null) {
			Authenticate(CompanyId, UserName, Password, listener);
			// True only means a login request was started; its result comes through listener.
			return true;
		} else {
			setRequiredLogin(true);
			return false;
		}
	}
	
	public void ChangePassword(final String CurrentPassword, final String NewPassword, final RequestCompletedListener listener) {
		AuthenticationService service = new AuthenticationService(getContext());
		service.ChangePassword(CurrentPassword, NewPassword, new RequestCompletedListener() {
			
			@Override
			public void onRequestCompleted(int RequestCode, int StatusCode, String StatusLine,
					Object Data, Header[] Headers) {
				String Message = getMessage(StatusCode, Headers);
				// The stored password is replaced only when the server answers 200 with the
				// message "Successful"; the caller's listener is called either way, with the
				// message in place of the status line.
				if (StatusCode == 200 && Message.equals("Successful")) {
					SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(getContext());
					preference.edit().putString(PASSWORD, NewPassword).commit();
				}
				listener.onRequestCompleted(RequestCode, StatusCode, Message, null, Headers);
			}
		});
	}
	@Override
	public String getSessionIDHeaderKey() {
		return "SessionId";
	}
	@Override
	public String getSessionID() {
		return getSessionID(getContext());
	}
	public static String getSessionID(Context context) {
		return SyncService.getPreference(context, SESSION_ID);
	} 
}
