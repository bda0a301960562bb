/*
 * Checks the annotation-driven SQLite mapping. Bean classes marked @Table, grouped under a
 * @DataSet class, or marked @Database become tables whose columns follow their public fields. The
 * helpers insert, update, list and delete beans, run transactions, and upgrade schemas by version.
 * Nested classes declare the schemas. Each test gets a helper from DatabaseHelperFactory or
 * DataSetHelper, writes beans, and reads them back through getList or raw SQL to see what reached
 * the database.
 */
package crystal.util.sqlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.annotations.SerializedName;

import crystal.util.sqlite.annotations.DataSet;
import crystal.util.sqlite.annotations.Table;
import crystal.webservice.service.DatabaseHelper;
import crystal.webservice.service.annotation.CannotUpdate;
import crystal.webservice.service.annotation.Database;
import crystal.webservice.service.annotation.FieldName;
import crystal.webservice.service.annotation.FieldVersion;
import crystal.webservice.service.annotation.IsID;
import crystal.webservice.service.annotation.NonDatabaseField;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SqliteMappingTest {

	@DataSet(name = "shop.db")
	public static class Shop {
		/**
		 * Visit exists as soon as the helper for Item opens shop.db, so every class listed here is
		 * created together.
		 */
		public static final Class<?>[] TABLES = { Item.class, Visit.class };
	}

	@Table(name = "Item", dataSet = Shop.class)
	public static class Item {
		/**
		 * FieldName sets the column name, and SerializedName on name is honoured as well; the
		 * columns read back as _id and ItemName.
		 */
		@IsID @FieldName("_id") public int id;
		@SerializedName("ItemName") public String name;
		public double price;
		public Date added;
		public boolean active;
		/**
		 * An update leaves the first stored code in place.
		 */
		@CannotUpdate public String code;
		/**
		 * No column is made for this field, so it reads back as null.
		 */
		@NonDatabaseField public String scratch;
	}

	@Table(name = "Visit", dataSet = Shop.class, autoIncrementID = true)
	public static class Visit {
		/**
		 * A boxed id left null lets the database assign it through autoIncrementID.
		 */
		@IsID public Integer id;
		public String who;
	}

	@Database(name = "notes.db", autoIncrementID = true)
	public static class Note {
		@IsID public long ID = -1;
		public String text;
	}

	@Database(name = "parcels.db")
	public static class Parcel {
		@IsID public int id = 1;
		public Integer copies = 10;
		public Long weight = 5L;
		public Short shelf = 2;
		public Double price = 2.5;
		public Float width = 1.5f;
		public Boolean fragile = true;
	}

	@Table(name = "Log", dataSet = Shop.class)
	public static class LogV1 {
		@IsID public int id;
	}

	@Table(name = "Log", dataSet = Shop.class)
	public static class LogV2 {
		@IsID public int id;
		@FieldVersion(version = 2) public String text;
	}

	/**
	 * The table exists from schema version 2 only, so an upgrade from version 1 has to create it.
	 */
	@Table(name = "Later", dataSet = Shop.class, version = 2)
	public static class Later {
		@IsID public int id;
	}

	private final Context context = RuntimeEnvironment.getApplication();

	private static Item item(int id, String name, double price, String code) {
		Item item = new Item();
		item.id = id;
		item.name = name;
		item.price = price;
		item.code = code;
		item.active = true;
		// Ids are turned into dates one second apart, so item 1 reads back with added equal to new
		// Date(1000).
		item.added = new Date(1000L * id);
		item.scratch = "x";
		return item;
	}

	private static List<String> rows(SQLiteDatabase db, String sql, int column) {
		List<String> list = new ArrayList<String>();
		Cursor cursor = db.rawQuery(sql, null);
		while (cursor.moveToNext())
			list.add(cursor.getString(column));
		cursor.close();
		return list;
	}

	@Test
	public void dataSetTableStoresListsUpdatesAndDeletesBeans() {
		IDatabaseHelper<Item> items = DatabaseHelperFactory.createInstance(context, Item.class);
		// insertOrUpdate returns the row's id, here 1, both on insert and on update.
		assertEquals(1, items.insertOrUpdate(null, item(1, "Tea", 2.5, "T1")));
		items.insertOrUpdate(null, item(2, "Coffee", 3.0, "C1"));
		items.insertOrUpdate(null, item(3, "Cake", 4.0, "K1"));
		Item update = item(1, "Green tea", 2.75, "changed");
		update.active = false;
		assertEquals(1, items.insertOrUpdate(null, update));

		// After the update all three prices exceed 2.6, so price desc with limit 1 leaves Cake at
		// 4.0; the bound argument is a string yet compares as a number.
		assertEquals("Cake", items.getList("price > ?", new String[] { "2.6" }, "price desc", "1").get(0).name);
		List<Item> all = items.getList(null, null, "_id", null);
		assertEquals(3, all.size());
		Item first = all.get(0);
		assertEquals("Green tea", first.name);
		assertEquals(2.75, first.price, 0);
		// The update tried to set code to changed, but T1 stays.
		assertEquals("T1", first.code);
		assertFalse(first.active);
		assertTrue(all.get(1).active);
		assertEquals(new Date(1000), first.added);
		assertNull(first.scratch);

		SQLiteDatabase db = items.getWritableDatabase();
		// Columns follow field order, and scratch has none.
		assertEquals("[_id, ItemName, price, added, active, code]", rows(db, "pragma table_info(Item)", 1).toString());
		assertTrue(rows(db, "select name from sqlite_master where type = 'table'", 0).contains("Visit"));
		// delete returns the number of rows it removed.
		assertEquals(1, items.delete(db, "_id = ?", new String[] { "2" }));
		db.close();
		// getList still works after this handle has been closed.
		assertEquals(2, items.getList(null, null, null, null).size());
	}

	@Test
	public void transactionsCommitOnlyWhenMarkedSuccessful() {
		// This is the same table as in the first test, reached through DataSetHelper. Robolectric
		// gives each test empty app data, so only item 5 can be found.
		IDatabaseHelper<Item> items = DataSetHelper.getTableHelper(context, Shop.class, Item.class);
		SQLiteDatabase db = items.getWritableDatabase();
		items.beginTransaction(db);
		items.insertOrUpdate(db, item(4, "Rolled back", 1, "R"));
		// Ending without commitTransaction discards the insert of item 4.
		items.endTransaction(db);
		items.beginTransaction(db);
		items.insertOrUpdate(db, item(5, "Kept", 1, "K"));
		items.commitTransaction(db);
		items.endTransaction(db);
		db.close();
		List<Item> list = items.getList(null, null, null, null);
		assertEquals(1, list.size());
		assertEquals("Kept", list.get(0).name);
	}

	@Test
	public void autoIncrementGivesNewIdsAndDatabaseBeansHaveTheirOwnFile() {
		IDatabaseHelper<Visit> visits = DatabaseHelperFactory.createInstance(context, Visit.class);
		Visit visit = new Visit();
		visit.who = "a";
		assertEquals(1, visits.insertOrUpdate(null, visit));
		assertEquals(2, visits.insertOrUpdate(null, visit));
		// Neither insert wrote its new id into visit, so the same object was inserted twice; once
		// the id is set to 2, the call updates row 2 and returns its id.
		visit.id = 2;
		visit.who = "b";
		assertEquals(2, visits.insertOrUpdate(null, visit));
		assertEquals("b", visits.getList("id = ?", new String[] { "2" }, null, null).get(0).who);

		DatabaseHelper<Note> notes = (DatabaseHelper<Note>) DatabaseHelperFactory.createInstance(context, Note.class);
		Note note = new Note();
		note.text = "first";
		assertEquals(1, notes.insertOrUpdate(null, note));
		note.text = "second";
		assertEquals(2, notes.insertOrUpdate(null, note));
		// Row 1 still holds first, which shows the second insert made a new row rather than
		// overwriting.
		assertEquals("first", notes.getItem(null, 1).text);
		assertEquals(2, notes.getItem(null, "text = ?", new String[] { "second" }, null).ID);
		note.ID = 2;
		assertTrue(notes.exist(null, note));
		assertEquals(1, notes.delete(2));
		assertFalse(notes.exist(null, note));
		assertNull(notes.getItem(null, 2));
		// A @Database bean gets a file of its own, named by the annotation.
		assertTrue(context.getDatabasePath("notes.db").exists());
	}

	@Test
	public void boxedFieldsAreStoredAndUpdated() {
		IDatabaseHelper<Parcel> parcels = DatabaseHelperFactory.createInstance(context, Parcel.class);
		Parcel parcel = new Parcel();
		parcel.copies = 12;
		parcel.weight = 6L;
		parcel.shelf = 3;
		parcel.price = 3.5;
		parcel.width = 0.5f;
		parcel.fragile = false;
		parcels.insertOrUpdate(null, parcel);
		// Read into a new Parcel, whose own values differ from the stored ones.
		Parcel stored = parcels.getList(null, null, null, null).get(0);
		// Every boxed type reads back the stored value, false and 0.5 included, rather than the
		// new object's initial values.
		assertEquals("12 6 3 3.5 0.5 false", stored.copies + " " + stored.weight + " " + stored.shelf + " " + stored.price + " " + stored.width + " " + stored.fragile);
		parcel.copies = 11;
		// The id is still 1, so this call goes to the stored row, and the first row read then
		// shows 11.
		parcels.insertOrUpdate(null, parcel);
		assertEquals(Integer.valueOf(11), parcels.getList(null, null, null, null).get(0).copies);
	}

	@Test
	public void upgradeAddsVersionedColumnsAndNewerTables() {
		// Creates up.db at version 1 with only LogV1 and closes it, so the next helper finds an
		// older schema on disk.
		new DataSetHelper<Object>(context, "up.db", 1, new Class<?>[] { LogV1.class }).getWritableDatabase().close();
		// Opening at version 2 has to add the text column to Log and create Later, or the insert
		// and the query below would fail.
		DataSetHelper<Object> v2 = new DataSetHelper<Object>(context, "up.db", 2, new Class<?>[] { LogV2.class, Later.class });
		LogV2 log = new LogV2();
		log.id = 7;
		log.text = "added";
		v2.getTableHelper(LogV2.class).insertOrUpdate(null, log);
		assertEquals("added", v2.getTableHelper(LogV2.class).getList(null, null, null, null).get(0).text);
		assertEquals(0, v2.getTableHelper(Later.class).getList(null, null, null, null).size());
	}

	@Test
	public void aClassWithoutTableOrDatabaseIsRefused() {
		try {
			// String carries neither Table nor Database, so the factory throws
			// IllegalArgumentException.
			DatabaseHelperFactory.createInstance(context, String.class);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}
}
