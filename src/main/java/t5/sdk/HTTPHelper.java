/*
 * Fetches billing web service URLs with GET, retrying as the deployment allows and sending the
 * user agent saved in preferences; it also reports the device's user agent and its active network
 * type.
 */
package t5.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebSettings;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Calls the billing web services.
 */
final class HTTPHelper {
	private static final String TAG = "HTTPHelper";

	/**
	 * Calls the URL, trying up to Deployment.httpAttempts times.
	 *
	 * @return the response body, or null if no answer was received
	 */
	protected static String callURL(Context context, String url) {
		String userAgent = context.getSharedPreferences(AppConstants.SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE)
				.getString(AppConstants.USER_AGENT_KEY, null);
		// Zero or a negative count still gives one try; with 3, up to three connections are made.
		int attempts = Math.max(1, Deployment.httpAttempts);
		for (int attempt = 0; attempt < attempts; attempt++) {
			HttpURLConnection connection = null;
			try {
				connection = (HttpURLConnection) new URL(url).openConnection();
				if (userAgent != null) {
					connection.setRequestProperty("User-Agent", userAgent);
				}
				// Any status other than 200 counts as a failed attempt, and the body is not read.
				if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					InputStream in = connection.getInputStream();
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] buffer = new byte[4096];
					int read;
					while ((read = in.read(buffer)) > 0) {
						out.write(buffer, 0, read);
					}
					in.close();
					return out.toString("UTF-8");
				}
			} catch (MalformedURLException e) {
				LogHelper.logError(TAG, T5Buyer.decodeString(""), e);
				// A malformed URL would fail every time, so it ends the loop at once.
				return null;
			} catch (Exception e) {
				// Other errors are logged, and the next attempt follows with no delay.
				LogHelper.logError(TAG, T5Buyer.decodeString(""), e);
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
		}
		return null;
	}

	protected static String getUserAgent(Context context) {
		try {
			return WebSettings.getDefaultUserAgent(context);
		} catch (Exception e) {
			// The http.agent system property may also be null.
			return System.getProperty("http.agent");
		}
	}

	/**
	 * @return the type name of the active network (and its subtype, if any), or null
	 */
	protected static String getNetworkType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null) {
			return null;
		}
		String subtype = info.getSubtypeName();
		// For example "MOBILE/LTE" with a subtype, or just "WIFI" when the subtype is empty.
		return StringHelper.isEmpty(subtype) ? info.getTypeName() : info.getTypeName() + "/" + subtype;
	}

	private HTTPHelper() {
	}
}
