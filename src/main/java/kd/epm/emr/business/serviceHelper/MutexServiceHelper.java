package kd.epm.emr.business.serviceHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Mutual exclusion of an object for one operation (for example editing a report): the first user
 * to ask holds the key until he releases it (or it is released by force).
 */
public class MutexServiceHelper {

    private static final Map<String, Map<String, String>> LOCKS = new ConcurrentHashMap<>();

    private MutexServiceHelper() {
    }

    /** Takes the lock; true when it was free or already held by the current user. */
    public static boolean request(String key, String entity, String opDesc) {
        String userId = currentUserId();
        Map<String, String> info = new HashMap<>(4);
        info.put("userid", userId);
        info.put("key", key);
        info.put("entity", entity);
        info.put("opdesc", opDesc);
        Map<String, String> holder = LOCKS.putIfAbsent(lockKey(key, entity, opDesc), info);
        return holder == null || userId.equals(holder.get("userid"));
    }

    /** Who holds the lock (userid, key, entity, opdesc), or null when it is free. */
    public static Map<String, String> getLockInfo(String key, String entity, String opDesc) {
        return LOCKS.get(lockKey(key, entity, opDesc));
    }

    /** Releases the current user's lock; false when the lock is held by someone else. */
    public static boolean release(String key, String entity, String opDesc) {
        String lockKey = lockKey(key, entity, opDesc);
        Map<String, String> holder = LOCKS.get(lockKey);
        if (holder == null) {
            return true;
        }
        return currentUserId().equals(holder.get("userid")) && LOCKS.remove(lockKey, holder);
    }

    /** Releases the lock whoever holds it. */
    public static boolean forceRelease(String key, String entity, String opDesc) {
        LOCKS.remove(lockKey(key, entity, opDesc));
        return true;
    }

    public static String getUserNameByUserId(String userId) {
        DynamicObject user = QueryServiceHelper.queryOne("bos_user", "id,name", new QFilter("id", "=", toLong(userId)).toArray());
        return user == null ? userId : user.getString("name");
    }

    private static String currentUserId() {
        return String.valueOf(RequestContext.get().getCurrUserId());
    }

    private static long toLong(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    private static String lockKey(String key, String entity, String opDesc) {
        return entity + "|" + key + "|" + opDesc;
    }
}
