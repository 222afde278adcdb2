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

	/**
	 * Reads the step nodes (their name is hidden) of an InstructionSet node.
	 */
	InstructionSet(JSONObject j) {
		// Steps keep the order they have in the node; with no step node the set is empty.
		for (JSONObject step : nodes(j, T5Buyer.decodeString(""))) {
			instructionSetSteps.add(new InstructionSetStep(step));
		}
	}

	/**
	 * @return the child nodes of that name: the elements of an array, or the single node
	 */
	static List<JSONObject> nodes(JSONObject parent, String name) {
		// Array elements that are not objects are skipped. A name holding neither an array nor an
		// object gives an empty list, never null.
		List<JSONObject> nodes = new ArrayList<JSONObject>();
		JSONArray a = parent.optJSONArray(name);
		for (int i = 0; a != null && i < a.length(); i++) {
			if (a.optJSONObject(i) != null) {
				nodes.add(a.optJSONObject(i));
			}
		}
		if (a == null && parent.optJSONObject(name) != null) {
			nodes.add(parent.optJSONObject(name));
		}
		return nodes;
	}
}
