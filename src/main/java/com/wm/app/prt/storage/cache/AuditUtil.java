package com.wm.app.prt.storage.cache;

/**
 * Helpers for values written to the audit and storage tables.
 */
public final class AuditUtil {

	private AuditUtil() {
	}

	/**
	 * Cuts a value to at most maxLength characters so it fits its column; shorter values and null
	 * come back unchanged. A cut never splits a surrogate pair: the pair's first half is dropped
	 * too.
	 */
	public static String trimField(String value, int maxLength) {
		if (value == null || value.length() <= maxLength) {
			return value;
		}
		int end = maxLength;
		if (end > 0 && Character.isHighSurrogate(value.charAt(end - 1))) {
			end--;
		}
		return value.substring(0, end);
	}
}
