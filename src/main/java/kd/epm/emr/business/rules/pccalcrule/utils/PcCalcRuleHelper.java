/*
 * Static helpers, with no state, that decode a rule's stored logic into PcCalcLogicPageVo and
 * split target currency text into member and flag.
 */
package kd.epm.emr.business.rules.pccalcrule.utils;

import com.alibaba.fastjson.JSON;

import kd.epm.emr.business.rules.pccalcrule.models.PcCalcLogicPageVo;
import kd.epm.epbs.common.util.GZIPUtils;
import kd.epm.epbs.common.util.Pair;

/** Reads what a PC-calc (currency translation) rule stores in its logic. */
public class PcCalcRuleHelper {

    /**
     * The page data stored as the logic's expression: its JSON, gzip-compressed and Base64-encoded
     * (plain JSON is read as well); null when it is neither.
     */
    public static PcCalcLogicPageVo parsePcCalcLogicPageVo(String segmentExpression) {
        // Null, empty and blank input all return null without any decoding.
        if (segmentExpression == null || segmentExpression.trim().isEmpty()) {
            return null;
        }
        String json = segmentExpression.trim();
        try {
            // A leading brace marks plain JSON; any other text is unzipped and Base64-decoded
            // first.
            if (!json.startsWith("{")) {
                json = GZIPUtils.unZipAndBase64(json);
            }
            return JSON.parseObject(json, PcCalcLogicPageVo.class);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** A target currency value "memberId@isAccording" as (member id, flag); "null@true" gives (null, true). */
    public static Pair<Long, Boolean> getTargetValue(String value) {
        // Splits at the last '@': "12@true" gives (12, true); text without '@' is all member, with
        // flag false.
        int at = value.lastIndexOf('@');
        String member = at < 0 ? value : value.substring(0, at);
        String flag = at < 0 ? "false" : value.substring(at + 1);
        // A non-numeric member such as "null" gives a null id instead of throwing.
        Long memberId = member.trim().matches("-?\\d+") ? Long.valueOf(member.trim()) : null;
        return new Pair<>(memberId, Boolean.valueOf(flag.trim()));
    }
}
