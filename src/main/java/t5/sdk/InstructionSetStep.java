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
		stepJSON = j.toString();
		method = j.optString("@Method", null);
		function = j.optString("@Function", null);
		displayText = j.optString("@DisplayText", null);
		processingTime = j.optInt("@ProcessingTime") * 1000;
		processingTimeInterval = j.optInt("@ProcessingTimeInterval") * 1000;
		JSONObject d = j.optJSONObject("Display");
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
