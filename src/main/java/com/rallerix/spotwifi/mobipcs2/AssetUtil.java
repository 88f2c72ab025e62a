package com.rallerix.spotwifi.mobipcs2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.util.zip.CRC32;

/**
 * Reads the app's own assets (src/main/assets) by name: "settings" as text, "splash" as a bitmap.
 */
public class AssetUtil {

	/**
	 * A missing or unreadable asset gives "".
	 */
	public static String loadText(String name) {
		String text = "";

		try {
			text = new String(AppContext.readAll(AppContext.getContext().getAssets().open(name)), "UTF-8");
		} catch (Exception e) {
			AppContext.logException(e);
		}

		return text;
	}

	/**
	 * A missing or undecodable asset gives null.
	 */
	public static Bitmap loadBitmap(String name) {
		Bitmap bitmap = null;

		try {
			InputStream in = AppContext.getContext().getAssets().open(name);
			bitmap = BitmapFactory.decodeStream(in);
			in.close();
		} catch (Exception e) {
			AppContext.logException(e);
		}

		return bitmap;
	}

	/**
	 * CRC-32 of the text's UTF-8 bytes, so never negative.
	 */
	public static Long checksum(String text) {
		CRC32 crc = new CRC32();

		try {
			crc.update(text.getBytes("UTF-8"));
		} catch (Exception e) {
			AppContext.logException(e);
		}

		return crc.getValue();
	}
}
