/*
 * Provides string encryption and hashing: AES with either a caller-supplied key string or a
 * built-in key, RSA with a built-in public key, and message digests whose algorithm names come
 * from T5BillOptionTypes.decode. Ciphertext travels as Base64 text, and an AES pair reverses only
 * with the same key. Failures are caught: the AES methods log them and return null, while
 * rsaEncrypt returns null without logging.
 */
package t5.sdk;

import java.math.BigInteger;
import java.security.Key;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

final class Protector {

	/**
	 * With no mode or padding named, Cipher.getInstance uses the provider's defaults for AES.
	 */
	private static final String ALGORITHM = "AES";

	// digest the trimmed entry and encode it in Base64
	private static String digestBase64(String entry) {
		String result = entry.trim();
		try {
			MessageDigest md = MessageDigest.getInstance(T5BillOptionTypes.decode(""));
			md.update(result.getBytes());
			byte[] digest = md.digest();
			result = Base64.encodeBytes(digest);
		} catch (Exception e) {
			// On failure the trimmed entry itself is returned, not a digest.
			e.printStackTrace();
		}
		return result;
	}

	// hex digest of both values joined, cut to 16 characters
	private static String digestKey(String password, String value) {
		// Null inputs count as empty. Each digest byte gives two hex characters and the first 16
		// are kept, so their bytes form a 16-byte key, a length keyFromString accepts for AES.
		String result = password == null ? "" : password;
		value = value == null ? "" : value;
		result = hexDigest(result + value);
		result = result.substring(0, 16);
		return result;
	}

	/**
	 * The bytes of hash are the raw AES key, so there must be 16, 24 or 32 of them; otherwise init
	 * throws and null is returned.
	 */
	protected static String aesEncrypt(String result, String hash) {
		String newValue = null;
		try {
			Key key = keyFromString(hash);
			Cipher cipher = Cipher.getInstance(ALGORITHM);

			cipher.init(Cipher.ENCRYPT_MODE, key);
			byte[] cleartext = result.getBytes();
			byte[] ciphertext = cipher.doFinal(cleartext);

			newValue = Base64.encodeBytes(ciphertext);
		} catch (Exception e) {
			LogHelper.logError(Protector.class.getSimpleName(), T5BillOptionTypes.decode(""), e);
		}
		return newValue;
	}

	protected static String aesEncrypt(String result) {
		String newValue = null;
		try {
			Key key = defaultKey();
			Cipher cipher = Cipher.getInstance(ALGORITHM);

			cipher.init(Cipher.ENCRYPT_MODE, key);
			newValue = Base64.encodeBytes(cipher.doFinal(result.getBytes()));
		} catch (Exception e) {
			LogHelper.logError(Protector.class.getSimpleName(), T5BillOptionTypes.decode(""), e);
		}
		return newValue;
	}

	/**
	 * Reverses aesEncrypt when given the same hash; a wrong key or damaged input fails and yields
	 * null. Here cleartext holds the decoded ciphertext, and ciphertext holds the decrypted bytes.
	 */
	protected static String aesDecrypt(String result, String hash) {
		String newValue = null;
		try {
			Key key = keyFromString(hash);
			Cipher cipher = Cipher.getInstance(ALGORITHM);

			cipher.init(Cipher.DECRYPT_MODE, key);
			byte[] cleartext = Base64.decode(result);
			byte[] ciphertext = cipher.doFinal(cleartext);

			newValue = new String(ciphertext);
		} catch (Exception e) {
			LogHelper.logError(Protector.class.getSimpleName(), T5BillOptionTypes.decode(""), e);
		}
		return newValue;
	}

	/**
	 * Reverses aesEncrypt(String); both use defaultKey.
	 */
	protected static String aesDecrypt(String result) {
		String newValue = null;
		try {
			Key key = defaultKey();
			Cipher cipher = Cipher.getInstance(ALGORITHM);

			cipher.init(Cipher.DECRYPT_MODE, key);
			byte[] cleartext = Base64.decode(result);
			byte[] ciphertext = cipher.doFinal(cleartext);

			newValue = new String(ciphertext);
		} catch (Exception e) {
			LogHelper.logError(Protector.class.getSimpleName(), T5BillOptionTypes.decode(""), e);
		}
		return newValue;
	}

	private static String hexDigest(String value) {
		try {
			MessageDigest md = MessageDigest.getInstance(T5BillOptionTypes.decode(""));
			md.reset();
			md.update(value.getBytes());
			byte[] digest = md.digest();
			String result = "";
			for (int i = 0; i < digest.length; i++) {
				// Masking gives 0..255 and adding 0x100 forces three hex digits, so dropping the
				// first keeps any leading zero: byte 0x0A gives 266, "10a", then "0a", and byte -1
				// gives 511, "1ff", then "ff".
				result += Integer.toString((digest[i] & 0xff) + 0x100, 16).substring(1);
			}
			return result;
		} catch (NoSuchAlgorithmException e) {
			LogHelper.logError(Protector.class.getSimpleName(), T5BillOptionTypes.decode(""), e);
		}
		return null;
	}

	private static Key defaultKey() throws Exception {
		byte[] keyValue = T5BillOptionTypes.decode("").getBytes();
		return new SecretKeySpec(keyValue, ALGORITHM);
	}

	private static Key keyFromString(String hash) {
		return new SecretKeySpec(hash.getBytes(), ALGORITHM);
	}

	/**
	 * Encrypts the text block by block and concatenates the Base64 of each block with no
	 * separator. Empty input gives an empty string.
	 */
	protected static String rsaEncrypt(String result){
		try {
			// public key modulus and exponent
			byte[] keyModulus = Base64.decode(T5BillOptionTypes.decode(""));
			byte[] keyExponent = Base64.decode(T5BillOptionTypes.decode(""));
			// Signum 1 reads the bytes as unsigned, so a set high bit does not make the value
			// negative.
			BigInteger publicKeyModulus = new BigInteger(1, keyModulus);
			BigInteger publicKeyExponent = new BigInteger(1, keyExponent);
			RSAPublicKeySpec publicSpec = new RSAPublicKeySpec(publicKeyModulus, publicKeyExponent);
			KeyFactory keyFactory = KeyFactory.getInstance(T5BillOptionTypes.decode(""));
			PublicKey publicKey = keyFactory.generatePublic(publicSpec);

			Cipher cipher = Cipher.getInstance(T5BillOptionTypes.decode(""));

			cipher.init(Cipher.ENCRYPT_MODE, publicKey);
			byte[] cleartext = result.getBytes("");

			// encrypt in blocks of 117 bytes and join the Base64 of each block
			String json = "";
			int start = 0;
			int keySize = 117;
			int dataCount = 0;
			// dataCount marks the end of the current block. A 250-byte input gives blocks of 117,
			// 117 and 16 bytes, and the loop ends once dataCount reaches 351.
			while (cleartext.length > dataCount) {
				dataCount = start + keySize;
				byte[] aux;
				if (cleartext.length - start < keySize) {
					aux = new byte[cleartext.length - start];
					System.arraycopy(cleartext, start, aux, 0, cleartext.length - start);
				} else {
					aux = new byte[keySize];
					System.arraycopy(cleartext, start, aux, 0, keySize);
				}
				start = dataCount;
				byte[] ciphertext = cipher.doFinal(aux);
				json += Base64.encodeBytes(ciphertext);
			}
			return json;

		} catch (Exception e) {
			return null;
		}
	}
}
