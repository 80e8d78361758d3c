// Stand-in for the EMM device-management and sign-in server: a loopback HTTP server on
// http://localhost:18089 (the string resource widget_startup_report_host names its /appIn root).
// It accepts any account, builds every answer from the request, and keeps every request it
// received so that a run can read them back. A run can change what some answers say, and hold
// some answers back for a while.
package emmserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

public final class EmmServer {

	public static final int PORT = 18089;
	public static final String BASE = "http://localhost:" + PORT;
	public static final int PACKAGE_SIZE = 4096;
	private static final String UPLOAD_OK = "{\"status\":\"success\"}";

	/** One request as received: path holds the query; headers.getFirst takes a name in any case. */
	public record Request(String method, String path, Headers headers, String body) {
		@Override
		public String toString() {
			return method + " " + path;
		}
	}

	private static HttpServer server;
	private static final List<Request> requests = new CopyOnWriteArrayList<Request>();
	private static final Map<String, String> startFields = new LinkedHashMap<String, String>();
	private static String startAnswer;
	private static String uploadAnswer = UPLOAD_OK;
	private static boolean certFails;
	private static String strategyStatus = "ok";
	private static String heldPrefix;
	private static CountDownLatch held;

	/** Starts the server on 127.0.0.1:18089; does nothing when it already runs. */
	public static synchronized void start() throws IOException {
		if (server != null) {
			return;
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		server.createContext("/", EmmServer::handle);
		server.start();
	}

	/**
	 * Stops the server, after letting held answers go. It waits for the answer in progress outside
	 * the lock, which that answer may need.
	 */
	public static void stop() {
		release();
		HttpServer running;
		synchronized (EmmServer.class) {
			running = server;
			server = null;
		}
		if (running != null) {
			running.stop(0);
		}
	}

	/** Every request received so far, oldest first. */
	public static List<Request> requests() {
		return new ArrayList<Request>(requests);
	}

	/** "METHOD path" of every request received so far. */
	public static List<String> paths() {
		return requests.stream().map(Request::toString).collect(Collectors.toList());
	}

	/** Forgets the requests received. */
	public static void clear() {
		requests.clear();
	}

	/** Forgets the requests and every answer a run has set. */
	public static synchronized void reset() {
		clear();
		startFields.clear();
		startAnswer = null;
		uploadAnswer = UPLOAD_OK;
		certFails = false;
		strategyStatus = "ok";
		release();
	}

	/** Holds the answers to paths that start with the prefix until release(), a minute at most. */
	public static synchronized void hold(String prefix) {
		heldPrefix = prefix;
		held = new CountDownLatch(1);
	}

	/** Lets the held answers go. */
	public static synchronized void release() {
		if (held != null) {
			held.countDown();
		}
		held = null;
		heldPrefix = null;
	}

	private static synchronized CountDownLatch heldFor(String path) {
		return held != null && path.startsWith(heldPrefix) ? held : null;
	}

	/** Sets one field (status, widgetStatus, newAppUrl, ...) of the start answers; null leaves it out. */
	public static synchronized void setStartField(String name, String value) {
		startFields.put(name, value);
	}

	/** Sets the raw text of the start answers from now on ("" sends an empty answer); null undoes it. */
	public static synchronized void setStartAnswer(String raw) {
		startAnswer = raw;
	}

	/** Sets the answer to /anEvent/byFile and /anError/byFile uploads, e.g. {"status":"fail"}. */
	public static synchronized void setUploadAnswer(String raw) {
		uploadAnswer = raw;
	}

	/** Makes certificate downloads answer 404. */
	public static synchronized void setCertFails(boolean fails) {
		certFails = fails;
	}

	/** Sets the status of the update-strategy answers. */
	public static synchronized void setStrategyStatus(String status) {
		strategyStatus = status;
	}

	/** URL of a package this server serves. */
	public static String packageUrl(String name) {
		return BASE + "/download/" + name;
	}

	/** The bytes of the package of that name. */
	public static byte[] packageBytes(String name) {
		byte[] seed = md5(text(name));
		byte[] bytes = new byte[PACKAGE_SIZE];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) (seed[i % seed.length] + i / seed.length);
		}
		return bytes;
	}

	/** The certificate bytes served for a check code. */
	public static byte[] certBytes(String checkCode) {
		return text("-----BEGIN CERTIFICATE-----\n" + md5Hex(checkCode) + "\n-----END CERTIFICATE-----\n");
	}

	/** MD5 of a text, lower-case hex: the access token answered for a posted body. */
	public static String md5Hex(String text) {
		return String.format("%032x", new BigInteger(1, md5(text(text))));
	}

	private static void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> query = form(ex.getRequestURI().getRawQuery());
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Headers headers = new Headers();
		headers.putAll(ex.getRequestHeaders());
		requests.add(new Request(ex.getRequestMethod(), ex.getRequestURI().toString(), headers, body));
		String[] parts = path.split("/");
		String part1 = parts.length > 2 ? parts[2] : "";
		String json = "application/json";
		try {
			CountDownLatch latch = heldFor(path);
			if (latch != null) {
				latch.await(60, TimeUnit.SECONDS);
			}
			if (path.startsWith("/appIn/widgetStartup/postData/")) {
				send(ex, 200, json, startAnswer(body));
			} else if (path.startsWith("/appIn/anEvent/byFile/") || path.startsWith("/appIn/anError/byFile/")) {
				send(ex, 200, json, text(uploadAnswer));
			} else if ("GET".equals(ex.getRequestMethod()) && parts.length == 4 && "form".equals(parts[3])) {
				send(ex, 200, json, text("{\"status\":\"ok\",\"info\":{\"appId\":" + q(part1)
						+ ",\"fields\":[{\"name\":\"loginName\",\"type\":\"text\"},"
						+ "{\"name\":\"password\",\"type\":\"password\"}]}}"));
			} else if (path.equals("/appIn/validateCode/getValidateCode")) {
				send(ex, 200, "image/jpeg", image(query.getOrDefault("softToken", "")));
			} else if (path.equals("/emm/certManage/downLoadCert")) {
				send(ex, certFails ? 404 : 200, "application/x-x509-ca-cert",
						certFails ? new byte[0] : certBytes(query.getOrDefault("checkCode", "")));
			} else if (path.startsWith("/appIn/updateStrategy")) {
				send(ex, 200, json, text("{\"status\":" + q(strategyStatus) + "}"));
			} else if (path.startsWith("/download/")) {
				sendPackage(ex, path.substring("/download/".length()));
			} else if (part1.matches("registe|login|ssoLogin|bindUserRelation|changePassword")) {
				send(ex, 200, json, text("{\"status\":\"ok\",\"info\":{\"accessToken\":" + q(md5Hex(body)) + "}}"));
			} else if (part1.matches("validateCode|bound|validateBindCode|logout")) {
				send(ex, 200, json, text("{\"status\":\"ok\",\"info\":" + json(form(body)) + "}"));
			} else {
				send(ex, 404, "text/plain", new byte[0]);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			ex.close();
		}
	}

	/** The set raw answer, or the default answer for the message's app id with the set fields. */
	private static synchronized byte[] startAnswer(String message) {
		if (startAnswer != null) {
			return text(startAnswer);
		}
		String[] fields = message.split(";", -1);
		String appId = fields.length > 1 ? fields[1] : "";
		Map<String, String> answer = new LinkedHashMap<String, String>();
		answer.put("status", "ok");
		answer.put("info", appId);
		answer.put("reportMethod", "1");
		answer.put("pushMes", "1");
		answer.put("widgetStatus", "001");
		answer.put("appParam", "{\"appId\":" + q(appId) + "}");
		answer.putAll(startFields);
		return text(json(answer));
	}

	/** The package, or its rest from N on when the request asks for the range "bytes=N-". */
	private static void sendPackage(HttpExchange ex, String name) throws IOException {
		byte[] bytes = packageBytes(name);
		String range = ex.getRequestHeaders().getFirst("RANGE");
		if (range == null || !range.startsWith("bytes=")) {
			send(ex, 200, "application/octet-stream", bytes);
			return;
		}
		int from = Math.min(Integer.parseInt(range.substring(6).split("-")[0]), bytes.length);
		ex.getResponseHeaders().set("Content-Range",
				"bytes " + from + "-" + (bytes.length - 1) + "/" + bytes.length);
		send(ex, 206, "application/octet-stream", Arrays.copyOfRange(bytes, from, bytes.length));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0) {
			try (OutputStream os = ex.getResponseBody()) {
				os.write(bytes);
			}
		}
	}

	/** The names and values of a form or query string, decoded. */
	private static Map<String, String> form(String form) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (String pair : form == null ? new String[0] : form.split("&")) {
			String[] nv = pair.split("=", 2);
			if (!pair.isEmpty()) {
				map.put(URLDecoder.decode(nv[0], StandardCharsets.UTF_8),
						nv.length > 1 ? URLDecoder.decode(nv[1], StandardCharsets.UTF_8) : "");
			}
		}
		return map;
	}

	/** A flat JSON object of strings; null values are left out. */
	private static String json(Map<String, String> map) {
		StringBuilder sb = new StringBuilder("{");
		for (Map.Entry<String, String> e : map.entrySet()) {
			if (e.getValue() != null) {
				sb.append(sb.length() > 1 ? "," : "").append(q(e.getKey())).append(':').append(q(e.getValue()));
			}
		}
		return sb.append('}').toString();
	}

	/** A tiny JPEG-framed image made from the token. */
	private static byte[] image(String token) {
		return ByteBuffer.allocate(20).put(new byte[] { -1, -40 }).put(md5(text(token)))
				.put(new byte[] { -1, -39 }).array();
	}

	private static byte[] text(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	/** A JSON string literal. */
	private static String q(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
	}

	private static byte[] md5(byte[] data) {
		try {
			return MessageDigest.getInstance("MD5").digest(data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
