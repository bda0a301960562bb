/*
 * Turns JSON text into typed objects by reflection. getObject(String) opens a JsonReader that all
 * other methods share as instance state, so one parser reads one document at a time. getElement
 * picks getPrimitiveValue, getArray or getObject from the next token, and these recurse into each
 * other. An object becomes a typed bean only after its "__type" or "$type" marker: the name is
 * resolved through WebService's BeanMap, and fields are matched through a cached ClassType keyed
 * by @SerializedName. Class and date-annotation caches belong to each parser, while date
 * formatters sit in a static map shared by all parsers.
 */
package crystal.webservice;

import android.annotation.SuppressLint;
import android.util.Log;

import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import crystal.util.ClassHelper;
import crystal.webservice.annotation.DateFormat;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class JsonParser {

	/**
	 * Property names that carry an object's server-side type name; either one marks where typed
	 * parsing of that object begins.
	 */
	public static final String TYPE_ASPNET = "__type";
	public static final String TYPE_MVC4 = "$type";

	/**
	 * Reader over the current document; replaced by each getObject(String) call and read by every
	 * other method.
	 */
	public JsonReader jsonParser;
	private static HashMap<String, SimpleDateFormat> FORMATTERS = new HashMap<String, SimpleDateFormat>();
	private HashMap<String, DateFormat> DateAnnotations = new HashMap<String, DateFormat>();
	private HashMap<String, ClassType> NameAnnotations = new HashMap<String, ClassType>();

	public Object getObject(String Json) throws IOException {
		jsonParser = new JsonReader(new StringReader(Json));
		// Only a top-level object is searched for the "d" wrapper; arrays and primitives go
		// straight to getElement.
		return (jsonParser.peek() == JsonToken.BEGIN_OBJECT) ? getObject(true) : getElement();
	}

	/**
	 * Returns null, a String, Boolean, Integer or Double, a WebServiceArray, or whatever
	 * getObject() yields.
	 */
	protected Object getElement() throws IOException {
		if (jsonParser.peek() == JsonToken.NULL) {
			jsonParser.nextNull();
			return null;
		} else if (jsonParser.peek() == JsonToken.NUMBER || jsonParser.peek() == JsonToken.STRING || jsonParser.peek() == JsonToken.BOOLEAN)
			return getPrimitiveValue();
		else if (jsonParser.peek() == JsonToken.BEGIN_ARRAY)
			return getArray();
		else
			return getObject();
	}

	/**
	 * Builds a class's field map once per parser and reuses it for later objects of the same
	 * class.
	 */
	protected ClassType getClassType(Class<?> kclass) {
		ClassType myclass;
		if (this.NameAnnotations.containsKey(kclass.getName()))
			myclass = this.NameAnnotations.get(kclass.getName());
		else {
			myclass = new ClassType(kclass);
			this.NameAnnotations.put(kclass.getName(), myclass);
		}
		return myclass;
	}

	protected Object getObject() throws IOException {
		return getObject(false);
	}

	/**
	 * Returns the bean, the dictionary, or the unwrapped "d" value. It returns null when the
	 * object has no type marker, because every property is then skipped.
	 */
	protected Object getObject(boolean findD) throws IOException {
		jsonParser.beginObject();
		Class<?> jsonClass = null;
		ClassType ctype = null;
		Object result = null;
		boolean isDictionary = false;
		while (jsonParser.hasNext()) {
			String key = jsonParser.nextName();

			// the top-level result may be wrapped in a "d" property
			if (findD && key.equals("d")) {
				// Returns at once with the wrapped value; properties after "d" are not read.
				result = getElement();
				return result;
			}

			if (jsonClass == null) {
				// properties before the type marker are skipped
				if (key.equals(TYPE_ASPNET) || key.equals(TYPE_MVC4)) {
					String type = jsonParser.nextString();
					if (type.equalsIgnoreCase("Dictionary`2")) {
						jsonClass = HashMap.class;
						isDictionary = true;
						result = new HashMap<String, String>();
					} else {
						// The type name is mapped to a class through the BeanMap that
						// WebService.connect builds, so the engine must be connected before typed
						// objects are parsed.
						jsonClass = WebService.getBeanMap().GetClass(type);
						ctype = getClassType(jsonClass);
					}
					try {
						// Any failure to create the instance surfaces as an unchecked
						// RuntimeException.
						result = ClassHelper.getObject(jsonClass);
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				} else {
					jsonParser.skipValue();
				}
			} else if (isDictionary) {
				@SuppressWarnings("unchecked")
				Map<String, String> dic = (Map<String, String>) result;
				if (jsonParser.peek() == JsonToken.NULL) {
					jsonParser.nextNull();
					dic.put(key, null);
				} else {
					// nextString also returns numbers as their text, so 42 is stored as "42".
					dic.put(key, jsonParser.nextString());
				}
			} else {
				// Properties are matched by @SerializedName value, not by Java field name.
				// Unmatched ones are skipped so the reader stays aligned on the next name.
				Field field = ctype.fields.get(key);
				if (field == null) {
					jsonParser.skipValue();
					continue;
				}
				// Nested objects call getObject() with no "d" lookup, so only the top level is
				// ever unwrapped.
				if (jsonParser.peek() == JsonToken.NULL) {
					jsonParser.nextNull();
					setField(field, result, null);
				} else if (jsonParser.peek() == JsonToken.NUMBER || jsonParser.peek() == JsonToken.STRING || jsonParser.peek() == JsonToken.BOOLEAN)
					setPrimitiveValue(field, result);
				else if (jsonParser.peek() == JsonToken.BEGIN_ARRAY)
					setField(field, result, getArray());
				else
					setField(field, result, getObject());
			}
		}
		jsonParser.endObject();
		return result;
	}

	/**
	 * Returns true when the field was set. Types not matched below fall through to skipValue and
	 * return false. A value read but not usable, such as a date in another format or a malformed
	 * UUID, is left unset.
	 */
	protected boolean setPrimitiveValue(Field field, Object object) throws IOException {

		try {
			// Dates must be JSON strings; the pattern comes from the field's @DateFormat, or
			// defaults to day/month/four-digit year.
			if (field.getType().getName().equals(Date.class.getName())) {

				String key = new StringBuilder(field.getDeclaringClass().getName()).append(".").append(field.getName()).toString();
				DateFormat dateFormat;

				if (this.DateAnnotations.containsKey(key))
					dateFormat = this.DateAnnotations.get(key);
				else {
					dateFormat = field.getAnnotation(DateFormat.class);
					this.DateAnnotations.put(key, dateFormat);
				}
				try {
					String value = jsonParser.nextString();
					if (dateFormat == null)
						return setField(field, object, getFormatter("dd/MM/yyyy").parse(value));
					else
						return setField(field, object, getFormatter(dateFormat.format()).parse(value));
				} catch (Exception ex) {
					// A parse failure is only logged. The value is already consumed, so the skip
					// below leaves the reader alone and false is returned.
					Log.e("JsonParser", "Date format wrong", ex);
				}
			} else if (field.getType().getName().equals(UUID.class.getName())) {
				if (jsonParser.peek() != JsonToken.NULL) {
					String value = jsonParser.nextString();
					// A malformed UUID throws IllegalArgumentException, which the outer catch
					// swallows; the value is already read and the field stays unset.
					return setField(field, object, UUID.fromString(value));
				} else {
					jsonParser.nextNull();
					return setField(field, object, null);
				}
			} else if (field.getType().getName().equals(String.class.getName())) {
				return setField(field, object, jsonParser.nextString());
			} else if (field.getType().getName().equals(Boolean.class.getName()) || field.getType().getName().equals(boolean.class.getName())) {
				// A string is accepted too: Boolean.valueOf gives true only for "true" in any
				// case, so "yes" sets false. A JSON null is left for the skip below.
				if (jsonParser.peek() == JsonToken.BOOLEAN)
					return setField(field, object, jsonParser.nextBoolean());
				else {
					if (jsonParser.peek() != JsonToken.NULL) {
						String value = jsonParser.nextString();
						return setField(field, object, Boolean.valueOf(value));
					}
				}
			} else if (jsonParser.peek() == JsonToken.NUMBER) {
				// Narrow types are cast from the read value, so out-of-range input wraps: 70000
				// into a short field becomes 4464. Number tokens for any other field type fall
				// through to the skip.
				if (field.getType().getName().equals(Integer.class.getName()) || field.getType().getName().equals(int.class.getName()))
					return setField(field, object, jsonParser.nextInt());
				else if (field.getType().getName().equals(Float.class.getName()) || field.getType().getName().equals(float.class.getName()))
					return setField(field, object, (float) jsonParser.nextDouble());
				else if (field.getType().getName().equals(Double.class.getName()) || field.getType().getName().equals(double.class.getName()))
					return setField(field, object, jsonParser.nextDouble());
				else if (field.getType().getName().equals(Long.class.getName()) || field.getType().getName().equals(long.class.getName()))
					return setField(field, object, jsonParser.nextLong());
				else if (field.getType().getName().equals(Short.class.getName()) || field.getType().getName().equals(short.class.getName()))
					return setField(field, object, (short) jsonParser.nextInt());
				else if (field.getType().getName().equals(Byte.class.getName()) || field.getType().getName().equals(byte.class.getName()))
					return setField(field, object, (byte) jsonParser.nextInt());
			}
		} catch (Exception ex) {
		}
		// Only a value not yet read is skipped, so the next property's name stays in place.
		JsonToken next = jsonParser.peek();
		if (next != JsonToken.NAME && next != JsonToken.END_OBJECT)
			jsonParser.skipValue();
		return false;
	}

	/**
	 * Creates one formatter per pattern on first use and returns that same instance on every later
	 * call.
	 */
	@SuppressLint("SimpleDateFormat")
	protected SimpleDateFormat getFormatter(String pattern) {
		SimpleDateFormat formatter;
		if (FORMATTERS.containsKey(pattern))
			formatter = FORMATTERS.get(pattern);
		else {
			formatter = new SimpleDateFormat(pattern);
			FORMATTERS.put(pattern, formatter);
		}
		return formatter;
	}

	/**
	 * A whole number within int range comes back as Integer, anything else as Double: 5.0 gives 5,
	 * and 3e9 stays Double because the int cast saturates. Any read error yields null.
	 */
	protected Object getPrimitiveValue() {
		try {
			if (jsonParser.peek() == JsonToken.STRING)
				return jsonParser.nextString();
			else if (jsonParser.peek() == JsonToken.BOOLEAN)
				return jsonParser.nextBoolean();
			else if (jsonParser.peek() == JsonToken.NUMBER) {
				double doubleValue = jsonParser.nextDouble();
				if (doubleValue == (int) doubleValue)
					return (int) doubleValue;
				return doubleValue;
			}
		} catch (Exception ex) {
		}
		return null;
	}

	/**
	 * Reflection failures, such as a value of the wrong type, are rethrown unchecked, so this
	 * returns true whenever it returns.
	 */
	protected boolean setField(Field field, Object object, Object fieldValue) {
		try {
			field.set(object, fieldValue);
			return true;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	protected Object getArray() throws IOException {
		WebServiceArray array = new WebServiceArray();
		jsonParser.beginArray();
		while (jsonParser.hasNext()) {
			array.add(getElement());
		}
		jsonParser.endArray();
		return array;
	}

	public static class ClassType {
		private Class<?> kclass;
		private HashMap<String, Field> fields;

		public ClassType(Class<?> kclass) {
			this.kclass = kclass;
			this.fields = new HashMap<String, Field>();

			this.loadClass(this.kclass);
		}

		public void loadClass(Class<?> kclass) {
			for (Field field : kclass.getDeclaredFields()) {
				try {
					// Made accessible so that setField can also set private fields.
					field.setAccessible(true);
					if (field.isAnnotationPresent(SerializedName.class)) {
						SerializedName serialize = field.getAnnotation(SerializedName.class);
						String value = serialize.value();

						// fields of subclasses take precedence over inherited ones
						if (this.fields.containsKey(value))
							continue;

						this.fields.put(value, field);
					}
				} catch (Exception e) {
				}
			}

			// Recursion stops once Object itself has been scanned.
			if (!kclass.equals(Object.class))
				this.loadClass(kclass.getSuperclass());
		}
	}
}
