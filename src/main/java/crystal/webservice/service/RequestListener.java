/*
 * Callback for a request's outcome: a message with a return value, or a failure message.
 */
package crystal.webservice.service;

public interface RequestListener {
	void onRequestCompleted(String message,Object returnValue);
	void onRequestFailed(String message);
}
