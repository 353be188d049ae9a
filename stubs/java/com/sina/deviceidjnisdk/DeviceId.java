// Stand-in for the native device-id library (com.sina.deviceidjnisdk.DeviceId), which can't be
// had here: the device's ANDROID_ID, stable for the device.
package com.sina.deviceidjnisdk;

import android.content.Context;
import android.provider.Settings;

public class DeviceId {
	public static String getDeviceId(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		return id != null ? id : "";
	}
}
