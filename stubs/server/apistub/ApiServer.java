// Stand-in for the web API the app calls (radio service, banners, update check, Weibo sign-in, users, statuses).
package apistub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens on 127.0.0.1:80 (http) and 127.0.0.1:443 (https, key store stubs/net/server.p12) and
 * answers the app's requests from the files under stubs/data and from what it was told since it
 * started: favourites per user, tokens of the password grant, statuses per user, devices. The
 * app's host names reach it through -Djdk.net.hosts.file=stubs/net/hosts, its certificate is
 * trusted through -Djavax.net.ssl.trustStore=stubs/net/truststore.p12 (password changeit).
 * -Dapistub.dir names the stubs folder when the working directory is not the project's.
 */
public final class ApiServer implements HttpHandler {
	private static final String STARTED = "apistub.started";
	private static final String IMAGES = "http://api.example/images/";
	private static final Pattern PART_NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");

	private final File data;
	private final String catalogue;
	private final JSONArray radios;
	private final JSONObject programs;
	private final JSONArray users;
	private final JSONArray banners;
	private final JSONObject version;

	private final Map<String, String> tokens = new HashMap<>();
	private final Map<String, Set<Integer>> favourites = new HashMap<>();
	private final Map<String, Set<String>> statuses = new HashMap<>();
	private final Map<String, byte[]> pictures = new HashMap<>();
	private final Set<String> devices = new LinkedHashSet<>();
	private int lastStatusId;

	/** Starts both servers once per JVM (whatever class loader calls); later calls return at once. */
	public static synchronized void start() throws Exception {
		if (System.getProperty(STARTED) != null) {
			return;
		}
		File stubs = new File(System.getProperty("apistub.dir", "stubs"));
		ApiServer api = new ApiServer(new File(stubs, "data"));
		char[] password = "changeit".toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(new File(stubs, "net/server.p12"))) {
			keys.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		for (HttpServer server : new HttpServer[] { http, https }) {
			server.createContext("/", api);
			server.start();
		}
		System.setProperty(STARTED, "true");
	}

	private ApiServer(File data) throws IOException, JSONException {
		this.data = data;
		catalogue = read("radios.json");
		radios = new JSONObject(catalogue).getJSONArray("radios");
		programs = new JSONObject(read("programs.json"));
		users = new JSONArray(read("users.json"));
		banners = new JSONArray(read("banners.json"));
		version = new JSONObject(read("version.json"));
	}

