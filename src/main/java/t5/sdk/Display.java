/*
 * Holds one parsed display block: texts, title, banner image, buttons, load URL and flags. The
 * result dialogs read it to decide what to show and which actions to offer. The JSON constructor
 * stores the raw block and reads @AutoExecute. Only when that flag is false does it parse the load
 * URI, persistence flag, title, buttons, display texts and banner images. Parsing a banner image
 * opens an HTTP connection and decodes the image while the object is being constructed.
 */
package t5.sdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Display {

	protected String displayText1;
	protected String displayText2;
	protected String title;
	protected String bannerImageURL;
	/**
	 * A value of 1 tells the dialogs to show bannerImageDrawable as the icon.
	 */
	protected int bannerImageID;
	/**
	 * May be set to null by a dialog after it hands the image over.
	 */
	protected Drawable bannerImageDrawable;
	protected String loadURL;
	protected boolean autoExecute = false;
	protected BillingDisplayButton[] buttons;
	protected boolean persistentDisplay = false;
	// json block of data
	protected String displayJSONString;

	/**
	 * Simple structure for a set of data to be displayed
	 */
	// Default constructor (minimum setup)
	Display() {
	}

	Display(final String displayText1, final String displayText2, final String title, final String bannerImageURL,
			final String loadURL, final BillingDisplayButton[] buttons, final int bannerImageID) {
		this.displayText1 = displayText1;
		this.displayText2 = displayText2;
		this.title = title;
		this.bannerImageURL = bannerImageURL;
		this.loadURL = loadURL;
		this.buttons = buttons;
		this.bannerImageID = bannerImageID;
	}

	/**
	 * A null object leaves every field at its default, including a null buttons array.
	 */
	Display(final JSONObject j) throws Exception {
		if (j != null) {
			parseJson(j);
		}
	}

	// /////////////////////////////
	// Parsing Helpers

	// Parse button block into display object
	private BillingDisplayButton[] parseButtons(final JSONObject j) {
		// Accepts "Button" as either an array or a single object. If anything throws, the
		// exception is swallowed and whatever result holds at that point is returned. That may be
		// null, or an array with later slots still empty.
		BillingDisplayButton b = null;
		JSONArray a = null;
		BillingDisplayButton[] result = null;

		try {
			a = j.optJSONArray("Button");
			if (a != null) {
				result = new BillingDisplayButton[a.length()];
				int i = 0;
				while (i < a.length()) {
					b = new BillingDisplayButton(a.optJSONObject(i));
					result[i] = b;
					i++;
				}
			} else {
				// With no "Button" array, exactly one button is built from the single object, even
				// when that object is absent.
				b = new BillingDisplayButton(j.optJSONObject("Button"));
				result = new BillingDisplayButton[1];
				result[0] = b;

			}
		} catch (final Exception e) {
		}

		return result;
	}

	// Retrieve/set LoadURL and validate
	protected boolean checkLoadUrl() {
		// Returns true only if java.net.URL accepts loadURL. A null or malformed value makes the
		// constructor throw, which gives false.
		boolean result = false;

		try {
			new java.net.URL(loadURL);
			result = true;
		} catch (final Exception e) {
		}
		return result;
	}

	private void parseDisplayText(final JSONObject o) {
		// A null entry gives id 0 and is ignored.
		final int id = (o != null) ? o.optInt("") : 0;
		// Id 1 fills displayText1 and id 2 fills displayText2; a later entry with the same id
		// overwrites an earlier one, and other ids are dropped.
		if (id == 1) {
			displayText1 = o.optString("#text");
		} else if (id == 2) {
			displayText2 = o.optString("#text");
		}
	}

	// Parse title node
	private String parseTitle(final JSONObject j) {
		String result = null;
		// The result is null unless the title node exists and its id reads as 1.
		if ((j != null) && (j.optInt("") == 1)) {
			result = j.optString("#text");
		}

		return result;
	}

	// Load banner image and set to a drawable
	private Drawable loadBannerDrawable(final String uri) {
		// A null URI, or any failure while connecting or decoding, falls back to the SDK icon, so
		// a banner request always ends with a drawable.
		Drawable result = null;

		try {
			if ((uri != null)) {
				final URL url = new URL(uri);
				final HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
				try {
					httpConnection.connect();

					final InputStream in = httpConnection.getInputStream();
					final Bitmap bitmap = BitmapFactory.decodeStream(in);
					in.close();
					result = new BitmapDrawable(null, bitmap);
				} finally {
					// Runs even when reading or decoding fails, so the connection is always
					// released before the fallback icon is chosen.
					httpConnection.disconnect();
				}
			} else {
				result = IconManager.getIcon();
			}
		} catch (final Exception e) {
			result = IconManager.getIcon();
		}

		return result;
	}

	private void parseBannerImage(final JSONObject o) {

		// Each qualifying entry overwrites the previous one, so the last one wins, and every entry
		// triggers its own download.
		if ((o != null) && (o.optInt("") == 1)) {
			bannerImageID = o.optInt("");
			bannerImageURL = o.optString("@URL", null);
			bannerImageDrawable = loadBannerDrawable(bannerImageURL);
		}
	}

	private void parseJson(final JSONObject j) throws JSONException, Exception {
		if (j != null) {
			int i;
			// parse the attributes of the Display object

			// json block of data used to store everything from enclosing tag <>
			displayJSONString = j.toString();

			// With AutoExecute on, only displayJSONString and this flag are set; texts, title,
			// buttons and the load URL stay null.
			autoExecute = j.optBoolean("@AutoExecute");
			if (autoExecute == false) {
				loadURL = j.optString("@LoadURI", null);
				persistentDisplay = j.optBoolean("@PersistentDisplay");

				// parse the title
				title = parseTitle(j.optJSONObject("Title"));

				// parse buttons into their array
				buttons = parseButtons(j);

				// parse display text nodes
				final JSONArray a = j.optJSONArray("DisplayText");
				// DisplayText, like BannerImage below, can arrive as an array or as a single
				// object, and both forms are handled.
				if (a != null) {
					for (i = 0; i < a.length(); i++) {
						parseDisplayText(a.optJSONObject(i));
					}
				} else {
					parseDisplayText(j.optJSONObject("DisplayText"));
				}

				final JSONArray b = j.optJSONArray("BannerImage");
				if (b != null) {
					for (i = 0; i < b.length(); i++) {
						parseBannerImage(b.optJSONObject(i));
					}
				} else {
					parseBannerImage(j.optJSONObject("BannerImage"));
				}
			}
		} else {
			// Reached only when the object is null; the JSON constructor never gets here because
			// it checks for null first.
			throw new Exception(BillOptionsAvailableResultCodes.decodeString(""));
		}
	}

}
