// Stand-in for the host platform (kd.bos): the in-memory H2 database holding the store's rows for the given SQL.
package kd.bos.db;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.streamsource.CollectionDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.exception.KDException;
import standin.Store;

/**
 * Table t_X holds the rows of entity X: column fid the id, fY field Y, and for a field holding a row or an id also
 * fYid. Where the host's metadata gives a table another name, TABLES says which entity it holds, and ENTRY_TABLES
 * which entry of which entity (columns fid the head id, fpkid the entry row id, fbasedataid the row it holds).
 * After a statement that writes, the tables it names are read back into the store.
 */
final class H2Mirror {
    private static final Map<String, String> TABLES = new HashMap<>();
    private static final Map<String, String[]> ENTRY_TABLES = new HashMap<>();
    private static final Pattern TABLE = Pattern.compile("(?i)\\b(?:from|update|into|join)\\s+(\\w+)");
    private static final Pattern COLUMN = Pattern.compile("(?i)\\b(f\\w+)\\b");
    private static final Set<String> WORDS = new LinkedHashSet<>(java.util.Arrays.asList("from", "for", "full", "false", "fetch", "first", "foreign"));
    private static Connection conn;
    private static long synced = -1;
    private static String syncedSql;

    static {
        TABLES.put("t_emr_adjustcatalog", "emr_adjustcatalog_new");
        TABLES.put("t_emr_reportlist", "emr_reportlistentity");
        ENTRY_TABLES.put("t_emr_artcheck_tpl", new String[] {"emr_artcheck", "multitemplate"});
    }

    private H2Mirror() {
    }

