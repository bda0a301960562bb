/*
 * Carries raw JSON text that serializeWebServiceObject uses instead of building one.
 */
package crystal.webservice;

public class JsonString implements WebServiceObject {
	public String JSON;

	public JsonString(String Json) {
		JSON = Json;
	}
}
