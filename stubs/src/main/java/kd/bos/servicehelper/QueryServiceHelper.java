// Stand-in for the host platform (kd.bos): queries the in-memory store; rows carry the selected fields under their names.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.streamsource.CollectionDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return Store.get().query(entity, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        return Store.get().query(entity, selectFields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        return Store.get().query(entity, selectFields, filters, orderBy, top);
    }

    public static DynamicObjectCollection query(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        return Store.get().query(entity, selectFields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        return Store.get().query(entity, selectFields, filters, orderBy, top);
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection c = Store.get().query(entity, selectFields, filters, null, 1);
        return c.isEmpty() ? null : c.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !Store.get().query(entity, "id", filters, null, 1).isEmpty();
    }

    public static boolean exists(String entity, Object pk) {
        return Store.get().row(entity, pk) != null;
    }

    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        List<Object> l = new ArrayList<>();
        for (DynamicObject r : Store.get().query(entity, "id", filters, orderBy, top)) {
            l.add(r.get("id"));
        }
        return l;
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        return queryDataSet(algoKey, entity, selectFields, filters, orderBy, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        return toDataSet(algoKey, Store.get().query(entity, selectFields, filters, orderBy, top));
    }

    /** A DataSet over query rows, one field per selected name. */
    public static DataSet toDataSet(String algoKey, DynamicObjectCollection rows) {
        List<String> names = new ArrayList<>();
        rows.getDynamicObjectType().getProperties().forEach(p -> names.add(p.getName()));
        DataType[] types = new DataType[names.size()];
        List<Object[]> values = new ArrayList<>();
        for (DynamicObject r : rows) {
            Object[] v = new Object[names.size()];
            for (int i = 0; i < v.length; i++) {
                v[i] = r.getValues().get(names.get(i));
                if (types[i] == null && v[i] != null) {
                    types[i] = DataType.of(v[i]);
                }
            }
            values.add(v);
        }
        for (int i = 0; i < types.length; i++) {
            types[i] = types[i] == null ? DataType.StringType : types[i];
        }
        return new CollectionDataSet(Algo.create(algoKey), values, new RowMeta(names.toArray(new String[0]), types));
    }
}
