/*
 * Component whose Helper methods are the logging entry points. Each message's level is checked
 * against the threshold of the registered Log component and, if it passes, is printed to Android's
 * log. The threshold starts at verbose, and setup may raise it from the settings. Before the
 * component is registered nothing is filtered, so every message is printed.
 */
package com.ea.nimble;

/**
 * Logging to android.util.Log. Messages below the threshold level (setting "log.threshold", 100
 * verbose .. 600 fatal) are dropped.
 */
public class Log extends Component {
    public static final String COMPONENT_ID = "com.ea.nimble.log";
    public static final int LEVEL_VERBOSE = 100;
    public static final int LEVEL_DEBUG = 200;
    public static final int LEVEL_INFO = 300;
    public static final int LEVEL_WARN = 400;
    public static final int LEVEL_ERROR = 500;
    public static final int LEVEL_FATAL = 600;

    private int thresholdLevel = LEVEL_VERBOSE;

    public static Log getComponent() {
        return (Log) Base.getComponent(COMPONENT_ID);
    }

    @Override
    public String getComponentId() {
        return COMPONENT_ID;
    }

    @Override
    public void setup() {
        SynergyEnvironment environment = (SynergyEnvironment) Base.getComponent(SynergyEnvironment.COMPONENT_ID);
        String value = environment == null ? null : environment.getSetting("log.threshold");
        if (Utility.validString(value)) {
            // Whitespace is trimmed first. Example: " 400 " sets the threshold to warn, which
            // drops verbose, debug and info.
            thresholdLevel = Integer.parseInt(value.trim());
        }
    }

    public int getThresholdLevel() {
        return thresholdLevel;
    }

    public static class Helper {
        public static void LOGVS(String tag, String msg) {
            log(LEVEL_VERBOSE, tag, msg);
        }

        public static void LOGDS(String tag, String msg) {
            log(LEVEL_DEBUG, tag, msg);
        }

        public static void LOGIS(String tag, String msg) {
            log(LEVEL_INFO, tag, msg);
        }

        public static void LOGWS(String tag, String msg) {
            log(LEVEL_WARN, tag, msg);
        }

        public static void LOGES(String tag, String msg) {
            log(LEVEL_ERROR, tag, msg);
        }

        public static void LOGFS(String tag, String msg) {
            log(LEVEL_FATAL, tag, msg);
        }

        public static void LOGD(Object source, String format, Object... args) {
            log(LEVEL_DEBUG, titleOf(source), String.format(format, args));
        }

        public static void LOGE(Object source, String format, Object... args) {
            log(LEVEL_ERROR, titleOf(source), String.format(format, args));
        }

        /** A format with one argument, logged under the Nimble tag. */
        public static void LOGE(String format, String arg) {
            log(LEVEL_ERROR, "Nimble", String.format(format, arg));
        }

        /**
         * The tag is the source's own title if it is a LogSource, otherwise its class's simple
         * name, or Nimble for a null source.
         */
        private static String titleOf(Object source) {
            if (source instanceof LogSource) {
                return ((LogSource) source).getLogSourceTitle();
            }
            return source == null ? "Nimble" : source.getClass().getSimpleName();
        }

        /**
         * The level maps to an Android priority as level/100+1. So 100 becomes 2 (VERBOSE), 400
         * becomes 5 (WARN) and 600 becomes 7 (ASSERT). String.valueOf prints a null tag or message
         * as the text null.
         */
        private static void log(int level, String tag, String msg) {
            Log component = getComponent();
            // Example: with threshold 400, debug (200) is dropped but warn (400) is printed, since
            // only levels below the threshold return early.
            if (component != null && level < component.getThresholdLevel()) {
                return;
            }
            // android.util.Log priorities run from VERBOSE (2) to ASSERT (7).
            android.util.Log.println(level / 100 + 1, String.valueOf(tag), String.valueOf(msg));
        }
    }
}
