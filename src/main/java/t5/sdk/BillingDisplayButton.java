package t5.sdk;

import org.json.JSONObject;

/**
 * A button of a display: its type (Execute, Cancel, BillOption, URI or ContinueButton)
 * tells what a click does.
 */
final class BillingDisplayButton {

	protected String type;
	protected String text;
	protected String href;

	/**
	 * The id and order of a button built by the SDK itself are not kept: nothing reads them.
	 */
	BillingDisplayButton(int id, String type, String text, String href, int order) {
		this.type = type;
		this.text = text;
		this.href = href;
	}

	/**
	 * Reads a Button node: its type and link (attributes whose names the package hides) and its text.
	 */
	BillingDisplayButton(JSONObject j) {
		// Missing text and link become null. A missing type becomes optString's empty default.
		this(0, j.optString(T5Buyer.decodeString("")), j.optString("#text", null), j.optString(T5Buyer.decodeString(""), null), 0);
	}
}
