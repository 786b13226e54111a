/*
 * Stand-in for the SDK's backend, which can't be had: a small HTTP server on a loopback port
 * (JDK com.sun.net.httpserver, plain Java, Gson) answering the requests that
 * com.quadavan.apirequests.ApiRequestBuilder builds. It checks the app id (and the owner id on
 * auth) it was started with, keeps what it is sent in memory (public fields), counts trivia grades
 * and mini-game cards, and serves campaigns, inbox, rewards, images and rich-push zips from a data
 * folder (see data/README.md). One line is printed per request.
 * Start: java com.quadavan.backend.Backend <port> <appId> <ownerId> <data folder>
 * or in-process: Backend.start(port, appId, ownerId, dataDir); port 0 picks a free one.
 */
package com.quadavan.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Backend {
	public final String appId, ownerId;
	public final File dataDir;
	public final List<JsonElement> events = new ArrayList<>(), registrations = new ArrayList<>(),
			responses = new ArrayList<>(), miniGameResponses = new ArrayList<>();
	/** userId -> field key -> latest {k, t, ...} entry. */
	public final Map<String, Map<String, JsonObject>> userInfo = new HashMap<>();
	/** campaignId|activityId -> grade label -> results with that grade. */
	public final Map<String, Map<String, Integer>> gradeCounts = new HashMap<>();
	/** campaignId|activityId|reward_id -> cards given. */
	public final Map<String, Integer> cardCounts = new HashMap<>();
	/** Push ids reported synced, and pending pushes already handed out. */
	public final Set<String> syncedPushIds = new HashSet<>(), deliveredPushIds = new HashSet<>();
	private final HttpServer server;

	private Backend(int port, String appId, String ownerId, File dataDir) throws IOException {
		this.appId = appId;
		this.ownerId = ownerId;
		this.dataDir = dataDir;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static Backend start(int port, String appId, String ownerId, File dataDir) throws IOException {
		return new Backend(port, appId, ownerId, dataDir);
	}

	public static void main(String[] args) throws IOException {
		Backend backend = start(Integer.parseInt(args[0]), args[1], args[2], new File(args[3]));
		System.out.println("backend listening on " + backend.baseUrl() + "/ for app " + args[1]);
	}

	/** The value for the preferences endPointApis and endPointEvents. */
	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
		byte[] requestBody = read(exchange.getRequestBody());
		String body = new String(requestBody, StandardCharsets.UTF_8);
		int code = 200;
		String type = "application/json; charset=utf-8";
		byte[] reply;
		try {
			if (path.startsWith("/data/")) {
				File file = new File(dataDir, path.substring(6)).getCanonicalFile();
				if (!file.getPath().startsWith(dataDir.getCanonicalPath())) {
					throw new Failure(403, "outside the data folder");
				}
				reply = serveFile(file);
				type = contentType(file.getName());
			} else if (path.equals("/auth")) {
				reply = auth(query);
			} else {
				if (!appId.equals(query.get("appId"))) {
					throw new Failure(403, "unknown app id");
				}
				reply = api(exchange.getRequestMethod() + " " + path, query, body).toString()
						.getBytes(StandardCharsets.UTF_8);
			}
		} catch (Failure f) {
			code = f.code;
			reply = ("{\"error\":\"" + f.getMessage() + "\"}").getBytes(StandardCharsets.UTF_8);
		} catch (IOException e) {
			code = 500;
			reply = ("{\"error\":\"" + e.getClass().getSimpleName() + "\"}").getBytes(StandardCharsets.UTF_8);
		} catch (RuntimeException e) {
			code = 400;
			reply = ("{\"error\":\"" + e.getClass().getSimpleName() + "\"}").getBytes(StandardCharsets.UTF_8);
		}
		System.out.println("backend: " + exchange.getRequestMethod() + " " + path + " " + code + " "
				+ (requestBody.length > 0 ? requestBody.length + " bytes in, " : "") + reply.length + " bytes out");
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, reply.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(reply);
		}
	}

	/** The hash is what NetworkUtils.verifySessionHash computes: md5 hex of session id + time + app id. */
	private byte[] auth(Map<String, String> query) throws IOException {
		if (!appId.equals(query.get("appId")) || !ownerId.equals(query.get("ownerId"))) {
			throw new Failure(403, "unknown app or owner id");
		}
		File settings = new File(dataDir, "auth.json");
		JsonObject reply = settings.isFile() ? json(settings).getAsJsonObject() : new JsonObject();
		long time = System.currentTimeMillis() / 1000;
		if (!reply.has("appStatus")) {
			reply.addProperty("appStatus", "true");
		}
		if (!reply.has("subEventName")) {
			reply.add("subEventName", new JsonObject());
		}
		if (!reply.has("data_opt")) {
			reply.addProperty("data_opt", 0);
		}
		reply.addProperty("time", time);
		reply.addProperty("hash", md5(query.getOrDefault("sessionId", "") + time + appId));
		return reply.toString().getBytes(StandardCharsets.UTF_8);
	}

	private JsonElement api(String request, Map<String, String> query, String body) throws IOException {
		JsonObject reply = new JsonObject();
		String userId = query.getOrDefault("userId", "");
		switch (request) {
		case "POST /events":
			return stored(events, JsonParser.parseString(body).getAsJsonArray());
		case "POST /register":
			JsonObject registration = new JsonObject();
			registration.addProperty("appuid", query.get("appuid"));
			registration.addProperty("eventType", query.get("eventType"));
			registration.addProperty("userId", userId);
			registrations.add(registration);
			reply.addProperty("status", "ok");
			return reply;
		case "POST /userinfo": {
			JsonArray fields = JsonParser.parseString(body).getAsJsonArray();
			Map<String, JsonObject> user = userInfo.computeIfAbsent(userId, k -> new HashMap<>());
			for (JsonElement element : fields) {
				JsonObject field = element.getAsJsonObject();
				JsonObject old = user.get(string(field, "k"));
				if (old == null || field.has("t") && (!old.has("t") || field.get("t").getAsLong() >= old.get("t").getAsLong())) {
					user.put(string(field, "k"), field);
				}
			}
			reply.addProperty("stored", fields.size());
			return reply;
		}
		case "POST /responses": {
			JsonArray items = JsonParser.parseString(body).getAsJsonArray();
			for (JsonElement item : items) {
				JsonObject result = item.isJsonObject() ? item.getAsJsonObject() : null;
				if (result != null && "11".equals(string(result, "activityType")) && !string(result, "grade").isEmpty()) {
					gradeCounts.computeIfAbsent(string(result, "campaignId") + "|" + string(result, "activityId"),
							k -> new HashMap<>()).merge(string(result, "grade"), 1, Integer::sum);
				}
			}
			return stored(responses, items);
		}
		case "POST /minigame/response":
			return miniGameResponse(JsonParser.parseString(body).getAsJsonObject());
		case "POST /pushstatus": {
			for (JsonElement status : JsonParser.parseString(body).getAsJsonArray()) {
				syncedPushIds.add(string(status.getAsJsonObject(), "messageId"));
			}
			JsonArray data = new JsonArray();
			File pending = new File(dataDir, "push/pending.json");
			for (JsonElement push : pending.isFile() ? json(pending).getAsJsonArray() : new JsonArray()) {
				String id = string(push.getAsJsonObject(), "bk");
				if (!syncedPushIds.contains(id) && deliveredPushIds.add(id)) {
					data.add(push.toString());
				}
			}
			reply.add("data", data);
			return reply;
		}
		case "GET /inbox":
			return inbox();
		case "GET /inbox/message":
			for (JsonElement message : inbox().getAsJsonObject().getAsJsonArray("notifications")) {
				if (string(message.getAsJsonObject(), "msgId").equals(query.get("msgId"))) {
					return message;
				}
			}
			// A message published after the inbox was fetched, e.g. one a push names.
			File single = new File(dataDir, "inbox-message.json");
			if (single.isFile() && string(json(single).getAsJsonObject(), "msgId").equals(query.get("msgId"))) {
				return withCampaigns(json(single));
			}
			throw new Failure(404, "no such message");
		case "GET /rewards": {
			JsonArray data = new JsonArray();
			File file = new File(dataDir, "rewards.json");
			for (JsonElement reward : file.isFile() ? json(file).getAsJsonArray() : new JsonArray()) {
				JsonObject r = reward.getAsJsonObject();
				boolean match = !query.containsKey("rewardId") || query.get("rewardId").equals(string(r, "rewardId"));
				for (String key : new String[] {"profileUid", "type", "pageType", "pageUid"}) {
					match &= !query.containsKey(key) || !r.has(key) || query.get(key).equals(string(r, key));
				}
				if (match) {
					data.add(r);
				}
			}
			reply.add("data", data);
			return reply;
		}
		case "GET /config": {
			String key = query.get("campaignId") + "|" + query.get("activityId");
			JsonObject activity = findActivity(query.get("activityType"), query.get("campaignId"), query.get("activityId"));
			JsonElement grades = find(activity, "grades"), sectors = find(activity, "sectors");
			JsonObject data = new JsonObject();
			if (grades != null && grades.isJsonObject()) {
				JsonObject counted = grades.deepCopy().getAsJsonObject();
				Map<String, Integer> counts = gradeCounts.getOrDefault(key, new HashMap<>());
				for (String label : counted.keySet()) {
					counted.getAsJsonObject(label).addProperty("count", counts.getOrDefault(label, 0));
				}
				data.add("grades", counted);
			}
			if (sectors != null && sectors.isJsonArray()) {
				JsonArray counted = sectors.deepCopy().getAsJsonArray();
				for (JsonElement sector : counted) {
					sector.getAsJsonObject().addProperty("card_count",
							cardCounts.getOrDefault(key + "|" + string(sector.getAsJsonObject(), "reward_id"), 0));
				}
				data.add("sectors", counted);
			}
			reply.add("data", data);
			return reply;
		}
		default:
			throw new Failure(404, "no such request");
		}
	}

	/** A card is given while fewer than the sector's card_limit (when above 0) have been given. */
	private JsonElement miniGameResponse(JsonObject params) throws IOException {
		miniGameResponses.add(params);
		String campaignId = string(find(params, "campaignId")), activityId = string(find(params, "activityId"));
		String rewardId = string(find(params, "reward_id"));
		if (rewardId.isEmpty()) {
			rewardId = string(find(params, "rewardId"));
		}
		JsonObject activity = findActivity("13", campaignId, activityId);
		int limit = 0;
		JsonElement sectors = find(activity, "sectors");
		for (JsonElement sector : sectors != null && sectors.isJsonArray() ? sectors.getAsJsonArray() : new JsonArray()) {
			if (rewardId.equals(string(sector.getAsJsonObject(), "reward_id"))) {
				limit = sector.getAsJsonObject().has("card_limit") ? sector.getAsJsonObject().get("card_limit").getAsInt() : 0;
			}
		}
		String key = campaignId + "|" + activityId + "|" + rewardId;
		boolean reached = limit > 0 && cardCounts.getOrDefault(key, 0) >= limit;
		if (!reached) {
			cardCounts.merge(key, 1, Integer::sum);
		}
		JsonObject reply = new JsonObject();
		reply.addProperty("limitReached", reached);
		if (reached) {
			JsonElement text = find(activity, "cardsLimitReached");
			reply.addProperty("cardsLimitReached", text != null ? string(text) : "All " + limit + " cards are gone");
		}
		return reply;
	}

	private JsonObject stored(List<JsonElement> store, JsonArray items) {
		items.forEach(store::add);
		JsonObject reply = new JsonObject();
		reply.addProperty("stored", items.size());
		return reply;
	}

	private JsonElement inbox() throws IOException {
		File file = new File(dataDir, "inbox.json");
		if (!file.isFile()) {
			throw new Failure(404, "no inbox.json in the data folder");
		}
		JsonObject inbox = json(file).getAsJsonObject();
		for (String list : new String[] {"notifications", "rewards"}) {
			for (JsonElement message : inbox.has(list) ? inbox.getAsJsonArray(list) : new JsonArray()) {
				withCampaigns(message);
			}
		}
		return inbox;
	}

	/** Each activity of the message that names a campaignFile (under data/) gets that file's activityType and data. */
	private JsonElement withCampaigns(JsonElement message) throws IOException {
		JsonElement activities = find(find(message, "bk"), "activity");
		for (JsonElement activity : activities != null && activities.isJsonArray() ? activities.getAsJsonArray() : new JsonArray()) {
			JsonElement campaignFile = activity.getAsJsonObject().remove("campaignFile");
			if (campaignFile != null) {
				JsonObject campaign = json(new File(dataDir, campaignFile.getAsString())).getAsJsonObject();
				activity.getAsJsonObject().add("activityType", campaign.get("activityType"));
				activity.getAsJsonObject().add("data", campaign.get("data"));
			}
		}
		return message;
	}

	/**
	 * The activity of the inbox message whose campaign and activity ids match, else the first
	 * campaign file of data/activities with that activityType.
	 */
	private JsonObject findActivity(String activityType, String campaignId, String activityId) throws IOException {
		File inboxFile = new File(dataDir, "inbox.json");
		if (inboxFile.isFile()) {
			JsonElement notifications = inbox().getAsJsonObject().get("notifications");
			for (JsonElement message : notifications != null ? notifications.getAsJsonArray() : new JsonArray()) {
				JsonElement bk = find(message, "bk");
				JsonElement activities = find(bk, "activity");
				if (bk != null && activities != null && activities.isJsonArray()
						&& string(find(bk, "campaignId")).equals(campaignId)) {
					for (JsonElement activity : activities.getAsJsonArray()) {
						if (activity.isJsonObject() && string(activity.getAsJsonObject(), "id").equals(activityId)) {
							return activity.getAsJsonObject();
						}
					}
				}
			}
		}
		File[] files = new File(dataDir, "activities").listFiles((dir, name) -> name.endsWith(".json"));
		for (File file : files != null ? files : new File[0]) {
			JsonElement campaign = JsonParser.parseString(text(file));
			if (campaign.isJsonObject() && string(campaign.getAsJsonObject(), "activityType").equals(activityType)) {
				return campaign.getAsJsonObject();
			}
		}
		throw new Failure(404, "no activity of type " + activityType + " for campaign " + campaignId);
	}

	/** A zip that is not in the data folder is made from the folder of the same name (entries <name>/...). */
	private byte[] serveFile(File file) throws IOException {
		String name = file.getName();
		if (file.isFile()) {
			return name.matches(".*\\.(json|txt|html|js|css)") ? text(file).getBytes(StandardCharsets.UTF_8)
					: Files.readAllBytes(file.toPath());
		}
		File folder = new File(file.getParentFile(), name.replaceAll("\\.zip$", ""));
		if (!name.endsWith(".zip") || !folder.isDirectory()) {
			throw new Failure(404, "no such file");
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			addToZip(zip, folder, folder.getName() + "/");
		}
		return bytes.toByteArray();
	}

	private void addToZip(ZipOutputStream zip, File folder, String prefix) throws IOException {
		File[] children = folder.listFiles();
		for (File child : children != null ? children : new File[0]) {
			if (child.isDirectory()) {
				addToZip(zip, child, prefix + child.getName() + "/");
			} else {
				zip.putNextEntry(new ZipEntry(prefix + child.getName()));
				zip.write(Files.readAllBytes(child.toPath()));
				zip.closeEntry();
			}
		}
	}

	/** Text of a data file, with {{base}} replaced by this server's address. */
	private String text(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replace("{{base}}", baseUrl());
	}

	private JsonElement json(File file) throws IOException {
		return JsonParser.parseString(text(file));
	}

	/** Depth-first search for the first value under key. */
	private static JsonElement find(JsonElement element, String key) {
		if (element == null) {
			return null;
		}
		if (element.isJsonObject()) {
			if (element.getAsJsonObject().has(key)) {
				return element.getAsJsonObject().get(key);
			}
			for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
				JsonElement found = find(entry.getValue(), key);
				if (found != null) {
					return found;
				}
			}
		} else if (element.isJsonArray()) {
			for (JsonElement child : element.getAsJsonArray()) {
				JsonElement found = find(child, key);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static String string(JsonObject object, String key) {
		return string(object.get(key));
	}

	private static String string(JsonElement element) {
		return element == null || element.isJsonNull() ? "" : element.isJsonPrimitive() ? element.getAsString() : element.toString();
	}

	private static String contentType(String name) {
		if (name.endsWith(".json")) return "application/json; charset=utf-8";
		if (name.endsWith(".html")) return "text/html; charset=utf-8";
		if (name.endsWith(".js")) return "application/javascript; charset=utf-8";
		if (name.endsWith(".png")) return "image/png";
		if (name.endsWith(".gif")) return "image/gif";
		if (name.endsWith(".jpg") || name.endsWith(".jpeg")) return "image/jpeg";
		if (name.endsWith(".mp4")) return "video/mp4";
		if (name.endsWith(".zip")) return "application/zip";
		return "text/plain; charset=utf-8";
	}

	private static Map<String, String> parseQuery(String rawQuery) throws IOException {
		Map<String, String> query = new HashMap<>();
		for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
			int eq = pair.indexOf('=');
			query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
					eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return query;
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static String md5(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b & 0xFF));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static class Failure extends RuntimeException {
		final int code;

		Failure(int code, String message) {
			super(message);
			this.code = code;
		}
	}
}
