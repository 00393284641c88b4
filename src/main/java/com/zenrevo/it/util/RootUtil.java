package com.zenrevo.it.util;

import android.os.Build;

import java.io.File;

public class RootUtil {

	/**
	 * Places where an su binary lives on a rooted Android device.
	 */
	private static final String[] SU_PATHS = {
			"/system/app/Superuser.apk",
			"/system/bin/su",
			"/system/xbin/su",
			"/system/sd/xbin/su",
			"/system/bin/failsafe/su",
			"/data/local/su",
			"/data/local/bin/su",
			"/data/local/xbin/su",
			"/su/bin/su"
	};

	/**
	 * A device counts as rooted when its build is signed with test keys or an su binary is present.
	 * @return true if the device is rooted
	 */
	public static boolean isDeviceRooted() {
		String buildTags = Build.TAGS;
		if (buildTags != null && buildTags.contains("test-keys")) {
			return true;
		}
		for (String path : SU_PATHS) {
			if (new File(path).exists()) {
				return true;
			}
		}
		return false;
	}
}
