// Stand-in for the maker's base-service module (kd.epm.epbs.common): business model types.
package kd.epm.epbs.common.enums.model;

import kd.bos.orm.query.QFilter;

public enum BizModelTypeEnum {
    MUITL("1"), RELATION("2"), INDICATOR("3");

    private final String value;

    BizModelTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** Multidimensional models that are not extended ones. */
    public static QFilter getMultiAndNotExtModelQf() {
        return new QFilter("type", "=", MUITL.value).and(new QFilter("isextmulti", "=", false));
    }
}
