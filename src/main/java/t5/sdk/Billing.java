package t5.sdk;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The reply to the purchase request: root node Billing with the purchase's
 * attributes, an optional Display and the BillOption nodes.
 */
final class Billing {
	private static final String TAG = "Billing";

	protected static String SAK;
	protected static int currentBillOption = 0;
	protected static int purchaseID;
	protected static int resultID;
	protected static boolean required;
	protected static Display display;
	/** The Billing node of the last reply. */
	protected static JSONObject localJSON;
	private static List<BillOption> billOptions = new ArrayList<BillOption>();

	static BillOption getCurrentBillOption() {
		return currentBillOption >= 0 && currentBillOption < billOptions.size() ? billOptions.get(currentBillOption) : null;
	}

	static boolean hasBillOptions() {
		return !billOptions.isEmpty();
	}

	static int numberOfBillOptions() {
		return billOptions.size();
	}

	/**
	 * Reads a purchase reply; a null or unreadable reply leaves the billing empty.
	 */
	static void parseJSON(String json) {
		reset();
		if (json == null) {
			return;
		}
		try {
			JSONObject billing = new JSONObject(json).optJSONObject("Billing");
			if (billing == null) {
				return;
			}
			localJSON = billing;
			purchaseID = billing.optInt("@PurchaseID");
			resultID = billing.optInt("@ResultID");
			required = billing.optBoolean("@Required");
			SAK = billing.optString("@SAK", null);
			if (billing.optJSONObject("Display") != null) {
				display = new Display(billing.optJSONObject("Display"));
			}
			billOptions = billOptionsOf(billing);
		} catch (Exception e) {
			LogHelper.logError(TAG, T5Buyer.decodeString(""), e);
		}
	}

	static List<BillOption> billOptionsOf(JSONObject billing) {
		List<BillOption> options = new ArrayList<BillOption>();
		JSONArray a = billing.optJSONArray("BillOption");
		if (a != null) {
			for (int i = 0; i < a.length(); i++) {
				if (a.optJSONObject(i) != null) {
					options.add(new BillOption(a.optJSONObject(i)));
				}
			}
		} else if (billing.optJSONObject("BillOption") != null) {
			options.add(new BillOption(billing.optJSONObject("BillOption")));
		}
		return options;
	}

	/**
	 * Forgets the last reply; the chosen bill option stays.
	 */
	static void reset() {
		SAK = null;
		purchaseID = 0;
		resultID = 0;
		required = false;
		display = null;
		localJSON = null;
		billOptions = new ArrayList<BillOption>();
	}

	private Billing() {
	}
}
