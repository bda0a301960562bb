/*
 * Builds a one-table DataSetHelper from the class's Database annotation and adds lookups by the id
 * field on top of the inherited TableHelper queries. The public constructor reads the annotation
 * and chains to the private one, so the value can be used inside the super call.
 */
package crystal.webservice.service;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import crystal.util.sqlite.DataSetHelper;
import crystal.util.sqlite.TableHelper;
import crystal.webservice.service.annotation.Database;

import java.util.List;

/**
 * Helper for a class carrying Database: the class has a database file of its own (name and version
 * from the annotation) holding a single table named after the class.
 */
public class DatabaseHelper<X> extends TableHelper<X> {

	public DatabaseHelper(Context context, Class<X> objectClass) {
		// The class must carry the Database annotation, because its name and version are read
		// here.
		this(context, objectClass, objectClass.getAnnotation(Database.class));
	}

	private DatabaseHelper(Context context, Class<X> objectClass, Database database) {
		super(new DataSetHelper<X>(context, database.name(), database.version(), new Class<?>[] { objectClass }), objectClass);
	}

	public X getItem(SQLiteDatabase db, String where, String[] args, String orderBy) {
		// The limit "1" asks for at most one row; with no match the result is null.
		List<X> list = getList(db, where, args, orderBy, "1");
		return list.isEmpty() ? null : list.get(0);
	}

	public X getItem(SQLiteDatabase db, int id) {
		return getItem(db, idField.getName() + " = ?", new String[] { String.valueOf(id) }, null);
	}

	/**
	 * Whether a row with the object's id is stored.
	 */
	public boolean exist(SQLiteDatabase db, X object) {
		try {
			// The id is read by reflection and compared as text, since the query arguments are
			// strings.
			Object id = idField.getField().get(object);
			return getItem(db, idField.getName() + " = ?", new String[] { String.valueOf(id) }, null) != null;
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	public int delete(long id) {
		return delete(null, idField.getName() + " = ?", new String[] { String.valueOf(id) });
	}
}
