/*
 * Both methods return their argument unchanged.
 */
package t5.sdk;

final class BillOptionsAvailableResultCodes {
	static String decode(String s) {
		return s;
	}

	static String decodeString(String s) {
		return s;
	}
}
