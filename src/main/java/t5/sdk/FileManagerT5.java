package t5.sdk;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads and writes the SDK's files in the application's local file folder.
 */
final class FileManagerT5 {
	private static final String TAG = "FileManagerT5";

	/**
	 * Copies a file packaged in the assets into the local file folder, if it is there.
	 */
	protected static void copyFile(String name, Context context) {
		// Both streams start null so the finally block closes only what was opened; a missing
		// asset is logged here and nothing is written.
		InputStream in = null;
		OutputStream out = null;
		try {
			in = context.getAssets().open(name);
			out = context.openFileOutput(name, Context.MODE_PRIVATE);
			byte[] buffer = new byte[4096];
			int read;
			// Copies in 4096-byte chunks until read reports the end of the stream.
			while ((read = in.read(buffer)) > 0) {
				out.write(buffer, 0, read);
			}
		} catch (Exception e) {
			LogHelper.logError(TAG, T5Buyer.decodeString(""), e);
		} finally {
			close(in);
			close(out);
		}
	}

	/**
	 * Replaces the file's contents with the UTF-8 bytes of data; failures reach the caller, and
	 * the stream is closed either way.
	 */
	protected static void writeStrToFile(String name, String data, Context context) throws Exception {
		OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
		try {
			out.write(data.getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}

	/**
	 * @return the contents of the local file, or null if it cannot be read
	 */
	protected static String readFile(String name) {
		InputStream in = null;
		try {
			in = new FileInputStream(StringHelper.localAPPLocation + name);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) > 0) {
				out.write(buffer, 0, read);
			}
			return out.toString("UTF-8");
		} catch (Exception e) {
			LogHelper.logError(TAG, T5Buyer.decodeString(""), e);
			return null;
		} finally {
			close(in);
		}
	}

	/**
	 * The result of delete is ignored, so a missing file is not an error.
	 */
	protected static void deleteLocalFile(String name) {
		new File(StringHelper.localAPPLocation + name).delete();
	}

	/**
	 * Skips null and swallows a failing close, so it can run in finally blocks without hiding the
	 * first error.
	 */
	private static void close(java.io.Closeable c) {
		try {
			if (c != null) {
				c.close();
			}
		} catch (Exception e) {
			// nothing left to do
		}
	}

	private FileManagerT5() {
	}
}
