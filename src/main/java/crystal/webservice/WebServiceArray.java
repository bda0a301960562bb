/*
 * List that JsonParser fills with the elements of a JSON array.
 */
package crystal.webservice;

import java.util.ArrayList;

public class WebServiceArray extends ArrayList<Object> implements WebServiceObject {

	private static final long serialVersionUID = 7211796380691410645L;

}
