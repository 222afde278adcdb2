package t5.sdk;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The ordered steps a bill option or an authenticate purchase reply asks to run.
 */
final class InstructionSet {

	protected List<InstructionSetStep> instructionSetSteps = new ArrayList<InstructionSetStep>();

	InstructionSet(JSONObject j) {
		JSONArray a = j.optJSONArray("InstructionSetStep");
		if (a != null) {
			for (int i = 0; i < a.length(); i++) {
				if (a.optJSONObject(i) != null) {
					instructionSetSteps.add(new InstructionSetStep(a.optJSONObject(i)));
				}
			}
		} else if (j.optJSONObject("InstructionSetStep") != null) {
			instructionSetSteps.add(new InstructionSetStep(j.optJSONObject("InstructionSetStep")));
		}
	}
}
