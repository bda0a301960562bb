package crystal.webservice.service;

import android.content.Context;

import crystal.util.HeaderUtil;

import org.apache.http.Header;

public class ServiceHelper {

	public static final String DATA_CONNECTION_IS_REQUIRED_TO_PROCESS_REQUEST = "Data connection is required to process request";
	public static final String UNABLE_TO_CONNECT_TO_HOST_SERVER = "Unable to connect to Host Server";

	private Context context;

	public Context getContext() {
		return context;
	}

	public ServiceHelper(Context context) {
		this.context = context;
	}

	public static String getMessage(Header[] errors) {
		// Treated as a successful response, so the text comes from the "Message" header.
		return getMessage(200, errors);
	}

	public static String getMessage(int statusCode, Header[] errors) {
		// Negative codes are not HTTP statuses; each maps to a fixed connection error text. Any
		// code not listed gives "Unable to Process".
		String message;
		if (statusCode == 404)
			message = "URL is invalid";
		else if (statusCode == -12)
			message = "Unknown Host";
		else if (statusCode == -11)
			message = "Unable to Process. Network Error";
		else if (statusCode == -10)
			message = "Invalid Response from Server";
		else if (statusCode == -16)
			message = "Connection refused from Server";
		else if (statusCode == -17)
			message = DATA_CONNECTION_IS_REQUIRED_TO_PROCESS_REQUEST;
		else if (statusCode == -18)
			message = UNABLE_TO_CONNECT_TO_HOST_SERVER;
		else if (statusCode == 200) {
			// On 200 the server's "Message" header wins. Without one, "Successful" is returned.
			message = HeaderUtil.getValue(errors, "Message");
			if (message == null)
				message = "Successful";
		} else
			message = "Unable to Process";
		return message;
	}

	public static String getMessage(int statusCode) {
		return getMessage(statusCode, null);
	}
}
