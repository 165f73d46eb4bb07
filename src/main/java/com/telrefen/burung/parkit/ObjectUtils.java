/*
 * Null-safe equality: two nulls are equal, and a null never equals a non-null.
 */
package com.telrefen.burung.parkit;

final class ObjectUtils {
	private ObjectUtils() {
	}

	static boolean areEqual(Object a, Object b) {
		return a == b || (a != null && a.equals(b));
	}
}
