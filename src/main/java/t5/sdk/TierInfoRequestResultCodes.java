/*
 * Holds one string helper, which returns its argument unchanged as given.
 */
package t5.sdk;

final class TierInfoRequestResultCodes {
	static String decodeString(String s) {
		return s;
	}
}
