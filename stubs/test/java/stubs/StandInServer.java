/*
 * Stand-in for the ad service (adservice.example, adserver.example) and the stats service
 * (stats.example, staging-stats.example), which can't be had here. One small HTTP server on
 * 127.0.0.1; the code's fixed hosts reach it through the JVM's http.proxyHost/http.proxyPort
 * settings, so no URL in the code changes. Ad requests carry "m", encrypted as HttpRequestTask
 * does; the server decrypts it, hands out uuids, serves the ads of ads.json round-robin by adType,
 * records ad events and tracker uploads, and prints one line per request.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StandInServer {
	// the key and IV of HttpRequestTask's request encryption
	private static final String KEY = "YOUR_DESEDE_KEY_PLACEHOLDER_32CH";
	private static final String IV = "76540123";

	/** Ad events reported to /ad/event, and tracker uploads, each as its decoded parameters. */
	public final List<Map<String, String>> events = new CopyOnWriteArrayList<>();
	public final List<Map<String, String>> uploads = new CopyOnWriteArrayList<>();
	private final Set<String> uuids = ConcurrentHashMap.newKeySet();
	private final Map<String, List<JSONObject>> adsByType = new HashMap<>();
	private final Map<String, Integer> served = new HashMap<>();
	private final HttpServer server;

	/** @param port the port on 127.0.0.1, 0 for an ephemeral one */
	public StandInServer(int port) throws IOException, JSONException {
		try (InputStream in = StandInServer.class.getResourceAsStream("ads.json")) {
			JSONArray ads = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			for (int i = 0; i < ads.length(); i++) {
				JSONObject ad = ads.getJSONObject(i);
				adsByType.computeIfAbsent(ad.getString("adType"), k -> new ArrayList<>()).add(ad);
			}
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Points the JVM's proxy settings at this server, so that the code's fixed hosts reach it. */
	public StandInServer useAsProxy() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
		String path = exchange.getRequestURI().getPath();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		int status = 200;
		String answer;
		Map<String, String> params = null;
		try {
			if (host.matches("ad(service|server)\\.example") && path.startsWith("/ad/")) {
				params = decrypt(body);
				answer = adService(path, params).toString();
			} else if (host.matches("(staging-)?stats\\.example") && path.equals("/business/data_commit!execute.action")) {
				params = parse(body, true);
				uploads.add(params);
				boolean valid = !params.getOrDefault("eventCategory", "").isEmpty()
						&& !params.getOrDefault("eventAction", "").isEmpty();
				answer = new JSONObject().put("status", valid ? "success" : "fail").toString();
			} else {
				status = 404;
				answer = "no such service";
			}
		} catch (Exception e) {
			answer = "{\"code\":\"1000\",\"message\":\"bad request: " + e.getClass().getSimpleName() + "\"}";
		}
		System.out.println("[stand-in server] " + host + path + " " + (params == null ? body : params) + " -> " + status);
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private JSONObject adService(String path, Map<String, String> p) throws JSONException {
		String appKey = p.getOrDefault("appKey", "");
		if (appKey.isEmpty() || appKey.equals("null")) {
			return result("1001", "appKey missing");
		}
		switch (path) {
			case "/ad/init":
				String uuid = UUID.randomUUID().toString().replace("-", "");
				uuids.add(uuid);
				return result("0000", "ok").put("uuid", uuid);
			case "/ad/event":
				if (!p.containsKey("adID") || !p.containsKey("eventType")) {
					return result("1003", "adID and eventType needed");
				}
				events.add(p);
				return result("0000", "ok");
			case "/ad/view":
				if (!uuids.contains(p.get("uuid"))) {
					return result("1001", "unknown uuid");
				}
				List<JSONObject> ads = adsByType.get(p.get("adType"));
				if (ads == null) {
					return result("1002", "no ads of adType " + p.get("adType"));
				}
				synchronized (served) {
					int index = served.merge(p.get("adType"), 1, Integer::sum) - 1;
					return result("0000", "ok").put("data", ads.get(index % ads.size()));
				}
			default:
				return result("1004", "unknown path " + path);
		}
	}

	private static JSONObject result(String code, String message) throws JSONException {
		return new JSONObject().put("code", code).put("message", message);
	}

	private static Map<String, String> decrypt(String body) throws Exception {
		String m = parse(body, true).get("m");
		Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE,
				SecretKeyFactory.getInstance("DESede").generateSecret(new DESedeKeySpec(KEY.getBytes())),
				new IvParameterSpec(IV.getBytes()));
		byte[] plain = cipher.doFinal(Base64.getDecoder().decode(m.replace(" ", "")));
		return parse(new String(plain, StandardCharsets.UTF_8), false);
	}

	private static Map<String, String> parse(String query, boolean urlEncoded) {
		Map<String, String> params = new LinkedHashMap<>();
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				String value = pair.substring(eq + 1);
				params.put(pair.substring(0, eq), urlEncoded ? URLDecoder.decode(value, StandardCharsets.UTF_8) : value);
			}
		}
		return params;
	}
}
