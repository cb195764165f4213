/*
 * Lists app parameters by the lowercase number each constant carries.
 */
package kd.epm.emr.common.enums;

public enum ParamEnum {
    IS_ENABLE_CARD_TRACE("is_enable_card_trace"),
    IS_CAN_NEW_RELATION_MODEL("is_can_new_relation_model"),
    IS_EXTMODEL_USE_MDDX("is_extmodel_use_mddx"),
    IS_SHOW_EDAH("is_show_edah"),
    MULT_MODEL_DIM_LIMIT("mult_model_dim_limit");

    private final String number;

    ParamEnum(String number) {
        this.number = number;
    }

    /**
     * For example, "mult_model_dim_limit" for MULT_MODEL_DIM_LIMIT.
     */
    public String getNumber() {
        return number;
    }
}
