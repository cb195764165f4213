/*
 * Looks up saved mappings and the rules that reference them. getReferencedRules expands each
 * matching rule into one small row per referenced mapping from the requested set. The relation
 * service uses these rows to keep those mappings from being disabled or deleted, and
 * getReferenceRulesName joins their rule names into one text.
 */
package kd.epm.emr.business.rules.mapping.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.common.util.LongUtil;

/** Reads of mapping relations and of the rules that use them (emr_rule_entity, mapping ids in mappingids). */
public class EmrMappingRelationServiceHelper {

    public static final String RULE_ENTITY = "emr_rule_entity";

    private EmrMappingRelationServiceHelper() {
    }

    /** One mapping relation with the given fields. */
    public static DynamicObject loadOneMappingRelation(String fields, Object mappingId) {
        // Always puts id ahead of the requested fields, which must be a comma-separated property
        // list.
        return BusinessDataServiceHelper.loadSingle(EmrMappingEditPluginHelper.ENTITY, "id," + fields,
                new QFilter[]{new QFilter("id", "=", LongUtil.toLong(mappingId))});
    }

    /**
     * The rules using any of the mappings: one row per rule and mapping it uses (id, number, name,
     * mappingids.fbasedataid = the mapping).
     */
    public static List<DynamicObject> getReferencedRules(List<Long> mappingIds) {
        // The query returns every rule that references at least one of the ids, and such a rule
        // may also reference other mappings; the set filters those others out.
        Set<Long> wanted = new HashSet<>(mappingIds);
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject rule : BusinessDataServiceHelper.load(RULE_ENTITY, "id,number,name,mappingids",
                new QFilter[]{new QFilter("mappingids.fbasedataid", "in", mappingIds)})) {
            for (DynamicObject ref : rule.getDynamicObjectCollection("mappingids")) {
                long mappingId = LongUtil.toLong(ref.get("fbasedataid"));
                if (wanted.contains(mappingId)) {
                    // Builds a detached object instead of returning the loaded rule, so a rule
                    // using two of the mappings yields two rows, each naming one mapping under
                    // mappingids.fbasedataid.
                    DynamicObject row = new DynamicObject();
                    row.set("id", rule.getPkValue());
                    row.set("number", rule.getString("number"));
                    row.set("name", rule.get("name"));
                    row.set("mappingids.fbasedataid", mappingId);
                    result.add(row);
                }
            }
        }
        return result;
    }

    /** A rule's shown name: its name, or its number when it has none. */
    public static String getRuleName(DynamicObject rule) {
        Object name = rule.get("name");
        // A null or empty name falls back to the number; a name of only spaces is kept.
        return name == null || String.valueOf(name).isEmpty() ? rule.getString("number") : String.valueOf(name);
    }

    public static String getReferenceRulesName(List<DynamicObject> rules) {
        // Keeps distinct names joined by commas, so a rule that blocks several mappings is named
        // once.
        return rules.stream().map(EmrMappingRelationServiceHelper::getRuleName).distinct().collect(Collectors.joining(","));
    }
}