	private String read(String name) throws IOException {
		return new String(Files.readAllBytes(new File(data, name).toPath()), StandardCharsets.UTF_8);
	}

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException {
		try {
			Map<String, String> q = form(ex.getRequestURI().getRawQuery());
			byte[] body = ex.getRequestBody().readAllBytes();
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			byte[] pic = null;
			if (type != null && type.startsWith("multipart/form-data")) {
				pic = multipart(type.substring(type.indexOf("boundary=") + 9), body, q);
			} else if (body.length > 0) {
				q.putAll(form(new String(body, StandardCharsets.UTF_8)));
			}
			String host = String.valueOf(ex.getRequestHeaders().getFirst("Host"));
			String path = ex.getRequestURI().getPath();
			if (host.startsWith("radio.weibo.com")) {
				page(ex, path);
			} else {
				route(ex, path, q, pic);
			}
		} catch (Exception e) {
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private void route(HttpExchange ex, String path, Map<String, String> q, byte[] pic) throws Exception {
		switch (path) {
		case "/proxy/radio/radios.json":
			send(ex, 200, "application/json", catalogue.getBytes(StandardCharsets.UTF_8));
			return;
		case "/proxy/radio/radios_by_city.json":
			json(ex, 200, new JSONObject().put("radios", select(q.get("city"), null)));
			return;
		case "/proxy/radio/show_batch.json": {
			JSONArray list = new JSONArray();
			for (String channel : String.valueOf(q.get("channels")).split(",")) {
				int cut = channel.indexOf('_');
				JSONArray one = cut < 0 ? new JSONArray() : select(channel.substring(0, cut), channel.substring(cut + 1));
				for (int i = 0; i < one.length(); i++) {
					list.put(one.get(i));
				}
			}
			json(ex, 200, new JSONObject().put("radios", list));
			return;
		}
		case "/proxy/radio/programs.json":
			programs(ex, q);
			return;
		case "/proxy/radio/collections.json": {
			JSONObject user = user("uid", q.get("uid"));
			if (user == null) {
				json(ex, 400, error("unknown user", -1));
				return;
			}
			JSONArray list = new JSONArray();
			for (int rid : saved(q.get("uid"))) {
				list.put(radio(rid));
			}
			json(ex, 200, new JSONObject().put("radios", list));
			return;
		}
		case "/proxy/radio/add_collection.json":
		case "/proxy/radio/destroy_collection.json":
			json(ex, 200, new JSONObject().put("result", collect(path.contains("add"), q)));
			return;
		case "/proxy/radio/show_hot_radio.json":
		case "/proxy/radio/show_current_hot_program.json": {
			boolean onAir = path.contains("program");
			JSONArray list = new JSONArray();
			for (JSONObject r : ranked()) {
				JSONObject item = new JSONObject().put("rid", r.getInt("rid")).put("radio_name", r.getString("name"))
						.put("province_id", r.getInt("province_id"))
						.put("radio_url", "http://radio.weibo.com/" + r.getString("province_spell") + "/" + r.getString("domain"));
				JSONObject now = onAir ? onAir(r.getInt("rid")) : null;
				if (now != null) {
					item.put("program_name", now.getString("program_name")).put("begintime", now.getString("begintime"))
							.put("endtime", now.getString("endtime"));
				}
				if (!onAir || now != null) {
					list.put(item);
				}
			}
			json(ex, 200, new JSONObject().put("radios", list));
			return;
		}
		case "/proxy/radio/show_recommend_pic.json": {
			JSONArray list = new JSONArray();
			for (int i = 0; i < banners.length(); i++) {
				JSONObject b = banners.getJSONObject(i);
				JSONObject r = radio(b.getInt("rid"));
				list.put(new JSONObject().put("name", b.getString("name")).put("rid", String.valueOf(b.getInt("rid")))
						.put("province_id", String.valueOf(r.getInt("province_id"))).put("p_url", IMAGES + b.getString("image"))
						.put("r_url", "http://radio.weibo.com/" + r.getString("province_spell") + "/" + r.getString("domain"))
						.put("sort", String.valueOf(i + 1)));
			}
			json(ex, 200, new JSONObject().put("errno", 0).put("count", list.length()).put("result", list));
			return;
		}
		case "/oauth2/access_token":
			token(ex, q);
			return;
		case "/2/users/show.json": {
			if (signedIn(ex, q) == null) {
				return;
			}
			JSONObject user = user("uid", q.get("uid"));
			if (user == null) {
				json(ex, 400, error("User does not exists!", 20003));
				return;
			}
			json(ex, 200, new JSONObject().put("id", user.getString("uid")).put("screen_name", user.getString("screen_name"))
					.put("profile_image_url", IMAGES + user.getString("portrait")));
			return;
		}
		case "/2/statuses/update.json":
		case "/2/statuses/upload.json":
			status(ex, q, pic);
			return;
		case "/util/client_dau.json":
			if (q.get("uid") == null) {
				json(ex, 400, error("miss required parameter (uid)", 10016));
				return;
			}
			devices.add(q.get("uid") + "/" + q.get("imei"));
			json(ex, 200, new JSONObject().put("result", "ok").put("devices", devices.size()));
			return;
		default:
			if (path.startsWith("/mobile/radio/android/")) {
				json(ex, 200, new JSONObject().put("version", version.getString("version"))
						.put("url", "http://update.example/download/" + version.getString("file")));
			} else if (path.startsWith("/images/")) {
				file(ex, path.substring(1));
			} else if (path.startsWith("/download/")) {
				file(ex, path.substring(10));
			} else if (path.startsWith("/pics/") && pictures.containsKey(path.substring(6))) {
				send(ex, 200, "image/png", pictures.get(path.substring(6)));
			} else {
				send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			}
		}
	}

	/** The day's programmes of the radio named by city (province spell) and domain. */
	private void programs(HttpExchange ex, Map<String, String> q) throws Exception {
		JSONArray found = select(q.get("city"), q.get("domain"));
		String day = String.valueOf(q.get("day"));
		if (found.length() == 0 || !day.matches("[1-7]")) {
			json(ex, 400, error("no such radio or day", -1));
			return;
		}
		int rid = found.getJSONObject(0).getInt("rid");
		JSONObject answer = new JSONObject().put("rid", String.valueOf(rid)).put("day", day);
		JSONArray list = programs.optJSONArray(String.valueOf(rid));
		if (list == null) {
			answer.put("error_code", -9).put("program_info", new JSONArray());
		} else {
			answer.put("program_info", list);
		}
		json(ex, 200, answer);
	}

	/** The programme of the radio on air at this minute, null when it has none. */
	private JSONObject onAir(int rid) throws JSONException {
		JSONArray list = programs.optJSONArray(String.valueOf(rid));
		LocalTime now = LocalTime.now();
		int minute = now.getHour() * 60 + now.getMinute();
		for (int i = 0; list != null && i < list.length(); i++) {
			JSONObject p = list.getJSONObject(i);
			int begin = minutes(p.getString("begintime")), end = minutes(p.getString("endtime"));
			if (begin <= end ? begin <= minute && minute <= end : begin <= minute || minute <= end) {
				return p;
			}
		}
		return null;
	}

	private static int minutes(String hhmm) {
		String[] parts = hhmm.split(":");
		return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
	}

	/** Adds or removes a favourite: >0 done, -5 already saved, -6 the user's limit reached, -1 unknown. */
	private int collect(boolean add, Map<String, String> q) throws JSONException {
		JSONObject user = user("uid", q.get("uid"));
		String rid = String.valueOf(q.get("rid"));
		if (user == null || !rid.matches("\\d+") || radio(Integer.parseInt(rid)) == null) {
			return -1;
		}
		Set<Integer> saved = saved(user.getString("uid"));
		if (!add) {
			return saved.remove(Integer.valueOf(rid)) ? 1 : -1;
		}
		if (saved.contains(Integer.valueOf(rid))) {
			return -5;
		}
		if (saved.size() >= user.getInt("favourite_limit")) {
			return -6;
		}
		saved.add(Integer.valueOf(rid));
		return saved.size();
	}

	private Set<Integer> saved(String uid) {
		return favourites.computeIfAbsent(uid, k -> new LinkedHashSet<>());
	}

	/** The radios, most often saved first (catalogue order among equals). */
	private List<JSONObject> ranked() throws JSONException {
		List<JSONObject> list = new ArrayList<>();
		for (int i = 0; i < radios.length(); i++) {
			list.add(radios.getJSONObject(i));
		}
		list.sort(Comparator.comparingInt(r -> -savers(r.optInt("rid"))));
		return list;
	}

	private int savers(int rid) {
		int n = 0;
		for (Set<Integer> saved : favourites.values()) {
			n += saved.contains(rid) ? 1 : 0;
		}
		return n;
	}

	/** Password grant: a new token for a known user and password. */
	private void token(HttpExchange ex, Map<String, String> q) throws Exception {
		if (!"password".equals(q.get("grant_type"))) {
			json(ex, 400, error("unsupported_grant_type", 21328));
			return;
		}
		JSONObject user = user("username", q.get("username"));
		if (user == null || !user.getString("password").equals(q.get("password"))) {
			json(ex, 400, error("invalid_grant", 21325));
			return;
		}
		String token = UUID.randomUUID().toString().replace("-", "");
		// Tokens stay in this map until the JVM exits, so the stub never enforces the expires_in
		// it reports. An OAuth 2 server refuses a token once that lifetime has passed.
		tokens.put(token, user.getString("uid"));
		json(ex, 200, new JSONObject().put("access_token", token).put("expires_in", "86400")
				.put("uid", user.getString("uid")));
	}

	/** The uid of the request's token; else answers 401 and gives null. */
	private String signedIn(HttpExchange ex, Map<String, String> q) throws Exception {
		String uid = tokens.get(String.valueOf(q.get("access_token")));
		if (uid == null) {
			json(ex, 401, error("invalid_access_token", 21332));
		}
		return uid;
	}

	/** Stores a status of the token's user; a text the user already posted is refused (20019). */
	private void status(HttpExchange ex, Map<String, String> q, byte[] pic) throws Exception {
		String uid = signedIn(ex, q);
		if (uid == null) {
			return;
		}
		String text = q.get("status");
		if (text == null || text.isEmpty()) {
			json(ex, 400, error("miss required parameter (status)", 10016));
			return;
		}
		if (!statuses.computeIfAbsent(uid, k -> new LinkedHashSet<>()).add(text)) {
			json(ex, 400, error("repeated weibo text!", 20019));
			return;
		}
		String id = String.valueOf(++lastStatusId);
		JSONObject status = new JSONObject().put("id", id).put("text", text)
				.put("user", new JSONObject().put("id", uid).put("screen_name", user("uid", uid).getString("screen_name")));
		if (pic != null) {
			pictures.put(id, pic);
			status.put("original_pic", "http://api.example/pics/" + id);
		}
		json(ex, 200, status);
	}

	/** radio.weibo.com/<spell>/<domain>: the radio's page. */
	private void page(HttpExchange ex, String path) throws Exception {
		String[] parts = path.split("/");
		JSONArray found = parts.length == 3 ? select(parts[1], parts[2]) : new JSONArray();
		if (found.length() == 0) {
			send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		JSONObject r = found.getJSONObject(0);
		String html = "<html><body><h1>" + r.getString("name") + "</h1><p>" + r.getString("info") + "</p></body></html>";
		send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
	}

	private void file(HttpExchange ex, String name) throws IOException {
		File f = new File(data, name);
		if (name.contains("..") || !f.isFile()) {
			send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		send(ex, 200, name.endsWith(".png") ? "image/png" : "application/octet-stream", Files.readAllBytes(f.toPath()));
	}

	/** Radios of a province spell, and of a domain (any case) when one is given. */
	private JSONArray select(String spell, String domain) throws JSONException {
		JSONArray list = new JSONArray();
		for (int i = 0; i < radios.length(); i++) {
			JSONObject r = radios.getJSONObject(i);
			if (r.getString("province_spell").equals(spell) && (domain == null || r.getString("domain").equalsIgnoreCase(domain))) {
				list.put(r);
			}
		}
		return list;
	}

	private JSONObject radio(int rid) throws JSONException {
		for (int i = 0; i < radios.length(); i++) {
			if (radios.getJSONObject(i).getInt("rid") == rid) {
				return radios.getJSONObject(i);
			}
		}
		return null;
	}

	private JSONObject user(String key, String value) throws JSONException {
		for (int i = 0; i < users.length(); i++) {
			if (users.getJSONObject(i).getString(key).equals(value)) {
				return users.getJSONObject(i);
			}
		}
		return null;
	}

	private static JSONObject error(String error, int code) throws JSONException {
		return new JSONObject().put("error", error).put("error_code", code);
	}

	private static Map<String, String> form(String text) {
		Map<String, String> map = new HashMap<>();
		for (String pair : text == null ? new String[0] : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return map;
	}

	/** Puts the text parts into q; gives the bytes of the file part, or null. */
	private static byte[] multipart(String boundary, byte[] body, Map<String, String> q) {
		byte[] file = null;
		String all = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : all.split(Pattern.quote("--" + boundary))) {
			int head = part.indexOf("\r\n\r\n");
			Matcher name = PART_NAME.matcher(head < 0 ? "" : part.substring(0, head));
			if (!name.find()) {
				continue;
			}
			String value = part.substring(head + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
			if (part.substring(0, head).contains("filename=")) {
				file = value.getBytes(StandardCharsets.ISO_8859_1);
			} else {
				q.put(name.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
			}
		}
		return file;
	}

	private static void json(HttpExchange ex, int status, JSONObject obj) throws IOException {
		send(ex, status, "application/json; charset=utf-8", obj.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
