/*
 * Shared constants and enums for the rule task flow page: a task number pattern, the dimension
 * types that must be given, and the event names exchanged with the flow control. The pattern is
 * anchored and needs at least one character, so an empty number fails; the dimension set is
 * unmodifiable and its lookups are case-sensitive.
 */
package kd.epm.emr.business.rules.ruletask.constant;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

/** Constants of the rule task execution flow page and its front-end events. */
public class RuleExecuteConstants {
    /** Task numbers: digits, letters, minus and underscore only. */
    public static final Pattern PATTERN = Pattern.compile("^[A-Za-z0-9_-]+$");
    /** Dimension types (DimTypeEnum values) whose task parameter must be given. */
    public static final Set<String> REQUIRE_DIMS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList("Entity", "Year", "Period", "Scenario")));

    /** Events the plug-in sends to the flow control. */
    public enum RequestType {
        EVENT_CREATE, EVENT_INIT, EVENT_NODE_UPDATE, EVENT_NODE_GENERATE, EVENT_DELETE_CONTAINER
    }

    /** Events the flow control sends back. */
    public enum ResponseType {
        DATA_NODE_SELECT, DATA_SAVE, DATA_ERROR_MESSAGE, DATA_INIT, DATA_CHANGE, DATA_NODE_GENERATE, DATA_CHILDNODE_ADD
    }
}
