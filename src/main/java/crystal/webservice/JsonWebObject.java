/*
 * JSONObject subclass marked as a WebServiceObject, with a factory that fills a new instance from
 * arguments given as alternating keys and values.
 */
package crystal.webservice;

import crystal.util.ClassHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonWebObject extends JSONObject implements WebServiceObject {

	public static JsonWebObject constructObject(Object... data) {
		return constructObject(JsonWebObject.class, data);
	}

	/**
	 * The instance comes from ClassHelper, so subclasses can be built too. An odd trailing
	 * argument is ignored: ("a", 1, "b") yields only a=1.
	 */
	public static JsonWebObject constructObject(Class<? extends JsonWebObject> clazz, Object... data) {
		JsonWebObject obj;
		try {
			obj = (JsonWebObject) ClassHelper.getObject(clazz);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		if (data == null || data.length <= 0)
			return obj;

		// data holds alternating key/value pairs
		for (int i = 0; i < data.length - 1; i += 2) {
			// A key that is not a String fails with its index, so a bad second key reports index
			// 2.
			if (data[i] instanceof String) {
				String key = (String) data[i];
				try {
					obj.put(key, data[i + 1]);
				} catch (JSONException e) {
					throw new RuntimeException(e);
				}
			} else
				throw new IllegalArgumentException("Argument at " + i + " must be a String");
		}

		return obj;
	}
}
