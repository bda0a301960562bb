/*
 * Holds a context and turns status codes, including the HttpPost error constants, into messages
 * for the user.
 */
package crystal.webservice.service;

import android.content.Context;

import crystal.util.HeaderUtil;
import crystal.webservice.HttpPost;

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

	public static String getMessage(Header[] headers) {
		// Treats the headers as a success response, so the result is the server's "Message"
		// header, or "Successful".
		return getMessage(200, headers);
	}

	public static String getMessage(int statusCode, Header[] headers) {
		// Codes are checked in order: 404 first, then the HttpPost constants, then 200. Any other
		// code, such as 500, gives "Unable to Process".
		String message;
		if (statusCode == 404)
			message = "URL is invalid";
		else if (statusCode == HttpPost.HTTP_UNKNOWN_HOST)
			message = "Unknown Host";
		else if (statusCode == HttpPost.HTTP_ERROR)
			message = "Unable to Process. Network Error";
		else if (statusCode == HttpPost.HTTP_RESPONSE_NULL)
			message = "Invalid Response from Server";
		else if (statusCode == HttpPost.HTTP_CONNECTION_REFUSED)
			message = "Connection refused from Server";
		else if (statusCode == HttpPost.NO_NETWORK)
			message = DATA_CONNECTION_IS_REQUIRED_TO_PROCESS_REQUEST;
		else if (statusCode == HttpPost.HOST_NOT_AVAILABLE)
			message = UNABLE_TO_CONNECT_TO_HOST_SERVER;
		else if (statusCode == 200) {
			// Only a 200 status reads the headers. The other cases ignore them.
			message = HeaderUtil.getValue(headers, "Message");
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
