/*
 * Runs its checks in a fixed order and returns the first failing message, so a DTO with several
 * problems reports only the earliest one.
 */
package kd.epm.emr.business.template.expression;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.emr.business.template.areasetting.FieldScope;
import kd.epm.emr.business.template.areasetting.FieldScopeDTO;

/** Checks a field condition before it is put into a header cell; returns the message shown, or null when it is fine. */
public class FieldScopeDTOValidator {
    public static String validate(FieldScopeDTO dto, boolean fromPaste) {
        if (dto == null || dto.getIScopeInfo() == null) {
            return ResManager.loadKDString("表达式格式不正确。", "FieldScopeDTOValidator_0", "epm-emr-business");
        }
        // A metric DTO needs no field number; any other DTO must have one.
        if (dto.getFieldNum() == null && !dto.isMetric()) {
            return ResManager.loadKDString("字段不存在。", "FieldScopeDTOValidator_1", "epm-emr-business");
        }
        if (dto.isFloat()) {
            // A float in list mode passes without its offset being checked, unless the DTO came
            // from a paste.
            if (dto.isListMode() && !fromPaste) {
                return null;
            }
            if (dto.getIScopeInfo().getFloat_offset() < 0) {
                return ResManager.loadKDString("浮动起始位置不正确。", "FieldScopeDTOValidator_2", "epm-emr-business");
            }
            return null;
        }
        FieldScope fs = dto.getIScopeInfo().getFieldScope();
        boolean empty = fs == null || fs.getScopes().isEmpty();
        // An empty condition passes only when the DTO allows a null setting; with no entries it
        // then also passes the value checks below.
        if (empty && !dto.isAllowSetNull()) {
            return ResManager.loadKDString("请设置字段条件。", "FieldScopeDTOValidator_3", "epm-emr-business");
        }
        // A SUM needs a non-blank title, and every condition below needs a non-blank value text;
        // for example, "LIST(=;>1)" fails on its first entry.
        if (fs != null && fs.isSum() && (fs.getSumTitle() == null || fs.getSumTitle().trim().isEmpty())) {
            return ResManager.loadKDString("汇总标题不能为空。", "FieldScopeDTOValidator_4", "epm-emr-business");
        }
        if (fs != null) {
            for (FieldScope.ScopeEntry e : fs.getScopes()) {
                if (e.getValue() == null || e.getValue().toString().trim().isEmpty()) {
                    return ResManager.loadKDString("条件值不能为空。", "FieldScopeDTOValidator_5", "epm-emr-business");
                }
            }
        }
        return null;
    }
}
