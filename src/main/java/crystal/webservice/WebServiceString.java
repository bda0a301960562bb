/*
 * Wraps a string as a WebServiceObject; toString returns it, or null if it was never set.
 */
package crystal.webservice;

public class WebServiceString implements WebServiceObject {
	private String str;

	public WebServiceString() {

	}

	public WebServiceString(String str) {
		this.str = str;
	}

	@Override
	public String toString() {
		return this.str;
	}
}
