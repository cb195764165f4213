/*
 * String tags for RightAreaDto's type: "dim" goes with a MuiltModelParam, and "field" goes with a
 * RelationModelParam.
 */
package kd.epm.emr.business.adanalytics.base;

/** What the right area of an ad-hoc analysis holds: dimensions (multi-dimension model) or fields (relation model). */
public enum RightAreaTypeEnum {
    DIM("dim"),
    FIELD("field");

    private final String type;

    RightAreaTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
