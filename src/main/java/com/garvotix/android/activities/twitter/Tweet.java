/*
 * Posts the message passed in the launching intent to Twitter, logging in first over OAuth.
 * onCreate sets the consumer key and wires the buttons; login either reuses a token pair saved in
 * private preferences or starts the request-token flow, showing the authentication page in a
 * WebView that replaces the layout. The callback intent carries a verifier that authoriseNewUser
 * trades, with the request token kept in mReqToken, for an access token, which is saved before the
 * normal layout and tweet button come back. mReqToken must therefore be set by loginNewUser before
 * the callback is handled.
 */
package com.garvotix.android.activities.twitter;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.garvotix.android.R;
import com.garvotix.android.activities.product.DashboardHelper;
import com.garvotix.android.misc.MyConstants;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class Tweet extends Activity {

	private Twitter mTwitter;
	private RequestToken mReqToken;

	private SharedPreferences mPrefs;
	private String tweet;
	private RelativeLayout mLoginButton;
	private RelativeLayout mTweetButton; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.twitter_organizer);

		Intent i = getIntent();
		// Read here but used only when tweetMessage posts it.
		tweet = i.getStringExtra(DashboardHelper.TWEET_MESSAGE);

		mPrefs = getSharedPreferences(MyConstants.TWITTER_PREFERENCE_NAME,
				MODE_PRIVATE);

		mTwitter = new TwitterFactory().getInstance();
		mTwitter.setOAuthConsumer(MyConstants.TWITTER_CONSUMER_KEY,
				MyConstants.TWITTER_CONSUMER_SECRET);

		setView();
	}

	void setView() {
		mLoginButton = (RelativeLayout) findViewById(R.id.twitter_organizer_login);
		mLoginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The key is written only by saveAccessToken, together with the secret, so its
				// presence means a full pair was stored.
				if (mPrefs.contains("oauth_token")) {

					loginAuthorisedUser();

				} else {

					loginNewUser();

				}
			}
		});

		mTweetButton  = (RelativeLayout ) findViewById(R.id.twitter_organizer_tweet); 
		mTweetButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				tweetMessage();

			}
		});

		Button cancel = (Button) findViewById(R.id.twitter_organizer_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}

	@Override
	protected void onNewIntent(Intent intent) {

		super.onNewIntent(intent);
		dealWithTwitterResponse(intent);
	}

	private void loginNewUser() {
		try {
			// This callback string must match the prefix dealWithTwitterResponse checks, or the
			// returning intent is ignored.
			mReqToken = mTwitter
					.getOAuthRequestToken("x-oauthflow-twitter://callback");

			// show the authentication page in a WebView so the user can
			// authorise the app; the callback returns via onNewIntent

			WebView twitterSite = new WebView(Tweet.this);

			// Gives the WebView focus on press and release; returning false lets the WebView still
			// handle the touch itself.
			twitterSite.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_UP:
						if (!v.hasFocus()) {
							v.requestFocus();
						}
						break;
					}

					return false;
				}
			});

			twitterSite.loadUrl(mReqToken.getAuthenticationURL());

			// This drops the organizer layout, so the login and tweet buttons are off screen until
			// authoriseNewUser inflates it again.
			setContentView(twitterSite);

		} catch (TwitterException e) {
			Toast.makeText(this, getText(R.string.login_error),Toast.LENGTH_LONG).show();
		}
	}

	private void loginAuthorisedUser() {
		String token = mPrefs.getString("oauth_token", null);
		String secret = mPrefs.getString("oauth_token_secret",
				null);

		// Create the twitter access token from the credentials we got
		// previously
		AccessToken at = new AccessToken(token, secret);

		// No request is made here, so the success toast is shown without checking the stored pair;
		// it is first used by updateStatus.
		mTwitter.setOAuthAccessToken(at);


		Toast.makeText(this, getText(R.string.login_success),
                Toast.LENGTH_SHORT).show();

		enableTweetButton();
	}

	private void dealWithTwitterResponse(Intent intent) {
		Uri uri = intent.getData();
		String oauthVerifier = null;

		// Intents without data or with another scheme fall through and change nothing.
		if (uri != null
				&& uri.toString().startsWith("x-oauthflow-twitter://callback")) {

			// oAuth verifier
			oauthVerifier = uri.getQueryParameter("oauth_verifier");

			// A callback lacking oauth_verifier ends the activity rather than retrying login.
			if (oauthVerifier == null)
				finish();
			else
				authoriseNewUser(oauthVerifier);
		}
	}

	private void authoriseNewUser(String oauthVerifier) {

		try {
			AccessToken at = mTwitter
					.getOAuthAccessToken(mReqToken, oauthVerifier);

			mTwitter.setOAuthAccessToken(at);

			// store the token for later logins
			saveAccessToken(at);

			// Inflating the layout creates new views, so setView must run again to rebind
			// mLoginButton, mTweetButton and their listeners before enableTweetButton touches
			// them.
			setContentView(R.layout.twitter_organizer);

			setView();

			enableTweetButton();

			Toast.makeText(this, getText(R.string.login_success),
                    Toast.LENGTH_SHORT).show();

		} catch (TwitterException e) {
			Toast.makeText(this, getText(R.string.twitter_auth_error),
                    Toast.LENGTH_SHORT).show();

			// login was not successful
		}
	}

	/**
	 * Only called after an access token is set, so the tweet button appears only once logged in.
	 */
	private void enableTweetButton() {
		mLoginButton.setVisibility(View.GONE);
		mTweetButton.setVisibility(View.VISIBLE);
	}

	private void tweetMessage() {

		try {
			// The outcome is reported only by toast; the activity stays open either way.
			mTwitter.updateStatus(tweet);

			Toast.makeText(this, getText(R.string.twitter_tweet_success),
                    Toast.LENGTH_SHORT).show();

		} catch (TwitterException e) {

			Toast.makeText(this, getText(R.string.twitter_tweet_failed),
                    Toast.LENGTH_SHORT).show();

		}

	}

	private void saveAccessToken(AccessToken at) {

		String token = at.getToken();
		String secret = at.getTokenSecret();

		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putString("oauth_token", token);
		editor.putString("oauth_token_secret", secret);
		// Both values go in one commit, keeping the pair that loginAuthorisedUser reads together.
		editor.commit();
	}
}
