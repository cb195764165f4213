/*
 * Rewrites result rows in place for display. changeDisplayText replaces member numbers in
 * dimension columns with text chosen by the display style. changeDisplayTextByFmoney turns money
 * values into formatted strings, after which they are no longer numbers.
 */
package kd.epm.emr.business.analysis;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.List;

import kd.epm.emr.business.analysis.dto.AnalysisDataResult;
import kd.epm.emr.business.analysis.dto.AnalysisDataResultRow;
import kd.epm.emr.common.template.enums.FloatMemberDisplayEnum;
import kd.epm.epbs.common.enums.model.FacTabFieldDefEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

/** Turns query results into what is shown: member numbers as number, name or both; amounts formatted. */
public class DataQueryResultHelper {

    public static void changeDisplayText(Long modelId, Long bizModelId, AnalysisDataResult result, List<String> columns, String displayStyle) {
        if (result == null) {
            return;
        }
        FloatMemberDisplayEnum style = FloatMemberDisplayEnum.getEnumByNumber(displayStyle, FloatMemberDisplayEnum.NUMBER);
        BizModelBean bizModel = EpbsModelCacheHelper.get(modelId).getBizModelById(bizModelId);
        // The number style, which is the default passed above, or a missing business model leaves
        // the rows untouched.
        if (style == FloatMemberDisplayEnum.NUMBER || bizModel == null) {
            return;
        }
        for (String column : columns) {
            IBizModelDim field = bizModel.getBizModelDim(column);
            // Columns that are not model fields, or that have no dimension, are skipped.
            if (field == null || field.getDimensionBean() == null) {
                continue;
            }
            for (AnalysisDataResultRow row : result.getRows()) {
                Object number = row.getValue(column);
                MemberBean member = number == null ? null : field.getMember(number.toString());
                // Values that match no member keep their original value.
                if (member == null) {
                    continue;
                }
                String text;
                // Example for member number A01 named Cash: NAME gives "Cash", NAMEANDNUMBER gives
                // "Cash A01", and every other style gives "A01 Cash".
                switch (style) {
                    case NAME:
                        text = member.getNameString();
                        break;
                    case NAMEANDNUMBER:
                        text = member.getNameString() + " " + member.getNumber();
                        break;
                    default:
                        text = member.getNumber() + " " + member.getNameString();
                }
                row.setValue(column, text);
            }
        }
    }

    /** Amounts are shown with thousands separators and two decimals. */
    public static void changeDisplayTextByFmoney(AnalysisDataResult result) {
        if (result == null) {
            return;
        }
        String money = FacTabFieldDefEnum.FIELD_MONEY.getField();
        // Example: 1234567.5 becomes 1,234,567.50; DecimalFormat rounds half-even and takes its
        // separators from the default locale.
        DecimalFormat format = new DecimalFormat("#,##0.00");
        for (AnalysisDataResultRow row : result.getRows()) {
            Object value = row.getValue(money);
            if (value != null) {
                // The value is parsed from its text form, so it must read as a number; only the
                // money column is changed.
                row.setValue(money, format.format(new BigDecimal(value.toString())));
            }
        }
    }
}
