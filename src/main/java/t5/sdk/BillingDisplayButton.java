package t5.sdk;

import org.json.JSONObject;

/**
 * A button of a display: its type (Execute, Cancel, BillOption, URI or ContinueButton)
 * tells what a click does.
 */
final class BillingDisplayButton {

	protected int id;
	protected String type;
	protected String text;
	protected String href;
	protected int order;

	BillingDisplayButton(int id, String type, String text, String href, int order) {
		this.id = id;
		this.type = type;
		this.text = text;
		this.href = href;
		this.order = order;
	}

	/**
	 * Reads a Button node: attributes @ID, @Type, @HREF, @Order and the text.
	 */
	BillingDisplayButton(JSONObject j) {
		this(j.optInt("@ID"), j.optString("@Type"), j.optString("#text", null), j.optString("@HREF", null), j.optInt("@Order"));
	}
}
