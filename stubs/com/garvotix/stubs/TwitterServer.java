/*
 * Stand-in for Twitter's API server, run on this machine: the OAuth 1.0a token steps and the
 * status update that twitter4j calls, at the URLs its system properties point to (set by
 * pointTwitter4jHere). Tokens are its own random strings; signatures are not checked. It keeps the
 * texts posted with a valid access token.
 */
package com.garvotix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class TwitterServer {

	private final HttpServer server;
	private final String base;
	/** request token -> verifier given on sign-in */
	private final Map<String, String> verifiers = new HashMap<String, String>();
	/** access token -> secret */
	private final Map<String, String> accessTokens = new HashMap<String, String>();
	private final List<String> posted = new ArrayList<String>();

	public TwitterServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		server.createContext("/", this::handle);
		server.start();
	}

	/** Sets twitter4j's URL properties to this server; call before twitter4j is first used. */
	public void pointTwitter4jHere() {
		System.setProperty("twitter4j.oauth.requestTokenURL", base + "oauth/request_token");
		System.setProperty("twitter4j.oauth.authorizationURL", base + "oauth/authorize");
		System.setProperty("twitter4j.oauth.authenticationURL", base + "oauth/authenticate");
		System.setProperty("twitter4j.oauth.accessTokenURL", base + "oauth/access_token");
		System.setProperty("twitter4j.restBaseURL", base);
	}

	public synchronized List<String> getPosted() {
		return new ArrayList<String>(posted);
	}

	public void stop() {
		server.stop(0);
	}

	private static Map<String, String> params(String s, String separator) {
		Map<String, String> res = new HashMap<String, String>();
		if (s != null)
			for (String pair : s.split(separator)) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					res.put(pair.substring(0, eq).trim(), URLDecoder.decode(
							pair.substring(eq + 1).trim().replace("\"", ""), StandardCharsets.UTF_8));
			}
		return res;
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		Map<String, String> oauth = params(auth == null ? null : auth.replaceFirst("^OAuth ", ""), ",");
		Map<String, String> form = params(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), "&");
		form.putAll(params(exchange.getRequestURI().getRawQuery(), "&"));
		oauth.putAll(form);
		int status = 200;
		String type = "text/plain";
		String body;
		if (path.equals("/oauth/request_token")) {
			String token = UUID.randomUUID().toString();
			verifiers.put(token, UUID.randomUUID().toString());
			body = "oauth_token=" + token + "&oauth_token_secret=" + UUID.randomUUID() + "&oauth_callback_confirmed=true";
		} else if (path.equals("/oauth/authenticate") || path.equals("/oauth/authorize")) {
			String token = form.get("oauth_token");
			type = "text/html";
			// This authorize page asks for no sign-in and links to a fixed x-oauthflow-twitter
			// callback whatever callback the client sent. Twitter instead has the user sign in and
			// then redirects to the client's oauth_callback.
			body = "<html><body><a href=\"x-oauthflow-twitter://callback?oauth_token=" + token + "&oauth_verifier="
					+ verifiers.get(token) + "\">Authorize</a></body></html>";
		} else if (path.equals("/oauth/access_token") && oauth.get("oauth_verifier") != null
				&& oauth.get("oauth_verifier").equals(verifiers.get(oauth.get("oauth_token")))) {
			verifiers.remove(oauth.get("oauth_token"));
			String token = "1-" + UUID.randomUUID(), secret = UUID.randomUUID().toString();
			accessTokens.put(token, secret);
			body = "oauth_token=" + token + "&oauth_token_secret=" + secret + "&user_id=1&screen_name=shopper";
		} else if (path.equals("/statuses/update.json") && accessTokens.containsKey(oauth.get("oauth_token"))) {
			posted.add(form.get("status"));
			type = "application/json";
			// The reply sets id to the running count of posts and gives a fixed created_at and
			// user. Twitter instead returns the tweet's own id and time and the poster's account.
			body = "{\"id\":" + posted.size() + ",\"text\":\"" + form.get("status").replace("\\", "\\\\").replace("\"", "\\\"")
					+ "\",\"created_at\":\"Wed Dec 16 12:00:00 +0000 2026\",\"user\":{\"id\":1,\"screen_name\":\"shopper\"}}";
		} else {
			status = 401;
			type = "application/json";
			body = "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}";
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
