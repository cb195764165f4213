// Stand-in for the maker's base-service module (kd.epm.epbs.business.permission.data): stored permission rows of the current user.
package kd.epm.epbs.business.permission.data;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.enums.DataPermTypeEnum;

/**
 * epbs_dataperm rows (model, user, dimension = dimension number, member = member id, permtype) and
 * epbs_bizperm rows (model, user, entity, dataid, permtype); permtype is "read", "write" or "manage".
 * A member or row without a row has no permission.
 */
public class PermRows {
    public static final int NONE = 0;
    public static final int READ = 1;
    public static final int WRITE = 2;
    public static final int MANAGE = 3;

    /** Highest stored level per id. */
    public static Map<Long, Integer> levels(String entity, String keyField, String idField, Long modelId, long userId, String key) {
        Map<Long, Integer> result = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, idField + ",permtype", new QFilter[]{
                new QFilter("model", "=", modelId), new QFilter("user", "=", userId), new QFilter(keyField, "=", key)})) {
            result.merge(row.getLong(idField), level(row.getString("permtype")), Math::max);
        }
        return result;
    }

    static int level(String permType) {
        if ("manage".equalsIgnoreCase(permType)) {
            return MANAGE;
        }
        if ("write".equalsIgnoreCase(permType)) {
            return WRITE;
        }
        return "read".equalsIgnoreCase(permType) ? READ : NONE;
    }

    /** Whether a level satisfies the asked permission type (NO and ONLY_READ ask for exactly that level). */
    public static boolean matches(DataPermTypeEnum type, int level) {
        switch (type) {
            case NO:
                return level == NONE;
            case ONLY_READ:
                return level == READ;
            case WRITE:
                return level >= WRITE;
            case MANAGE:
                return level >= MANAGE;
            default:
                return level >= READ;
        }
    }
}
