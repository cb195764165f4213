// Stand-in for the maker's base-service module (kd.epm.epbs.common): messages exchanged with the integrated-mode page.
package kd.epm.epbs.common.constant;

public class IntegratedModeConstants {

    /** Requests the page sends. */
    public enum RequestType {
        EVENT_INIT, EVENT_F8, EVENT_GET_VARIABLES, EVENT_CALC_FIELD, EVENT_PREVIEW_MODEL, EVENT_WRITE_TARGET
    }

    /** Answers sent to the page. */
    public enum ResponseType {
        DATA_INIT, DATA_SAVE, DATA_SWITCH, DATA_PREVIEW_MODEL
    }
}
