// Stand-in for the host platform (kd.bos): loads full rows (copies) from the in-memory store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(Store.get().type(entity));
    }

    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters) {
        return load(entity, selectProperties, filters, null);
    }

    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters, String orderBy) {
        return Store.get().load(entity, filters, orderBy).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> l = Store.get().load(entity, filters, orderBy);
        return l.subList(0, top >= 0 ? Math.min(top, l.size()) : l.size()).toArray(new DynamicObject[0]);
    }

    /** The rows with those ids, in the order of the ids; missing ones are left out. */
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> l = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject r = loadSingle(pk, type.getName());
            if (r != null) {
                l.add(r);
            }
        }
        return l.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        DynamicObject r = Store.get().row(entity, pk);
        return r == null ? null : Store.get().copy(r, Store.get().type(entity));
    }

    /**
     * The selected properties are ignored here, so the whole row is loaded. The platform loads
     * only the properties listed.
     */
    public static DynamicObject loadSingle(Object pk, String entity, String selectProperties) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return loadSingle(pk, type.getName());
    }

    public static DynamicObject loadSingle(String entity, String selectProperties, QFilter[] filters) {
        DynamicObject[] l = load(entity, selectProperties, filters);
        return l.length == 0 ? null : l[0];
    }

    public static DynamicObject loadSingle(String entity, QFilter[] filters) {
        return loadSingle(entity, "", filters);
    }

    /**
     * No cache is read in this stub: each call copies the row from the store again. The platform
     * serves these calls from its cache.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String selectProperties) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(String entity, String selectProperties, QFilter[] filters) {
        return loadSingle(entity, selectProperties, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String selectProperties, QFilter[] filters) {
        return byId(load(entity, selectProperties, filters));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        return loadFromCache(entity, "", filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        return byId(load(pks, Store.get().type(entity)));
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
        return byId(load(pks, type));
    }

    private static Map<Object, DynamicObject> byId(DynamicObject[] rows) {
        Map<Object, DynamicObject> m = new LinkedHashMap<>();
        Arrays.stream(rows).forEach(r -> m.put(r.getPkValue(), r));
        return m;
    }
}
