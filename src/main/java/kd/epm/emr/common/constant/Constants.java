/*
 * Declares the request and answer names the rule pages and their client components exchange, as
 * two plain enums with no values attached.
 */
package kd.epm.emr.common.constant;

/** Names of the messages exchanged between the web rule pages and their client components. */
public class Constants {
    /** Requests the client component sends. */
    public enum RequestType {
        EVENT_CHANGE_SEQ_CHECK, EVENT_DIM_F7, EVENT_EXIT, EVENT_FACTOR_SELECTOR, EVENT_LOGIC_DEBUG, EVENT_LOGIC_DELETE,
        EVENT_LOGIC_DISABLED, EVENT_NEW_RULE, EVENT_REFRESH, EVENT_SAVE, EVENT_SUBMIT_ALL, EVENT_SWITCH_ENABLE
    }

    /** Answers the page sends back. */
    public enum ResponseType {
        /**
         * Several answers echo a request by suffix, as EVENT_SAVE and DATA_SAVE do, but nothing
         * here links a request to its answer.
         */
        DATA_CHANGE_SEQ, DATA_CHANGE_SEQ_CHECK, DATA_COPY_LOGIC, DATA_DIM_F7, DATA_DIM_F7_RESULT, DATA_EXIT, DATA_FACTOR_SELECTOR, DATA_INIT,
        DATA_LOGIC_DELETE, DATA_LOGIC_DISABLED, DATA_NEW_RULE, DATA_REFRESH, DATA_SAVE, DATA_SUBMIT_ALL, DATA_SWITCH_ENABLE
    }
}
