/*
 * Barcode scanner screen. The camera is opened in onResume and released in onPause, and the
 * preview starts once both the camera and the surface holder exist, whichever arrives second. Each
 * preview frame goes through the ZXing reader, limited to EAN and UPC formats. In single mode the
 * first decoded code stops the callbacks and opens Dashboard with it; in multi mode new codes are
 * collected in scanned. Switching multi mode off sends the collected codes to Batch and empties
 * the list.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.garvotix.android.R;
import com.garvotix.android.activities.product.Dashboard;
import com.garvotix.android.activities.product.DashboardHelper;
import com.garvotix.android.activities.scan.Batch;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;

/**
 * Scans product codes from the back camera's preview frames. Single mode opens the product;
 * multi mode collects distinct codes and opens the batch when the user ends it.
 */
public class CaptureActivity extends Activity implements Camera.PreviewCallback, SurfaceHolder.Callback {

	/**
	 * One reader is reused for every frame, with its hints set once in onCreate.
	 */
	private final MultiFormatReader reader = new MultiFormatReader();
	/**
	 * Codes collected in multi mode, kept in scan order and without duplicates.
	 */
	private final ArrayList<String> scanned = new ArrayList<String>();
	private Camera camera;
	private SurfaceHolder holder;
	private boolean multiMode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.capture);
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		// Only these four retail formats are tried on each frame.
		hints.put(DecodeHintType.POSSIBLE_FORMATS, Arrays.asList(BarcodeFormat.EAN_13, BarcodeFormat.EAN_8,
				BarcodeFormat.UPC_A, BarcodeFormat.UPC_E));
		reader.setHints(hints);
		((SurfaceView) findViewById(R.id.preview_view)).getHolder().addCallback(this);
		((CompoundButton) findViewById(R.id.capture_multi)).setOnCheckedChangeListener(
				new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton button, boolean isChecked) {
						setMultiMode(isChecked);
					}
				});
		// Sets the labels for the starting mode, which is single because multiMode starts false.
		showMode();
	}

	private void setMultiMode(boolean on) {
		// A copy is sent, so the clear below does not empty the list in the intent.
		if (!on && !scanned.isEmpty()) {
			Intent i = new Intent(this, Batch.class);
			i.putStringArrayListExtra("EAN_ARRAY_ID", new ArrayList<String>(scanned));
			startActivity(i);
		}
		// Cleared on every switch, so turning multi mode on starts a new batch.
		scanned.clear();
		multiMode = on;
		showMode();
	}

	private void showMode() {
		((TextView) findViewById(R.id.capture_mode_title)).setText(multiMode ? R.string.capture_title_multiple
				: R.string.capture_title_single);
		((TextView) findViewById(R.id.capture_mode_desc)).setText(multiMode ? R.string.msg_multi_mode
				: R.string.msg_single_mode);
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// Camera.open with no argument opens the first back-facing camera. It throws a
			// RuntimeException when the camera is in use or not available.
			camera = Camera.open();
		} catch (RuntimeException e) {
			Toast.makeText(this, R.string.msg_camera_framework_bug, Toast.LENGTH_LONG).show();
			// camera stays null here, so surfaceCreated and onPreviewFrame do nothing.
			return;
		}
		camera.setPreviewCallback(this);
		// The surface may already exist at this point. Otherwise surfaceCreated starts the preview
		// once it arrives.
		if (holder != null)
			startPreview();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (camera != null) {
			// The callback is removed before release so no frame is delivered for a released
			// camera. Releasing also frees the camera for other apps while this screen is paused.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	private void startPreview() {
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (Exception e) {
			Toast.makeText(this, R.string.msg_camera_framework_bug, Toast.LENGTH_LONG).show();
		}
	}

	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		holder = surfaceHolder;
		if (camera != null)
			startPreview();
	}

	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
		// Dropping the holder keeps onResume from starting a preview on a destroyed surface.
		holder = null;
	}

	public void onPreviewFrame(byte[] data, Camera cam) {
		// A frame can still arrive after onPause has set the field to null.
		if (camera == null)
			return;
		Camera.Size size = camera.getParameters().getPreviewSize();
		String ean;
		try {
			Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(
					new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false))));
			ean = result.getText();
		} catch (ReaderException e) {
			// A frame without a readable code is skipped silently, and the finally block still
			// resets the reader.
			return;
		} finally {
			// reset clears the state that decodeWithState keeps between calls.
			reader.reset();
		}
		if (!multiMode) {
			// Stops further callbacks so that one scan opens a single Dashboard. onResume sets the
			// callback again when this screen returns.
			camera.setPreviewCallback(null);
			Intent i = new Intent(this, Dashboard.class);
			i.putExtra(DashboardHelper.EAN_INPUT_ID, ean);
			startActivity(i);
		} else if (scanned.contains(ean)) {
			Toast.makeText(this, R.string.msg_already_scanned, Toast.LENGTH_SHORT).show();
		} else {
			scanned.add(ean);
			// The message shows the running count, so the third distinct code shows 3.
			Toast.makeText(this, getString(R.string.msg_bulk_mode_scanned, scanned.size()), Toast.LENGTH_SHORT).show();
		}
	}
}
