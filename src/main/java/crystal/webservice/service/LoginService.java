/*
 * Defines the login contract: subclasses authenticate, log in automatically and supply the session
 * ID. The base class keeps a "login required" flag and its message in SyncService preferences
 * under two keys. Clearing the flag also blanks the message, and setting a message turns the flag
 * on. Reading a session ID from response headers needs a subclass to supply the header key.
 */
package crystal.webservice.service;

import android.content.Context;
import android.os.Bundle;

import crystal.util.HeaderUtil;

import org.apache.http.Header;

public abstract class LoginService extends ServiceHelper {
	static final String REQUIRED_LOGIN = "RequiredLogin";
	static final String REQUIRED_LOGIN_MESSAGE = "RequiredLoginMessage";

	public LoginService(Context context) {
		super(context);
	}

	public abstract void Authenticate(Bundle bundle, LoginListener listener);

	public abstract String getSessionID();

	public abstract boolean AutoLogin(LoginListener listener);

	public String getSessionID(Header[] headers) {
		return HeaderUtil.getValue(headers, getSessionIDHeaderKey());
	}

	public void setRequiredLogin(boolean required) {
		SyncService.setPreference(getContext(), REQUIRED_LOGIN, required);
		if (!required)
			SyncService.setPreference(getContext(), REQUIRED_LOGIN_MESSAGE, "");
	}

	public void setRequiredLogin(String message) {
		SyncService.setPreference(getContext(), REQUIRED_LOGIN, true);
		SyncService.setPreference(getContext(), REQUIRED_LOGIN_MESSAGE, message);
	}

	public String getRequiredLoginMessage() {
		return SyncService.getPreference(getContext(), REQUIRED_LOGIN_MESSAGE);
	}

	public boolean isRequiredLogin() {
		return SyncService.getPreferenceBoolean(getContext(), REQUIRED_LOGIN);
	}

	/**
	 * Subclasses that read session IDs from headers must override this, or getSessionID(Header[])
	 * throws.
	 */
	public String getSessionIDHeaderKey() {
		throw new UnsupportedOperationException("Secure method is not implemented");
	}
}
