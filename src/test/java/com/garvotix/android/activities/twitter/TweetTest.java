/*
 * Drives the Tweet activity under Robolectric against the local TwitterServer, which is obtained
 * first in both tests. One test signs in through the OAuth page the WebView loads, returns to the
 * activity through that page's callback link and posts the message. The other starts from a stored
 * token the server never issued and expects the failure toast.
 */
package com.garvotix.android.activities.twitter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.garvotix.android.R;
import com.garvotix.android.TestServer;
import com.garvotix.android.misc.MyConstants;
import com.garvotix.stubs.TwitterServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TweetTest {

	private static final String MESSAGE = "Apple juice http://127.0.0.1/web?ean=1";

	@Test
	public void signInByOAuthThenTweet() throws Exception {
		TwitterServer twitter = TestServer.twitter();
		ActivityController<Tweet> controller = Robolectric.buildActivity(Tweet.class,
				new Intent().putExtra("TWEET_MESSAGE", MESSAGE)).setup();
		Tweet tweet = controller.get();
		tweet.findViewById(R.id.twitter_organizer_login).performClick();

		// the user signs in on the page the WebView shows and follows its link back
		WebView page = (WebView) ((ViewGroup) tweet.findViewById(android.R.id.content)).getChildAt(0);
		// Reads the whole page the WebView last loaded in one token: the \A delimiter matches only
		// at the start of the input, so next() returns everything.
		String html = new Scanner(new URL(shadowOf(page).getLastLoadedUrl()).openStream()).useDelimiter("\\A").next();
		// The first href on the page is the authorize page's callback link, which carries
		// oauth_token and oauth_verifier.
		Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(html);
		assertTrue(link.find());
		// Delivering the callback as a new VIEW intent acts as the browser's redirect. The asserts
		// below expect sign-in to have finished on this intent, which shows as the success toast,
		// a stored oauth_token and a visible tweet button.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link.group(1))));
		assertEquals(tweet.getString(R.string.login_success), ShadowToast.getTextOfLatestToast());
		assertTrue(tweet.getSharedPreferences(MyConstants.TWITTER_PREFERENCE_NAME, Context.MODE_PRIVATE).contains("oauth_token"));
		assertEquals(View.VISIBLE, tweet.findViewById(R.id.twitter_organizer_tweet).getVisibility());

		tweet.findViewById(R.id.twitter_organizer_tweet).performClick();
		assertEquals(tweet.getString(R.string.twitter_tweet_success), ShadowToast.getTextOfLatestToast());
		// getPosted returns a copy, and the newest post is its last entry.
		assertEquals(MESSAGE, twitter.getPosted().get(twitter.getPosted().size() - 1));
	}

	@Test
	public void aRefusedTweetShowsItsToast() throws Exception {
		TestServer.twitter();
		// TwitterServer keeps only the access tokens it issued, so this token sends the status
		// update to its 401 branch.
		RuntimeEnvironment.getApplication().getSharedPreferences(MyConstants.TWITTER_PREFERENCE_NAME, Context.MODE_PRIVATE)
				.edit().putString("oauth_token", "revoked").putString("oauth_token_secret", "x").commit();
		Tweet tweet = Robolectric.buildActivity(Tweet.class, new Intent().putExtra("TWEET_MESSAGE", MESSAGE)).setup().get();
		tweet.findViewById(R.id.twitter_organizer_login).performClick();
		tweet.findViewById(R.id.twitter_organizer_tweet).performClick();
		// Runs the tasks queued on the main looper so that a toast posted from there is shown
		// before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(tweet.getString(R.string.twitter_tweet_failed), ShadowToast.getTextOfLatestToast());
	}
}
