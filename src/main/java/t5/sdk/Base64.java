package t5.sdk;

/**
 * Base64 encoding of the protected request data.
 */
final class Base64 {

	static String encodeBytes(byte[] source) {
		// NO_WRAP gives one line with no newlines. decode with DEFAULT also accepts wrapped input.
		return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
	}

	static byte[] decode(String s) {
		return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
	}

	private Base64() {
	}
}
