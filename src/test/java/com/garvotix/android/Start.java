/*
 * Manual test that runs the app's home screen against local stub servers. It starts the web API
 * stub, points garvotix.server at it so that GarvotixWebService builds its URLs, and starts the
 * Twitter stub. It then waits for the news list to fill and lets pending work settle. Finally it
 * lays the window out at 720 by 1280, prints every shown text and saves a PNG of the screen.
 */
package com.garvotix.android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.garvotix.android.activities.welcome.NewsMain;
import com.garvotix.stubs.WebApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: runs the stubs/ servers on free ports of this machine, launches the home screen under
 * Robolectric, prints the texts on the screen and saves its picture to target/start.png. Left out
 * of the default test run: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Start {

	@Test
	public void start() throws Exception {
		WebApiServer server = WebApiServer.startWithDataFile();
		// Must be set before the activity starts, because every URL reads the property when it is
		// built.
		System.setProperty("garvotix.server", server.getBaseUrl());
		System.out.println("web API server: " + server.getBaseUrl());
		TestServer.twitter();

		Activity activity = Robolectric.buildActivity(NewsMain.class).setup().get();
		final ListView list = activity.findViewById(R.id.news_listview);
		// Waits until the list has at least one row, meaning the news response arrived and was
		// bound.
		TestServer.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		// Thirty rounds of idling with 50 ms sleeps, about 1.5 seconds in all, give later
		// callbacks such as image loads time to finish.
		for (int i = 0; i < 30; i++) {
			TestServer.idleUntil(() -> true);
			Thread.sleep(50);
		}

		View root = activity.getWindow().getDecorView();
		// EXACTLY specs force the 720 by 1280 size whatever size the views ask for.
		root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 720, 1280);
		System.out.println("--- screen ---");
		printTexts(root);
		Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and the target directory must already
		// exist.
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("--- picture: target/start.png ---");
		server.stop();
	}

	private static void printTexts(View v) {
		// Views that are not shown are skipped along with all their children, and empty texts are
		// not printed.
		if (!v.isShown())
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println(((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				printTexts(((ViewGroup) v).getChildAt(i));
	}
}
