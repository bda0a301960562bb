package crystal.webservice.service;

/**
 * Login outcome. On success the server message comes with the user name.
 */
public interface LoginListener {
	void onLoginComplete(String message,String userName);
	void onLoginFailed(String message);
}
