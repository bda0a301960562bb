/*
 * Stand-in for the company's web service (the WalletMobile "Authentication" and "NFC" services), for
 * tests and local runs. It answers from the JSON files of its data folder (companies.json, users.json,
 * employees.json, photos/<EmployeeCode>.png) and from what the app sends; password changes, sessions
 * and punches live in memory only.
 *
 * Wire format: POST /WalletMobile/<Service>/<Method> with a JSON body; the answer is {"d": value} with
 * "__type" markers (res/raw/bean_map.xml), the human message in the "Message" header and a login's
 * session id in the "SessionId" header. It speaks plain HTTP/1.1 over a socket because
 * com.sun.net.httpserver rewrites header names ("SessionId" becomes "Sessionid") and the app matches
 * header names case-sensitively.
 *
 * Run: java -cp <classes>:<gson jar> stub.server.AttendanceServer <port> [dataDir]
 */
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class AttendanceServer {

	public static final String SESSION_EXPIRED = "Session Expired";
	public static final String FILE_NOT_FOUND = "File not found";
	public static final String INVALID_LOGIN = "Invalid Company, User Name or Password";
	public static final String WRONG_PASSWORD = "Current Password is incorrect";
	public static final String INVALID_EMPLOYEE = "Invalid Employee Code";
	public static final String INVALID_TIME = "Invalid Punch Time";

	private JsonArray companies, users, employees;
	private File photos;
	private final Map<String, JsonObject> sessions = new ConcurrentHashMap<String, JsonObject>();
	private final List<JsonObject> punches = new ArrayList<JsonObject>();
	private ServerSocket socket;

	public static void main(String[] args) throws IOException {
		File dataDir = new File(args.length > 1 ? args[1] : "stubs/server-data");
		int port = new AttendanceServer().start(Integer.parseInt(args[0]), dataDir);
		System.out.println("Listening on http://127.0.0.1:" + port + "/WalletMobile (data " + dataDir + ")");
	}

	/** Loads the data folder and listens on 127.0.0.1; port 0 picks a free port. Returns the port. */
	public int start(int port, File dataDir) throws IOException {
		companies = read(dataDir, "companies.json");
		users = read(dataDir, "users.json");
		employees = read(dataDir, "employees.json");
		photos = new File(dataDir, "photos");
		socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread(this::accept, "AttendanceServer");
		acceptor.start();
		return socket.getLocalPort();
	}

	public void stop() {
		try {
			socket.close();
		} catch (IOException e) {
		}
	}

	/** The punches received so far, each the sent JSON plus the LogId and CompanyId given to it. */
	public List<JsonObject> getPunches() {
		synchronized (punches) {
			return new ArrayList<JsonObject>(punches);
		}
	}

	/** Forgets every session, so the next secure call answers "Session Expired". */
	public void expireSessions() {
		sessions.clear();
	}

	/** Marks an employee (of any company) live or not; only live ones are listed. */
	public void setLive(String employeeCode, boolean live) {
		for (JsonElement e : employees) {
			if (e.getAsJsonObject().get("EmployeeCode").getAsString().equals(employeeCode))
				e.getAsJsonObject().addProperty("Live", live);
		}
	}

	private static JsonArray read(File dir, String name) throws IOException {
		return JsonParser.parseString(Files.readString(new File(dir, name).toPath())).getAsJsonArray();
	}

	private void accept() {
		while (!socket.isClosed()) {
			try {
				final Socket client = socket.accept();
				Thread worker = new Thread(() -> serve(client), "AttendanceServer-client");
				worker.setDaemon(true);
				worker.start();
			} catch (IOException e) {
				// closed by stop()
			}
		}
	}

	private void serve(Socket client) {
		try (Socket s = client) {
			InputStream in = new BufferedInputStream(s.getInputStream());
			String[] request = readLine(in).split(" ");
			if (request.length < 2)
				return;
			Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
			for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
				int colon = line.indexOf(':');
				headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
			}
			byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("Content-Length", "0")));
			Reply reply;
			try {
				reply = handle(request[1], headers.get("SessionId"), new String(body, StandardCharsets.UTF_8));
			} catch (Exception e) {
				e.printStackTrace();
				reply = Reply.json(500, null);
			}
			reply.write(s.getOutputStream());
		} catch (IOException e) {
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
			if (c != '\r')
				line.write(c);
		}
		return line.toString(StandardCharsets.ISO_8859_1);
	}

	Reply handle(String path, String sessionId, String body) throws IOException {
		String[] parts = path.split("/");
		if (parts.length != 4 || !parts[1].equals("WalletMobile"))
			return Reply.json(404, null);
		JsonObject request = body.isBlank() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
		String call = parts[2] + "/" + parts[3];
		switch (call) {
		case "Authentication/TestURL":
			return Reply.json(200, new JsonPrimitive(true));
		case "Authentication/GetCompanies":
			JsonArray list = new JsonArray();
			for (JsonElement c : companies)
				list.add(typed("Company", c.getAsJsonObject(), "CompanyId", "CompanyName"));
			return Reply.json(200, list);
		case "Authentication/MobileUserAuthenticate":
			return authenticate(request);
		case "Authentication/ChangePassword":
		case "NFC/GetAllLiveEmployees":
		case "NFC/DownloadPhoto":
		case "NFC/InsertNFCPunch":
			break;
		default:
			return Reply.json(404, null);
		}

		JsonObject user = sessionId == null ? null : sessions.get(sessionId);
		if (user == null)
			return Reply.message(SESSION_EXPIRED);
		int company = user.get("CompanyId").getAsInt();
		switch (call) {
		case "Authentication/ChangePassword":
			if (!user.get("Password").getAsString().equals(text(request, "CurrentPassword")))
				return Reply.message(WRONG_PASSWORD);
			user.addProperty("Password", text(request, "NewPassword"));
			return Reply.json(200, new JsonPrimitive(true));
		case "NFC/GetAllLiveEmployees":
			JsonArray live = new JsonArray();
			for (JsonElement e : employees) {
				JsonObject employee = e.getAsJsonObject();
				if (employee.get("CompanyId").getAsInt() == company && employee.get("Live").getAsBoolean())
					live.add(typed("NFCUser", employee, "EmployeeCode", "EmployeeName", "HasImage"));
			}
			return Reply.json(200, live);
		case "NFC/DownloadPhoto":
			String code = text(request, "EmployeeCode");
			File photo = new File(photos, code + ".png");
			if (employee(company, code) == null || !photo.isFile())
				return Reply.json(404, null).header("Message", FILE_NOT_FOUND);
			return new Reply(200, "image/png", Files.readAllBytes(photo.toPath()));
		default:
			return punch(company, request);
		}
	}

	private Reply authenticate(JsonObject request) {
		for (JsonElement e : users) {
			JsonObject user = e.getAsJsonObject();
			if (request.has("CompanyId") && user.get("CompanyId").getAsInt() == request.get("CompanyId").getAsInt()
					&& user.get("UserName").getAsString().equalsIgnoreCase(text(request, "UserName"))
					&& user.get("Password").getAsString().equals(text(request, "Password"))) {
				JsonObject login = typed("Login", user, "CompanyId");
				login.add("Username", user.get("UserName"));
				login.add("Roles", user.get("Roles"));
				login.add("Properties", dictionary(user.getAsJsonObject("Properties")));
				login.add("Settings", dictionary(user.getAsJsonObject("Settings")));
				String sessionId = UUID.randomUUID().toString();
				sessions.put(sessionId, user);
				return Reply.json(200, login).header("SessionId", sessionId);
			}
		}
		return Reply.message(INVALID_LOGIN);
	}

	/** Records the punch of an employee of the session's company and answers its TimeLog. */
	private Reply punch(int company, JsonObject request) {
		if (employee(company, text(request, "EmployeeCode")) == null)
			return Reply.message(INVALID_EMPLOYEE);
		Date time;
		try {
			time = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss.SSS a", Locale.ENGLISH).parse(text(request, "InOutDateTime"));
		} catch (Exception e) {
			return Reply.message(INVALID_TIME);
		}
		JsonObject punch = request.deepCopy();
		synchronized (punches) {
			punch.addProperty("LogId", punches.size() + 1);
			punch.addProperty("CompanyId", company);
			punches.add(punch);
		}
		JsonObject log = typed("TimeLog", punch, "LogId");
		log.addProperty("DateTime", new SimpleDateFormat("dd/MM/yyyy hh:mm a", Locale.ENGLISH).format(time));
		return Reply.json(200, log);
	}

	private JsonObject employee(int company, String code) {
		for (JsonElement e : employees) {
			JsonObject employee = e.getAsJsonObject();
			if (employee.get("CompanyId").getAsInt() == company && employee.get("EmployeeCode").getAsString().equals(code))
				return employee;
		}
		return null;
	}

	private static String text(JsonObject object, String name) {
		JsonElement value = object.get(name);
		return value == null || value.isJsonNull() ? null : value.getAsString();
	}

	/** The marker comes first: the app's parser skips every property before it. */
	private static JsonObject typed(String type, JsonObject from, String... names) {
		JsonObject object = new JsonObject();
		object.addProperty("__type", type);
		for (String name : names)
			object.add(name, from.get(name));
		return object;
	}

	private static JsonObject dictionary(JsonObject entries) {
		JsonObject map = new JsonObject();
		map.addProperty("__type", "Dictionary`2");
		if (entries != null)
			for (Map.Entry<String, JsonElement> entry : entries.entrySet())
				map.add(entry.getKey(), entry.getValue());
		return map;
	}

	static class Reply {
		final int status;
		final String type;
		final byte[] body;
		final Map<String, String> headers = new LinkedHashMap<String, String>();

		Reply(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}

		static Reply json(int status, JsonElement d) {
			JsonObject wrapper = new JsonObject();
			wrapper.add("d", d);
			return new Reply(status, "application/json; charset=utf-8", wrapper.toString().getBytes(StandardCharsets.UTF_8));
		}

		/** A 200 whose only news is its message, e.g. "Session Expired" or a failed login. */
		static Reply message(String message) {
			return json(200, null).header("Message", message);
		}

		Reply header(String name, String value) {
			headers.put(name, value);
			return this;
		}

		void write(OutputStream out) throws IOException {
			StringBuilder head = new StringBuilder("HTTP/1.1 ").append(status)
					.append(status == 200 ? " OK" : status == 404 ? " Not Found" : " Internal Server Error").append("\r\n");
			headers.put("Content-Type", type);
			headers.put("Content-Length", String.valueOf(body.length));
			headers.put("Connection", "close");
			for (Map.Entry<String, String> h : headers.entrySet())
				head.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
			out.write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
			out.write(body);
			out.flush();
		}
	}
}
