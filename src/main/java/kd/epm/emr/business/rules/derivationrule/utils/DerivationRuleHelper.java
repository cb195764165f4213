/*
 * Round-trips DerivationRulePageVO through fastjson: one method parses a stored expression into
 * the page object, and the other serialises the object back. The two must stay symmetric for saved
 * expressions to reload.
 */
package kd.epm.emr.business.rules.derivationrule.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;

import kd.epm.emr.business.rules.derivationrule.models.DerivationRulePageVO;

/** Converts a dimension derivation rule's page data to and from the expression its logic stores. */
public class DerivationRuleHelper {

    /** The page data of a stored expression; null when the text is empty or not such JSON. */
    public static DerivationRulePageVO initFromRuleDynamicObject(String expression) {
        // Blank or whitespace-only text never reaches the parser, so it yields null instead of an
        // exception.
        if (expression == null || expression.trim().isEmpty()) {
            return null;
        }
        try {
            return JSON.parseObject(expression, DerivationRulePageVO.class);
        } catch (JSONException e) {
            // Malformed JSON is swallowed, so callers cannot tell it apart from an empty
            // expression.
            return null;
        }
    }

    /** The expression stored for the page data. */
    public static String formatDerivationRulePageVO(DerivationRulePageVO vo) {
        return JSON.toJSONString(vo);
    }
}
