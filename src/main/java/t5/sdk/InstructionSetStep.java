package t5.sdk;

import org.json.JSONObject;

/**
 * One step of an instruction set: the method to run (and its function), and
 * the display shown for it. Times are read in seconds and kept in milliseconds.
 */
final class InstructionSetStep {

	protected String method;
	protected String function;
	protected String displayText;
	protected Display display;
	protected int processingTime;
	protected int processingTimeInterval;
	/** The step's own node, kept to hand the step on. */
	protected final String stepJSON;

	InstructionSetStep(JSONObject j) {
		// Kept as text so the step can be rebuilt from it when the handler is read back from a
		// parcel.
		stepJSON = j.toString();
		// The names of the step's attributes are hidden.
		method = j.optString(T5Buyer.decodeString(""), null);
		function = j.optString(T5Buyer.decodeString(""), null);
		displayText = j.optString(T5Buyer.decodeString(""), null);
		// A missing or non-numeric time reads as 0; 30 seconds become 30000 milliseconds.
		processingTime = j.optInt(T5Buyer.decodeString("")) * 1000;
		processingTimeInterval = j.optInt(T5Buyer.decodeString("")) * 1000;
		JSONObject d = j.optJSONObject("Display");
		// A Display node that cannot be read leaves the step with no display instead of failing
		// the whole step.
		try {
			display = d != null ? new Display(d) : null;
		} catch (Exception e) {
			display = null;
		}
	}

	Display getDisplay() {
		return display;
	}
}
