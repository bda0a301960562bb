/*
 * Base for jobs posted to WebService, each with its own JsonParser.
 */
package crystal.webservice;

import java.io.IOException;

public abstract class WebServiceRunner implements Runnable {
	public JsonParser jsonParser = new JsonParser();

	public Object getObject(String Json) throws IOException {
		return jsonParser.getObject(Json);
	}
}
