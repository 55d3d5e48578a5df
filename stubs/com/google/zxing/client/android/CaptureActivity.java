/*
 * Stand-in for the camera scanner (this machine has no camera). Its frame is the picture camera.png in the
 * app's external files folder; it decodes the QR code in it and answers as the scanner does: RESULT_OK with
 * SCAN_RESULT, SCAN_RESULT_FORMAT and rawBytes, or RESULT_CANCELED when there is no picture or no code.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.content.Intent;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.tormeza.qrcreader.RGBLuminanceSource;

import java.io.File;

public class CaptureActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
		Bitmap frame = BitmapFactory.decodeFile(new File(getExternalFilesDir(null), "camera.png").getPath());
		if (frame != null) {
			try {
				Result result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(frame))));
				if (getSharedPreferences("PREFS_NAME", 0).getBoolean("PREFS_PLAY_BEEP", true)) {
					new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME).startTone(ToneGenerator.TONE_PROP_BEEP, 150);
				}
				setResult(RESULT_OK, new Intent().putExtra("SCAN_RESULT", result.getText())
						.putExtra("SCAN_RESULT_FORMAT", result.getBarcodeFormat().getName()).putExtra("rawBytes", result.getRawBytes()));
			} catch (Exception e) {
				// no code in the frame: the answer stays RESULT_CANCELED
			}
		}
		finish();
	}
}
