/*
 * Turns an object graph into a Gson JSON tree by hand. getJson maps null, lists, strings, numbers
 * and booleans directly and sends anything else to getJsonObject. getJsonObject walks the fields
 * of the object's class and of each superclass through getAllFields. Nested values recurse back
 * through getJson, so a list of beans, or a bean holding a list, is handled at any depth.
 */
package crystal.webservice;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.annotations.SerializedName;

import crystal.webservice.annotation.DateFormat;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class JsonBuilder {
	
	/**
	 * Returns compact JSON text built from the tree that getJson produces.
	 */
	public String toJson(Object object) {
		return getJson(object).toString();
	}
	
	public JsonElement getJson(Object obj) {
		if (obj == null) return null;
	
		// Order matters: Integer and Double are tested before the general Number case, and any
		// type not listed is written as a JSON object of its fields.
		if (obj instanceof List<?>) {
			return getJsonArray((List<?>)obj);
		} else if (obj instanceof String) {
			return new JsonPrimitive(obj.toString());
		} else if (obj instanceof Integer) {
			return new JsonPrimitive((Integer)obj);
		} else if (obj instanceof Double) {
			return new JsonPrimitive((Double)obj);
		} else if (obj instanceof Number) {
			return new JsonPrimitive((Number)obj);
		} else if (obj instanceof Boolean) {
			return new JsonPrimitive((Boolean)obj);
		}
		
		return getJsonObject(obj);
	}
	
	
	private JsonObject getJsonObject(Object obj) {
		JsonObject jsonObject = new JsonObject();
		
		Class<?> clazz = obj.getClass();
		getAllFields(obj, jsonObject, clazz);
		
		return jsonObject;
		
	}
	
	/**
	 * Adds the selected fields of clazz to jsonObject, then repeats for the superclass. Subclass
	 * fields are written first, so a superclass field with the same JSON name overwrites the
	 * subclass value.
	 */
	public void getAllFields(Object obj,JsonObject jsonObject,Class<?> clazz) {
		for (Field f : clazz.getDeclaredFields()) {
			try {
				
				// Needed so that private fields carrying SerializedName can be read.
				f.setAccessible(true);
				
				SerializedName annotation = f.getAnnotation(SerializedName.class);
				String JsonName = f.getName();
				
				
				// A non-public field without SerializedName is skipped, and so is a static one. When
				// present, the annotation value replaces the field name.
				if (((annotation != null) || (Modifier.isPublic(f.getModifiers()))) && !Modifier.isStatic(f.getModifiers())) {
					if (annotation != null) {
						JsonName = annotation.value();
					}
					
					// Types are matched by class name. Date, UUID and String are handled before
					// the numeric and boolean types, and every other type recurses through
					// getJson.
					if (f.getType().getName().equals(Date.class.getName())) {
						
						// A Date field without DateFormat is written as dd/MM/yyyy, the pattern JsonParser reads it by.
							
							try {
								DateFormat format = f.getAnnotation(DateFormat.class);
								Date date = (Date)f.get(obj);
								if (date != null) {
									// A null Date is left out, and a failure while formatting also
									// leaves the field out without any log entry.
									jsonObject.addProperty(JsonName, new SimpleDateFormat((format == null) ? "dd/MM/yyyy" : format.format()).format(date));
								}
							} catch (Exception e) {
						
							}
						
						
					} else if (f.getType().getName().equals(UUID.class.getName())) {
						
						try {
							
							// A UUID is written in its standard string form, and a null UUID is
							// left out.
							UUID id = (UUID)f.get(obj);
							if (id != null) 
								jsonObject.addProperty(JsonName, id.toString());
							
						} catch (Exception e) {
							
						}
						
					} else if (f.getType().getName().equals(String.class.getName())) {
						// String fields are added without a null check, unlike the boxed types
						// below.
						jsonObject.addProperty(JsonName, (String)f.get(obj) );
					} else if (f.getType().getName().equals(Boolean.class.getName()) || f.getType().getName().equals(boolean.class.getName())) {
						// For primitive fields, get returns a boxed value that is never null. The
						// null checks therefore drop only null wrapper fields, and a primitive int
						// holding 0 is still written as 0.
						if (f.get(obj) != null)
						jsonObject.addProperty(JsonName, (Boolean)f.get(obj) );
					} else if (f.getType().getName().equals(Integer.class.getName()) || f.getType().getName().equals(int.class.getName())) {
						if (f.get(obj) != null)
						jsonObject.addProperty(JsonName, (Integer)f.get(obj) );
					} else if (f.getType().getName().equals(Float.class.getName()) || f.getType().getName().equals(float.class.getName())) {
						if (f.get(obj) != null)
						jsonObject.addProperty(JsonName, (Float)f.get(obj) );
					}  else if (f.getType().getName().equals(Double.class.getName()) || f.getType().getName().equals(double.class.getName())) {
						if (f.get(obj) != null)
						jsonObject.addProperty(JsonName, (Double)f.get(obj) );
					}  else if (f.getType().getName().equals(Long.class.getName()) || f.getType().getName().equals(long.class.getName())) {
						if (f.get(obj) != null)
						jsonObject.addProperty(JsonName, (Long)f.get(obj) );
					} else if (f.getType().getName().equals(Short.class.getName()) || f.getType().getName().equals(short.class.getName())) {
						if (f.get(obj) != null)
						jsonObject.addProperty(JsonName, (Short)f.get(obj) );
					} else if (f.getType().getName().equals(Byte.class.getName()) || f.getType().getName().equals(byte.class.getName())) {
						if (f.get(obj) != null)
						jsonObject.addProperty(JsonName, (Byte)f.get(obj) );
					} else {
						// Nested objects and lists recurse through getJson, and a null value
						// leaves the property out.
						if (f.get(obj) != null) 
							jsonObject.add(JsonName, getJson(f.get(obj)));
					}
				}
			} catch (Exception e) {
				// A failure on one field is logged and that field is skipped, so the remaining
				// fields are still written.
				Log.e("sdf", "sdfsd", e);	
			}
		}
		
		if ((clazz.getSuperclass() != null) && (!clazz.getSuperclass().getName().equals(Object.class))) {
			//does this class inherit from another class.
			getAllFields(obj,jsonObject,clazz.getSuperclass());
		}
	}
	
	private JsonElement getJsonArray(List<?> obj) {
		JsonArray jsonArray = new JsonArray();
		// Elements keep the list's order, and each one goes through getJson, so lists of lists
		// nest.
		for (Object o : obj) {
			jsonArray.add(getJson(o));
		}
		return jsonArray;
	}
	
}
