/*
 * Maps one reflected Java field to one SQLite column. The constructor picks the column name: a
 * FieldName value first, else a SerializedName value, else the field's own name. It also records
 * the FieldVersion and CannotUpdate annotations. setValue copies the column from a Cursor row into
 * an object, addValue copies the field into ContentValues, and getSqliteField gives the column
 * type. All three dispatch on the same list of field types, so a type added to one must be added
 * to the others to round-trip.
 */
package crystal.util.sqlite;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.annotations.SerializedName;

import crystal.webservice.service.annotation.CannotUpdate;
import crystal.webservice.service.annotation.FieldName;
import crystal.webservice.service.annotation.FieldVersion;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.UUID;

public class DatabaseField<X> {

	Field		field;
	String		name;
	/**
	 * False when the field carries CannotUpdate; addValue then leaves the field out of update
	 * writes, so the stored column keeps its value.
	 */
	private boolean canUpdate=true;

	public DatabaseField(Field field) {
		FieldName annotationField = field.getAnnotation(FieldName.class);
		SerializedName serializedField=field.getAnnotation(SerializedName.class);

		this.version=field.getAnnotation(FieldVersion.class);

		this.field = field;

		// FieldName wins over SerializedName, so a field can use one column name in the database
		// and another in JSON.
		if (annotationField != null)
			this.name = annotationField.value();
		else	if (serializedField != null)
			this.name = serializedField.value();
		else
			this.name = field.getName();

		CannotUpdate updateField=field.getAnnotation(CannotUpdate.class);
		canUpdate=updateField==null;	
	}
	
	private FieldVersion version;

	public FieldVersion getVersion() {
		return version;
	}

	/**
	 * Converts by the field's declared type. A UUID is parsed from text, a Date is built from
	 * epoch milliseconds, and a boolean is true only when the integer is exactly 1, so 2 reads as
	 * false. Any type not listed is set from the column's string. Any exception is caught, leaving
	 * the field as it was.
	 */
	public void setValue(X object, Cursor cursor) {
		try {

			Class<?> classType = field.getType();

			int columnIndex = cursor.getColumnIndex(name);

			// A NULL column skips the set entirely, so the field keeps whatever value the object
			// already had rather than being reset.
			if (!cursor.isNull(columnIndex)) {

				if (classType.equals(UUID.class))
					field.set(object,
							UUID.fromString(cursor.getString(columnIndex)));
				else if (classType.equals(Date.class))
					field.set(object, new Date(cursor.getLong(columnIndex)));
				else if (classType.equals(int.class)
						|| classType.equals(Integer.class))
					field.set(object, cursor.getInt(columnIndex));
				else if (classType.equals(long.class)
						|| classType.equals(Long.class))
					field.set(object, cursor.getLong(columnIndex));
				else if (classType.equals(short.class)
						|| classType.equals(Short.class))
					field.set(object, cursor.getShort(columnIndex));
				else if (classType.equals(double.class)
						|| classType.equals(Double.class))
					field.set(object, cursor.getDouble(columnIndex));
				else if (classType.equals(float.class)
						|| classType.equals(Float.class))
					field.set(object, cursor.getFloat(columnIndex));
				else if (classType.equals(boolean.class)
						|| classType.equals(Boolean.class))
					field.set(object, cursor.getInt(columnIndex) == 1);
				else
					field.set(object, cursor.getString(columnIndex));
			}

		} catch (Exception e) {
		}
	}

	public Field getField() {
		return field;
	}

	public String getName() {
		return name;
	}

	// returns text, real or integer
	public String getSqliteField() {
		// Date maps to integer because it is stored as milliseconds, and boolean maps to integer
		// because it is stored as 1 or 0. Everything unlisted, including UUID, is text.
		String sqliteField = "text";

		Class<?> classType = field.getType();

		if (classType.equals(Date.class) || classType.equals(int.class)
				|| classType.equals(Integer.class)
				|| classType.equals(long.class) || classType.equals(Long.class)
				|| classType.equals(short.class)
				|| classType.equals(Short.class) || classType.equals(boolean.class) || classType.equals(Boolean.class))
			sqliteField = "integer";
		else if (classType.equals(double.class)
				|| classType.equals(Double.class)
				|| classType.equals(float.class) || classType.equals(Float.class))
			sqliteField = "real";

		return sqliteField;
	}

	/**
	 * With update true, a CannotUpdate field adds nothing, so an update statement built from these
	 * values never touches that column.
	 */
	public void addValue(ContentValues contentValue, X object, boolean update) {

		try {
			
			if(update && !canUpdate) return;

			Class<?> classType = field.getType();
			Object value = field.get(object);

			// For a null Date, the getTime call below throws and the exception is caught, so this
			// NULL is what stays in the values. Null boxed numbers are put as null by their own
			// branch.
			if (value == null)
				contentValue.putNull(name);

			// Dates go in as getTime milliseconds, the form setValue turns back with new
			// Date(long). Booleans are bound by the platform as 1 or 0, which matches setValue's
			// == 1 test.
			if (classType.equals(Date.class))
				contentValue.put(name, ((Date) value).getTime());
			else if (classType.equals(int.class)
					|| classType.equals(Integer.class))
				contentValue.put(name, (Integer) value);
			else if (classType.equals(long.class) || classType.equals(Long.class))
				contentValue.put(name, (Long) value);
			else if (classType.equals(short.class)
					|| classType.equals(Short.class))
				contentValue.put(name, (Short) value);
			else if (classType.equals(double.class)
					|| classType.equals(Double.class))
				contentValue.put(name, (Double) value);
			else if (classType.equals(float.class)
					|| classType.equals(Float.class))
				contentValue.put(name, (Float) value);
			else if (classType.equals(boolean.class)
					|| classType.equals(Boolean.class))
				contentValue.put(name, (Boolean) value);
			else {
				// write everything else to sqlite as text
				if (value == null)
					contentValue.putNull(name);
				else
					contentValue.put(name, value.toString());
			}
		} catch (Exception e) {
		}

	}

}
