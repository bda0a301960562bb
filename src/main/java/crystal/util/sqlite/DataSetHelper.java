/*
 * Opens one SQLite database for a data set class and builds TableHelpers for its tables.
 * createDataSet reads the file name and version from the DataSet annotation and the table list
 * from the public static TABLES field. The open helper's onCreate and onUpgrade then pass each
 * table to TableHelper to create it or add columns.
 */
package crystal.util.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import crystal.util.sqlite.annotations.DataSet;

/**
 * One database holding several tables: for a data set class D, the file and version come from its
 * DataSet annotation and the table classes from its static TABLES field.
 */
public class DataSetHelper<D> extends SQLiteOpenHelper {

	private Class<?>[] tables;

	public DataSetHelper(Context context, String name, int version, Class<?>[] tables) {
		super(context, name, null, version);
		this.tables = tables;
	}

	public static <D> DataSetHelper<D> createDataSet(Context context, Class<D> dataSet) {
		DataSet annotation = dataSet.getAnnotation(DataSet.class);
		try {
			// getField finds only a public field. A missing or wrongly typed TABLES, or a missing
			// DataSet annotation, ends as a RuntimeException.
			Class<?>[] tables = (Class<?>[]) dataSet.getField("TABLES").get(null);
			return new DataSetHelper<D>(context, annotation.name(), annotation.version(), tables);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static <T> TableHelper<T> getTableHelper(Context context, Class<?> dataSet, Class<T> tableClass) {
		// Builds a new open helper on every call. The returned helper's methods open and close a
		// database themselves when given none.
		return createDataSet(context, dataSet).getTableHelper(tableClass);
	}

	public <T> TableHelper<T> getTableHelper(Class<T> tableClass) {
		return new TableHelper<T>(this, tableClass);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only when the database file does not exist yet, and creates every listed table.
		for (Class<?> table : tables)
			new TableHelper(this, table).createTable(db);
	}

	/**
	 * Tables newer than the old version are created; the others get their newer columns.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		for (Class<?> table : tables)
			new TableHelper(this, table).upgrade(db, oldVersion);
	}
}
