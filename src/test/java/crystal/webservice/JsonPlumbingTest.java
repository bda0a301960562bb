/*
 * Checks the JSON layer in both directions. WebService.serializeWebServiceObject turns request
 * beans, raw JSON text and JSONObjects into request bodies, and adds the session id kept in
 * default shared preferences. JsonParser.getObject builds beans from replies by looking up each
 * object's type marker in the bean map that WebService.connect loads. ServiceHelper and HeaderUtil
 * turn status codes and headers into messages and dates. The session id must be stored before
 * serializing, and Item must be registered before parsing, because an unmapped type throws.
 */
package crystal.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.preference.PreferenceManager;

import com.google.gson.annotations.SerializedName;

import crystal.nfcattendance.R;
import crystal.util.HeaderUtil;
import crystal.webservice.annotation.DateFormat;
import crystal.webservice.beans.SessionIDJsonString;
import crystal.webservice.service.ServiceHelper;
import crystal.webservice.service.SessionIDJson;

import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JsonPlumbingTest {

	public static class Request extends SessionIDJson {
		@SerializedName("Name") private String name = "Tea";
		public int count = 3;
		public boolean live;
		/**
		 * GregorianCalendar months count from zero, so 2 is March. The annotated pattern then
		 * writes year-month-day.
		 */
		@DateFormat(format = "yyyy-MM-dd") public Date day = new GregorianCalendar(2024, 2, 5).getTime();
		public Date plain = new GregorianCalendar(2024, 2, 6).getTime();
		public List<Object> items = Arrays.<Object> asList("a", 2);
		private String hidden = "x";
		public Integer boxes = 4;
		public Double insured = 250.0;
		public Boolean signed = true;
		public List<Object> mixed = Arrays.<Object> asList(5L, false, 1.5f);
	}

	/**
	 * Response bean whose SerializedName values match reply keys. Tags and Child are typed Object,
	 * so the parser picks their Java type from the JSON: a list for an array, or a bean for an
	 * object carrying a type marker.
	 */
	public static class Item {
		@SerializedName("Name") public String name;
		@SerializedName("Price") public double price;
		@SerializedName("Count") public Integer count;
		@SerializedName("Live") public boolean live;
		@SerializedName("Day") @DateFormat(format = "yyyy-MM-dd") public Date day;
		@SerializedName("Plain") public Date plain;
		@SerializedName("Key") public UUID key;
		@SerializedName("Tags") public Object tags;
		@SerializedName("Child") public Object child;
	}

	/**
	 * Robolectric's application context, which also backs the shared preferences written below.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void requestsAreSerializedWithTheStoredSessionId() throws Exception {
		// commit() writes synchronously, so the id is in place before serialization reads it.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("SessionID", "S-1").commit();
		JSONObject json = new JSONObject(WebService.serializeWebServiceObject(context, new Request()));
		assertEquals("Tea", json.getString("Name"));
		assertEquals(3, json.getInt("count"));
		assertFalse(json.getBoolean("live"));
		assertEquals("2024-03-05", json.getString("day"));
		assertEquals("06/03/2024", json.getString("plain"));
		assertEquals("[\"a\",2]", json.getJSONArray("items").toString());
		// hidden is private and has no SerializedName, so it is skipped, while the private name
		// field is kept.
		assertFalse(json.has("hidden"));
		assertEquals(4, json.getInt("boxes"));
		assertEquals(250.0, json.getDouble("insured"), 0);
		assertTrue(json.getBoolean("signed"));
		// Each element keeps its JSON type: 5L becomes 5 and 1.5f becomes 1.5.
		assertEquals("[5,false,1.5]", json.getJSONArray("mixed").toString());
		assertEquals("S-1", json.getString("SessionID"));

		// SessionIDJsonString appends SessionID after the keys already in the text, while plain
		// JsonString passes through unchanged. constructObject pairs arguments as key, value, and
		// the trailing unpaired "odd" is dropped.
		assertEquals("{\"a\":1,\"SessionID\":\"S-1\"}", WebService.serializeWebServiceObject(context, new SessionIDJsonString("{\"a\":1}")));
		assertEquals("{\"a\":1}", WebService.serializeWebServiceObject(context, new JsonString("{\"a\":1}")));
		assertEquals("{\"k\":\"v\"}", WebService.serializeWebServiceObject(context, JsonWebObject.constructObject("k", "v", "odd")));
		assertEquals("{\"b\":2}", WebService.serializeWebServiceObject(context, new JSONObject("{\"b\":2}")));
		// Raw text must hold a JSON object; an array raises JSONException.
		try {
			WebService.serializeWebServiceObject(context, new JsonString("[1]"));
			fail("an array is not a request object");
		} catch (JSONException expected) {
		}
		try {
			JsonWebObject.constructObject(1, "v");
			fail("keys are strings");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void responsesAreParsedThroughTheBeanMap() throws Exception {
		// Registers the type name "Item" in the bean map loaded from R.raw.bean_map; parsing looks
		// types up there.
		WebService.connect(context, R.raw.bean_map).addBean("Item", Item.class.getName());
		String uuid = UUID.randomUUID().toString();
		// The bean sits under "d". The later duplicate Name wins over "skipped", Unknown is
		// ignored, and Child uses the "$type" marker instead of "__type".
		Item item = (Item) new JsonParser().getObject("{\"d\":{\"Name\":\"skipped\",\"__type\":\"Item\",\"Name\":\"Tea\",\"Unknown\":[1],"
				+ "\"Price\":2.5,\"Count\":3,\"Live\":true,\"Day\":\"2024-03-05\",\"Plain\":\"06/03/2024\",\"Key\":\"" + uuid + "\","
				+ "\"Tags\":[1,2.0,3.5,\"x\",null,false],\"Child\":{\"$type\":\"Item\",\"Name\":\"Cake\"}}}");
		assertEquals("Tea", item.name);
		assertEquals(2.5, item.price, 0);
		assertEquals(Integer.valueOf(3), item.count);
		assertEquals(true, item.live);
		assertEquals(new GregorianCalendar(2024, 2, 5).getTime(), item.day);
		assertEquals(new GregorianCalendar(2024, 2, 6).getTime(), item.plain);
		assertEquals(uuid, item.key.toString());
		// The list compares equal with Integer 2, so the whole-number 2.0 comes back as an
		// Integer, while 3.5 stays a Double.
		assertEquals(Arrays.asList(1, 2, 3.5, "x", null, false), item.tags);
		assertEquals("Cake", ((Item) item.child).name);
		// A date in another format or a malformed UUID is left unset and the parse goes on.
		item = (Item) new JsonParser().getObject("{\"__type\":\"Item\",\"Day\":\"05/03/2024\",\"Key\":\"not-a-uuid\",\"Name\":\"Tea\",\"Plain\":\"2024-03-06\"}");
		assertEquals("Tea", item.name);
		assertNull(item.day);
		assertNull(item.key);
		assertNull(item.plain);

		@SuppressWarnings("unchecked")
		Map<String, String> map = (Map<String, String>) new JsonParser().getObject("{\"__type\":\"Dictionary`2\",\"a\":\"1\",\"b\":2,\"c\":null}");
		assertEquals("1", map.get("a"));
		assertEquals("2", map.get("b"));
		assertNull(map.get("c"));
		// A top-level array with no "d" wrapper is returned as a list.
		assertEquals(Arrays.asList(7, "s"), new JsonParser().getObject("[7,\"s\"]"));
		// An object with no type marker gives null rather than an exception.
		assertNull(new JsonParser().getObject("{\"Name\":\"no type\"}"));
		try {
			new JsonParser().getObject("{\"__type\":\"Unmapped\"}");
			fail("unmapped type");
		} catch (IllegalStateException expected) {
		}
	}

	@Test
	public void messagesComeFromStatusOrTheMessageHeader() {
		// SyncDate is day/month/year with milliseconds and AM/PM, and HeaderUtil.getSyncDate reads
		// that form.
		Header[] headers = { new BasicHeader("SyncDate", "05/03/2024 01:02:03.004 PM"), new BasicHeader("Message", "Saved") };
		assertEquals("Saved", ServiceHelper.getMessage(headers));
		assertEquals("Successful", ServiceHelper.getMessage(200));
		// A 404 gives its own text even when a Message header is present, and so does 500 further
		// down.
		assertEquals("URL is invalid", ServiceHelper.getMessage(404, headers));
		assertEquals(ServiceHelper.DATA_CONNECTION_IS_REQUIRED_TO_PROCESS_REQUEST, ServiceHelper.getMessage(-17));
		assertEquals(ServiceHelper.UNABLE_TO_CONNECT_TO_HOST_SERVER, ServiceHelper.getMessage(-18));
		assertEquals("Unable to Process", ServiceHelper.getMessage(500, headers));
		// Header lookup matches case, so "message" misses "Message".
		assertNull(HeaderUtil.getValue(headers, "message"));
		// 01 PM becomes hour 13, and the .004 adds 4 milliseconds to the epoch value.
		assertEquals(new GregorianCalendar(2024, 2, 5, 13, 2, 3).getTime().getTime() + 4, HeaderUtil.getSyncDate(headers).getTime());
		assertNull(HeaderUtil.getSyncDate(new Header[] { new BasicHeader("SyncDate", "bad") }));
	}
}
