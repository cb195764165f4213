// Stand-in for the maker's base-service module (kd.epm.epbs.common): edit locks on data (one lock per entity, operation and id), held in memory.
package kd.epm.epbs.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.mutex.impl.MutexLockDataInfo;

public class MutexServiceHelper {

    /** entity|op|id to the holder's user id. */
    private static final Map<String, String> LOCKS = new ConcurrentHashMap<>();

    private static String key(String id, String entity, String op) {
        return entity + "|" + op + "|" + id;
    }

    private static String me() {
        return String.valueOf(RequestContext.get().getCurrUserId());
    }

    /** Takes the lock; true when it is now held by the current user. */
    public static boolean request(String id, String entity, String op) {
        return me().equals(LOCKS.computeIfAbsent(key(id, entity, op), k -> me()));
    }

    /** Takes the lock; a refusal gives the reason. */
    public static Optional<String> requestMutex(String id, String entity, String op) {
        if (request(id, entity, op)) {
            return Optional.empty();
        }
        return Optional.of(String.format("数据已被用户 %s 锁定。", LOCKS.get(key(id, entity, op))));
    }

    public static void release(String id, String entity, String op) {
        LOCKS.remove(key(id, entity, op), me());
    }

    /** The lock's holder ("userid", "dataobjid", "opkey"); null when the data is not locked. */
    public static Map<String, String> getLockInfo(String id, String entity, String op) {
        String holder = LOCKS.get(key(id, entity, op));
        if (holder == null) {
            return null;
        }
        Map<String, String> info = new HashMap<>();
        info.put("userid", holder);
        info.put("dataobjid", id);
        info.put("opkey", op);
        return info;
    }

    /** The locks held on the given ids. */
    @SuppressWarnings("unchecked")
    public static <T> List<T> getLockInfo(Collection<String> ids, String entity, String op) {
        List<T> list = new ArrayList<>();
        for (String id : ids) {
            String holder = LOCKS.get(key(id, entity, op));
            if (holder != null) {
                list.add((T) new MutexLockDataInfo(id, holder, op));
            }
        }
        return list;
    }
}
