package t5.sdk;

/**
 * Names of the application and the location of its local files.
 */
final class StringHelper {

	/** Root of the application data; the package name and "/files/" are appended to it. */
	protected static String localAPPLocation = "/data/data/";

	/**
	 * Null until set; being static, one value is shared across the whole process.
	 */
	private static String currPackageName;
	private static String applicationName;

	static String getCurrPackageName() {
		return currPackageName;
	}

	static void setCurrPackageName(String name) {
		currPackageName = name;
	}

	static String getApplicationName() {
		return applicationName;
	}

	static void setApplicationName(String name) {
		applicationName = name;
	}

	/**
	 * A string made only of whitespace counts as empty, and so does null.
	 */
	static boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}

	static boolean notEmpty(String s) {
		return !isEmpty(s);
	}

	private StringHelper() {
	}
}
