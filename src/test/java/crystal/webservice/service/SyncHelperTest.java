/*
 * Tests SyncHelper and its date variants with a caller's own beans and service. A hand-written
 * loopback HTTP endpoint records each JSON request body and answers every call with the text in
 * reply. SyncHelper sends its stored sync date, or for two-way beans the rows flagged for upload.
 * It stores the rows it gets back in the bean's SQLite database and keeps the reply's sync date. A
 * sync runs either as a task inside ManualSync or through the helper's ServiceHelper, and the two
 * report results through different callbacks. requests fills in call order, so an index names the
 * nth call of a test.
 */
package crystal.webservice.service;

import static crystal.nfcattendance.TestSupport.context;
import static crystal.nfcattendance.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Bundle;

import com.google.gson.annotations.SerializedName;

import crystal.util.Constants;
import crystal.util.sqlite.DatabaseHelperFactory;
import crystal.util.sqlite.IDatabaseHelper;
import crystal.webservice.EmptyJson;
import crystal.webservice.WebServiceObject;
import crystal.webservice.beans.ITwoWaySync;
import crystal.webservice.beans.Response;
import crystal.webservice.beans.ResponseDataArray;
import crystal.webservice.beans.SyncResponse;
import crystal.webservice.service.annotation.Database;
import crystal.webservice.service.annotation.IsID;
import crystal.webservice.service.annotation.Sync;
import crystal.webservice.service.annotation.TwoWaySync;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A caller's own synced beans, web service and endpoint, as an app using the library would have. */
@RunWith(RobolectricTestRunner.class)
public class SyncHelperTest {

	@Sync(syncID = "Items")
	@Database(name = "Items.db")
	public static class Item implements WebServiceObject {
		@IsID
		@SerializedName("ItemId")
		public int ItemId;
		@SerializedName("Name")
		public String Name;
	}

	/**
	 * Two-way bean whose toSyncColumn "Dirty" is the column the tests query with "Dirty = 1".
	 * getDefaultFromDate returns the epoch, which FromDateSyncHelper then sends instead of its
	 * one-month default.
	 */
	@Sync(syncID = "Notes")
	@TwoWaySync(toSyncColumn = "Dirty")
	@Database(name = "Notes.db")
	public static class Note implements WebServiceObject, ITwoWaySync {
		@IsID
		@SerializedName("NoteId")
		public int NoteId;
		@SerializedName("Dirty")
		public boolean Dirty;

		public void setToSync(boolean toSync) {
			Dirty = toSync;
		}

		public boolean toSync() {
			return Dirty;
		}

		public static Date getDefaultFromDate() {
			return new Date(0);
		}
	}

	/**
	 * Login stub: Authenticate does nothing, the session id is fixed at S1 and AutoLogin reports
	 * false.
	 */
	public static class ItemLogin extends LoginService {
		public ItemLogin(Context context) {
			super(context);
		}

		public void Authenticate(Bundle bundle, LoginListener listener) {
		}

		public String getSessionID() {
			return "S1";
		}

		public boolean AutoLogin(LoginListener listener) {
			return false;
		}
	}

	/**
	 * Builds its base URL from the static port, so it must be constructed after setUp. Each
	 * construction also registers the bean types the replies name.
	 */
	public static class ItemService extends AbstractWebService {
		public ItemService(Context context) {
			super(context, "http://127.0.0.1:" + port + "/Api", crystal.nfcattendance.R.raw.bean_map, new ItemLogin(context));
			crystal.webservice.WebService.connect().addBean("Item", Item.class.getName());
			crystal.webservice.WebService.connect().addBean("Note", Note.class.getName());
			crystal.webservice.WebService.connect().addBean("SyncResponse", SyncResponse.class.getName());
			crystal.webservice.WebService.connect().addBean("ResponseDataArray", ResponseDataArray.class.getName());
		}

		public String getServiceName() {
			return "Items";
		}
	}

	/**
	 * Static because ItemService, which is built from its class, reads it. setUp sets it again for
	 * each test.
	 */
	private static int port;
	private ServerSocket socket;
	/**
	 * Synchronized because the server thread adds while the test thread reads.
	 */
	private final List<JSONObject> requests = Collections.synchronizedList(new ArrayList<JSONObject>());
	/**
	 * volatile so the server thread sees the test thread's latest reply. The text is a status code
	 * line, optional header lines, a blank line and then the body.
	 */
	private volatile String reply;

