/*
 * Owns the single background looper thread that runs WebServiceRunner jobs, and the BeanMap that
 * JsonParser uses to turn type names into classes. connect(Context, int) must be called first: it
 * builds the BeanMap from the raw resource, starts the thread and polls every second until the
 * handler exists. After that, connect() returns the same instance. serializeWebServiceObject turns
 * a request object into JSON text and adds preference values requested by annotations, which
 * getPreference reads from the default SharedPreferences.
 */
package crystal.webservice;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import crystal.log.LogEntry;
import crystal.log.Logger;
import crystal.webservice.annotation.GetPreference;

import java.lang.annotation.Annotation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebService extends Thread {

	private static final String WEB_SERVICE = "WebService";

	private static WebService webService;
	/**
	 * Set when the first connect constructs the engine; null before that.
	 */
	private static BeanMap beanMap;
	private static Handler UIHandler = new Handler(Looper.getMainLooper());

	private Handler handler;

	private WebService(Context context, int rawID) {
		beanMap = new BeanMap(context, rawID);
	}

	static BeanMap getBeanMap() {
		return beanMap;
	}

	@Override
	public void run() {
		setName("WebServiceEngine");
		Log.v(WEB_SERVICE, "WebService Engine Started");
		Looper.prepare();
		Log.v(WEB_SERVICE, "WebService Engine Looper Prepared");
		handler = new Handler();
		Log.v(WEB_SERVICE, "WebService Engine Handler Created");
		Log.v(WEB_SERVICE, "WebService Engine Starting Loop");
		while (true) {
			try {
				Looper.loop();
			} catch (Exception e) {
				Logger.write(WEB_SERVICE, "Looper crashed", LogEntry.LogLevel.ERROR);
				Log.e(WEB_SERVICE, "Looper crashed");
			}
		}
	}

	/**
	 * Later calls return the existing instance and ignore their arguments.
	 */
	public static synchronized WebService connect(Context context, int rawID) {
		if (webService == null) {
			webService = new WebService(context, rawID);
			webService.start();
			while (!webService.isAlive() || webService.handler == null)
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
		}
		return webService;
	}

	/**
	 * Throws until connect(Context, int) has created the engine.
	 */
	public static WebService connect() {
		if (webService == null)
			throw new IllegalStateException("Required Context at First Time");
		return webService;
	}

	/**
	 * Blocks the caller, polling once a second, until the engine's looper is running.
	 */
	public void submit(WebServiceRunner runnable) {
		while (!webService.isAlive() || webService.handler == null)
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
		handler.post(runnable);
	}

	public void addBean(String Type, String ClassName) {
		beanMap.addBean(Type, ClassName);
	}

	public static void runOnUIThread(Runnable runnable) {
		UIHandler.post(runnable);
	}

	/**
	 * JsonString text is used as it is, org.json values through toString, and other objects
	 * through JsonBuilder. The text is then parsed as a JSON object so that keys can be added.
	 */
	public static String serializeWebServiceObject(Context context, Object postData) throws JSONException {
		JsonBuilder builder = new JsonBuilder();
		String json;
		if (postData instanceof JsonString)
			json = ((JsonString) postData).JSON;
		else if (postData instanceof JsonWebObject)
			json = ((JsonWebObject) postData).toString();
		else if (postData instanceof JSONObject || postData instanceof JSONArray)
			json = postData.toString();
		else
			json = builder.toJson(postData);
		JSONObject jObject = new JSONObject(json);

		// add preference values requested by annotations on the class hierarchy
		Class<?> clazz = postData.getClass();
		// For each class up the hierarchy, each annotation whose own type carries @GetPreference
		// adds one entry: the preference key and its stored value. A failing entry is skipped
		// without stopping the others.
		while (!clazz.equals(Object.class)) {
			for (Annotation annotation : clazz.getAnnotations()) {
				if (annotation.annotationType().isAnnotationPresent(GetPreference.class))
					try {
						GetPreference preference = annotation.annotationType().getAnnotation(GetPreference.class);
						jObject.put(preference.key(), getPreference(context, preference.key(), preference.type()));
					} catch (Exception e) {
					}
			}
			clazz = clazz.getSuperclass();
			if (clazz == null)
				break;
		}

		return jObject.toString();
	}

	/**
	 * A missing key gives the type's default: null for String, 0 for Integer, Long and Float, and
	 * false for Boolean. Any other class gives null.
	 */
	public static Object getPreference(Context context, String Key, Class<?> clazz) {
		Object value = null;
		SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
		if (clazz.equals(String.class))
			value = preference.getString(Key, null);
		else if (clazz.equals(Integer.class))
			value = preference.getInt(Key, 0);
		else if (clazz.equals(Long.class))
			value = preference.getLong(Key, 0L);
		else if (clazz.equals(Boolean.class))
			value = preference.getBoolean(Key, false);
		else if (clazz.equals(Float.class))
			value = preference.getFloat(Key, 0f);
		return value;
	}
}
