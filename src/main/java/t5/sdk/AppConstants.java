/*
 * Holds shared string values: the shared-preferences file name, the user-agent key and network
 * type labels, inside a lazily created singleton that refuses cloning.
 */
package t5.sdk;

final class AppConstants {
    private static final String TAG = AppConstants.class.getSimpleName();

    /**
     * The holder class is initialised on first access, so the one instance is created lazily and
     * only once by class loading.
     */
    public static synchronized AppConstants getInstance() {
        return SingletonHolder.instance;
    }

    private static class SingletonHolder {
        public static final AppConstants instance = new AppConstants();
    }

    private AppConstants() {}

    @Override
    public Object clone() throws CloneNotSupportedException  {
        throw new CloneNotSupportedException();
    }

    public static String SHARED_PREFERENCES_KEY = "t5_shared_prefs";
    public static String USER_AGENT_KEY = "User_Agent";

	protected static String GSM = "";
	protected static String WIFI = "WIFI";
}