	/** The endpoint answers every call with {@link #reply}: a status line's code, headers, then the body. */
	@Before
	public void setUp() throws Exception {
		// Port 0 takes any free port, and binding to loopback keeps the endpoint local.
		socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		port = socket.getLocalPort();
		new Thread(() -> {
			// tearDown closes the socket, so accept throws, the catch swallows it, and the loop
			// test ends the thread.
			while (!socket.isClosed()) {
				try (Socket s = socket.accept()) {
					InputStream in = s.getInputStream();
					int length = -1;
					// Reads header lines up to the blank one. The prefix "content-length:" is 15
					// characters, so substring(15) leaves the number.
					for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in))
						if (line.toLowerCase().startsWith("content-length:"))
							length = Integer.parseInt(line.substring(15).trim());
					// A request with no Content-Length is dropped unanswered and is not recorded.
					if (length < 0)
						continue;
					requests.add(new JSONObject(new String(in.readNBytes(length), StandardCharsets.UTF_8)));
					// Splits at the first blank line: "500\n\n{}" gives the head "500" and the
					// body "{}".
					String[] parts = reply.split("\n\n", 2);
					byte[] body = parts[1].getBytes(StandardCharsets.UTF_8);
					// Adding a newline and then replacing the first one with " X\n" puts a reason
					// phrase after the code. "500" becomes "HTTP/1.1 500 X", and header lines
					// switch to CRLF. Content-Length counts UTF-8 bytes, not characters.
					String head = "HTTP/1.1 " + (parts[0] + "\n").replaceFirst("\n", " X\n").replace("\n", "\r\n")
							+ "Content-Type: application/json\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
					s.getOutputStream().write(head.getBytes(StandardCharsets.ISO_8859_1));
					s.getOutputStream().write(body);
				} catch (Exception e) {
				}
			}
		}).start();
	}

	@After
	public void tearDown() throws Exception {
		socket.close();
	}

	/**
	 * Collects bytes up to LF and drops CR. It returns "" for a blank line and null only when the
	 * stream ends with nothing read.
	 */
	private static String readLine(InputStream in) throws Exception {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1 && c != '\n')
			if (c != '\r')
				line.write(c);
		return c == -1 && line.size() == 0 ? null : line.toString("ISO-8859-1");
	}

	/** Runs the helper's sync task the way a caller's ManualSync does; returns "completed" or "failed". */
	private static String runTask(SyncHelper<?> helper) throws Exception {
		final String[] result = new String[1];
		// ManualSync reports only completed or failed, not the status code.
		ManualSync sync = new ManualSync(context()) {
			protected void syncFailed() {
				result[0] = "failed";
			}

			protected void syncCompleted() {
				result[0] = "completed";
			}
		};
		// Runs a one-task list built from the helper's own sync task.
		sync.start(Arrays.<SyncTask> asList(helper.getSyncTask(context(), sync)));
		waitFor("sync", () -> result[0] != null);
		return result[0];
	}

	/** The helper's own service helper, as a caller syncs without a task; returns "completed" or the failure. */
	private static String sync(SyncHelper<?> helper) throws Exception {
		final String[] result = new String[1];
		// Unlike runTask, this path passes on the status code and message of a failure.
		helper.getServiceHelper().sync(new SyncListener() {
			public void onSyncCompleted() {
				result[0] = "completed";
			}

			public void onSyncFailed(int statusCode, String message) {
				result[0] = statusCode + " " + message;
			}
		});
		waitFor("sync", () -> result[0] != null);
		return result[0];
	}

	/**
	 * Uses Constants.FULL_DATE_TIME_FORMAT, the same text form as the SyncDate header, so dates
	 * compare as strings.
	 */
	private static String format(Date date) {
		return Constants.FULL_DATE_TIME_FORMAT.format(date);
	}

	private static final String ITEMS = "{\"d\":[{\"__type\":\"Item\",\"ItemId\":1,\"Name\":\"Pen\"},{\"__type\":\"Item\",\"ItemId\":2,\"Name\":\"Ink\"}]}";

	@Test
	public void oneWaySyncStoresServerRowsAndKeepsItsSyncDate() throws Exception {
		SyncHelper<Item> helper = new SyncHelper<Item>(context(), ItemService.class, "GetItems", Item.class);
		// The first sync has no stored date, so it sends the formatted epoch. The SyncDate header
		// then becomes the stored date.
		reply = "200\nSyncDate: 05/03/2024 09:15:00.000 AM\n\n" + ITEMS;
		assertEquals("completed", runTask(helper));
		assertEquals(format(new Date(0)), requests.get(0).getString("SyncDate"));
		assertEquals("05/03/2024 09:15:00.000 AM", format(helper.getSyncDate()));
		IDatabaseHelper<Item> items = DatabaseHelperFactory.createInstance(context(), Item.class);
		assertEquals(2, items.getList(null, null, "ItemId", null).size());
		assertEquals("Ink", items.getList(null, null, "ItemId", null).get(1).Name);

		// A failed sync leaves the stored sync date as it was.
		reply = "500\n\n{}";
		assertEquals("500 Unable to Process", sync(helper));
		assertEquals("05/03/2024 09:15:00.000 AM", format(helper.getSyncDate()));

		// Here the sync date comes in the body: a SyncResponse wraps it, with the rows in a
		// ResponseDataArray. requests.get(2) is this third call, and it still sends the first
		// date.
		reply = "200\n\n{\"d\":{\"__type\":\"SyncResponse\",\"SyncDate\":\"06/03/2024 01:00:00.000 PM\",\"Data\":"
				+ "{\"__type\":\"ResponseDataArray\",\"Array\":[{\"__type\":\"Item\",\"ItemId\":2,\"Name\":\"Ink2\"}]}}}";
		assertEquals("completed", sync(helper));
		assertEquals("05/03/2024 09:15:00.000 AM", requests.get(2).getString("SyncDate"));
		assertEquals("06/03/2024 01:00:00.000 PM", format(helper.getSyncDate()));
		assertEquals("Ink2", items.getList(null, null, "ItemId", null).get(1).Name);

		// Rows that cannot be stored, or a reply of another shape, fail the sync.
		reply = "200\n\n{\"d\":[{\"__type\":\"Note\",\"NoteId\":5}]}";
		assertEquals("-15 Unable to Process", sync(helper));
		reply = "200\n\n{\"d\":{\"__type\":\"Item\",\"ItemId\":3,\"Name\":\"Cap\"}}";
		assertEquals("-15 Unable to Process", sync(helper));
		assertEquals(2, items.getList(null, null, null, null).size());

		// reset empties the table and returns the sync date to 0.
		helper.reset();
		assertEquals(0, items.getList(null, null, null, null).size());
		assertEquals(0, helper.getSyncDate().getTime());
	}

	@Test
	public void twoWaySyncSendsFlaggedRowsAndClearsThemOnlyAfterSuccess() throws Exception {
		SyncHelper<Note> helper = new SyncHelper<Note>(context(), ItemService.class, "SyncNotes", Note.class);
		IDatabaseHelper<Note> notes = DatabaseHelperFactory.createInstance(context(), Note.class);
		// Inserts notes 10 and 11, and flags only 10 for upload.
		for (int id = 10; id <= 11; id++) {
			Note note = new Note();
			note.NoteId = id;
			note.Dirty = id == 10;
			notes.insertOrUpdate(null, note);
		}
		reply = "500\n\n{}";
		// After a failed sync, note 10 is still flagged.
		assertEquals("500 Unable to Process", sync(helper));
		assertEquals(1, notes.getList("Dirty = 1", null, null, null).size());

		reply = "200\n\n{\"d\":[{\"__type\":\"Note\",\"NoteId\":20,\"Dirty\":true}]}";
		assertEquals("completed", sync(helper));
		// Both the failed and the successful request carried only note 10 in FromClient.
		for (JSONObject request : requests) {
			assertEquals(1, request.getJSONArray("FromClient").length());
			assertEquals(10, request.getJSONArray("FromClient").getJSONObject(0).getInt("NoteId"));
		}
		// Note 20 is stored alongside 10 and 11. Although it arrived with Dirty true, no row is
		// flagged after the sync.
		assertEquals(3, notes.getList(null, null, null, null).size());
		assertEquals(0, notes.getList("Dirty = 1", null, null, null).size());
	}

	@Test
	public void replyWithoutMessageReachesTheCallerAndTheDownloader() throws Exception {
		// Response is registered after the service. The reply's "d" holds only a type marker and
		// no message.
		ItemService service = new ItemService(context());
		crystal.webservice.WebService.connect().addBean("Response", Response.class.getName());
		reply = "200\n\n{\"d\":{\"__type\":\"Response\"}}";
		final String[] result = new String[2];
		// callMethod gets status 200 and the parsed Response, while downloadFile gets 200 and null
		// data.
		service.callMethod("Ping", 1, new EmptyJson(), (code, status, line, data, headers) -> result[0] = status + " " + (data instanceof Response));
		waitFor("call", () -> result[0] != null);
		service.downloadFile("Ping", 2, new EmptyJson(), false, (code, status, line, data, headers) -> result[1] = status + " " + data);
		waitFor("download", () -> result[1] != null);
		assertEquals("200 true", result[0]);
		assertEquals("200 null", result[1]);
	}

	@Test
	public void dateHelpersSendTheirDatesAndResetToDefaults() throws Exception {
		// Day 1 moved back one month is the default FromDate. Two months forward from there, the
		// first of next month, is the default ToDate.
		Calendar month = Calendar.getInstance();
		month.set(Calendar.DAY_OF_MONTH, 1);
		month.add(Calendar.MONTH, -1);
		String lastMonth = Constants.DATE_FORMAT.format(month.getTime());
		month.add(Calendar.MONTH, 2);
		String nextMonth = Constants.DATE_FORMAT.format(month.getTime());
		Date day = Constants.DATE_FORMAT.parse("15/03/2024");
		String epoch = Constants.DATE_FORMAT.format(new Date(0));

		FromDateSyncHelper<Item> from = new FromDateSyncHelper<Item>(context(), ItemService.class, "GetItems", Item.class);
		// Item has no getDefaultFromDate, so the default is the first of last month. setFromDate
		// overrides it, and reset restores it.
		assertEquals(lastMonth, ((FromDateSyncHelper<Item>.FromDateSyncRequestBean) from.createRequest()).FromDate);
		from.setFromDate(day);
		assertEquals("15/03/2024", ((FromDateSyncHelper<Item>.FromDateSyncRequestBean) from.createRequest()).FromDate);
		from.reset();
		assertEquals(lastMonth, ((FromDateSyncHelper<Item>.FromDateSyncRequestBean) from.createRequest()).FromDate);
		FromDateSyncHelper<Note> own = new FromDateSyncHelper<Note>(context(), ItemService.class, "SyncNotes", Note.class);
		assertEquals(epoch, ((FromDateSyncHelper<Note>.FromDateSyncRequestBean) own.createRequest()).FromDate);

		FromToDateSyncHelper<Item> range = new FromToDateSyncHelper<Item>(context(), ItemService.class, "GetItems", Item.class);
		FromToDateSyncHelper<Item>.FromDateSyncRequestBean request = (FromToDateSyncHelper<Item>.FromDateSyncRequestBean) range.createRequest();
		assertEquals(lastMonth + " " + nextMonth, request.FromDate + " " + request.ToDate);
		range.setFromDate(day);
		range.setToDate(day);
		request = (FromToDateSyncHelper<Item>.FromDateSyncRequestBean) range.createRequest();
		assertEquals("15/03/2024 15/03/2024", request.FromDate + " " + request.ToDate);
		range.reset();
		request = (FromToDateSyncHelper<Item>.FromDateSyncRequestBean) range.createRequest();
		assertEquals(lastMonth + " " + nextMonth, request.FromDate + " " + request.ToDate);

		ToDateSyncHelper<Item> to = new ToDateSyncHelper<Item>(context(), ItemService.class, "GetItems", Item.class);
		// ToDateSyncHelper sends the epoch first, then keeps the reply's ToDate header for its
		// next request until reset.
		reply = "200\nToDate: 15/03/2024\n\n" + ITEMS;
		assertEquals("completed", sync(to));
		assertEquals(epoch, requests.get(0).getString("ToDate"));
		assertEquals("15/03/2024", ((ToDateSyncHelper<Item>.ToDateSyncRequestBean) to.createRequest()).ToDate);
		to.reset();
		assertEquals(epoch, ((ToDateSyncHelper<Item>.ToDateSyncRequestBean) to.createRequest()).ToDate);
	}
}
