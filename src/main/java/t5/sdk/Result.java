/*
 * Holds two string helpers, both of which return their argument unchanged.
 */
package t5.sdk;

final class Result {
	static String decode(String s) {
		return s;
	}

	static String decodeString(String s) {
		return s;
	}
}
