// Stand-in for the maker's base-service module (kd.epm.epbs.common): error texts of formula checks.
package kd.epm.epbs.common.error;

import kd.epm.epbs.common.enums.MultiLangEnumBridge;

public enum CommonErrorCode {
    CHK_FORMULA_ERROR("公式有误。"), CHK_FORMULA_BRACKET_ERROR("公式的括号不匹配。"), CHK_FORMULA_MISSING_EQUATION("公式缺少等式。"),
    CHK_FORMULA_MISSING_SYMBOL("公式缺少比较符号。");

    private final String message;

    CommonErrorCode(String message) {
        this.message = message;
    }

    /** The error text, loaded in the current language. */
    public String create() {
        return new MultiLangEnumBridge(message, "CommonErrorCode_" + name(), "epm-epbs-common").loadKDString();
    }
}
