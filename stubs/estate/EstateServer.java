/*
 * Stand-in for the estate's server ("KeyLess/AndroidControl"), which no registry serves: a small
 * working replacement on the JDK's HTTP server, bound to loopback. It is seeded from seed.json
 * beside this file, keeps every write in memory, and serves the seeded and uploaded pictures at
 * absolute URLs on its own address. Run alone: mvn -q compile exec:exec@server [-Destate.port=N]
 */
package estate;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EstateServer {
	/** Rows a page, small so that the seed data spans pages. */
	static final int PAGE_SIZE = 2;

	private final HttpServer server;
	private final Path uploads;
	private final JSONObject db;
	private int nextNo = 1000;

	public EstateServer(int port) throws IOException {
		try (InputStream in = EstateServer.class.getResourceAsStream("seed.json")) {
			db = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
		} catch (JSONException e) {
			throw new IOException(e);
		}
		uploads = Files.createTempDirectory("estate-pictures");
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/KeyLess/AndroidControl", this::control);
		server.createContext("/pictures/", this::picture);
	}

	public static void main(String[] args) throws IOException {
		EstateServer server = new EstateServer(Integer.getInteger("estate.port", 8080));
		server.start();
		System.out.println("estate server: " + server.url());
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private String base() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** What Url.URL is set to: actions are appended to it. */
	public String url() {
		return base() + "/KeyLess/AndroidControl?action=";
	}

	private void control(HttpExchange exchange) throws IOException {
		JSONObject reply;
		try {
			Map<String, Object> form = form(exchange);
			int action = Integer.parseInt(exchange.getRequestURI().getQuery().replaceAll(".*action=(\\d+).*", "$1"));
			JSONObject data = new JSONObject((String) form.getOrDefault("data", "{}"));
			synchronized (this) {
				reply = answer(action, data, form);
			}
		} catch (Exception e) {
			reply = result(0, new JSONArray());
		}
		send(exchange, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
	}

	private void picture(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring("/pictures/".length());
		Path uploaded = uploads.resolve(name).normalize();
		byte[] bytes = null;
		if (uploaded.startsWith(uploads) && Files.isRegularFile(uploaded)) {
			bytes = Files.readAllBytes(uploaded);
		} else if (name.matches("[\\w.-]+")) {
			try (InputStream in = EstateServer.class.getResourceAsStream("pictures/" + name)) {
				bytes = in == null ? null : readAll(in);
			}
		}
		if (bytes == null) {
			send(exchange, 404, "text/plain", new byte[0]);
		} else {
			send(exchange, 200, "image/png", bytes);
		}
	}

	private JSONObject answer(int action, JSONObject in, Map<String, Object> form) throws JSONException, IOException {
		JSONObject user = find("users", "phone", in.optString("phone"));
		switch (action) {
		case 10001: // register
			if (user != null || in.optString("phone").isEmpty() || in.optString("password").isEmpty()) {
				return result(0, new JSONArray());
			}
			db.getJSONArray("users").put(new JSONObject().put("phone", in.getString("phone"))
					.put("password", in.getString("password")).put("name", in.getString("phone"))
					.put("img", "").put("units", new JSONArray()));
			return result(1, new JSONArray());
		case 10002: { // login
			if (user == null || !user.getString("password").equals(in.optString("password"))) {
				return result(0, new JSONArray());
			}
			JSONArray addresses = new JSONArray();
			JSONArray units = user.getJSONArray("units");
			for (int i = 0; i < units.length(); i++) {
				JSONObject unit = copy(db.getJSONArray("units").getJSONObject(units.getInt(i)));
				addresses.put(unit.put("name", user.getString("name")));
			}
			return result(1, addresses);
		}
		case 10003: // new password
			if (user == null || in.optString("password").isEmpty()) {
				return result(0, new JSONArray());
			}
			user.put("password", in.getString("password"));
			return result(1, new JSONArray());
		case 10005:
			return list(filter("adverts", in, "kind", "life"), 0);
		case 10006:
			return list(filter("adverts", in, "kind", "community"), 0);
		case 10007:
			return list(filter("adverts", in, "kind", "edu"), 0);
		case 10008:
			return list(filter("stores", in, null, null), in.optInt("page", 1));
		case 10009:
			return list(filter("stores", in, "flag", in.optString("flag")), in.optInt("page", 1));
		case 10010: { // avatar upload
			JSONArray saved = save(form);
			if (user == null || saved.length() == 0) {
				return result(0, new JSONArray());
			}
			user.put("img", saved.getString(0));
			return result(1, new JSONArray());
		}
		case 10011: // avatar
			if (user == null || user.getString("img").isEmpty()) {
				return result(0, new JSONArray());
			}
			return result(1, new JSONArray().put(base() + "/pictures/" + user.getString("img")));
		case 10012: {
			JSONArray rows = new JSONArray();
			for (JSONObject row : rows("edu")) {
				if (row.getString("edu_city").equals(in.optString("edu_city"))
						&& row.getString("edu_area").equals(in.optString("edu_area"))) {
					rows.put(row);
				}
			}
			return list(rows, in.optInt("page", 1));
		}
		case 10013: {
			JSONArray rows = new JSONArray();
			for (JSONObject row : rows("stores")) {
				if (!in.optString("store_name").isEmpty() && row.getString("store_name").contains(in.getString("store_name"))) {
					rows.put(row);
				}
			}
			return list(rows, 0);
		}
		case 10014:
			return user == null ? result(0, new JSONArray()) : list(db.getJSONArray("units"), 0);
		case 10016:
			return list(filter("property", in, null, null), 0);
		case 10017:
			return list(filter("notices", in, null, null), in.optInt("page", 1));
		case 10019:
			return list(filter("repairs", in, null, null), in.optInt("page", 1));
		case 10021:
			return post("repairs", "repair_time", user, in, form);
		case 10022: {
			JSONArray rows = new JSONArray();
			for (JSONObject row : rows("directory")) {
				if (row.getString("city").equals(in.optString("city"))) {
					rows.put(row);
				}
			}
			return list(rows, 0);
		}
		case 10023:
			if (user == null || in.optString("user_name").isEmpty()) {
				return result(0, new JSONArray());
			}
			user.put("name", in.getString("user_name"));
			return result(1, new JSONArray());
		case 10026:
			return comment("repairs", in.optString("repair_no"), in);
		case 10027:
			return list(filter("neighbors", in, null, null), in.optInt("page", 1));
		case 10028:
			return post("neighbors", "neighbor_help_time", user, in, form);
		case 10030:
			return comment("neighbors", in.optString("neighbor_no"), in);
		case 10032:
			if (in.optString("tele").isEmpty() || in.optString("content").isEmpty()) {
				return result(0, new JSONArray());
			}
			db.getJSONArray("feedback").put(in);
			return result(1, new JSONArray());
		default:
			return result(0, new JSONArray());
		}
	}

	/** A new repair or forum post, newest first, with its uploaded photos. */
	private JSONObject post(String table, String timeKey, JSONObject user, JSONObject in, Map<String, Object> form)
			throws JSONException, IOException {
		if (user == null || in.optString("content").isEmpty()) {
			return result(0, new JSONArray());
		}
		JSONObject row = new JSONObject().put("no", String.valueOf(nextNo++)).put("img", user.getString("img"))
				.put("name", in.optString("name", user.getString("name"))).put("content", in.getString("content"))
				.put(timeKey, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())).put("state", "0")
				.put("repair_img", save(form)).put("city", in.optString("city")).put("area", in.optString("area"))
				.put("village", in.optString("village")).put("comment", new JSONArray())
				.put("adminComment", new JSONArray());
		JSONArray rows = db.getJSONArray(table);
		JSONArray newest = new JSONArray().put(row);
		for (int i = 0; i < rows.length(); i++) {
			newest.put(rows.get(i));
		}
		db.put(table, newest);
		return result(1, new JSONArray());
	}

	private JSONObject comment(String table, String no, JSONObject in) throws JSONException {
		JSONObject row = find(table, "no", no);
		if (row == null || in.optString("comment_content").isEmpty()) {
			return result(0, new JSONArray());
		}
		row.getJSONArray("comment").put(new JSONObject().put("comment_person", in.optString("comment_person"))
				.put("comment_content", in.getString("comment_content")));
		return result(1, new JSONArray());
	}

	/** Stores the uploaded files (file, file0..fileN) and gives their picture names. */
	private JSONArray save(Map<String, Object> form) throws IOException {
		JSONArray names = new JSONArray();
		for (int i = -1; i < form.size(); i++) {
			Object file = form.get(i < 0 ? "file" : "file" + i);
			if (file instanceof byte[]) {
				String name = "upload" + (nextNo++) + ".png";
				Files.write(uploads.resolve(name), (byte[]) file);
				names.put(name);
			}
		}
		return names;
	}

	/** The rows of a table in the village sent, optionally with one more field equal. */
	private JSONArray filter(String table, JSONObject in, String key, String value) throws JSONException {
		JSONArray rows = new JSONArray();
		for (JSONObject row : rows(table)) {
			if (row.getString("city").equals(in.optString("city")) && row.getString("area").equals(in.optString("area"))
					&& row.getString("village").equals(in.optString("village"))
					&& (key == null || row.getString(key).equals(value))) {
				rows.put(row);
			}
		}
		return rows;
	}

	/** Page 1, 2, ... of rows (0: all of them) as a reply; result 0 when the page is empty. */
	private JSONObject list(JSONArray rows, int page) throws JSONException {
		JSONArray out = new JSONArray();
		int from = page <= 0 ? 0 : (page - 1) * PAGE_SIZE;
		int to = page <= 0 ? rows.length() : Math.min(rows.length(), from + PAGE_SIZE);
		for (int i = from; i < to; i++) {
			out.put(view(rows.getJSONObject(i)));
		}
		return result(out.length() == 0 ? 0 : 1, out);
	}

	/** A row as the app reads it: pictures as absolute URLs, repairs and posts nested. */
	private JSONObject view(JSONObject row) throws JSONException {
		JSONObject out = copy(row);
		for (String key : new String[] { "url", "img" }) {
			if (!out.optString(key).isEmpty()) {
				out.put(key, base() + "/pictures/" + out.getString(key));
			}
		}
		if (out.has("repair_img")) {
			JSONArray urls = new JSONArray();
			for (int i = 0; i < out.getJSONArray("repair_img").length(); i++) {
				urls.put(base() + "/pictures/" + out.getJSONArray("repair_img").getString(i));
			}
			out.put("repair_img", urls);
			JSONArray comment = (JSONArray) out.remove("comment");
			JSONArray adminComment = (JSONArray) out.remove("adminComment");
			return new JSONObject().put(out.has("repair_time") ? "repair" : "neighbor_help", out)
					.put("comment", comment).put("adminComment", adminComment);
		}
		return out;
	}

	private Iterable<JSONObject> rows(String table) throws JSONException {
		final JSONArray rows = db.getJSONArray(table);
		return () -> new Iterator<JSONObject>() {
			int i = 0;

			public boolean hasNext() {
				return i < rows.length();
			}

			public JSONObject next() {
				return rows.optJSONObject(i++);
			}
		};
	}

	private JSONObject find(String table, String key, String value) throws JSONException {
		for (JSONObject row : rows(table)) {
			if (row.getString(key).equals(value)) {
				return row;
			}
		}
		return null;
	}

	private static JSONObject copy(JSONObject row) throws JSONException {
		return new JSONObject(row.toString());
	}

	private static JSONObject result(int result, JSONArray data) {
		try {
			JSONObject reply = new JSONObject().put("result", result);
			// a refusal or an empty result carries no data
			return result == 0 ? reply : reply.put("data", data);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The form fields: url-encoded text, or multipart text and files (as bytes). */
	private static Map<String, Object> form(HttpExchange exchange) throws IOException {
		byte[] body = readAll(exchange.getRequestBody());
		String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		Map<String, Object> form = new HashMap<String, Object>();
		if (type.startsWith("multipart/form-data")) {
			byte[] boundary = ("--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1")).getBytes(StandardCharsets.UTF_8);
			int start = indexOf(body, boundary, 0);
			while (start >= 0) {
				int headStart = start + boundary.length + 2;
				int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.UTF_8), headStart);
				int next = indexOf(body, boundary, headStart);
				if (headEnd < 0 || next < 0) {
					break;
				}
				String head = new String(body, headStart, headEnd - headStart, StandardCharsets.UTF_8);
				String name = head.replaceAll("(?s).*?[; ]name=\"([^\"]*)\".*", "$1");
				byte[] value = java.util.Arrays.copyOfRange(body, headEnd + 4, next - 2);
				form.put(name, head.contains("filename=") ? value : new String(value, StandardCharsets.UTF_8));
				start = next;
			}
		} else {
			for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return form;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
