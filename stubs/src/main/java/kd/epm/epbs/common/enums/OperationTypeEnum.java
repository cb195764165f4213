// Stand-in for the maker's base-service module (kd.epm.epbs.common): the logged operation types.
package kd.epm.epbs.common.enums;

import java.util.Locale;

import kd.epm.epbs.common.bean.IOperationTypeInfo;

public enum OperationTypeEnum implements IOperationTypeInfo<MultiLangEnumBridge> {
    ADD("新增"), SAVE("保存"), UPDATE("修改"), DELETE("删除"), COPY("复制"), MOVE("移动"), UP("上移"), DOWN("下移"),
    ENABLE("启用"), DISABLE("禁用"), IMPORT("引入"), EXPORT("引出"), EXECUTE("执行"), DEBUG("调试"), SUBMIT("提交");

    private MultiLangEnumBridge name;

    OperationTypeEnum(String name) {
        this.name = new MultiLangEnumBridge(name, "OperationTypeEnum_" + name(), "epm-epbs-common");
    }

    @Override
    public String getOpKey() {
        return name().toLowerCase(Locale.ENGLISH);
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
        return name.loadKDString();
    }
}
