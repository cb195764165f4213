// Stand-in for the host platform (kd.bos): creates rows of entities and ids, from the in-memory store.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import standin.Store;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(Store.get().type(entity));
    }

    public long genLongId(String entity) {
        return Store.get().nextId();
    }

    /** The fields (comma separated) of an entity with their data types, from its properties. */
    public RowMeta createRowMeta(String entity, String fields) {
        List<String> names = new ArrayList<>();
        List<DataType> types = new ArrayList<>();
        for (String f : fields.split(",")) {
            String name = f.trim();
            IDataEntityProperty p = Store.get().type(entity).getProperty(name);
            Class<?> c = p == null ? Object.class : p.getPropertyType();
            names.add(name);
            types.add(c == Long.class ? DataType.LongType : c == Integer.class ? DataType.IntegerType
                    : c == java.math.BigDecimal.class ? DataType.BigDecimalType : c == Boolean.class ? DataType.BooleanType
                    : java.util.Date.class.isAssignableFrom(c) ? DataType.DateType : DataType.StringType);
        }
        return new RowMeta(names.toArray(new String[0]), types.toArray(new DataType[0]));
    }
}
