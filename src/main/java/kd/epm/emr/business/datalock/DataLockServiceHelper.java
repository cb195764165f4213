/*
 * Writes, deletes and reads emr_datalock rows for a scope given by a DataLockDto. The scope is its
 * model, business model, years, periods and organisations, and every organisation's share members
 * are added to it. lock and unLock both go through filters and orgIds. Because of that, one dto
 * always covers the same organisations for saving, deleting and querying.
 */
package kd.epm.emr.business.datalock;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.common.model.bean.MemberBean;

/**
 * Data locks: one row of emr_datalock per model, business model, year, period and organisation,
 * with its lock type (1 = locked). Locking an organisation locks its share members too.
 */
public class DataLockServiceHelper {

    public static final String ENTITY = "emr_datalock";
    public static final int LOCKED = 1;

    private DataLockServiceHelper() {
    }

    /**
     * The old rows of the scope are deleted first, so a second lock never leaves duplicate rows.
     * Then one row is saved per year × period × organisation. For example, 2 years × 3 periods ×
     * {A and its share member B} gives 12 rows.
     */
    public static void lock(DataLockDto dto) {
        unLock(dto);
        List<DynamicObject> rows = new ArrayList<>();
        for (Long fyId : dto.getFyIds()) {
            for (Long periodId : dto.getPeriodIds()) {
                for (Long orgId : orgIds(dto)) {
                    DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
                    row.set("model", dto.getModelId());
                    row.set("bizmodel", dto.getBizModelId());
                    row.set("year", fyId);
                    row.set("period", periodId);
                    row.set("entity", orgId);
                    row.set("locktype", LOCKED);
                    rows.add(row);
                }
            }
        }
        // The rows are saved in one batch, after the delete has run.
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }

    /**
     * This deletes every row in the scope, whatever its lock type.
     */
    public static void unLock(DataLockDto dto) {
        DeleteServiceHelper.delete(ENTITY, filters(dto));
    }

    /** The lock rows of the dto's scope, with the given fields. */
    public static DynamicObjectCollection getLockData(DataLockDto dto, String selectFields) {
        return QueryServiceHelper.query(ENTITY, selectFields, filters(dto));
    }

    /**
     * This reads only the four fields DataLockResult needs. Several rows for one triple fold into
     * the highest type.
     */
    public static DataLockResult getLockData(DataLockDto dto) {
        DataLockResult result = new DataLockResult();
        for (DynamicObject row : getLockData(dto, "year,period,entity,locktype")) {
            result.put(row.getLong("year"), row.getLong("period"), row.getLong("entity"), row.getInt("locktype"));
        }
        return result;
    }

    /**
     * The five conditions are joined with AND into one filter, so a row must match every one of
     * them.
     */
    private static QFilter[] filters(DataLockDto dto) {
        QFilter filter = new QFilter("model", "=", dto.getModelId());
        filter.and(new QFilter("bizmodel", "=", dto.getBizModelId()));
        filter.and(new QFilter("year", "in", dto.getFyIds()));
        filter.and(new QFilter("period", "in", dto.getPeriodIds()));
        filter.and(new QFilter("entity", "in", orgIds(dto)));
        return new QFilter[]{filter};
    }

    /** The organisations with their share members. */
    private static Set<Long> orgIds(DataLockDto dto) {
        // The LinkedHashSet drops a share member that is also listed as an organisation, or that
        // is shared by several organisations. It keeps the order in which each id was first seen.
        Set<Long> ids = new LinkedHashSet<>();
        for (Map.Entry<Long, MemberBean> entry : dto.getSrcOrgMap().entrySet()) {
            ids.add(entry.getKey());
            // An organisation mapped to null adds only its own id.
            if (entry.getValue() != null) {
                for (MemberBean share : entry.getValue().getShareMembers()) {
                    ids.add(share.getId());
                }
            }
        }
        return ids;
    }
}