    static synchronized DataSet query(String algoKey, String sql, Object[] params) {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData md = rs.getMetaData();
            String[] names = new String[md.getColumnCount()];
            DataType[] types = new DataType[names.length];
            for (int i = 0; i < names.length; i++) {
                names[i] = md.getColumnLabel(i + 1).toLowerCase(Locale.ROOT);
                types[i] = DataType.AnyType;
            }
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] v = new Object[names.length];
                for (int i = 0; i < v.length; i++) {
                    v[i] = rs.getObject(i + 1);
                    types[i] = types[i] == DataType.AnyType && v[i] != null ? DataType.of(v[i]) : types[i];
                }
                rows.add(v);
            }
            return new CollectionDataSet(Algo.create(algoKey), rows, new RowMeta(names, types));
        } catch (SQLException e) {
            throw new KDException(e.getMessage() + ": " + sql);
        }
    }

    static synchronized int update(String sql, Object[] params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            int n = ps.executeUpdate();
            readBack(sql);
            return n;
        } catch (SQLException e) {
            throw new KDException(e.getMessage() + ": " + sql);
        }
    }

    static synchronized void batch(String sql, List<Object[]> params, List<Integer> counts) {
        try {
            sync(sql);
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                for (Object[] p : params) {
                    bind(ps, p);
                    counts.add(ps.executeUpdate());
                }
            }
            readBack(sql);
        } catch (SQLException e) {
            throw new KDException(e.getMessage() + ": " + sql);
        }
    }

    private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        sync(sql);
        PreparedStatement ps = conn.prepareStatement(sql);
        bind(ps, params);
        return ps;
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            ps.setObject(i + 1, sqlValue(params[i]));
        }
    }

    private static Object sqlValue(Object v) {
        if (v instanceof DynamicObject) {
            return sqlValue(((DynamicObject) v).getPkValue());
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof Date && !(v instanceof Timestamp)) {
            return new Timestamp(((Date) v).getTime());
        }
        return v instanceof Enum ? v.toString() : v;
    }

    private static String entityOf(String table) {
        String t = table.toLowerCase(Locale.ROOT);
        return TABLES.containsKey(t) ? TABLES.get(t) : t.startsWith("t_") ? t.substring(2) : null;
    }

    private static String tableOf(String entity) {
        for (Map.Entry<String, String> e : TABLES.entrySet()) {
            if (e.getValue().equals(entity)) {
                return e.getKey();
            }
        }
        return "t_" + entity;
    }

    /** Rebuilds the tables from the store when it changed, and adds the tables and columns the statement names. */
    private static void sync(String sql) throws SQLException {
        if (conn == null) {
            conn = DriverManager.getConnection("jdbc:h2:mem:standin_" + System.identityHashCode(H2Mirror.class) + ";DB_CLOSE_DELAY=-1");
        }
        Store store = Store.get();
        if (synced == store.version() && sql.equals(syncedSql)) {
            return;
        }
        try (Statement st = conn.createStatement()) {
            st.execute("DROP ALL OBJECTS");
        }
        Set<String> sqlColumns = new LinkedHashSet<>();
        Matcher cm = COLUMN.matcher(sql);
        while (cm.find()) {
            if (!WORDS.contains(cm.group(1).toLowerCase(Locale.ROOT))) {
                sqlColumns.add(cm.group(1).toLowerCase(Locale.ROOT));
            }
        }
        Set<String> tables = new LinkedHashSet<>();
        for (String entity : store.entities()) {
            tables.add(tableOf(entity));
        }
        Matcher tm = TABLE.matcher(sql);
        while (tm.find()) {
            tables.add(tm.group(1).toLowerCase(Locale.ROOT));
        }
        for (String table : tables) {
            if (ENTRY_TABLES.containsKey(table)) {
                entryTable(table, sqlColumns);
            } else if (entityOf(table) != null) {
                mainTable(table, entityOf(table), sqlColumns);
            }
        }
        synced = store.version();
        syncedSql = sql;
    }

    /** Column name to [value getter kind, field]: kind "v" plain value, "id" the id a field holds. */
    private static Map<String, String[]> columns(String entity, List<DynamicObject> rows, Set<String> sqlColumns) {
        Map<String, String[]> cols = new LinkedHashMap<>();
        cols.put("fid", new String[] {"v", "id"});
        List<String> fields = new ArrayList<>();
        for (IDataEntityProperty p : Store.get().type(entity).getProperties()) {
            fields.add(p.getName());
        }
        for (DynamicObject r : rows) {
            for (String f : r.getValues().keySet()) {
                if (!fields.contains(f)) {
                    fields.add(f);
                }
            }
        }
        for (String f : fields) {
            Object sample = sample(rows, f);
            if (sample instanceof DynamicObjectCollection || "id".equals(f)) {
                continue;
            }
            String c = "f" + f.toLowerCase(Locale.ROOT);
            cols.putIfAbsent(c, new String[] {"v", f});
            if (sample instanceof DynamicObject || sample instanceof Number
                    || Store.get().type(entity).getProperty(f) instanceof DynamicComplexProperty) {
                cols.putIfAbsent(c + "id", new String[] {"id", f});
            }
        }
        for (String c : sqlColumns) {
            cols.putIfAbsent(c, new String[] {"none", c});
        }
        return cols;
    }

    private static Object sample(List<DynamicObject> rows, String field) {
        for (DynamicObject r : rows) {
            Object v = r.getValues().get(field);
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    private static Object columnValue(DynamicObject r, String[] col) {
        if ("none".equals(col[0])) {
            return null;
        }
        Object v = r.getValues().get(col[1]);
        if ("id".equals(col[0]) && v instanceof DynamicObject) {
            return sqlValue(((DynamicObject) v).getPkValue());
        }
        return sqlValue(v);
    }

    private static String sqlType(Object sample) {
        if (sample instanceof Long || sample instanceof Integer || sample instanceof Short) {
            return "BIGINT";
        }
        if (sample instanceof BigDecimal || sample instanceof Double || sample instanceof Float) {
            return "DECIMAL(38,10)";
        }
        return sample instanceof Timestamp ? "TIMESTAMP" : "VARCHAR";
    }

    private static void mainTable(String table, String entity, Set<String> sqlColumns) throws SQLException {
        List<DynamicObject> rows = Store.get().rows(entity);
        Map<String, String[]> cols = columns(entity, rows, sqlColumns);
        List<Object[]> values = new ArrayList<>();
        for (DynamicObject r : rows) {
            Object[] v = new Object[cols.size()];
            int i = 0;
            for (String[] col : cols.values()) {
                v[i++] = columnValue(r, col);
            }
            values.add(v);
        }
        create(table, new ArrayList<>(cols.keySet()), values);
    }

    private static void entryTable(String table, Set<String> sqlColumns) throws SQLException {
        String[] target = ENTRY_TABLES.get(table);
        List<Object[]> values = new ArrayList<>();
        for (DynamicObject head : Store.get().rows(target[0])) {
            Object c = head.getValues().get(target[1]);
            if (c instanceof DynamicObjectCollection) {
                for (DynamicObject e : (DynamicObjectCollection) c) {
                    Object ref = e.get("fbasedataid");
                    values.add(new Object[] {sqlValue(head.getPkValue()), sqlValue(e.getPkValue()),
                        sqlValue(ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref)});
                }
            }
        }
        List<String> names = new ArrayList<>(java.util.Arrays.asList("fid", "fpkid", "fbasedataid"));
        for (String c : sqlColumns) {
            if (!names.contains(c)) {
                names.add(c);
            }
        }
        List<Object[]> wide = new ArrayList<>();
        for (Object[] v : values) {
            wide.add(java.util.Arrays.copyOf(v, names.size()));
        }
        create(table, names, wide);
    }

    private static void create(String table, List<String> names, List<Object[]> values) throws SQLException {
        StringBuilder ddl = new StringBuilder("CREATE TABLE ").append(table).append(" (");
        StringBuilder ins = new StringBuilder("INSERT INTO ").append(table).append(" VALUES (");
        for (int i = 0; i < names.size(); i++) {
            String type = null;
            for (Object[] v : values) {
                String t = v[i] == null ? null : sqlType(v[i]);
                type = type == null ? t : t == null || t.equals(type) ? type : "VARCHAR";
            }
            ddl.append(i == 0 ? "" : ", ").append(names.get(i)).append(' ').append(type == null ? "VARCHAR" : type);
            ins.append(i == 0 ? "?" : ",?");
        }
        try (Statement st = conn.createStatement()) {
            st.execute(ddl.append(')').toString());
        }
        try (PreparedStatement ps = conn.prepareStatement(ins.append(')').toString())) {
            for (Object[] v : values) {
                bind(ps, v);
                ps.executeUpdate();
            }
        }
    }

    /** Puts the rows of the tables a writing statement names back into the store. */
    private static void readBack(String sql) throws SQLException {
        Matcher tm = TABLE.matcher(sql);
        Set<String> tables = new LinkedHashSet<>();
        while (tm.find()) {
            tables.add(tm.group(1).toLowerCase(Locale.ROOT));
        }
        Store store = Store.get();
        for (String table : tables) {
            String entity = entityOf(table);
            if (entity == null || ENTRY_TABLES.containsKey(table)) {
                continue;
            }
            List<DynamicObject> before = store.rows(entity);
            Map<String, String[]> cols = columns(entity, before, new LinkedHashSet<>());
            Map<Object, DynamicObject> old = new LinkedHashMap<>();
            for (DynamicObject r : before) {
                old.put(String.valueOf(r.getPkValue()), r);
            }
            try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("SELECT * FROM " + table)) {
                while (rs.next()) {
                    Object pk = rs.getObject("fid");
                    DynamicObject was = old.remove(String.valueOf(pk));
                    DynamicObject now = was == null ? new DynamicObject(store.type(entity)) : store.copy(was, store.type(entity));
                    boolean changed = was == null;
                    for (Map.Entry<String, String[]> col : cols.entrySet()) {
                        Object v = rs.getObject(col.getKey());
                        Object cur = was == null ? null : columnValue(was, col.getValue());
                        if (was != null && (v == null ? cur == null : cur != null && Store.compare(v, cur) == 0)) {
                            continue;
                        }
                        changed = true;
                        String field = col.getValue()[1];
                        Object prev = was == null ? null : was.getValues().get(field);
                        IDataEntityProperty p = store.type(entity).getProperty(field);
                        if (p instanceof DynamicComplexProperty || prev instanceof DynamicObject) {
                            DynamicObject ref = store.row(p instanceof DynamicComplexProperty
                                    ? ((DynamicComplexProperty) p).getBaseEntityId() : ((DynamicObject) prev).getDynamicObjectType().getName(), v);
                            now.set(field, ref != null ? ref : v);
                        } else {
                            now.set(field, convert(v, prev));
                        }
                    }
                    if (was == null) {
                        now.set("id", pk);
                    }
                    if (changed) {
                        store.replace(entity, now.getPkValue(), now);
                    }
                }
            }
            for (DynamicObject gone : old.values()) {
                store.replace(entity, gone.getPkValue(), null);
            }
        }
    }

    private static Object convert(Object v, Object prev) {
        if (v == null) {
            return null;
        }
        if (prev instanceof Integer) {
            return ((Number) v).intValue();
        }
        if (prev instanceof Long) {
            return ((Number) v).longValue();
        }
        if (prev instanceof Boolean) {
            return "1".equals(String.valueOf(v)) || "true".equalsIgnoreCase(String.valueOf(v));
        }
        if (prev instanceof ILocaleString) {
            return new OrmLocaleValue(String.valueOf(v));
        }
        return v;
    }
}
