/*
 * Callback for a typed request: the result on success, or a message on failure.
 */
package crystal.webservice;

public interface IRequestListener<T> {
	
	public void onRequestCompleted(T result);
	public void onRequestFailed(String Message);

}
