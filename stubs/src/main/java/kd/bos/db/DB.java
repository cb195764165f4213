// Stand-in for the host platform (kd.bos): runs the given SQL on an in-memory H2 database mirroring the store's rows; ids from the store's counter.
package kd.bos.db;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.SqlParameter;
import standin.Store;

public class DB {
    public static long genGlobalLongId() {
        return Store.get().nextId();
    }

    public static String genStringId(String table) {
        return String.valueOf(Store.get().nextId());
    }

    /**
     * The route is ignored in this stub; on the platform it chooses which database the SQL runs
     * on.
     */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return H2Mirror.query(algoKey, sql, params);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return H2Mirror.query(algoKey, sql.getSql(), sql.getParams());
    }

    public static int update(DBRoute route, String sql) {
        return H2Mirror.update(sql, new Object[0]);
    }

    public static boolean execute(String route, String sql, SqlParameter[] params) {
        Object[] values = new Object[params == null ? 0 : params.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = params[i].getValue();
        }
        H2Mirror.update(sql, values);
        return true;
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        List<Integer> counts = new ArrayList<>();
        H2Mirror.batch(sql, params, counts);
        return counts.stream().mapToInt(Integer::intValue).toArray();
    }
}
