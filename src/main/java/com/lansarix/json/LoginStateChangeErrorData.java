/*
 * Error result for a login state change that partly failed, listing the types that changed, the
 * types that failed and reason lists keyed by string. The message names the failed types, e.g.
 * failed types [a, b] give "Did not make changes to the following types [a, b] due to errors
 * processing them".
 */
package com.lansarix.json;

import com.lansarix.LoginStateManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LoginStateChangeErrorData extends ErrorData {
    final List<String> successful_types;
    final List<String> failed_types;
    final Map<String, List<String>> reasons;

    public LoginStateChangeErrorData(final List<String> successfulTypes, final List<String> failureTypes, final Map<String, List<String>> reasons) {
        super(buildMessage(failureTypes));

        this.successful_types = successfulTypes;
        this.failed_types = failureTypes;
        this.reasons = reasons;
    }

    /**
     * Takes the successful types from the keys of the record's change map, copied into a new list;
     * the failed types and reasons are used as the record returns them. The code stays null, from
     * the message-only parent constructor.
     */
    public LoginStateChangeErrorData(final LoginStateManager.StateChangeFailureRecord failureRecord) {
        super(buildMessage(failureRecord));

        this.successful_types = new ArrayList<String>(failureRecord.getSuccessfullyChanges().keySet());
        this.failed_types = failureRecord.getFailedTypes();
        this.reasons = failureRecord.getReasons();
    }

    /**
     * A null list prints as "null" through string concatenation.
     */
    private static String buildMessage(final List<String> type) {
        return "Did not make changes to the following types " + type + " due to errors processing them";
    }

    private static String buildMessage(final LoginStateManager.StateChangeFailureRecord failureRecord) {
        return buildMessage(failureRecord.getFailedTypes());
    }
}
