/*
 * Replacement for the app's own web API server (the URLs of GarvotixWebService), run on this
 * machine. It answers from a small data file (stubs/data.json, or the JSON a test hands in);
 * "{base}" in its strings becomes the server's own URL, so that images and links point here.
 */
package com.garvotix.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class WebApiServer {

	private final HttpServer server;
	private final JsonObject data;
	private final String base;

	public WebApiServer(String dataJson) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		data = JsonParser.parseString(dataJson.replace("{base}", base)).getAsJsonObject();
		server.createContext("/", this::handle);
		server.start();
	}

	/** Starts the server on the data file stubs/data.json. */
	public static WebApiServer startWithDataFile() throws IOException {
		return new WebApiServer(new String(Files.readAllBytes(new File("stubs/data.json").toPath()),
				StandardCharsets.UTF_8));
	}

	public String getBaseUrl() {
		return base;
	}

	public void stop() {
		server.stop(0);
	}

	private static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> q = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw != null)
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		return q;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring(1);
		Map<String, String> q = query(exchange);
		byte[] body;
		String type = "application/json; charset=utf-8";
		int status = 200;
		if (path.startsWith("img/")) {
			body = Files.readAllBytes(new File("stubs/placeholder.png").toPath());
			type = "image/png";
		} else {
			JsonElement answer;
			synchronized (this) {
				answer = answer(path, q);
			}
			if (answer == null) {
				status = 404;
				answer = new JsonObject();
			}
			body = new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8);
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private JsonElement answer(String path, Map<String, String> q) {
		if (path.equals("news"))
			return news();
		return null;
	}

	private static JsonArray array(JsonObject o, String name) {
		return o.has(name) ? o.getAsJsonArray(name) : new JsonArray();
	}

	/** AdJSONWrapper: the version entry first, then the news items */
	private JsonObject news() {
		JsonArray ads = new JsonArray();
		if (data.has("version"))
			ads.add(data.get("version"));
		ads.addAll(array(data, "news"));
		JsonObject res = new JsonObject();
		res.add("listAds", ads);
		res.addProperty("itemCount", ads.size());
		return res;
	}
}
