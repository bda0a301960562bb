/*
 * Creates objects by reflection, from either a Class or a class name. Lookup and construction
 * failures come back as checked exceptions for the caller to handle.
 */
package crystal.util;

import android.content.Context;

/**
 * Loads classes by name and builds objects through reflection.
 */
public class ClassHelper {

	public static Class<?> getClass(String className) throws ClassNotFoundException {
		return Class.forName(className);
	}

	/**
	 * A new instance through the class's no-argument constructor.
	 */
	public static Object getObject(Class<?> clazz) throws Exception {
		// getDeclaredConstructor also finds a non-public constructor, but newInstance then throws
		// IllegalAccessException unless that constructor is accessible.
		return clazz.getDeclaredConstructor().newInstance();
	}

	/**
	 * A new instance of the named class through its constructor taking a Context.
	 */
	public static Object getObject(String className, Context context) throws Exception {
		return getObject(getClass(className), context);
	}

	/**
	 * A new instance through the class's constructor taking a Context.
	 */
	public static Object getObject(Class<?> clazz, Context context) throws Exception {
		// getConstructor finds only a public constructor declared with exactly Context. One taking
		// Activity or Application is not matched.
		return clazz.getConstructor(Context.class).newInstance(context);
	}
}
