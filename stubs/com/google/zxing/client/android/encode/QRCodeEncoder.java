/* Stand-in for the zxing Android client's encoder: draws the intent's text as a QR code with zxing core's QRCodeWriter. */
package com.google.zxing.client.android.encode;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.client.android.Intents;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * Reads only the DATA extra and always draws QR_CODE, ignoring the context and the type and format
 * extras that zxing's own encoder uses.
 */
public final class QRCodeEncoder {

	private final String contents;
	private final int dimension;

	public QRCodeEncoder(Context context, Intent intent, int dimension) {
		this.contents = intent.getStringExtra(Intents.Encode.DATA);
		this.dimension = dimension;
	}

	public Bitmap encodeAsBitmap() throws WriterException {
		BitMatrix matrix = new QRCodeWriter().encode(contents, BarcodeFormat.QR_CODE, dimension, dimension);
		int width = matrix.getWidth();
		int height = matrix.getHeight();
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}

	public String getDisplayContents() {
		return contents;
	}
}
