/*
 * Robolectric tests of the product photo preview and of Preview's photo slots. User photos are
 * files named ean_0n.jpg in a Garvotix folder on external storage, written here directly through
 * slot and write. start mounts external storage and registers MediaScanner under the MediaStore
 * authority, so the camera request's file path is answered with a content URI. The tests step
 * through pictures, take and delete a photo, deliver a camera result to a recreated dashboard, and
 * fill every slot.
 */
package com.garvotix.android.activities.product;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.garvotix.android.R;
import com.garvotix.android.TestData;
import com.garvotix.android.TestServer;
import com.garvotix.android.misc.MyPackage;
import com.garvotix.stubs.WebApiServer;
import com.google.android.maps.GeoPoint;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PreviewTest {

	private WebApiServer server;

	@Before
	public void start() throws Exception {
		server = TestServer.start(TestData.JSON);
		MyPackage.updateGeoPoint(RuntimeEnvironment.getApplication(), new GeoPoint(35681236, 139767125));
		// External storage is reported as mounted so the photo folder can be read and written.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registering under MediaStore.AUTHORITY routes the app's provider calls for that
		// authority to MediaScanner.
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
	}

	/** The host's media scanner, which turns the camera's file:// output into a content URI. */
	public static class MediaScanner extends ContentProvider {
		/**
		 * Static so the test can read, after the activity has called the provider, which file path
		 * it was asked to scan.
		 */
		static String scanned;

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			// Whatever the method, the path is recorded and a fixed content URI is returned in
			// EXTRA_STREAM.
			scanned = arg;
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
			return out;
		}

		/**
		 * The remaining provider methods do nothing; only call is used by the code under test.
		 */
		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	@After
	public void stop() {
		server.stop();
	}

	private static File slot(String ean, int n) {
		// For example, slot("123", 3) names 123_03.jpg inside the Garvotix folder on external
		// storage.
		return new File(Environment.getExternalStorageDirectory() + "/Garvotix/", ean + "_0" + n + ".jpg");
	}

	private static void write(File f) throws Exception {
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			// A single byte is enough: the tests only need the file to exist.
			out.write(new byte[] { 1 });
		}
	}

	@Test
	public void photosNextTakeAndDelete() throws Exception {
		// With one user photo in slot 0 the dialog counts three pictures; two nextpic clicks reach
		// 3/3 and a third wraps back to 1/3.
		write(slot(TestData.PEAR, 0));
		Dashboard d = DashboardTest.open(TestData.PEAR);
		d.findViewById(R.id.product_dashboard_preview_image).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		TextView counter = dialog.findViewById(R.id.product_dashboard_dialog_counter);
		dialog.findViewById(R.id.product_dashboard_dialog_nextpic).performClick();
		dialog.findViewById(R.id.product_dashboard_dialog_nextpic).performClick();
		assertEquals("3/3", counter.getText().toString());
		dialog.findViewById(R.id.product_dashboard_dialog_nextpic).performClick();
		assertEquals("1/3", counter.getText().toString());

		dialog.findViewById(R.id.product_dashboard_dialog_take_pic).performClick();
		// The take-picture click posts its work to the main looper, which must run before the
		// camera intent is started.
		shadowOf(Looper.getMainLooper()).idle();
		Intent camera = shadowOf(d).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// Slot 1 is the first free slot, so its path is the one sent to the media scanner.
		assertEquals(slot(TestData.PEAR, 1).getAbsolutePath(), MediaScanner.scanned);
		// The camera writes to the given file and returns no data, so the file is created before
		// the result is delivered; the counter then shows the new photo as 4/4.
		write(slot(TestData.PEAR, 1));
		// the camera, given an output file, returns no data
		shadowOf(d).receiveResult(camera, Activity.RESULT_OK, null);
		assertEquals("4/4", counter.getText().toString());

		// Deleting takes two clicks, confirm and then delete; together they remove slot 1's file
		// and bring the count back to 3/3.
		dialog.findViewById(R.id.product_dashboard_dialog_confirm_delete).performClick();
		dialog.findViewById(R.id.product_dashboard_dialog_delete).performClick();
		assertFalse(slot(TestData.PEAR, 1).exists());
		assertEquals("3/3", counter.getText().toString());

		// the product screen was recreated while the camera was in front
		write(slot(TestData.PEAR, 1));
		// The result goes to a freshly built dashboard rather than the one that asked, and it must
		// still count the photo: opening the preview shows 1/4.
		final Dashboard again = Robolectric.buildActivity(Dashboard.class, new Intent().putExtra("EAN_INPUT_ID", TestData.PEAR)).setup().get();
		shadowOf(again).receiveResult(camera, Activity.RESULT_OK, null);
		assertTrue(TestServer.idleUntil(() -> again.findViewById(R.id.product_dashboard_share).getVisibility() == View.VISIBLE));
		again.findViewById(R.id.product_dashboard_preview_image).performClick();
		assertEquals("1/4", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.product_dashboard_dialog_counter)).getText().toString());
	}

	@Test
	public void photoSlotsFillInOrderAndRunOut() throws Exception {
		// Every slot except 3 gets a file, so slot 3 is the gap.
		for (int n = 0; n < Preview.MAX_USER_PHOTOS; n++)
			if (n != 3)
				write(slot("123", n));
		ArrayList<Uri> uris = new ArrayList<Uri>();
		// The constructor fills the passed list with a URI for each existing photo, nine here.
		Preview preview = new Preview(RuntimeEnvironment.getApplication(), "123", null, uris, null);
		assertEquals(9, uris.size());
		assertEquals(Uri.fromFile(slot("123", 3)), preview.getUnassignedPhotoUri());
		// Recording slot 3 as taken leaves no free slot, so getUnassignedPhotoUri returns null.
		preview.setCurrentPhotoUri(preview.getUnassignedPhotoUri());
		preview.updatePhotosWithNewUri();
		assertNull(preview.getUnassignedPhotoUri());
	}

	@Test
	public void noFreeSlotShowsPhotosExceeded() throws Exception {
		// With every slot filled, asking for a picture shows the user_photos_exceeded toast and
		// starts no camera.
		for (int n = 0; n < Preview.MAX_USER_PHOTOS; n++)
			write(slot(TestData.PEAR, n));
		Dashboard d = DashboardTest.open(TestData.PEAR);
		d.findViewById(R.id.product_dashboard_preview_image).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.product_dashboard_dialog_take_pic).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(d.getString(R.string.user_photos_exceeded), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(d).getNextStartedActivity());
	}
}
