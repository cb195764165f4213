// Stand-in for the maker's base-service module (kd.epm.epbs.common): what a relation model field refers to.
package kd.epm.epbs.common.model.bean.relation;

public enum RelationTypeEnum {
    NOTHING("0"), DIMLIB("1"), MODEL("2"), BASICDATA("3");

    private final String type;

    RelationTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public static RelationTypeEnum getByType(String type) {
        for (RelationTypeEnum e : values()) {
            if (e.type.equals(type)) {
                return e;
            }
        }
        return NOTHING;
    }
}
