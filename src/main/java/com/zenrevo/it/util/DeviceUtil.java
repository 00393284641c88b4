package com.zenrevo.it.util;

public class DeviceUtil {
	
	/**
	 * Return device ID
	 * @param id Device ID, optionally prefixed
	 * @return Device ID
	 */
	public static String extractDeviceId(String id) {
		// Every occurrence of the prefix is removed, not only the leading one. A null id throws
		// NullPointerException.
		if(id.startsWith("FIMER-")){
			return id.replace("FIMER-", "");
		} else {
			return id;
		}
	}
	
}
