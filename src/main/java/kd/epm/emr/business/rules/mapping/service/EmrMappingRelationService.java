/*
 * Changes the status of mapping relations and deletes them, while protecting mappings that rules
 * reference. Both operations first ask the helper for referencing rules, remove the mapping ids
 * those rows name, act on the remaining ids, and return the blocking rows so the caller can report
 * them.
 */
package kd.epm.emr.business.rules.mapping.service;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.emr.business.rules.mapping.helper.EmrMappingEditPluginHelper;
import kd.epm.emr.business.rules.mapping.helper.EmrMappingRelationServiceHelper;
import kd.epm.epbs.common.enums.status.StatusEnum;
import kd.epm.epbs.common.util.LongUtil;

/** Status changes and deletion of mapping relations; a mapping a rule uses is neither disabled nor deleted. */
public class EmrMappingRelationService {

    private EmrMappingRelationService() {
    }

    /** Sets the status; returns the rules that kept their mappings from being disabled (empty when all changed). */
    public static List<DynamicObject> updateMappingStatus(List<Long> mappingIds, String status) {
        // Only disabling is checked against rules; enabling or any other status applies to every
        // id.
        List<DynamicObject> blocking = StatusEnum.DISABLE.getCode().equals(status)
                ? EmrMappingRelationServiceHelper.getReferencedRules(mappingIds) : new ArrayList<>();
        // For example, ids 1, 2 and 3 with a rule using 2 leave 1 and 3 to change.
        Set<Long> ids = free(mappingIds, blocking);
        // Ids with no saved mapping are simply absent from the load, so nothing is saved for them.
        DynamicObject[] mappings = BusinessDataServiceHelper.load(EmrMappingEditPluginHelper.ENTITY, "id,status",
                new QFilter[]{new QFilter("id", "in", ids)});
        for (DynamicObject mapping : mappings) {
            mapping.set("status", status);
        }
        SaveServiceHelper.save(mappings);
        return blocking;
    }

    /** Deletes the mappings no rule uses; returns the rules that kept the others. */
    public static List<DynamicObject> deleteMapping(List<Long> mappingIds) {
        List<DynamicObject> blocking = EmrMappingRelationServiceHelper.getReferencedRules(mappingIds);
        Set<Long> ids = free(mappingIds, blocking);
        // Skips the delete when every mapping is in use or no ids were given.
        if (!ids.isEmpty()) {
            DeleteServiceHelper.delete(EmrMappingEditPluginHelper.ENTITY, new QFilter[]{new QFilter("id", "in", ids)});
        }
        return blocking;
    }

    private static Set<Long> free(List<Long> mappingIds, List<DynamicObject> blocking) {
        Set<Long> ids = new HashSet<>(mappingIds);
        for (DynamicObject rule : blocking) {
            // Each blocking row names one mapping, so a rule using several mappings removes each
            // of them.
            ids.remove(LongUtil.toLong(rule.get("mappingids.fbasedataid")));
        }
        return ids;
    }
}
