/*
 * Holds two string helpers, both of which return their argument unchanged.
 */
package t5.sdk;

final class QueuedPurchaseRequestUpdate {
	static String decode(String s) {
		return s;
	}

	static String xorString(String s) {
		return s;
	}
}
