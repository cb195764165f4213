/*
 * Looks up an entity's enabled code rule and hands numbers back to the rule's recycle entity.
 * recycleCodeRuleNumber checks getCodeRuleInfo first, so a number is saved for recycling only when
 * the entity has an enabled rule.
 */
package kd.epm.emr.common.util;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Reads the numbering (code) rule set up for an entity. */
public class CodeRuleUtil {
    /** Entity of the code rules. */
    public static final String CODE_RULE_ENTITY = "bos_coderule";
    /** Entity of the numbers given back to a code rule. */
    public static final String RECYCLE_ENTITY = "bos_coderulerecycle";

    /** The enabled code rule of the entity, or null when it has none (numbers are then typed in freely). */
    public static CodeRuleInfo getCodeRuleInfo(String entityNumber) {
        // Only rules bound to the entity with enable "1" are read, and only their add-view and
        // modifiable flags.
        DynamicObjectCollection rules = QueryServiceHelper.query(CODE_RULE_ENTITY, "id,isaddview,ismodifiable",
                new QFilter[] {new QFilter("bizobject", "=", entityNumber), new QFilter("enable", "=", "1")});
        if (rules.isEmpty()) {
            return null;
        }
        // With several enabled rules, the first row returned is used; the query gives no order.
        DynamicObject rule = rules.get(0);
        // The info carries just these two flags; its other fields are left as the constructor sets
        // them.
        CodeRuleInfo info = new CodeRuleInfo();
        info.setIsAddView(rule.getBoolean("isaddview"));
        info.setIsModifiable(rule.getBoolean("ismodifiable"));
        return info;
    }

    /**
     * Gives a number taken from the entity's code rule back (its record was deleted), so the rule
     * hands it out again; entities without a code rule keep no numbers.
     */
    public static void recycleCodeRuleNumber(String entityNumber, String number) {
        // A null number is skipped too, so nothing is saved without a number.
        if (getCodeRuleInfo(entityNumber) == null || number == null) {
            return;
        }
        // Each call saves a new recycle row holding the entity and the number; no check is made
        // for a number given back before.
        DynamicObject free = BusinessDataServiceHelper.newDynamicObject(RECYCLE_ENTITY);
        free.set("bizobject", entityNumber);
        free.set("number", number);
        SaveServiceHelper.save(new DynamicObject[] {free});
    }
}
