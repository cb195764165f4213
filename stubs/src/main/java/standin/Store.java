// Stand-in for the host platform (kd.bos): the one in-memory store of entity rows per process, with the one id counter.
package standin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/**
 * Keeps every entity's rows in process memory. Rows are keyed by entity name and then by a
 * normalized id: a row gives its pk, a Number its long value, and a digit string a Long, so 7, 7L
 * and "7" find the same row. save fills missing ids (null, 0 or "0") from the one shared counter,
 * for entry rows too, and stores a deep copy; save, delete, replace and restore each log a change
 * and bump version, and takeChanges drains that log. Both load methods and query test QFilters in
 * Java against values, which follows dotted paths through basedata fields (read from the live
 * stored row) and entry collections, so one path can give several values. query makes one output
 * row per entry row of the first entry it selects from, and turns a select list made only of
 * aggregates into a single row. The map form of load fills rows from runner data, sets reference
 * fields only once every row is saved, saves again, then clears the change log.
 */
public final class Store {
    private static final Store INSTANCE = new Store();
    private static final Pattern AGGREGATE = Pattern.compile("(?i)^(max|min|sum|avg|count)\\((.+)\\)$");
    private static final Pattern ALIAS = Pattern.compile("(?i)^(.+?)(?:\\s+as)?\\s+(\\w+)$");

    private final Map<String, MainEntityType> types = new ConcurrentHashMap<>();
    private final Map<String, Map<Object, DynamicObject>> rows = new ConcurrentHashMap<>();
    private final List<Map<String, Object>> changes = new ArrayList<>();
    private long lastId;
    private long version;

    private Store() {
    }

    public static Store get() {
        return INSTANCE;
    }

    /** Clears rows, types, changes and the counter (tests). */
    public synchronized void reset() {
        types.clear();
        rows.clear();
        changes.clear();
        lastId = 0;
        version++;
    }

    public synchronized long nextId() {
        return ++lastId;
    }

    /** Grows each time a row is written or deleted (the SQL mirror re-syncs on change). */
    public synchronized long version() {
        return version;
    }

    public MainEntityType type(String entity) {
        // the fields and entries the page layouts declare for it (layouts.properties)
        return types.computeIfAbsent(entity, Layouts::type);
    }

    public synchronized Collection<String> entities() {
        return new ArrayList<>(rows.keySet());
    }

    /** The stored rows of an entity (not copies). */
    public synchronized List<DynamicObject> rows(String entity) {
        Map<Object, DynamicObject> m = rows.get(entity);
        return m == null ? new ArrayList<>() : new ArrayList<>(m.values());
    }

    /** The stored row with that id (not a copy), or null. */
    public synchronized DynamicObject row(String entity, Object pk) {
        Map<Object, DynamicObject> m = entity == null ? null : rows.get(entity);
        if (m == null || pk == null) {
            return null;
        }
        DynamicObject r = m.get(key(pk));
        return r;
    }

    private static Object key(Object pk) {
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        String s = String.valueOf(pk).trim();
        return s.matches("-?\\d+") ? (Object) Long.valueOf(s) : s;
    }

    private static boolean emptyPk(Object pk) {
        return pk == null || (pk instanceof Number && ((Number) pk).longValue() == 0L)
                || (pk instanceof String && (((String) pk).trim().isEmpty() || "0".equals(((String) pk).trim())));
    }

    /** Saves copies of the rows; rows and entry rows without an id get one from the counter. */
    public synchronized DynamicObject[] save(DynamicObject... objs) {
        for (DynamicObject o : objs) {
            String entity = o.getDynamicObjectType().getName();
            assignIds(o);
            Object pk = key(o.getPkValue());
            DynamicObject copy = copy(o, type(entity));
            Map<Object, DynamicObject> m = rows.computeIfAbsent(entity, k -> new LinkedHashMap<>());
            boolean update = m.containsKey(pk);
            m.put(pk, copy);
            change(update ? "update" : "insert", entity, pk);
        }
        return objs;
    }

    private void assignIds(DynamicObject o) {
        Object pk = o.getPkValue();
        if (emptyPk(pk)) {
            o.set("id", nextId());
        } else if (pk instanceof Number && ((Number) pk).longValue() > lastId) {
            lastId = ((Number) pk).longValue();
        }
        for (Object v : o.getValues().values()) {
            if (v instanceof DynamicObjectCollection) {
                int seq = 1;
                for (DynamicObject e : (DynamicObjectCollection) v) {
                    if (!e.getValues().containsKey("seq")) {
                        e.set("seq", seq);
                    }
                    seq++;
                    assignIds(e);
                }
            }
        }
    }

