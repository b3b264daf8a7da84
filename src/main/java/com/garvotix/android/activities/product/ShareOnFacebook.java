/*
 * Lets the user share a store link, with an optional picture, on their Facebook wall. It first
 * tries to reuse a session saved in a private preference store, asks the user to authorize if that
 * session is not valid, and then opens the stream.publish dialog. The facebook field is created
 * only by init, so login and postToWall must not run before init. Both the login and the post
 * dialog report to LoginDialogListener, which saves the current token and expiry on success and
 * shows a toast on error or cancel. The context must be an Activity, because login casts it to
 * one.
 */
package com.garvotix.android.activities.product;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import com.garvotix.android.R;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

/**
* This object will manage the facebook login process.
*/
public class ShareOnFacebook {

	/**
	 * Permissions asked for by authorize; publish_stream lets the app post on the user's wall.
	 */
	private final String PERMISSIONS[] = new String[] { "publish_stream" };
	/**
	 * The preference store name.
	 */
	private static final String KEY = "facebook-credentials";
	/**
	 * The preference store field name for the access token.
	 */
	private static final String TOKEN = "access_token";
	/**
	 * The preference store field name for the token expiration date.
	 */
	private static final String EXPIRES = "expires_in";
	/**
	 * The application's facebook APP id.
	 */
	private String APP_ID = "YOUR_FACEBOOK_APP_ID";
	/**
	 * The facebook API object that will manage the login process.
	 */
	private Facebook facebook;
	/**
	 * The remote parent activity.
	 */
	private Context context;

	/**
	 * Constructor.
	 * 
	 * @param context
	 *            The parent activity, used for the preferences, dialogs and toasts.
	 * 
	 */
	public ShareOnFacebook(Context context) {
		this.context = context;
	}

	/**
	 * Save the access_token and the expiration date to prevent to login every
	 * time user is getting into the app.
	 * 
	 * @param facebook
	 *            The facebook object from which to exstract the access_token and
	 *            the expiration date.
	 * 
	 */
	public boolean saveCredentials(Facebook facebook) {
		// MODE_PRIVATE keeps the store readable only by this app. commit writes synchronously and
		// returns false if the write fails.
		SharedPreferences.Editor editor = context.getSharedPreferences(KEY,
				Context.MODE_PRIVATE).edit();
		editor.putString(TOKEN, facebook.getAccessToken());
		// The expiry is stored as the long the SDK reports, and restoreCredentials reads it back
		// unchanged.
		editor.putLong(EXPIRES, facebook.getAccessExpires());
		return editor.commit();
	}

	/**
	 * Restore the access_token and the expiration date to prevent to login
	 * every time user is getting into the app.
	 * 
	 * @param facebook
	 *            The facebook object to init with new data.
	 * 
	 */
	public boolean restoreCredentials(Facebook facebook) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(KEY,
				Context.MODE_PRIVATE);
		// When nothing has been saved yet, the defaults are a null token and expiry 0, so the
		// session read back is not valid.
		facebook.setAccessToken(sharedPreferences.getString(TOKEN, null));
		facebook.setAccessExpires(sharedPreferences.getLong(EXPIRES, 0));
		// Returns whether the restored token is usable, so callers can decide whether to log in.
		return facebook.isSessionValid();
	}

	/**
	 * Init the facebook api object. And launch the wall posting form.
	 * 
	 * @param storeUrl
	 * 			The url of the store.
	 * @param imageUrl
	 * 			The url of the image.
	 */
	public void init(String storeUrl, String imageUrl) {
		// A new Facebook object is built on every call, which replaces any session held by a
		// previous init.
		facebook = new Facebook(APP_ID);
		// The boolean result is ignored here, because the next line checks the same session state
		// directly.
		restoreCredentials(facebook);
		if (!facebook.isSessionValid())
			login();
		postToWall(storeUrl, imageUrl);
	}

	/**
	 * Open the facebook authentification.
	 */
	public void login() {
		// The cast fails if the constructor was given a non-Activity context. A successful login
		// reaches onComplete, which saves the new credentials.
		facebook.authorize((Activity) context, PERMISSIONS, -1, new LoginDialogListener());
	}

	/**
	 * Open a box in which the user can write something. 
	 * Links and images are automatically added.
	 * 
	 * @param storeUrl
	 * 			The url of the store.
	 * @param imageUrl
	 * 			The url of the image.
	 */
	public void postToWall(String storeUrl, String imageUrl) {
		Bundle parameters = new Bundle();
		// The link key always carries storeUrl, and the dialog attaches it to the post.
		parameters.putString("link", storeUrl);
		// A null imageUrl leaves out the picture key, so the post carries only the link.
		if (imageUrl != null)
			parameters.putString("picture", imageUrl);
		try {
			// The post dialog reuses the login listener, so completing a post also saves the
			// credentials again.
			facebook.dialog(context, "stream.publish", parameters, new LoginDialogListener());
		} catch (Exception e) {
			// Any exception raised while opening the dialog is reported to the user as a failed
			// wall post.
			showToast(context.getString(R.string.facebook_wallpost_fail));
			e.printStackTrace();
		}
	}

	/**
	 * Simple method to show toast message.
	 * 
	 * @param msg
	 * 			The message to display.
	 */
	private void showToast(String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * A class that extends the facebook library to listen to authentifications
	 * states.
	 */
	class LoginDialogListener implements Facebook.DialogListener {
		/**
		 * The values bundle is not read; the token and expiry are taken from the shared facebook
		 * object instead.
		 */
		public void onComplete(Bundle values) {
			saveCredentials(facebook);
		}

		/**
		 * Facebook API errors and dialog errors both show the same validation-failure message.
		 */
		public void onFacebookError(FacebookError e) {
			showToast(context.getString(R.string.facebook_validation_fail));
		}

		public void onError(DialogError e) {
			showToast(context.getString(R.string.facebook_validation_fail));
		}

		/**
		 * A cancelled dialog shows its own message and saves nothing.
		 */
		public void onCancel() {
			showToast(context.getString(R.string.facebook_validation_canceled));
		}
	}
}
