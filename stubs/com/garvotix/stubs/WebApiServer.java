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

	private final java.util.LinkedList<String> lookups = new java.util.LinkedList<String>();
	private final Map<String, Integer> hits = new HashMap<String, Integer>();

	private JsonElement answer(String path, Map<String, String> q) {
		if (path.equals("news"))
			return news();
		if (path.equals("search"))
			return search(q.get("keyword"), number(q, "page", 1), number(q, "count", 30));
		if (path.equals("online"))
			return product(q.get("ean"), number(q, "page", 1), number(q, "count", 30), null, false);
		if (path.equals("product"))
			return product(q.get("ean"), number(q, "page", 1), number(q, "count", 30), q, true);
		if (path.equals("live"))
			return live(number(q, "count", 150));
		if (path.equals("review"))
			return review(q.get("ean"));
		if (path.equals("categoryad"))
			return ads("category", q.get("category"));
		if (path.equals("area"))
			return area(q.get("interest"), number(q, "lat6", 0), number(q, "long6", 0), q.get("keyword"));
		if (path.equals("inventory"))
			return inventory(q.get("storeId"), q.get("keyword"));
		if (path.equals("areaad"))
			return ads("area", q.get("interest"));
		if (path.equals("recommend"))
			return recommend(q.get("category"), number(q, "count", 30));
		return null;
	}

	private static int number(Map<String, String> q, String name, int otherwise) {
		try {
			return Integer.parseInt(q.get(name));
		} catch (NumberFormatException e) {
			return otherwise;
		}
	}

	private static JsonArray array(JsonObject o, String name) {
		return o.has(name) ? o.getAsJsonArray(name) : new JsonArray();
	}

	private static String text(JsonObject o, String name) {
		return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : "";
	}

	private static double real(JsonObject o, String name) {
		return o.has(name) ? o.get(name).getAsDouble() : 0;
	}

	private JsonObject productOf(String ean) {
		for (JsonElement p : array(data, "products"))
			if (text(p.getAsJsonObject(), "ean").equals(ean))
				return p.getAsJsonObject();
		return null;
	}

	/** the product's basic fields: ean, name and images */
	private static JsonObject basic(JsonObject product) {
		JsonObject b = new JsonObject();
		for (String key : new String[] { "ean", "name", "imgSmallUrl", "imgMediumUrl" })
			if (product.has(key))
				b.add(key, product.get(key));
		return b;
	}

	/** the offers of a product, each with the product's basic fields, lowest price first */
	private static java.util.List<JsonObject> offers(JsonObject product) {
		java.util.List<JsonObject> res = new java.util.ArrayList<JsonObject>();
		for (JsonElement e : array(product, "online")) {
			JsonObject offer = basic(product);
			offer.addProperty("description", "");
			for (Map.Entry<String, JsonElement> f : e.getAsJsonObject().entrySet())
				offer.add(f.getKey(), f.getValue());
			res.add(offer);
		}
		res.sort((a, b) -> Double.compare(real(a, "price"), real(b, "price")));
		return res;
	}

	private static double average(JsonObject product) {
		JsonArray reviews = array(product, "reviews");
		double sum = 0;
		for (JsonElement r : reviews)
			sum += real(r.getAsJsonObject(), "score");
		return reviews.size() == 0 ? 0 : sum / reviews.size();
	}

	/** pages of count items; page 1 is the first */
	private static JsonArray page(java.util.List<JsonObject> items, int page, int count) {
		JsonArray res = new JsonArray();
		for (int i = Math.max(0, (page - 1) * count); i < Math.min(items.size(), page * count); i++)
			res.add(items.get(i));
		return res;
	}

	private static JsonObject online(java.util.List<JsonObject> items, int page, int count) {
		JsonObject res = new JsonObject();
		JsonArray onlineItems = page(items, page, count);
		res.add("onlineItems", onlineItems);
		res.addProperty("numberOnlineItemsReturned", onlineItems.size());
		res.addProperty("totalOnlinePages", (items.size() + count - 1) / Math.max(1, count));
		res.addProperty("currentOnlinePage", page);
		return res;
	}

	/** products whose name holds the keyword, with their lowest price and review average */
	private JsonObject search(String keyword, int page, int count) {
		java.util.List<JsonObject> found = new java.util.ArrayList<JsonObject>();
		String k = keyword == null ? "" : keyword.toLowerCase();
		for (JsonElement e : array(data, "products")) {
			JsonObject p = e.getAsJsonObject();
			if (!k.isEmpty() && text(p, "name").toLowerCase().contains(k)) {
				JsonObject item = basic(p);
				java.util.List<JsonObject> offers = offers(p);
				item.addProperty("price", offers.isEmpty() ? -1 : (int) real(offers.get(0), "price"));
				item.addProperty("score", average(p));
				found.add(item);
			}
		}
		return online(found, page, count);
	}

	/**
	 * A product and its offers by page; with record, the lookup counts as a hit, goes to the live
	 * feed, and the stores near the given point that stock it come along, lowest price first.
	 */
	private JsonObject product(String ean, int page, int count, Map<String, String> q, boolean record) {
		JsonObject p = productOf(ean);
		if (p == null)
			return new JsonObject();
		JsonObject res = online(offers(p), page, count);
		JsonObject standard = basic(p);
		if (record) {
			hits.merge(ean, 1, Integer::sum);
			lookups.remove(ean);
			lookups.addFirst(ean);
			java.util.List<JsonObject> locals = new java.util.ArrayList<JsonObject>();
			for (JsonObject store : storesNear(number(q, "lat6", 0), number(q, "long6", 0), "store"))
				for (JsonElement stock : array(store, "inventory"))
					if (text(stock.getAsJsonObject(), "ean").equals(ean))
						locals.add(row(store, stock.getAsJsonObject()));
			locals.sort((a, b) -> Double.compare(real(a, "price"), real(b, "price")));
			for (Map.Entry<String, JsonElement> f : local(locals).entrySet())
				res.add(f.getKey(), f.getValue());
		}
		standard.addProperty("hits", hits.getOrDefault(ean, 0));
		for (String key : new String[] { "yahooCategoryId", "rakutenCategoryId", "info" })
			if (p.has(key))
				standard.add(key, p.get(key));
		res.add("standardItem", standard);
		return res;
	}

	/** ReviewJSONWrapper: the reviews of a product and their average */
	private JsonObject review(String ean) {
		JsonObject p = productOf(ean);
		JsonArray reviews = p == null ? new JsonArray() : array(p, "reviews");
		JsonObject res = new JsonObject();
		res.add("reviewItems", reviews);
		res.addProperty("numberReviewsReturned", reviews.size());
		res.addProperty("average", p == null ? 0 : average(p));
		return res;
	}

	/** AdJSONWrapper: the ads of data's "ads" group for the key */
	private JsonObject ads(String group, String key) {
		JsonObject groups = data.has("ads") ? data.getAsJsonObject("ads") : new JsonObject();
		JsonObject byKey = groups.has(group) ? groups.getAsJsonObject(group) : new JsonObject();
		JsonArray ads = key != null && byKey.has(key) ? byKey.getAsJsonArray(key) : new JsonArray();
		JsonObject res = new JsonObject();
		res.add("listAds", ads);
		res.addProperty("itemCount", ads.size());
		return res;
	}

	/** the cheapest offer of each product with an offer in the category */
	private JsonObject recommend(String category, int count) {
		java.util.List<JsonObject> items = new java.util.ArrayList<JsonObject>();
		for (JsonElement e : array(data, "products")) {
			java.util.List<JsonObject> offers = offers(e.getAsJsonObject());
			for (JsonObject offer : offers)
				if (text(offer, "categoryId").equals(category)) {
					items.add(offers.get(0));
					break;
				}
		}
		return online(items, 1, count);
	}

	/** the products most recently looked up, newest first */
	private JsonObject live(int count) {
		JsonArray live = new JsonArray();
		for (String ean : lookups)
			if (live.size() < count)
				live.add(basic(productOf(ean)));
		JsonObject res = new JsonObject();
		res.add("live", live);
		res.addProperty("numberLiveItemsReturned", live.size());
		return res;
	}

	/** stores of the genre within its search radius (degrees) of the point */
	private java.util.List<JsonObject> storesNear(int lat6, int long6, String genre) {
		double radius = genre.equals("food") ? 0.01 : 0.05;
		java.util.List<JsonObject> res = new java.util.ArrayList<JsonObject>();
		for (JsonElement e : array(data, "stores")) {
			JsonObject s = e.getAsJsonObject();
			double dLat = (real(s, "lat6") - lat6) / 1E6, dLong = (real(s, "long6") - long6) / 1E6;
			if (text(s, "storeGenre").equals(genre) && Math.sqrt(dLat * dLat + dLong * dLong) <= radius)
				res.add(s);
		}
		return res;
	}

	private static boolean matches(String name, String keyword) {
		return keyword == null || keyword.isEmpty() || name.toLowerCase().contains(keyword.toLowerCase());
	}

	/** a store's row, or with a product, the product's row in that store at its price there */
	private JsonObject row(JsonObject store, JsonObject stock) {
		JsonObject row = stock == null ? new JsonObject() : basic(productOf(text(stock, "ean")));
		for (Map.Entry<String, JsonElement> f : store.entrySet())
			if (!f.getKey().equals("inventory"))
				row.add(f.getKey(), f.getValue());
		if (stock != null)
			row.add("price", stock.get("price"));
		return row;
	}

	/** the products in the store's inventory whose name holds the keyword */
	private java.util.List<JsonObject> products(JsonObject store, String keyword) {
		java.util.List<JsonObject> res = new java.util.ArrayList<JsonObject>();
		for (JsonElement e : array(store, "inventory")) {
			JsonObject stock = e.getAsJsonObject();
			if (productOf(text(stock, "ean")) != null && matches(text(productOf(text(stock, "ean")), "name"), keyword))
				res.add(row(store, stock));
		}
		return res;
	}

	private static JsonObject local(java.util.List<JsonObject> rows) {
		JsonArray localItems = new JsonArray();
		rows.forEach(localItems::add);
		JsonObject res = new JsonObject();
		res.add("localItems", localItems);
		res.addProperty("numberLocalItemsReturned", localItems.size());
		return res;
	}

	/**
	 * Food or stores within the search radius of the point, with their distance in km; with a
	 * keyword, the stores whose name holds it and the products in the stores' inventories that do.
	 */
	private JsonObject area(String interest, int lat6, int long6, String keyword) {
		java.util.List<JsonObject> rows = new java.util.ArrayList<JsonObject>();
		for (JsonObject store : storesNear(lat6, long6, interest == null ? "" : interest)) {
			if (matches(text(store, "storeName"), keyword))
				rows.add(row(store, null));
			if (keyword != null && !keyword.isEmpty())
				rows.addAll(products(store, keyword));
		}
		for (JsonObject row : rows) {
			double dLat = Math.toRadians((real(row, "lat6") - lat6) / 1E6), dLong = Math.toRadians((real(row, "long6") - long6) / 1E6);
			double a = Math.pow(Math.sin(dLat / 2), 2) + Math.pow(Math.sin(dLong / 2), 2)
					* Math.cos(Math.toRadians(lat6 / 1E6)) * Math.cos(Math.toRadians(real(row, "lat6") / 1E6));
			row.addProperty("distance", 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)));
		}
		return local(rows);
	}

	/** the products of one store's inventory, those holding the keyword when one is given */
	private JsonObject inventory(String storeId, String keyword) {
		for (JsonElement e : array(data, "stores"))
			if (text(e.getAsJsonObject(), "storeId").equals(storeId))
				return local(products(e.getAsJsonObject(), keyword));
		return local(new java.util.ArrayList<JsonObject>());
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
