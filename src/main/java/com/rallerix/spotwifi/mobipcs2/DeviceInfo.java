package com.rallerix.spotwifi.mobipcs2;

import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

/**
 * The device, its system and its installed apps, as the server and the log describe them.
 */
class DeviceInfo {
	final AppContext app;

	DeviceInfo(AppContext app) {
		this.app = app;
	}

	String getDeviceId() {
		return Settings.Secure.getString(app.context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	String getDeviceModel() { return Build.MANUFACTURER + " " + Build.MODEL; }
	String getOs() { return "Android " + Build.VERSION.RELEASE; }
	String getProductId() { return Build.PRODUCT; }

	String getAppName(String packageName) {
		try {
			PackageManager pm = app.context.getPackageManager();
			return pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString();
		} catch (Exception e) {
			AppContext.logException(e);
		}
		return "";
	}

	@Override
	public String toString() {
		return getDeviceModel() + " " + getOs();
	}
}
