/*
 * Finds the adjustment entries a non-admin user may not see because of member data permission. For
 * every multi-dimension entry field, it gathers the distinct member ids the rows hold and asks the
 * permission factory which of them fall under the "no permission" context. It then adds the "id"
 * of every row holding one of those members to one shared result set.
 */
package kd.epm.emr.business.adjust.helper;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.epm.emr.common.adjust.model.row.IDynamicRow;
import kd.epm.epbs.business.permission.data.context.EpbsPermContext;
import kd.epm.epbs.business.permission.data.context.PermContext;
import kd.epm.epbs.business.permission.data.factory.DimPermFactory;
import kd.epm.epbs.common.enums.DataPermTypeEnum;

/** Member data permission on adjustment entries. */
public class AdjustPermServiceHelper {

    /** Ids of the entries that use a dimension member the user has no permission on (none for an admin). */
    public static Set<Long> getNoPermDetailIds(long modelId, long bizModelId, List<IDynamicRow> rows) {
        Set<Long> ids = new HashSet<>();
        // The context is built before the empty check because its admin flag decides the early
        // return.
        PermContext noPermCtx = new EpbsPermContext(modelId, DataPermTypeEnum.NO);
        if (rows == null || rows.isEmpty() || noPermCtx.isAdmin()) {
            return ids;
        }
        AdjustDDLServiceHelper.forEachAllEntryMutiDimField(modelId, bizModelId, (fieldId, dim) -> {
            String field = AdjustDDLServiceHelper.convertFormName(dim.getDimensionBean().getNumber());
            Set<Long> memberIds = new HashSet<>();
            rows.forEach(r -> memberIds.add(r.getBaseDataId(field)));
            // Id 0 marks an empty cell, so it is dropped and never sent for a check; a dimension
            // whose cells are all empty is skipped.
            memberIds.remove(0L);
            if (memberIds.isEmpty()) {
                return;
            }
            Collection<Long> noPerm = DimPermFactory.getInstance().getMembIds(noPermCtx, dim.getNumber(), memberIds);
            // An entry appears once even when several of its members lack permission, since ids is
            // a set.
            rows.stream().filter(r -> noPerm.contains(r.getBaseDataId(field))).forEach(r -> ids.add(r.getLong("id")));
        });
        return ids;
    }
}
