package t5.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.FileInputStream;
import java.io.InputStream;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * The application's billing deployment, read from the deployment file in the
 * local file folder by DeploymentXMLHandler.
 */
final class Deployment {
	private static final String TAG = "Deployment";
	/** Preference under which the SAK handed out by the server is kept; its name is hidden. */
	private static final String SAK_KEY = T5Buyer.decodeString("");

	protected static boolean loaded = false;
	protected static boolean useDialogueUI;
	protected static boolean scaleIconToMaxSizeIfSmaller;
	protected static boolean forceDebug;

	protected static String SDKVersion;
	protected static String UBAppID;
	protected static String campaign;
	protected static String serverURI;
	protected static String purchaseRequestWS;
	protected static String authenticatePurchaseWS;
	protected static String purchaseRequestUpdateWS;
	protected static String developerID;
	protected static String SAK;
	protected static String UIDialogueText;
	protected static String billOptionsAvailableWS;
	protected static String tierInfoRequestWS;

	protected static int channelID;
	protected static int deploymentID;
	protected static int processingTime;
	protected static int originalProcessingTime;
	protected static int processingTimeIntervals;
	protected static int originalProcessingTimeInterval;
	protected static int readMTProcessingTime;
	protected static int bearerSwitchProcessingTime;
	protected static int httpAttempts;
	protected static int iconMaxHeight;
	protected static int iconMaxWidth;

	/**
	 * Reads the deployment file; the SAK last handed out by the server replaces the file's.
	 * Leaves loaded false if the file cannot be read.
	 */
	protected static void loadDeployment(Context context) {
		try {
			parse(StringHelper.localAPPLocation + T5Buyer.decodeString(""), new DeploymentXMLHandler());
			// Read after the file, so a saved SAK wins over the file's value.
			String savedSAK = preferences(context).getString(SAK_KEY, null);
			if (savedSAK != null) {
				SAK = savedSAK;
			}
			// Set only after both the file and the preferences were read.
			loaded = true;
		} catch (Exception e) {
			// Marks even an earlier successful load as not loaded.
			loaded = false;
			LogHelper.logError(TAG, T5Buyer.decodeString(""), e);
		}
	}

	/**
	 * Keeps a new SAK handed out by the server.
	 */
	protected static void updateSAK(Context context, String newSAK) {
		// An empty or unchanged SAK writes nothing.
		if (StringHelper.notEmpty(newSAK) && !newSAK.equals(SAK)) {
			SAK = newSAK;
			// commit writes synchronously, so the SAK is stored before this returns. It blocks the
			// calling thread meanwhile.
			preferences(context).edit().putString(SAK_KEY, newSAK).commit();
		}
	}

	static void parse(String path, org.xml.sax.ContentHandler handler) throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// Namespace-aware, so the handler receives local names and namespace URIs.
		factory.setNamespaceAware(true);
		XMLReader reader = factory.newSAXParser().getXMLReader();
		reader.setContentHandler(handler);
		InputStream in = new FileInputStream(path);
		// The file is closed even when parsing throws. The exception still reaches the caller.
		try {
			reader.parse(new InputSource(in));
		} finally {
			in.close();
		}
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(AppConstants.SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
	}

	private Deployment() {
	}
}
