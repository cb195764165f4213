/*
 * Wraps StatusCodeEnum, whose numeric codes are what EmrBizStatusContext lists and what
 * BizStatusService matches. BizStatusService checks codes 1 and 3 against the data lock and
 * answers 2 and 4 as writable.
 */
package kd.epm.emr.business.bizstatus.helper;

/** The kinds of status control a query can check. */
public class BizStatusAccessFactory {
    public enum StatusCodeEnum {
        /** the data lock of the business model's members */
        BIZMODELSTATUSCONTROL(1),
        /** members the user has no write permission on */
        NOPERMCONTROL(2),
        /** the adjustment business model's own lock */
        ADJUSTBIZMODELCONTROL(3),
        /** the adjustment's own members */
        ADJUSTMEMBERSELFCONTROL(4);

        private final int code;

        StatusCodeEnum(int code) {
            this.code = code;
        }

        public int getCode() { return code; }
    }
}
