/*
 * Stand-in for the Facebook SDK (a sign-in service, not rebuilt): an error of a dialog.
 */
package com.facebook.android;

public class DialogError extends Exception {

	public DialogError(String message) {
		super(message);
	}
}
