package kd.epm.emr.common.spread.domain.view.event;

/** Names of the spread actions the pages listen to. */
public class EventConstant {
    public enum ActionName {
        CELL_SELECT, UPDATE_VALUE, UPDATE_MULVALUE, UPDATE_FORMULA, UPDATE_MULFORMULA, ADD_ROW, ADD_COL, REMOVE_ROW, REMOVE_COL
    }
}
