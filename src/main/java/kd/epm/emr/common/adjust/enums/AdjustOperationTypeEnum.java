/*
 * Operation kinds of adjustments, each with an integer value from 1 to 10 and a
 * MultiLangEnumBridge name. Each bridge is built from a default text, a key
 * AdjustOperationTypeEnum_n whose n equals the value, and the group epm-emr-common. getEnumByValue
 * maps a stored value back to its constant, and getName asks the bridge for its text on every
 * call, so this enum caches no text.
 */
package kd.epm.emr.common.adjust.enums;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

public enum AdjustOperationTypeEnum {
    /**
     * Every key ends in the constant's value, for example SAVEOPERATION 1 with
     * AdjustOperationTypeEnum_1; a new constant follows the same pattern.
     */
    SAVEOPERATION(1, new MultiLangEnumBridge("保存", "AdjustOperationTypeEnum_1", "epm-emr-common")),
    AUDITOPERATION(2, new MultiLangEnumBridge("审核", "AdjustOperationTypeEnum_2", "epm-emr-common")),
    BACKOPERATION(3, new MultiLangEnumBridge("打回", "AdjustOperationTypeEnum_3", "epm-emr-common")),
    DELETEOPERATION(4, new MultiLangEnumBridge("删除", "AdjustOperationTypeEnum_4", "epm-emr-common")),
    CREATELINK(5, new MultiLangEnumBridge("生成联动", "AdjustOperationTypeEnum_5", "epm-emr-common")),
    DELETELINK(6, new MultiLangEnumBridge("删除联动", "AdjustOperationTypeEnum_6", "epm-emr-common")),
    COPYOPERATION(7, new MultiLangEnumBridge("复制", "AdjustOperationTypeEnum_7", "epm-emr-common")),
    COPYNOCHECKOPERATION(8, new MultiLangEnumBridge("复制（不校验）", "AdjustOperationTypeEnum_8", "epm-emr-common")),
    SKIPORGCOPYOPERATION(9, new MultiLangEnumBridge("跳过组织复制", "AdjustOperationTypeEnum_9", "epm-emr-common")),
    SPILTORGCOPYOPERATION(10, new MultiLangEnumBridge("按组织拆分复制", "AdjustOperationTypeEnum_10", "epm-emr-common"));

    private final int value;
    private final MultiLangEnumBridge nameBridge;

    AdjustOperationTypeEnum(int value, MultiLangEnumBridge nameBridge) {
        this.value = value;
        this.nameBridge = nameBridge;
    }

    public int getValue() {
        return value;
    }

    public MultiLangEnumBridge getNameBridge() {
        return nameBridge;
    }

    public static AdjustOperationTypeEnum getEnumByValue(int v) {
        for (AdjustOperationTypeEnum e : values()) {
            if (java.util.Objects.equals(String.valueOf(e.value), String.valueOf(v))) {
                return e;
            }
        }
        // No match, for example 0 or 11, gives null, unlike AdjustOperationStatusEnum, which falls
        // back to a default.
        return null;
    }

    public String getName() {
        // Delegates to loadKDString on each call; nothing is kept here.
        return nameBridge.loadKDString();
    }
}
