package com.garvotix.android;

import android.os.Looper;

import com.garvotix.stubs.TwitterServer;
import com.garvotix.stubs.WebApiServer;

import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the stubs/ web API server on the given data and points the app at it; idles the main
 * looper until an answer shows.
 */
public class TestServer {

	public static WebApiServer start(String dataJson) throws Exception {
		WebApiServer server = new WebApiServer(dataJson);
		System.setProperty("garvotix.server", server.getBaseUrl());
		return server;
	}

	private static TwitterServer twitter;

	/** The Twitter stand-in, one for the whole run, since twitter4j reads its URLs once. */
	public static synchronized TwitterServer twitter() throws Exception {
		if (twitter == null) {
			twitter = new TwitterServer();
			twitter.pointTwitter4jHere();
		}
		return twitter;
	}

	/** Idles the main looper until the condition holds or 10 s pass; returns the condition. */
	public static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
		return idleUntil(condition, 10000);
	}

	public static boolean idleUntil(BooleanSupplier condition, long millis) throws InterruptedException {
		long deadline = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return true;
			Thread.sleep(20);
		}
		return condition.getAsBoolean();
	}
}
