/*
 * Stand-in for the supplier's OCR API server (https://ocr-api.example:61254/api/) and its backup
 * receiver (POST /api/backup, HTTPS on 127.0.0.1:5252): a small working replacement written
 * from the client's requests. It keeps profiles, images (my_file and every part), devices, reviews,
 * help sessions, questions and backups in memory, assigns the ids and decides each photo by rule.
 *
 * Start: StubServer.start() from a test or the app's start, or main to serve alone. The TLS key is
 * the PKCS12 file the JVM trusts (-Djavax.net.ssl.trustStore / -Djavax.net.ssl.trustStorePassword),
 * made by keytool at build time. start() runs main in a JVM of its own (same class path, output in
 * stub-server.log beside the key store) that ends with the JVM that started it: Robolectric loads
 * this class once per sandbox and puts Conscrypt first among the JVM's security providers, which
 * breaks the JDK's TLS server, so the server never runs inside a test JVM. One instance per machine:
 * a later start() finds the port answering and uses it. Requests are served one at a
 * time; connections are read on a thread each.
 *
 * Rules:
 * - CUPS (POST CupsV2): Valid when the client's own checksum (MainActivity.validateCups) holds and
 *   the code is known: a stored profile holds it, or its distributor (characters 3-6) is served.
 * - Every photo: its reading (meter_reading_value_user, else meter_reading_value_mobile) all digits
 *   makes it PROCESSED with that value, otherwise DISCARDED with a reason. A profile photo decides
 *   its profile alike: PROCESSED with the serial it was sent and model id = digit count of the
 *   reading, or DISCARDED. A reading lower, as a number, than the profile's last PROCESSED reading is
 *   DISCARDED too, with a reason that names both. pending_image: the profile's newest photo was
 *   DISCARDED (retake wanted).
 * - A Hermes photo joins the stored profile with its CUPS, else with its serial, else a new one.
 * - A question is answered by an operator: PUT /api/Question/<que_id> {"que_answer": "..."}.
 * - The back office looks a device up by its token: GET /api/Device/<device_token>.
 */
