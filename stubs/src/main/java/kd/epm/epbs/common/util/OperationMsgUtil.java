// Stand-in for the maker's base-service module (kd.epm.epbs.common): operation log texts.
package kd.epm.epbs.common.util;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

public class OperationMsgUtil {

    private static final String PROJECT = "epm-epbs-common";

    public static MultiLangEnumBridge getSaveSucTipWithNumber(String number) {
        return new MultiLangEnumBridge("编号为%s的数据保存成功。", "OperationMsgUtil_getSaveSucTipWithNumber", PROJECT, number);
    }

    public static MultiLangEnumBridge getEnableSucWithNumber(String number) {
        return new MultiLangEnumBridge("编号为%s的数据启用成功。", "OperationMsgUtil_getEnableSucWithNumber", PROJECT, number);
    }

    public static MultiLangEnumBridge getEnableFailWithNumber(String number) {
        return new MultiLangEnumBridge("编号为%s的数据启用失败。", "OperationMsgUtil_getEnableFailWithNumber", PROJECT, number);
    }

    public static MultiLangEnumBridge getDisableSucWithNumber(String number) {
        return new MultiLangEnumBridge("编号为%s的数据禁用成功。", "OperationMsgUtil_getDisableSucWithNumber", PROJECT, number);
    }

    public static MultiLangEnumBridge getDeleteSucWithNumber(String number) {
        return new MultiLangEnumBridge("编号为%s的数据删除成功。", "OperationMsgUtil_getDeleteSucWithNumber", PROJECT, number);
    }

    public static MultiLangEnumBridge getImportSucWithNumber(String number) {
        return new MultiLangEnumBridge("编号为%s的数据引入成功。", "OperationMsgUtil_getImportSucWithNumber", PROJECT, number);
    }

    public static MultiLangEnumBridge getExportSucWithNumber(String number) {
        return new MultiLangEnumBridge("编号为%s的数据引出成功。", "OperationMsgUtil_getExportSucWithNumber", PROJECT, number);
    }

    public static MultiLangEnumBridge getDebugSucWithNumber(String number) {
        return new MultiLangEnumBridge("编号为%s的数据调试成功。", "OperationMsgUtil_getDebugSucWithNumber", PROJECT, number);
    }

    public static MultiLangEnumBridge getDebugFailWithNumber(String number) {
        return new MultiLangEnumBridge("编号为%s的数据调试失败。", "OperationMsgUtil_getDebugFailWithNumber", PROJECT, number);
    }

    public static MultiLangEnumBridge getSubmitSucWithNumber(String number) {
        return new MultiLangEnumBridge("编号为%s的数据提交成功。", "OperationMsgUtil_getSubmitSucWithNumber", PROJECT, number);
    }

    public static MultiLangEnumBridge getExecuteSucWithNumber(String number) {
        return new MultiLangEnumBridge("编号为%s的数据执行成功。", "OperationMsgUtil_getExecuteSucWithNumber", PROJECT, number);
    }

    public static MultiLangEnumBridge getCopySucWithNumber(String number) {
        return new MultiLangEnumBridge("编号为%s的数据复制成功。", "OperationMsgUtil_getCopySucWithNumber", PROJECT, number);
    }

    public static MultiLangEnumBridge getCopyFailWithNumber(String number) {
        return new MultiLangEnumBridge("编号为%s的数据复制失败。", "OperationMsgUtil_getCopyFailWithNumber", PROJECT, number);
    }

    public static MultiLangEnumBridge getCommonSucWithNumber(String number) {
        return new MultiLangEnumBridge("编号为%s的数据操作成功。", "OperationMsgUtil_getCommonSucWithNumber", PROJECT, number);
    }

    public static MultiLangEnumBridge getWithNumber(String number) {
        return new MultiLangEnumBridge("编号为%s的数据。", "OperationMsgUtil_getWithNumber", PROJECT, number);
    }

    public static MultiLangEnumBridge getCopyWithNumbers(String successNumbers, String failNumbers) {
        return new MultiLangEnumBridge("编号为%s的数据复制成功，编号为%s的数据复制失败。", "OperationMsgUtil_getCopyWithNumbers", PROJECT,
                successNumbers, failNumbers);
    }

    public static MultiLangEnumBridge getSucStatus() {
        return new MultiLangEnumBridge("成功", "OperationMsgUtil_getSucStatus", PROJECT);
    }

    public static MultiLangEnumBridge getEnableSuccess() {
        return new MultiLangEnumBridge("启用成功。", "OperationMsgUtil_getEnableSuccess", PROJECT);
    }
}
