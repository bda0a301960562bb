/*
 * Client for the remote "Authentication" service: each public method builds a request body and
 * hands the method name, request code 0, the body, a flag and the caller's callback to the
 * inherited callMethod, which makes the call and reports back through that callback. TestURL and
 * GetCompanies send an EmptyJson body, while Authenticate and ChangePassword send the private
 * request classes below, whose JSON key names come from their @SerializedName annotations.
 * getServiceName supplies the service name to the base class.
 */
package crystal.nfcattendance.service.web;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import crystal.webservice.EmptyJson;
import crystal.webservice.RequestCompletedListener;

public class AuthenticationService extends WebService {

	private static final String METHOD_TEST_URL = "TestURL";
	private static final String METHOD_GET_COMPANIES = "GetCompanies";
	private static final String METHOD_AUTHENTICATE = "MobileUserAuthenticate";
	public static final String METHOD_CHANGE_PASSWORD = "ChangePassword";
	private static final String SERVICE_NAME = "Authentication";

	public AuthenticationService(Context context, String BaseURL) {
		super(context, BaseURL);
	}

	public AuthenticationService(Context context) {
		super(context);
	}

	public void TestURL(final RequestCompletedListener callback) {
		this.callMethod(METHOD_TEST_URL, 0, new EmptyJson(), false, callback);
	}

	public void GetCompanies(final RequestCompletedListener callback) {
		this.callMethod(METHOD_GET_COMPANIES, 0, new EmptyJson(), false, callback);
	}

	public void ChangePassword(String currentPassword, String newPassword,
			RequestCompletedListener callback) {
		ChangePasswordRequest request = new ChangePasswordRequest(
				currentPassword, newPassword);

		// ChangePassword is the only call in this class that passes true as the fourth callMethod
		// argument.
		this.callMethod(METHOD_CHANGE_PASSWORD, 0, request, true, callback);
	}

	public void Authenticate(int companyId, String userName, String password,
			RequestCompletedListener callback) {
		AuthenticationRequest request = new AuthenticationRequest();
		request.companyId = companyId;
		request.userName = userName;
		request.password = password;
		// The client type, the version code 1 and the empty registration id are fixed here and are
		// not taken from the caller.
		request.type = "android";
		request.versionCode = 1;
		request.registrationId = "";

		this.callMethod(METHOD_AUTHENTICATE, 0, request, false, callback);
	}

	@Override
	public String getServiceName() {
		return SERVICE_NAME;
	}

	@SuppressWarnings("unused")
	private class AuthenticationRequest {
		@SerializedName("CompanyId")
		public int companyId;

		@SerializedName("UserName")
		public String userName;

		@SerializedName("Password")
		public String password;

		@SerializedName("RegistrationId")
		public String registrationId;

		/**
		 * JSON keys are case-sensitive: "type" and "versionCode" are lowercase while the other
		 * keys are capitalized, so renaming any serialized name changes the request body that is
		 * sent.
		 */
		@SerializedName("type")
		public String type;

		@SerializedName("versionCode")
		public int versionCode;
	}

	@SuppressWarnings("unused")
	private class ChangePasswordRequest {

		@SerializedName("CurrentPassword")
		private String currentPassword;

		@SerializedName("NewPassword")
		private String newPassword;

		public ChangePasswordRequest(String currentPassword, String newPassword) {
			super();
			this.currentPassword = currentPassword;
			this.newPassword = newPassword;
		}

	}

}
