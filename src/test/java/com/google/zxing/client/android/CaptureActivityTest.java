/*
 * Feeds synthetic camera preview frames that hold an EAN-13 barcode to CaptureActivity through
 * Robolectric's camera shadow. A single scan must start Dashboard with the code. In multi mode
 * scans are collected and a repeat is refused with a toast. Unchecking the box then starts Batch
 * with the distinct codes in scan order.
 */
package com.google.zxing.client.android;

import android.content.Intent;
import android.hardware.Camera;
import android.widget.CheckBox;

import com.garvotix.android.R;
import com.garvotix.android.TestData;
import com.garvotix.android.activities.product.Dashboard;
import com.garvotix.android.activities.scan.Batch;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {

	/** A preview frame (NV21) of the camera showing the EAN-13 barcode. */
	private static byte[] frame(Camera camera, String ean) {
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The barcode is drawn at three quarters of the preview width and half its height. For a
		// 640×480 preview that is 480×240, centred at left 80 and top 120.
		BitMatrix code = new EAN13Writer().encode(ean, BarcodeFormat.EAN_13, size.width * 3 / 4, size.height / 2);
		// An NV21 frame is a full-size luminance plane followed by interleaved chroma at half that
		// size, so it takes width*height*3/2 bytes. Every byte starts at 255, which makes the
		// image white.
		byte[] data = new byte[size.width * size.height * 3 / 2];
		Arrays.fill(data, (byte) 255);
		int left = (size.width - code.getWidth()) / 2, top = (size.height - code.getHeight()) / 2;
		for (int y = 0; y < code.getHeight(); y++)
			for (int x = 0; x < code.getWidth(); x++)
				if (code.get(x, y))
					data[(top + y) * size.width + left + x] = 0;
		return data;
	}

	private static void show(CaptureActivity capture, String ean) {
		// Reads the activity's private camera field by reflection, so this helper depends on that
		// field's name.
		Camera camera = ReflectionHelpers.getField(capture, "camera");
		shadowOf(camera).invokePreviewCallback(frame(camera, ean));
	}

	@Test
	public void aScannedCodeOpensItsProduct() {
		CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class).setup().get();
		show(capture, TestData.APPLE);
		Intent i = shadowOf(capture).getNextStartedActivity();
		assertEquals(Dashboard.class.getName(), i.getComponent().getClassName());
		assertEquals(TestData.APPLE, i.getStringExtra("EAN_INPUT_ID"));
	}

	@Test
	public void multiModeCollectsDistinctCodesForTheBatch() {
		CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class).setup().get();
		CheckBox multi = capture.findViewById(R.id.capture_multi);
		multi.setChecked(true);
		show(capture, TestData.APPLE);
		// The toast carries the running count of scanned codes, which is 1 after the first.
		assertEquals(capture.getString(R.string.msg_bulk_mode_scanned, 1), ShadowToast.getTextOfLatestToast());
		show(capture, TestData.PEAR);
		show(capture, TestData.APPLE);
		assertEquals(capture.getString(R.string.msg_already_scanned), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(capture).getNextStartedActivity());

		// Unchecking multi mode starts Batch at once, without a further scan.
		multi.setChecked(false);
		Intent i = shadowOf(capture).getNextStartedActivity();
		assertEquals(Batch.class.getName(), i.getComponent().getClassName());
		assertEquals(new ArrayList<String>(Arrays.asList(TestData.APPLE, TestData.PEAR)), i.getStringArrayListExtra("EAN_ARRAY_ID"));
	}
}