    /** Removes the rows with those ids; returns how many were removed. */
    public synchronized int delete(String entity, Collection<?> pks) {
        Map<Object, DynamicObject> m = rows.get(entity);
        int n = 0;
        for (Object pk : pks) {
            if (m != null && m.remove(key(pk)) != null) {
                n++;
                change("delete", entity, key(pk));
            }
        }
        return n;
    }

    /** Removes the rows matching all filters; returns how many were removed. */
    public synchronized int delete(String entity, QFilter... filters) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject r : rows(entity)) {
            if (matches(r, filters)) {
                pks.add(r.getPkValue());
            }
        }
        return delete(entity, pks);
    }

    /** The stored rows as they are now (rows are replaced, never changed in place, so a shallow copy keeps them). */
    public synchronized Object snapshot() {
        Map<String, Map<Object, DynamicObject>> m = new LinkedHashMap<>();
        rows.forEach((k, v) -> m.put(k, new LinkedHashMap<>(v)));
        return m;
    }

    /** Puts back the rows of a snapshot (a rolled-back transaction). */
    @SuppressWarnings("unchecked")
    public synchronized void restore(Object snapshot) {
        rows.clear();
        rows.putAll((Map<String, Map<Object, DynamicObject>>) snapshot);
        change("rollback", null, null);
    }

    /** Replaces a stored row by one read back from the SQL mirror, or removes it (row null). */
    public synchronized void replace(String entity, Object pk, DynamicObject row) {
        Map<Object, DynamicObject> m = rows.computeIfAbsent(entity, k -> new LinkedHashMap<>());
        if (row == null) {
            m.remove(key(pk));
            change("delete", entity, key(pk));
        } else {
            change(m.containsKey(key(pk)) ? "update" : "insert", entity, key(pk));
            m.put(key(pk), row);
        }
    }

    /** Rows written or deleted since the last call (op, entity, id), for the runner to print. */
    public synchronized List<Map<String, Object>> takeChanges() {
        List<Map<String, Object>> l = new ArrayList<>(changes);
        changes.clear();
        return l;
    }

    private void change(String op, String entity, Object pk) {
        version++;
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("op", op);
        c.put("entity", entity);
        c.put("id", pk);
        changes.add(c);
    }

    /** A deep copy (entry rows copied, basedata rows held by reference to the current stored row) typed as given. */
    public DynamicObject copy(DynamicObject o, DynamicObjectType type) {
        DynamicObject c = new DynamicObject(type);
        for (Map.Entry<String, Object> e : o.getValues().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection src = (DynamicObjectCollection) v;
                DynamicObjectType itemType = type.entryType(e.getKey());
                DynamicObjectCollection col = src instanceof kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection
                        ? new kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection(itemType, c)
                        : new DynamicObjectCollection(itemType, c);
                for (DynamicObject r : src) {
                    col.add(copy(r, itemType));
                }
                c.set(e.getKey(), col);
            } else if (v instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) v;
                DynamicObject live = row(ref.getDynamicObjectType().getName(), ref.getPkValue());
                c.set(e.getKey(), live != null ? live : ref);
            } else if (v instanceof ILocaleString) {
                kd.bos.dataentity.entity.OrmLocaleValue l = new kd.bos.dataentity.entity.OrmLocaleValue();
                l.putAll((ILocaleString) v);
                c.set(e.getKey(), l);
            } else {
                c.set(e.getKey(), v);
            }
        }
        c.getDataEntityState().setBizChanged(false);
        return c;
    }

    /** Copies of the stored rows matching all filters, in order. */
    public synchronized List<DynamicObject> load(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> l = new ArrayList<>();
        for (DynamicObject r : rows(entity)) {
            if (matches(r, filters)) {
                l.add(r);
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            l.sort(order(orderBy, r -> (String p) -> values(r, p)));
        }
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject r : l) {
            out.add(copy(r, type(entity)));
        }
        return out;
    }

    public static boolean matches(DynamicObject row, QFilter[] filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(p -> values(row, p))) {
                    return false;
                }
            }
        }
        return true;
    }

    /** The values a property path reaches from a row (several when it goes through entry rows). */
    public static List<Object> values(DynamicObject row, String path) {
        List<Object> out = new ArrayList<>();
        if (path.matches("-?\\d+(\\.\\d+)?")) {
            out.add(new BigDecimal(path));
            return out;
        }
        String prefix = row.getDynamicObjectType().getName() + ".";
        collect(row, path.startsWith(prefix) ? path.substring(prefix.length()) : path, out);
        return out;
    }

    private static void collect(DynamicObject row, String path, List<Object> out) {
        if (row == null) {
            out.add(null);
            return;
        }
        int dot = path.indexOf('.');
        if (row.getValues().containsKey(path) || dot < 0) {
            Object v = row.get(dot < 0 ? name(row, path) : path);
            if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            } else if (v instanceof ILocaleString) {
                v = ((ILocaleString) v).getLocaleValue();
            } else if (v instanceof DynamicObjectCollection) {
                for (DynamicObject e : (DynamicObjectCollection) v) {
                    out.add(e.getPkValue());
                }
                return;
            }
            out.add(v);
            return;
        }
        String head = name(row, path.substring(0, dot));
        String rest = path.substring(dot + 1);
        Object v = row.getValues().get(head);
        if (v instanceof DynamicObjectCollection) {
            if (((DynamicObjectCollection) v).isEmpty()) {
                out.add(null);
            }
            for (DynamicObject e : (DynamicObjectCollection) v) {
                collect(e, rest, out);
            }
            return;
        }
        IDataEntityProperty p = row.getDynamicObjectType().getProperty(head);
        DynamicObject ref = null;
        if (v instanceof DynamicObject) {
            ref = (DynamicObject) v;
            DynamicObject live = get().row(ref.getDynamicObjectType().getName(), ref.getPkValue());
            ref = live != null ? live : ref;
        } else if (v != null && p instanceof DynamicComplexProperty) {
            ref = get().row(((DynamicComplexProperty) p).getBaseEntityId(), v);
        }
        if (ref != null) {
            collect(ref, rest, out);
        } else {
            // the id of an empty basedata field is 0
            out.add("id".equals(rest) ? (v == null && p instanceof DynamicComplexProperty ? (Object) 0L : v) : null);
        }
    }

    /** The row's name of a field named in a query or filter: field names match whatever their case, as on the host. */
    private static String name(DynamicObject row, String key) {
        if (row.getValues().containsKey(key)) {
            return key;
        }
        IDataEntityProperty p = row.getDynamicObjectType().getProperty(key);
        if (p != null) {
            return p.getName();
        }
        for (String k : row.getValues().keySet()) {
            if (k.equalsIgnoreCase(key)) {
                return k;
            }
        }
        return key;
    }

    /** Rows of a query: the selected fields under their names ("a.b as c" gives c), one row per entry row when entry fields are selected. */
    public synchronized DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        List<String[]> fields = new ArrayList<>();
        for (String f : splitFields(selectFields)) {
            if ("*".equals(f)) {
                // every header field of the entity: its declared fields and those its rows hold
                Set<String> all = new LinkedHashSet<>();
                type(entity).getProperties().forEach(p -> all.add(p.getName()));
                rows(entity).forEach(r -> r.getValues().forEach((k, v) -> {
                    if (!(v instanceof DynamicObjectCollection)) {
                        all.add(k);
                    }
                }));
                for (String a : all) {
                    IDataEntityProperty p = type(entity).getProperty(a);
                    if (!(p instanceof DynamicCollectionProperty)) {
                        fields.add(new String[] {a, a});
                    }
                }
                continue;
            }
            Matcher m = ALIAS.matcher(f);
            fields.add(m.matches() ? new String[] {m.group(1).trim(), m.group(2).trim()} : new String[] {f, f});
        }
        MainEntityType type = type(entity);
        String entry = null;
        for (String[] f : fields) {
            int dot = f[0].indexOf('.');
            if (dot > 0 && type.getProperty(f[0].substring(0, dot)) instanceof DynamicCollectionProperty) {
                entry = f[0].substring(0, dot);
                break;
            }
        }
        List<Function<String, List<Object>>> ctxs = new ArrayList<>();
        for (DynamicObject r : rows(entity)) {
            if (entry == null) {
                ctxs.add(p -> values(r, p));
                continue;
            }
            Object c = r.getValues().get(entry);
            List<DynamicObject> es = c instanceof DynamicObjectCollection && !((DynamicObjectCollection) c).isEmpty()
                    ? (DynamicObjectCollection) c : Collections.singletonList((DynamicObject) null);
            final String en = entry;
            for (DynamicObject e : es) {
                ctxs.add(p -> p.startsWith(en + ".") ? (e == null ? Collections.singletonList((Object) null)
                        : values(e, p.substring(en.length() + 1))) : values(r, p));
            }
        }
        List<Function<String, List<Object>>> hits = new ArrayList<>();
        for (Function<String, List<Object>> ctx : ctxs) {
            boolean ok = true;
            for (QFilter f : filters == null ? new QFilter[0] : filters) {
                ok &= f == null || f.test(ctx);
            }
            if (ok) {
                hits.add(ctx);
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            Map<String, String> alias = new LinkedHashMap<>();
            for (String[] f : fields) {
                alias.put(f[1], f[0]);
            }
            hits.sort(order(orderBy, ctx -> (String p) -> ctx.apply(alias.getOrDefault(p, p))));
        }
        DynamicObjectType rowType = new DynamicObjectType(entity);
        DynamicObjectCollection out = new DynamicObjectCollection(rowType, null);
        if (!fields.isEmpty() && fields.stream().allMatch(f -> AGGREGATE.matcher(f[0]).matches())) {
            DynamicObject o = new DynamicObject(rowType);
            for (String[] f : fields) {
                Matcher m = AGGREGATE.matcher(f[0]);
                m.matches();
                o.set(f[1], aggregate(m.group(1).toLowerCase(), m.group(2).trim(), hits));
            }
            out.add(o);
            return out;
        }
        for (Function<String, List<Object>> ctx : hits) {
            if (top > 0 && out.size() >= top) {
                break;
            }
            DynamicObject o = new DynamicObject(rowType);
            for (String[] f : fields) {
                List<Object> vs = ctx.apply(f[0]);
                o.getValues().put(f[1], vs.isEmpty() ? null : vs.get(0));
                rowType.ensureProperty(f[1], vs.isEmpty() ? null : vs.get(0));
                if (f[1].indexOf('.') > 0 && !rowType.getProperties().containsKey(f[1])) {
                    // a query row holds "a.b" as a field of its own, as a data set row does
                    rowType.addProperty(new kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty(f[1], Object.class));
                }
            }
            out.add(o);
        }
        return out;
    }

    /** max, min, sum, avg or count of a field over the matching rows (null for none, as in SQL). */
    private static Object aggregate(String fn, String field, List<Function<String, List<Object>>> hits) {
        Object acc = null;
        BigDecimal sum = BigDecimal.ZERO;
        int n = 0;
        for (Function<String, List<Object>> ctx : hits) {
            Object v = "*".equals(field) || "1".equals(field) ? 1 : first(ctx.apply(field));
            if (v == null) {
                continue;
            }
            n++;
            if ("max".equals(fn) && (acc == null || compare(v, acc) > 0) || "min".equals(fn) && (acc == null || compare(v, acc) < 0)) {
                acc = v;
            }
            BigDecimal x = number(v);
            sum = x == null ? sum : sum.add(x);
        }
        switch (fn) {
            case "count":
                return (long) n;
            case "sum":
                return n == 0 ? null : sum;
            case "avg":
                return n == 0 ? null : sum.divide(BigDecimal.valueOf(n), 10, java.math.RoundingMode.HALF_UP);
            default:
                return acc;
        }
    }

    /** The select list split at top-level commas. */
    private List<String> splitFields(String selectFields) {
        List<String> l = new ArrayList<>();
        int depth = 0;
        StringBuilder sb = new StringBuilder();
        for (char ch : (selectFields == null ? "" : selectFields).toCharArray()) {
            depth += ch == '(' ? 1 : ch == ')' ? -1 : 0;
            if (ch == ',' && depth == 0) {
                l.add(sb.toString().trim());
                sb.setLength(0);
            } else {
                sb.append(ch);
            }
        }
        if (sb.toString().trim().length() > 0) {
            l.add(sb.toString().trim());
        }
        l.removeIf(String::isEmpty);
        return l;
    }

    private static <T> Comparator<T> order(String orderBy, Function<T, Function<String, List<Object>>> ctx) {
        Comparator<T> cmp = (a, b) -> 0;
        for (String part : orderBy.split(",")) {
            String[] w = part.trim().split("\\s+");
            boolean desc = w.length > 1 && "desc".equalsIgnoreCase(w[1]);
            Comparator<T> c = (a, b) -> compare(first(ctx.apply(a).apply(w[0])), first(ctx.apply(b).apply(w[0])));
            cmp = cmp.thenComparing(desc ? c.reversed() : c);
        }
        return cmp;
    }

    private static Object first(List<Object> l) {
        return l.isEmpty() ? null : l.get(0);
    }

    /** Orders values: nulls first, numbers by value, dates by time, others by text. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    /** A number for a numeric value, boolean or numeric text; null otherwise. */
    public static BigDecimal number(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof String && ((String) v).trim().matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal(((String) v).trim());
        }
        return null;
    }

    /**
     * Puts a runner's data into the store: { entity: [ {field: value, ...}, ... ] }. A list of maps is an entry;
     * a list of ids is a multi-select basedata field (rows holding "fbasedataid"); a value {"$ref": entity, "id": n}
     * is that row; a number under a field named like an entity given in the data (the entity number or its part
     * after the last "_") whose rows hold that id is that row.
     */
    @SuppressWarnings("unchecked")
    public synchronized void load(Map<String, ?> data) {
        List<Object[]> pending = new ArrayList<>();
        List<DynamicObject> loaded = new ArrayList<>();
        for (Map.Entry<String, ?> e : data.entrySet()) {
            for (Object o : (Collection<Object>) e.getValue()) {
                DynamicObject row = new DynamicObject(type(e.getKey()));
                fill(row, (Map<String, Object>) o, pending);
                save(row);
                loaded.add(row);
            }
        }
        for (Object[] p : pending) {
            DynamicObject row = (DynamicObject) p[0];
            IDataEntityProperty declared = row.getDynamicObjectType().getProperty((String) p[1]);
            DynamicObject base = declared instanceof DynamicComplexProperty && ((DynamicComplexProperty) declared).getBaseEntityId() != null
                    && !(p[2] instanceof Map) ? row(((DynamicComplexProperty) declared).getBaseEntityId(), p[2]) : null;
            // a field the layouts declare basedata holds that base entity's row; else the row is guessed by the field's name
            row.set((String) p[1], base != null ? base : reference((String) p[3], p[2], data.keySet()));
        }
        save(loaded.toArray(new DynamicObject[0]));
        changes.clear();
    }

    /** pending: {row, field, value, field named like the entity}, resolved once every row is in. */
    @SuppressWarnings("unchecked")
    private void fill(DynamicObject row, Map<String, Object> values, List<Object[]> pending) {
        for (Map.Entry<String, Object> f : values.entrySet()) {
            Object v = f.getValue() instanceof Integer ? Long.valueOf((Integer) f.getValue()) : f.getValue();
            if (v instanceof List && (((List<Object>) v).isEmpty() || ((List<Object>) v).get(0) instanceof Map)) {
                DynamicObjectCollection c = row.getDynamicObjectCollection(f.getKey());
                for (Object item : (List<Object>) v) {
                    fill(c.addNew(), (Map<String, Object>) item, pending);
                }
            } else if (v instanceof List) {
                DynamicObjectCollection c = new kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection(
                        row.getDynamicObjectType().entryType(f.getKey()), row);
                for (Object id : (List<Object>) v) {
                    DynamicObject item = c.addNew();
                    Object ref = id instanceof Integer ? Long.valueOf((Integer) id) : id;
                    item.set("fbasedataid", ref);
                    pending.add(new Object[] {item, "fbasedataid", ref, f.getKey()});
                }
                row.set(f.getKey(), c);
            } else if (v instanceof Map || (v instanceof Long && !"id".equals(f.getKey()))) {
                // set once resolved, so the field's property is declared from the referenced row (basedata)
                pending.add(new Object[] {row, f.getKey(), v, f.getKey()});
            } else {
                row.set(f.getKey(), v);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private Object reference(String field, Object v, Collection<String> entities) {
        if (v instanceof Map) {
            Map<String, Object> m = (Map<String, Object>) v;
            Object id = m.get("id") instanceof Integer ? Long.valueOf((Integer) m.get("id")) : m.get("id");
            DynamicObject r = row((String) m.get("$ref"), id);
            return r != null ? r : id;
        }
        String f = field.endsWith("_id") ? field.substring(0, field.length() - 3) : field;
        for (String e : entities) {
            if (e.equals(f) || e.endsWith("_" + f)) {
                DynamicObject r = row(e, v);
                if (r != null) {
                    return r;
                }
            }
        }
        return v;
    }
}
