/*
 * Defines five operation types, each holding a MultiLangEnumBridge for its display name and
 * exposing it through the IOperationTypeInfo contract.
 */
package kd.epm.emr.formplugin.rules.articulationcheck.enums;

import java.util.Locale;

import kd.epm.epbs.common.bean.IOperationTypeInfo;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;

public enum EmrOperationTypeEnum implements IOperationTypeInfo<MultiLangEnumBridge> {
    ARTCHECK(new MultiLangEnumBridge("勾稽检查", "EmrOperationTypeEnum_1", "epm-emr-formplugin")),
    RE_ARTCHECK(new MultiLangEnumBridge("重新勾稽", "EmrOperationTypeEnum_2", "epm-emr-formplugin")),
    FORCE_PASS(new MultiLangEnumBridge("强制通过", "EmrOperationTypeEnum_3", "epm-emr-formplugin")),
    RECOVER_CHECK(new MultiLangEnumBridge("恢复校验", "EmrOperationTypeEnum_4", "epm-emr-formplugin")),
    MOVE_RULE(new MultiLangEnumBridge("移动业务规则", "EmrOperationTypeEnum_5", "epm-emr-formplugin"));

    private MultiLangEnumBridge name;

    EmrOperationTypeEnum(MultiLangEnumBridge name) {
        this.name = name;
    }

    public String getOpKey() {
        // Uses a fixed English locale so the key does not change with the server's default locale;
        // for example, RE_ARTCHECK gives re_artcheck.
        return this.name().toLowerCase(Locale.ENGLISH);
    }

    public String getNameString() {
        return this.name.loadKDString();
    }

    @Override
    public MultiLangEnumBridge getName() {
        return this.name;
    }

    @Override
    public void setName(MultiLangEnumBridge name) {
        this.name = name;
    }

}
