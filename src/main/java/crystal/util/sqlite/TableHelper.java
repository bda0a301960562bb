/*
 * Maps objects of T onto rows by reflection. The constructor reads the table name, version and key
 * rule from annotations and collects DatabaseField wrappers for the columns. createTable and
 * upgrade build the schema from that list. insertOrUpdate turns objects into ContentValues, and
 * getList turns cursor rows back into objects. Every method given a null database opens and closes
 * one for that call.
 */
package crystal.util.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import crystal.util.sqlite.annotations.Table;
import crystal.webservice.service.annotation.Database;
import crystal.webservice.service.annotation.IsID;
import crystal.webservice.service.annotation.NonDatabaseField;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * One table of T's rows inside the database of an open helper. The table is named by T's Table
 * annotation, or after the class for a Database class. Every field of T and its superclasses,
 * except static and NonDatabaseField ones, is a column; the IsID field is the primary key.
 */
public class TableHelper<T> implements IDatabaseHelper<T> {

	private SQLiteOpenHelper openHelper;
	private Class<T> objectClass;
	private String name;
	/**
	 * Stays 1 for a class with no Table annotation.
	 */
	private int version = 1;
	private boolean autoIncrementID;
	private List<DatabaseField<T>> fields = new ArrayList<DatabaseField<T>>();
	/**
	 * Null when no field carries IsID; insertOrUpdate then always inserts, and createTable
	 * declares no key.
	 */
	protected DatabaseField<T> idField;

	public TableHelper(SQLiteOpenHelper openHelper, Class<T> objectClass) {
		this.openHelper = openHelper;
		this.objectClass = objectClass;
		Table table = objectClass.getAnnotation(Table.class);
		if (table != null) {
			name = table.name();
			version = table.version();
			autoIncrementID = table.autoIncrementID();
		} else {
			name = objectClass.getSimpleName();
			// A class with neither a Table nor a Database annotation throws NullPointerException
			// here.
			autoIncrementID = objectClass.getAnnotation(Database.class).autoIncrementID();
		}
		// Walks from T up through its superclasses, so T's own fields, and their columns, come
		// first.
		for (Class<?> c = objectClass; c != null && !c.equals(Object.class); c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				// Synthetic fields, such as an inner class's reference to its outer instance, are
				// skipped.
				if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic() || field.isAnnotationPresent(NonDatabaseField.class))
					continue;
				// Lets DatabaseField read and write private fields.
				field.setAccessible(true);
				DatabaseField<T> databaseField = new DatabaseField<T>(field);
				// With more than one IsID field, the last one seen becomes the key.
				if (field.isAnnotationPresent(IsID.class))
					idField = databaseField;
				fields.add(databaseField);
			}
		}
	}

	public void createTable(SQLiteDatabase db) {
		String sql = "create table if not exists " + name + " (";
		for (int i = 0; i < fields.size(); i++) {
			DatabaseField<T> field = fields.get(i);
			// Columns follow the order of the fields list, and the key clause is appended right
			// after the id column's type.
			sql += (i > 0 ? ", " : "") + field.getName() + " " + field.getSqliteField();
			if (field == idField)
				sql += autoIncrementID ? " primary key autoincrement" : " primary key";
		}
		db.execSQL(sql + ")");
	}

	/**
	 * A table newer than oldVersion is created; otherwise the columns whose FieldVersion is newer
	 * than oldVersion are added.
	 */
	public void upgrade(SQLiteDatabase db, int oldVersion) {
		if (version > oldVersion) {
			// With if not exists, an existing table of this name is left exactly as it is.
			createTable(db);
			return;
		}
		for (DatabaseField<T> field : fields) {
			// A column with version 2 is added when upgrading from 1, but not from 2 or later.
			// Fields without a FieldVersion are never added here.
			if (field.getVersion() != null && field.getVersion().version() > oldVersion)
				db.execSQL("alter table " + name + " add column " + field.getName() + " " + field.getSqliteField());
		}
	}

	@Override
	public SQLiteDatabase getWritableDatabase() {
		return openHelper.getWritableDatabase();
	}

	@Override
	public void beginTransaction(SQLiteDatabase db) {
		db.beginTransaction();
	}

	@Override
	public void commitTransaction(SQLiteDatabase db) {
		db.setTransactionSuccessful();
	}

	@Override
	public void endTransaction(SQLiteDatabase db) {
		db.endTransaction();
	}

	/**
	 * With autoIncrementID, an object whose id is unset (null or not above 0) is inserted without
	 * it and the new row id is returned. Otherwise the row with the id is updated, leaving
	 * CannotUpdate columns as they are, and inserted when missing.
	 */
	@Override
	public int insertOrUpdate(SQLiteDatabase db, T object) {
		boolean open = db == null;
		if (open)
			db = getWritableDatabase();
		try {
			Object id = idField == null ? null : idField.getField().get(object);
			// With autoIncrementID and an id of 0 or less, such as NFCUser's unset -1, the id
			// column is removed before the insert so SQLite assigns it.
			if (idField == null || autoIncrementID && (id == null || ((Number) id).longValue() <= 0)) {
				ContentValues values = getValues(object, false);
				if (idField != null)
					values.remove(idField.getName());
				// insertOrThrow raises SQLException on a constraint failure. The new row id is cut
				// to an int.
				return (int) db.insertOrThrow(name, null, values);
			}
			// Passing true lets getValues leave out CannotUpdate columns. When no row matched, the
			// full values, id included, are inserted.
			if (db.update(name, getValues(object, true), idField.getName() + " = ?", new String[] { String.valueOf(id) }) == 0)
				db.insertOrThrow(name, null, getValues(object, false));
			// Returns the object's own id rather than a row id; a non-numeric key gives -1.
			return id instanceof Number ? ((Number) id).intValue() : -1;
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} finally {
			// Only a database opened here is closed. A caller's database, which may be inside a
			// transaction, stays open.
			if (open)
				db.close();
		}
	}

	private ContentValues getValues(T object, boolean update) {
		ContentValues values = new ContentValues();
		for (DatabaseField<T> field : fields)
			field.addValue(values, object, update);
		return values;
	}

	@Override
	public List<T> getList(String where, String[] args, String orderBy, String limit) {
		return getList(null, where, args, orderBy, limit);
	}

	public List<T> getList(SQLiteDatabase db, String where, String[] args, String orderBy, String limit) {
		boolean open = db == null;
		if (open)
			db = openHelper.getReadableDatabase();
		List<T> list = new ArrayList<T>();
		Cursor cursor = null;
		try {
			// Null columns select every column of the table.
			cursor = db.query(name, null, where, args, null, null, orderBy, limit);
			while (cursor.moveToNext()) {
				// Needs a no-argument constructor that newInstance can reach.
				T object = objectClass.newInstance();
				for (DatabaseField<T> field : fields)
					field.setValue(object, cursor);
				list.add(object);
			}
			return list;
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		} finally {
			if (cursor != null)
				cursor.close();
			if (open)
				db.close();
		}
	}

	@Override
	public int delete(SQLiteDatabase db, String where, String[] args) {
		boolean open = db == null;
		if (open)
			db = getWritableDatabase();
		try {
			return db.delete(name, where, args);
		} finally {
			if (open)
				db.close();
		}
	}

	@Override
	public void close() {
		// Closes the open helper's database, which every TableHelper built on the same helper
		// shares.
		openHelper.close();
	}
}
