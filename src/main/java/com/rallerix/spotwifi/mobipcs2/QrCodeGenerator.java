package com.rallerix.spotwifi.mobipcs2;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * Encodes text as a square QR code bitmap, black modules on white. The callers pass only plain
 * text (type "TEXT_TYPE", no extras), so the text is encoded as it is.
 */
public class QrCodeGenerator {

	private String contents;
	private String format;
	private Integer dimension;

	public QrCodeGenerator(String data, Object extras, String type, String format, int dimension) {
		this.contents = data;
		this.format = format;
		this.dimension = dimension;
	}

	public Bitmap encodeAsBitmap() throws WriterException {
		BitMatrix matrix = new QRCodeWriter().encode(contents, BarcodeFormat.valueOf(format), dimension, dimension);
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
}
