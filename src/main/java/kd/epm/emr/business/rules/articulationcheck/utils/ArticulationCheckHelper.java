/*
 * Read-only lookups used when rules are edited and checked: number uniqueness, the rule list of a
 * scheme, and version relations of templates within their groups. Every method queries directly
 * and keeps no state.
 */
package kd.epm.emr.business.rules.articulationcheck.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.rules.articulationcheck.ChkFormulaModel;

/** Queries about articulation check rules and the templates they apply to. */
public class ArticulationCheckHelper {
    private ArticulationCheckHelper() {
    }

    /** Whether another rule of the same model, business model and scheme already has the model's number. */
    public static boolean existsFormula(ChkFormulaModel model) {
        // Number clashes are scoped to the model, narrowed by business model and scheme only when
        // the model carries them.
        QFilter f = new QFilter("model", "=", model.getModelId()).and("number", "=", model.getNumber());
        if (model.getBusinessModel() != null) {
            f.and("businessmodel", "=", model.getBusinessModel());
        }
        if (model.getReportScheme() != null) {
            f.and("reportscheme", "=", model.getReportScheme());
        }
        if (model.getId() != null) {
            // Excluding the model's own id lets a saved rule be saved again with its unchanged
            // number.
            f.and("id", "<>", model.getId());
        }
        return QueryServiceHelper.exists(ArticulationCheckServiceHelper.RULE, new QFilter[]{f});
    }

    /** The rules of a model, business model and scheme. */
    public static DynamicObjectCollection getAllSetting(long modelId, Long businessModelId, Long schemeId) {
        // Sorted by number; the business model and scheme ids are matched as given.
        return QueryServiceHelper.query(ArticulationCheckServiceHelper.RULE, "id,number,name", new QFilter[]{new QFilter("model", "=", modelId),
                new QFilter("businessmodel", "=", businessModelId), new QFilter("reportscheme", "=", schemeId)}, "number");
    }

    /** Per template group, its newest template (highest version). */
    public static Map<Long, Long> getGroupId2LastTempIdMap(long modelId) {
        Map<Long, Long> map = new HashMap<>();
        Map<Long, Integer> versions = new HashMap<>();
        for (DynamicObject t : QueryServiceHelper.query("emr_templateentity", "id,group,versionnumber", new QFilter[]{new QFilter("model", "=", modelId)})) {
            long group = t.getLong("group");
            int version = t.getInt("versionnumber");
            // Only a strictly higher version replaces the kept one, so on equal versions the
            // template seen first stays, e.g. versions 2, 3, 3 keep the first template with 3.
            if (!versions.containsKey(group) || versions.get(group) < version) {
                versions.put(group, version);
                map.put(group, t.getLong("id"));
            }
        }
        return map;
    }

    /** The templates of the same groups as the given ones (every version), the given ones included. */
    public static List<Long> getTemplateIds(Collection<Long> templateIds) {
        // The given ids come first, in their order; group siblings are appended after them without
        // duplicates.
        List<Long> ids = new ArrayList<>(templateIds);
        // Empty input returns an empty list without querying.
        if (templateIds.isEmpty()) {
            return ids;
        }
        List<Long> groups = new ArrayList<>();
        QueryServiceHelper.query("emr_templateentity", "id,group", new QFilter[]{new QFilter("id", "in", templateIds)})
                .forEach(t -> groups.add(t.getLong("group")));
        // Every template of those groups is added whatever its version, e.g. ids [7] in a group
        // holding 7, 8 and 9 give 7 followed by 8 and 9 in query order.
        for (DynamicObject t : QueryServiceHelper.query("emr_templateentity", "id", new QFilter[]{new QFilter("group", "in", groups)})) {
            if (!ids.contains(t.getLong("id"))) {
                ids.add(t.getLong("id"));
            }
        }
        return ids;
    }

    public static List<Long> getTemplateIds(Long templateId) {
        // Single-id form of the lookup above.
        return getTemplateIds(Collections.singletonList(templateId));
    }
}
