/*
 * Callback reporting a finished request's HTTP status, ID, path, result and headers.
 */
package crystal.webservice;

import org.apache.http.Header;

public interface RequestCompletedListener {

	public void onRequestCompleted(int httpStatus, int requestID, String servicePath, Object obj, Header[] headers);
}
