package crystal.webservice.service;

/**
 * Login outcome. On success the session ID comes with the server message.
 */
public interface LoginListener {
	void onLoginComplete(String sessionID,String message);
	void onLoginFailed(String message);
}
