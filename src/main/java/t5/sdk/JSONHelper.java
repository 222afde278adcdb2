package t5.sdk;

import android.content.Context;

import org.json.JSONObject;

/**
 * This class provides helper methods for extracting data from JSONObject instances.
 */
final class JSONHelper {
    /**
     * The class name for log purposes.
     */
    private static final String TAG = "JSONHelper";

    /**
     * Gets a Display instance from the specified JSONObject.
     *
     * @param context the Context instance
     * @param jsonObject the JSONObject instance containing the Display object
     * @return a new instance of Display if the JSONObject contains the display object else
     *         returns null
     */
    protected static Display getISDisplay(Context context, JSONObject jsonObject) {
        Display display = null;
        try {
            JSONObject displayJSON = jsonObject.optJSONObject("Display");
            // get the display ui
            if (displayJSON != null) {
                display = new Display(displayJSON);
            }
        } catch (Exception e) {
            LogHelper.logError(TAG,
                    QueuedPurchaseRequestUpdate.xorString(""), e);
        }
        return display;
    }
}
