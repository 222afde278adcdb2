package t5.sdk;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The reply to the purchase request: root node Billing with the purchase's
 * attributes, an optional Display and the bill option nodes.
 */
final class Billing {
	private static final String TAG = "Billing";

	protected static String SAK;
	/**
	 * Kept across reset, so it may point past the options of a new reply. getCurrentBillOption
	 * then returns null.
	 */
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
		// Reset first, so nothing of the previous reply survives. A failure midway keeps only what
		// this reply set before it.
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
			// The names of the purchase's attributes are hidden, but for the result's.
			purchaseID = billing.optInt(T5Buyer.decodeString(""));
			resultID = billing.optInt("@ResultID");
			required = billing.optBoolean(T5Buyer.decodeString(""));
			// A missing SAK stays null.
			SAK = billing.optString(T5Buyer.decodeString(""), null);
			if (billing.optJSONObject("Display") != null) {
				display = new Display(billing.optJSONObject("Display"));
			}
			// Assigned last: if anything above throws, the option list stays empty from the reset.
			billOptions = billOptionsOf(billing);
		} catch (Exception e) {
			LogHelper.logError(TAG, T5Buyer.decodeString(""), e);
		}
	}

	/**
	 * @return the bill option nodes (their name is hidden) of a Billing node
	 */
	static List<BillOption> billOptionsOf(JSONObject billing) {
		List<BillOption> options = new ArrayList<BillOption>();
		for (JSONObject option : InstructionSet.nodes(billing, T5Buyer.decodeString(""))) {
			options.add(new BillOption(option));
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
		// Never null, so the getters need no null check.
		billOptions = new ArrayList<BillOption>();
	}

	private Billing() {
	}
}
