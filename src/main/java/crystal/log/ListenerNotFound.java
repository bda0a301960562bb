/*
 * Thrown by Logger queries when no listener matches or none is registered.
 */
package crystal.log;

public class ListenerNotFound extends Exception {

	private static final long serialVersionUID = 5730005528292598099L;

	public ListenerNotFound(String message) {
		super(message);
	}

}
