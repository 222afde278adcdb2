package t5.sdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.util.Date;

/**
 * Provides a basic logging capability to the application, which only
 * conditionally outputs logging information depending on whether the
 * application is in a development configuration or not.
 */
final class LogHelper {

	/**
	 * The class name to be logged as well as a tag to apply to the logged
	 * messages
	 */
	private static final String TAG = "LogHelper";

	/**
	 * An indication as to whether the application is in a development
	 * configuration or not
	 */
	private static boolean debuggable;

	/**
	 * A flag to indicate whether to log output to file or not
	 */
	private final boolean logToFile;

	/**
	 * Appends the specified message to the log file with the given name in the
	 * specified directory. If the directory does not exist then it will be
	 * created; if the log file does not exist then it will be created
	 *
	 * @param tag
	 *            the tag to log with the message
	 * @param msg
	 *            the message to log
	 * @param logDir
	 *            the directory in which the log file resides
	 * @param fileName
	 *            the name of the log file
	 */
	void writeLogFile(String tag, String msg, String logDir, String fileName) {
		if ((logDir != null) && (fileName != null)) {
			try {
				// create the directory if it does not exist
				final File directory = new File(logDir);
				if (directory.exists()
						|| ((!directory.exists()) && directory.mkdirs())) {
					final File logFile = new File(directory, fileName);
					appendToLogFile(tag, msg, logFile);
				}

			} catch (Exception e) {
				logErrorWithFile(
						TAG,
						TierInfoRequestResultCodes
								.decodeString(""),
						e);
			}
		}
	}

	/**
	 * Appends the specified message to the specified log file
	 *
	 * @param tag
	 *            the tag to log with the message
	 * @param msg
	 *            the message to log
	 * @param logFile
	 *            the log file instance
	 */
	void appendToLogFile(String tag, String msg, File logFile) {
		try {
			if ((logFile.exists() || ((!logFile.exists()) && logFile
					.createNewFile()))) {
				final FileWriter writer = new FileWriter(logFile, true);
				try {
					writer.write(formatHeader(tag));
					writer.write(new StringBuilder()
							.append(tag)
							.append(T5Buyer
									.decodeString(""))
							.append(new Date().toString())
							.append(TierInfoRequestResultCodes
									.decodeString(""))
							.append(msg).toString());
				} finally {
					try {
						writer.flush();
					} finally {
						writer.close();
					}
				}
			}

		} catch (Exception e) {
			logErrorWithFile(
					TAG,
					T5Buyer.decodeString(""),
					e);
		}
	}

	void logToDefaultFile(String tag, String msg) {
		final String rootDir = Environment.getExternalStorageDirectory()
				.canWrite() ? Environment.getExternalStorageDirectory()
				+ File.separator + context.getPackageName() + File.separator
				+ TierInfoRequestResultCodes.decodeString(
						"") + File.separator
				: null;
		final String logName = T5Buyer
				.decodeString("");
		writeLogFile(tag, msg, rootDir, logName);
	}

	/**
	 * Formats a header for the given tag if the application is in a
	 * development configuration; the result is not used
	 *
	 * @param msg
	 *            the tag for the header
	 */
	void logHeader(String msg) {
		if (debuggable) {
			formatHeader(msg);
		}
	}

	/**
	 * Logs a verbose message, if the application is in a development
	 * configuration
	 *
	 * @param tag
	 *            the tag to log with the message
	 * @param msg
	 *            the message to log
	 */
	void logVerboseWithFile(String tag, String msg) {
		if (debuggable) {
			if (logToFile) {
				formatHeader(tag);
			}

			Log.v(tag, msg);
		}
	}

	/**
	 * Logs a verbose message, if the application is in a development
	 * configuration
	 *
	 * @param tag
	 *            the tag to log with the message
	 * @param msg
	 *            the message to log
	 */
	static void logVerbose(String tag, String msg) {
		if (debuggable) {
			Log.v(tag, msg);
		}
	}

	/**
	 * Logs an error message, if the application is in a development
	 * configuration
	 *
	 * @param tag
	 *            the tag to log with the message
	 * @param msg
	 *            the message to log
	 * @param t
	 *            the associated exception for the error
	 */
	void logErrorWithFile(String tag, String msg, Throwable t) {
		if (debuggable) {
			if (logToFile) {
				formatHeader(tag);
			}

			Log.e(tag, msg, t);
		}
	}

	static void logInfo(String tag, String msg) {
		if (debuggable) {
			Log.i(tag, msg);
		}
	}

	/**
	 * Logs an error message, if the application is in a development
	 * configuration
	 *
	 * @param tag
	 *            the tag to log with the message
	 * @param msg
	 *            the message to log
	 * @param t
	 *            the associated exception for the error
	 */
	static void logError(String tag, String msg, Throwable t) {
		if (debuggable) {
			Log.e(tag, msg, t);
		}
	}

	/**
	 * Initialises this LogHelper instance
	 *
	 * @param context
	 *            the Context instance
	 */
	LogHelper(Context context) {
		this(
				context,
				(((context.getApplicationInfo().flags
						& ApplicationInfo.FLAG_DEBUGGABLE) != 0) || Deployment.forceDebug));

	}

	/**
	 * Initialises this LogHelper instance
	 *
	 * @param debuggable
	 *            indicates that the application is in a development
	 *            configuration
	 */
	LogHelper(Context context, boolean debuggable) {
		this(context, debuggable, false);
	}

	/**
	 * Initialises this LogHelper instance
	 *
	 * @param debuggable
	 *            indicates that the application is in a development
	 *            configuration
	 * @param logToFile
	 *            indicates whether to log output to a file or not
	 */
	LogHelper(Context context, boolean debuggable, boolean logToFile) {
		this.context = context;
		LogHelper.debuggable = debuggable;
		this.logToFile = logToFile;
	}

	/**
	 * Sets the flag determining if logs should be enabled or not based on
	 * whether the application is in a development configuration or not
	 *
	 * @param context
	 *            the Context instance
	 */
	static void updateDebugFlag(Context context) {
		debuggable = (((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) || Deployment.forceDebug);
	}

	private String formatHeader(String tag) {
		return String.format(TierInfoRequestResultCodes
				.decodeString(""), tag,
				Integer.valueOf(android.os.Process.myPid()), Long.valueOf(Thread
						.currentThread().getId()));
	}

	private final Context context;

	/**
	 * Private constructor
	 */
	private LogHelper() {
		context = null;
		logToFile = false;
	}
}
