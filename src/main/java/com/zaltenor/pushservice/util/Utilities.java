package com.zaltenor.pushservice.util;

/**
 * Common helpers
 */
public class Utilities {

	/**
	 * @return true when the string is neither null nor empty
	 */
	public static boolean noNullNoEmpty(String value) {
		return value != null && !value.isEmpty();
	}
}