package com.selrenor.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {

	private static final int PORT = 61254;
	private static final int BACKUP_PORT = 5252;
	private static final Charset ISO = StandardCharsets.ISO_8859_1;
	private static final List<String> DISTRIBUTORS = Arrays.asList("0000", "0021", "0031");
	private static final String[] LETTERS = {"T", "R", "W", "A", "G", "M", "Y", "F", "P", "D", "X", "B",
			"N", "J", "Z", "S", "Q", "V", "H", "L", "C", "K", "E"};
	private static final Map<String, Object> PARAMS = new LinkedHashMap<>();

	static {
		double[] minConfidence = {0.8, 0.75, 0.7, 0.7, 0.65, 0.6, 0.6, 0.6};
		for (int d = 1; d <= 8; d++)
			PARAMS.put("cfg_ocrService_mobile_MinOcrConfidenceForDigit" + d, minConfidence[d - 1]);
		PARAMS.put("cfg_enable_reviews", true);
	}

	private static class Profile {
		String id;
		String status = "PENDING";
		String validSerial;
		Integer model;
		final Map<String, Object> data = new HashMap<>();
		final List<Image> images = new ArrayList<>();
	}

	private static class Image {
		String id, kind, status, value, reason;
		Profile profile;
		Map<String, byte[]> parts;
	}

	private static class Question {
		String id, subject, answer, date;
	}

	private static final Map<String, Profile> profiles = new HashMap<>();
	private static final Map<String, Image> images = new HashMap<>();
	private static final Map<String, Map<String, Object>> devices = new HashMap<>();
	private static final List<Map<String, Object>> reviews = new ArrayList<>();
	private static final Map<String, List<Question>> helps = new HashMap<>();
	private static final Map<String, Question> questions = new HashMap<>();
	private static final List<Map<String, byte[]>> backups = new ArrayList<>();
	private static int seq;

	/**
	 * Starts the server in a JVM of its own unless the port already answers (started earlier in this
	 * JVM, from any sandbox, or by another process), and waits until it answers.
	 */
	public static synchronized void start() throws Exception {
		if (answers())
			return;
		File keyStore = new File(System.getProperty("javax.net.ssl.trustStore"));
		Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-Djavax.net.ssl.trustStore=" + keyStore,
				"-Djavax.net.ssl.trustStorePassword=" + System.getProperty("javax.net.ssl.trustStorePassword"),
				"-cp", System.getProperty("java.class.path"), StubServer.class.getName(),
				String.valueOf(ProcessHandle.current().pid()))
				.redirectErrorStream(true).redirectOutput(new File(keyStore.getParentFile(), "stub-server.log")).start();
		for (int tries = 0; !answers(); tries++) {
			if (!server.isAlive() || tries == 300)
				throw new IOException("the stand-in server did not start, see stub-server.log beside " + keyStore);
			Thread.sleep(100);
		}
	}

	private static boolean answers() {
		try {
			new Socket("127.0.0.1", PORT).close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** Serves in this JVM; given a process id, it stops when that process ends. */
	public static void main(String[] args) throws Exception {
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			keyStore.load(in, password);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
		keys.init(keyStore, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/api/", StubServer::handle);
		HttpsServer backup = HttpsServer.create(new InetSocketAddress("127.0.0.1", BACKUP_PORT), 0);
		backup.setHttpsConfigurator(new HttpsConfigurator(ssl));
		backup.createContext("/api/backup", StubServer::handle);
		https.setExecutor(Executors.newCachedThreadPool());
		backup.setExecutor(Executors.newCachedThreadPool());
		https.start();
		backup.start();
		System.out.println("Stand-in server: https://ocr-api.example:" + PORT + "/api/ and https://ocr-api.example:" + BACKUP_PORT + "/api/backup");
		if (args.length > 0)
			ProcessHandle.of(Long.parseLong(args[0])).map(ProcessHandle::onExit)
					.orElseGet(() -> CompletableFuture.completedFuture(null)).thenRun(() -> System.exit(0));
	}

	private static synchronized void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath().substring("/api/".length());
			String id = path.substring(path.indexOf('/') + 1);
			Map<String, List<String>> query = query(ex.getRequestURI().getRawQuery());
			switch (ex.getRequestMethod() + " " + path.replaceFirst("/.+", "/{id}")) {
				case "GET Params":
					send(ex, 200, PARAMS);
					break;
				case "POST CupsV2":
					send(ex, 200, map("Valid", cupsValid(first(query, "cups"))));
					break;
				case "POST Profile":
					postProfile(ex, multipart(ex));
					break;
				case "PUT Profile/{id}":
					putProfile(ex, profiles.get(id));
					break;
				case "DELETE Profile/{id}":
					deleteProfile(ex, profiles.remove(id));
					break;
				case "GET Profile/":
					refresh(ex, query);
					break;
				case "POST Image":
					postImage(ex, multipart(ex));
					break;
				case "GET Image/":
					List<Object> list = new ArrayList<>();
					for (String imageId : query.getOrDefault("imageId", Collections.emptyList()))
						if (images.containsKey(imageId))
							list.add(imageJson(images.get(imageId)));
					send(ex, 200, list);
					break;
				case "POST HermesImage":
					postHermesImage(ex, multipart(ex));
					break;
				case "POST Review":
					postReview(ex, json(ex, ISO));
					break;
				case "POST Device":
					Map<String, Object> device = json(ex, ISO);
					Object token = device.get("device_token");
					send(ex, devices.put(token == null ? "" : token.toString(), device) == null ? 201 : 200, device);
					break;
				case "GET Device/{id}":
					send(ex, devices.containsKey(id) ? 200 : 404, devices.getOrDefault(id, map("error", "unknown device")));
					break;
				case "POST Question":
					postQuestion(ex, json(ex, StandardCharsets.UTF_8));
					break;
				case "GET Question/":
					getQuestions(ex, helps.get(first(query, "hlp_id")));
					break;
				case "PUT Question/{id}":
					answer(ex, questions.get(id), json(ex, StandardCharsets.UTF_8));
					break;
				case "POST backup":
					Map<String, byte[]> parts = multipart(ex);
					if (!parts.containsKey("my_file")) {
						send(ex, 400, map("error", "my_file missing"));
						break;
					}
					backups.add(parts);
					send(ex, 201, map("bck_id", newId("B")));
					break;
				default:
					send(ex, 404, map("error", "no route " + ex.getRequestMethod() + " " + path));
			}
		} catch (IllegalArgumentException | ClassCastException e) {
			send(ex, 400, map("error", e.toString()));
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, map("error", e.toString()));
		}
	}

	// ----- profiles and photos

	private static void postProfile(HttpExchange ex, Map<String, byte[]> parts) throws IOException {
		String id = text(parts, "prf_id");
		Profile p = id == null ? new Profile() : profiles.get(id);
		if (p == null) {
			send(ex, 404, map("error", "unknown profile " + id));
			return;
		}
		if (!parts.containsKey("my_file")) {
			send(ex, 400, map("error", "my_file missing"));
			return;
		}
		if (p.id == null)
			add(p);
		keepProfileParts(p, parts);
		Image image = addImage(p, "profile", parts);
		p.status = image.status;
		if (image.value != null) {
			p.validSerial = text(parts, "prf_meter_serial_value");
			p.model = image.value.length();
		}
		send(ex, 201, map("prf_id", p.id, "image_id", image.id));
	}

	private static void postImage(HttpExchange ex, Map<String, byte[]> parts) throws IOException {
		Profile p = profiles.get(text(parts, "prf_id"));
		if (p == null || !parts.containsKey("my_file")) {
			send(ex, p == null ? 404 : 400, map("error", p == null ? "unknown profile" : "my_file missing"));
			return;
		}
		send(ex, 201, map("image_id", addImage(p, "reading", parts).id, "prf_id", p.id));
	}

	private static void postHermesImage(HttpExchange ex, Map<String, byte[]> parts) throws IOException {
		if (!parts.containsKey("my_file")) {
			send(ex, 400, map("error", "my_file missing"));
			return;
		}
		Profile p = profileWith("prf_cups", text(parts, "prf_cups"));
		if (p == null)
			p = profileWith("prf_meter_serial_value", text(parts, "prf_meter_serial_value"));
		if (p == null) {
			p = new Profile();
			add(p);
			keepProfileParts(p, parts);
		}
		send(ex, 201, map("image_id", addImage(p, "hermes", parts).id, "prf_id", p.id));
	}

	private static void putProfile(HttpExchange ex, Profile p) throws IOException {
		if (p == null) {
			send(ex, 404, map("error", "unknown profile"));
			return;
		}
		p.data.putAll(json(ex, StandardCharsets.UTF_8));
		send(ex, 200, map("prf_id", p.id));
	}

	private static void deleteProfile(HttpExchange ex, Profile p) throws IOException {
		if (p == null) {
			send(ex, 404, map("error", "unknown profile"));
			return;
		}
		for (Image image : p.images)
			images.remove(image.id);
		send(ex, 204, null);
	}

	private static void refresh(HttpExchange ex, Map<String, List<String>> query) throws IOException {
		List<Object> imageList = new ArrayList<>();
		for (String id : query.getOrDefault("imageId", Collections.emptyList())) {
			Image image = images.get(id);
			if (image != null) {
				Profile p = image.profile;
				Map<String, Object> json = imageJson(image);
				json.put("profile", map("prf_id", p.id, "prf_status", p.status,
						"prf_meter_serial", p.status.equals("PROCESSED") ? p.validSerial : null,
						"prf_model_numerical_id", p.model,
						"prf_cups", p.data.get("prf_cups") == null ? "" : p.data.get("prf_cups")));
				imageList.add(json);
			}
		}
		List<Object> profileList = new ArrayList<>();
		for (String id : query.getOrDefault("profileId", Collections.emptyList())) {
			Profile p = profiles.get(id);
			if (p != null) {
				boolean retake = !p.images.isEmpty() && p.images.get(p.images.size() - 1).status.equals("DISCARDED");
				profileList.add(map("prf_id", p.id, "pending_image", retake, "prf_model_numerical_id", p.model));
			}
		}
		send(ex, 200, map("images", imageList, "profiles", profileList));
	}

	private static void add(Profile p) {
		p.id = newId("P");
		profiles.put(p.id, p);
	}

	private static void keepProfileParts(Profile p, Map<String, byte[]> parts) {
		for (String name : parts.keySet())
			if (name.startsWith("prf_") && !name.equals("prf_id"))
				p.data.put(name, text(parts, name));
	}

	private static Profile profileWith(String key, String value) {
		for (Profile p : profiles.values())
			if (value != null && !value.isEmpty() && value.equalsIgnoreCase(String.valueOf(p.data.get(key))))
				return p;
		return null;
	}

	/** Stores the photo with all its parts and decides it: an all-digit reading is accepted. */
	private static Image addImage(Profile p, String kind, Map<String, byte[]> parts) {
		Image image = new Image();
		image.id = newId("I");
		image.kind = kind;
		image.profile = p;
		image.parts = parts;
		String reading = text(parts, "meter_reading_value_user");
		if (reading == null || reading.isEmpty())
			reading = text(parts, "meter_reading_value_mobile");
		String last = null;
		for (Image earlier : p.images)
			if (earlier.status.equals("PROCESSED"))
				last = earlier.value;
		if (reading == null || reading.isEmpty())
			image.reason = "No reading was sent";
		else if (!reading.matches("[0-9]+"))
			image.reason = "The reading is not all digits: " + reading;
		else if (last != null && new BigInteger(reading).compareTo(new BigInteger(last)) < 0)
			image.reason = "The reading " + reading + " is lower than the last processed reading " + last;
		else
			image.value = reading;
		image.status = image.value != null ? "PROCESSED" : "DISCARDED";
		images.put(image.id, image);
		p.images.add(image);
		return image;
	}

	private static Map<String, Object> imageJson(Image image) {
		return map("image_id", image.id, "image_status", image.status,
				"meter_reading_value_server", image.value, "rejection_reason", image.reason);
	}

	private static boolean cupsValid(String cups) {
		if (cups == null)
			return false;
		cups = cups.toUpperCase(Locale.US);
		if (!cups.equals("ES0000000000000000AA")) {
			try {
				if (!cups.startsWith("ES"))
					return false;
				int rest = new BigInteger(cups.substring(2, cups.length() - 2)).mod(BigInteger.valueOf(529)).intValue();
				if (!cups.endsWith(LETTERS[rest / 23] + LETTERS[rest % 23]))
					return false;
			} catch (RuntimeException e) {
				return false;
			}
		}
		return profileWith("prf_cups", cups) != null || cups.length() >= 6 && DISTRIBUTORS.contains(cups.substring(2, 6));
	}

	// ----- reviews and remote help

	private static void postReview(HttpExchange ex, Map<String, Object> review) throws IOException {
		Object value = review.get("rvw_value");
		if (!(value instanceof Double) || !Arrays.asList(0.0, 1.0, 2.0).contains(value)) {
			send(ex, 400, map("error", "rvw_value must be 0, 1 or 2"));
			return;
		}
		review.put("rvw_id", newId("R"));
		reviews.add(review);
		send(ex, 200, map("rvw_id", review.get("rvw_id")));
	}

	private static void postQuestion(HttpExchange ex, Map<String, Object> body) throws IOException {
		Object subject = body.get("que_subject");
		String hlpId = (String) body.get("hlp_id");
		String error = subject == null || subject.toString().trim().isEmpty() ? "que_subject is empty"
				: hlpId != null && !helps.containsKey(hlpId) ? "unknown hlp_id" : null;
		if (error != null) {
			send(ex, error.startsWith("unknown") ? 404 : 400, map("error", error));
			return;
		}
		if (hlpId == null) {
			hlpId = newId("H");
			helps.put(hlpId, new ArrayList<>());
		}
		Question q = new Question();
		q.id = newId("Q");
		q.subject = subject.toString();
		q.date = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss").format(LocalDateTime.now(ZoneOffset.UTC));
		helps.get(hlpId).add(q);
		questions.put(q.id, q);
		send(ex, 201, map("hlp_id", hlpId, "que_id", q.id, "que_date", q.date));
	}

	private static void getQuestions(HttpExchange ex, List<Question> asked) throws IOException {
		if (asked == null) {
			send(ex, 404, map("error", "unknown hlp_id"));
			return;
		}
		List<Object> list = new ArrayList<>();
		for (Question q : asked)
			list.add(0, map("que_id", q.id, "que_date", q.date, "que_subject", q.subject, "que_answer", q.answer));
		send(ex, 200, list);
	}

	private static void answer(HttpExchange ex, Question q, Map<String, Object> body) throws IOException {
		Object answer = body.get("que_answer");
		if (q == null || answer == null || answer.toString().isEmpty()) {
			send(ex, q == null ? 404 : 400, map("error", q == null ? "unknown question" : "que_answer is empty"));
			return;
		}
		q.answer = answer.toString();
		send(ex, 200, map("que_id", q.id, "que_answer", q.answer));
	}

	// ----- HTTP helpers

	private static String newId(String kind) {
		return kind + (++seq);
	}

	/** Pairs of key and value; a null value leaves its key out (the client reads JSON null as "null"). */
	private static Map<String, Object> map(Object... pairs) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int k = 0; k < pairs.length; k += 2)
			if (pairs[k + 1] != null)
				m.put((String) pairs[k], pairs[k + 1]);
		return m;
	}

	private static void send(HttpExchange ex, int code, Object body) throws IOException {
		byte[] out = body == null ? new byte[0] : Json.write(body).getBytes(StandardCharsets.UTF_8);
		if (body != null)
			ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(code, body == null ? -1 : out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> json(HttpExchange ex, Charset charset) throws IOException {
		return (Map<String, Object>) Json.read(new String(ex.getRequestBody().readAllBytes(), charset));
	}

	private static Map<String, List<String>> query(String raw) {
		Map<String, List<String>> q = new HashMap<>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				String[] kv = pair.split("=", 2);
				if (kv.length == 2)
					q.computeIfAbsent(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), k -> new ArrayList<>())
							.add(URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
			}
		}
		return q;
	}

	private static String first(Map<String, List<String>> query, String key) {
		List<String> values = query.get(key);
		return values == null ? null : values.get(0);
	}

	private static String text(Map<String, byte[]> parts, String name) {
		byte[] bytes = parts.get(name);
		return bytes == null ? null : new String(bytes, ISO);
	}

	/** multipart/form-data as httpmime's BROWSER_COMPATIBLE mode writes it: part name to its bytes. */
	private static Map<String, byte[]> multipart(HttpExchange ex) throws IOException {
		String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
		if (!type.startsWith("multipart/form-data") || !boundary.find())
			throw new IllegalArgumentException("multipart/form-data expected");
		byte[] body = ("\r\n" + new String(ex.getRequestBody().readAllBytes(), ISO)).getBytes(ISO);
		byte[] delimiter = ("\r\n--" + boundary.group(1)).getBytes(ISO);
		Pattern name = Pattern.compile("(?i)content-disposition:[^\r\n]*[; ]name=\"([^\"]*)\"");
		Map<String, byte[]> parts = new LinkedHashMap<>();
		int at = indexOf(body, delimiter, 0);
		while (at >= 0 && at + delimiter.length + 2 <= body.length && body[at + delimiter.length] != '-') {
			int head = at + delimiter.length;
			int start = indexOf(body, "\r\n\r\n".getBytes(ISO), head) + 4;
			int end = indexOf(body, delimiter, start);
			if (start < 4 || end < 0)
				throw new IllegalArgumentException("multipart body cut short");
			Matcher m = name.matcher(new String(body, head, start - head, ISO));
			if (m.find())
				parts.put(m.group(1), Arrays.copyOfRange(body, start, end));
			at = end;
		}
		return parts;
	}

	private static int indexOf(byte[] data, byte[] sought, int from) {
		outer:
		for (int k = from; k <= data.length - sought.length; k++) {
			for (int j = 0; j < sought.length; j++)
				if (data[k + j] != sought[j])
					continue outer;
			return k;
		}
		return -1;
	}
}
