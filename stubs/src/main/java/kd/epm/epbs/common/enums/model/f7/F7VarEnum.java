// Stand-in for the maker's base-service module (kd.epm.epbs.common): variables offered in member F7s.
package kd.epm.epbs.common.enums.model.f7;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

public enum F7VarEnum {
    Cur(-1L, "Cur", "当前");

    private final long id;
    private final String number;
    private final MultiLangEnumBridge name;

    F7VarEnum(long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = new MultiLangEnumBridge(name, "F7VarEnum_" + number, "epm-epbs-common");
    }

    public long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public MultiLangEnumBridge getName() {
        return name;
    }
}
