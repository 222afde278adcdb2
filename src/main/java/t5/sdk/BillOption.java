package t5.sdk;

import java.util.List;

import org.json.JSONObject;

/**
 * A way to pay offered by the purchase reply, with its display and instruction set.
 */
final class BillOption {

	protected int billOptionID;
	protected int ISID;
	protected Display display;
	protected List<InstructionSetStep> instructionSetSteps;

	BillOption(JSONObject j) {
		// The names of these attributes are hidden.
		billOptionID = j.optInt(T5Buyer.decodeString(""));
		ISID = j.optInt(T5Buyer.decodeString(""));
		try {
			// A Display node that fails to parse leaves display null instead of failing the whole
			// option.
			display = j.optJSONObject("Display") != null ? new Display(j.optJSONObject("Display")) : null;
		} catch (Exception e) {
			display = null;
		}
		JSONObject set = j.optJSONObject("InstructionSet");
		if (set != null) {
			// Without an InstructionSet node the steps stay null. hasInstructionSetSteps treats
			// null and empty alike.
			instructionSetSteps = new InstructionSet(set).instructionSetSteps;
		}
	}

	boolean hasInstructionSetSteps() {
		return instructionSetSteps != null && instructionSetSteps.size() > 0;
	}
}
