package t5.sdk;

import android.content.Context;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.Properties;

/**
 * The texts of the SDK's dialogs and pages, read from the application's assets:
 * t5/ui_text_en.properties, overridden by t5/ui_text_[language].properties when it exists.
 * They are read by load, or on first use with the context the SDK runs in, since
 * the SDK loads them itself only once its deployment is read.
 */
final class UIText {
	private static final String TAG = "UIText";
	private static final String DEFAULT_LANGUAGE = "en";

	/**
	 * Null or empty means the device language is used.
	 */
	private static String languageOverride;
	/** Null until read. */
	private static Properties texts;

	/**
	 * Sets the language to use instead of the device's, e.g. "es" or "pt-BR"; null or empty clears it.
	 * The texts are read again in that language.
	 */
	static void setLanguageOverride(String language) {
		languageOverride = language;
		// Clearing the texts makes the next get read them again in the new language.
		texts = null;
	}

	static void load(Context context) {
		String language = StringHelper.isEmpty(languageOverride) ? Locale.getDefault().getLanguage() : languageOverride;
		// Only the language part is kept and lowered: "pt-BR", "pt_BR" and "PT" all give "pt", so
		// no region file is ever read.
		language = language.split("[-_]")[0].toLowerCase(Locale.US);
		Properties loaded = new Properties();
		// English is read first and the language file on top of it, so keys missing from the
		// language file keep their English text.
		read(context, DEFAULT_LANGUAGE, loaded);
		if (!language.equals(DEFAULT_LANGUAGE)) {
			read(context, language, loaded);
		}
		// Assigned only after both files are read.
		texts = loaded;
	}

	private static void read(Context context, String language, Properties into) {
		try {
			// A missing or unreadable file is logged and skipped, which leaves whatever was read
			// before it.
			InputStream in = context.getAssets().open("t5/ui_text_" + language + ".properties");
			try {
				into.load(new InputStreamReader(in, "UTF-8"));
			} finally {
				in.close();
			}
		} catch (Exception e) {
			LogHelper.logError(TAG, T5Buyer.decodeString(""), e);
		}
	}

	private static String get(String key) {
		// Loads on first use with the progress dialog's context; until that context is set, every
		// text is null.
		if (texts == null && ProgressDialogHelper.mContext != null) {
			load(ProgressDialogHelper.mContext);
		}
		// Null for a key that neither file holds.
		return texts != null ? texts.getProperty(key) : null;
	}

	static String getAuthenticatePurchaseConnectionError() { return get("AuthenticatePurchaseConnectionError"); }
	static String getAuthenticatePurchaseError() { return get("AuthenticatePurchaseError"); }
	static String getBackToGame() { return get("BackToGame"); }
	static String getBillingOptionsDescription() { return get("BillingOptionsDescription"); }
	static String getBlankText() { return get("BlankText"); }
	static String getBuy() { return get("Buy"); }
	static String getCancel() { return get("Cancel"); }
	static String getClose() { return get("Close"); }
	static String getConnectingToBillingServer() { return get("ConnectingToBillingServer"); }
	static String getConnectionErrorRetry() { return get("ConnectionErrorRetry"); }
	static String getContinueButton() { return get("ContinueButton"); }
	static String getNextBillOption() { return get("NextBillOption"); }
	static String getNoBillOption() { return get("NoBillOption"); }
	static String getPendingPayment() { return get("PendingPayment"); }
	static String getProcessingPayment() { return get("ProcessingPayment"); }
	static String getPurchaseFailure() { return get("PurchaseFailure"); }
	static String getPurchaseSuccess() { return get("PurchaseSuccess"); }
	static String getRetry() { return get("Retry"); }
	static String getStillProcessing() { return get("StillProcessing"); }
	static String getTermsAndConditionsText() { return get("TermsAndConditionsText"); }
	static String getUnableToProcessBilling() { return get("UnableToProcessBilling"); }
	static String getUnexpectedError() { return get("UnexpectedError"); }
	static String getWaitMore() { return get("WaitMore"); }

	private UIText() {
	}
}
