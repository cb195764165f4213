// Stand-in for the maker's base-service module (kd.epm.epbs.common): an operation given by its key and name.
package kd.epm.epbs.common.bean;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

public class OperationTypeInfo implements IOperationTypeInfo<MultiLangEnumBridge> {

    private final String opKey;
    private MultiLangEnumBridge name;

    public OperationTypeInfo(String opKey, MultiLangEnumBridge name) {
        this.opKey = opKey;
        this.name = name;
    }

    @Override
    public String getOpKey() {
        return opKey;
    }

    @Override
    public MultiLangEnumBridge getName() {
        return name;
    }

    @Override
    public void setName(MultiLangEnumBridge name) {
        this.name = name;
    }

    @Override
    public String getNameString() {
        return name == null ? "" : name.loadKDString();
    }
}
