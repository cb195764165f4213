// Stand-in for the host platform (kd.bos): a query condition, evaluated in memory against the store's rows.
package kd.bos.orm.query;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

/**
 * Conditions are checked here in Java, row by row, against the in-memory store. The platform's
 * QFilter is instead turned into an SQL condition that the database evaluates.
 */
public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final Pattern COND = Pattern.compile(
            "(?i)^\\s*([\\w.]+)\\s*(=|<>|!=|>=|<=|>|<|not\\s+in|in|not\\s+like|like|is\\s+not\\s+null|is\\s+null)\\s*(.*?)\\s*$");

    private String property;
    private String cp;
    private Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase().replaceAll("\\s+", " ");
        this.value = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    public QFilter(String property, String cp) {
        this(property, cp, null);
    }

    /** A join of the listed entity to another one: "a.field" equals "b.field"; conditions on "b.x" then apply to the joined row. */
    public static QFilter join(String left, String right) {
        return new QFilter(left, "join", right);
    }

    /** Parses "prop op ? and prop op value ..." with "?" taking the params in order. */
    public static QFilter of(String expression, Object... params) {
        QFilter f = null;
        int pi = 0;
        for (String part : expression.split("(?i)\\s+and\\s+")) {
            Matcher m = COND.matcher(part);
            if (!m.matches()) {
                throw new IllegalArgumentException("unsupported filter: " + expression);
            }
            String raw = m.group(3);
            Object v;
            if ("?".equals(raw) || "(?)".equals(raw)) {
                v = params[pi++];
            } else if (raw.startsWith("(")) {
                List<Object> l = new ArrayList<>();
                for (String s : raw.substring(1, raw.length() - 1).split(",")) {
                    l.add(literal(s.trim()));
                }
                v = l;
            } else {
                v = literal(raw);
            }
            QFilter q = new QFilter(m.group(1), m.group(2), v);
            f = f == null ? q : f.and(q);
        }
        return f;
    }

    private static Object literal(String s) {
        if (s.isEmpty()) {
            return null;
        }
        if (s.startsWith("'")) {
            return s.substring(1, s.length() - 1);
        }
        return Store.number(s) != null ? (Object) Store.number(s) : s;
    }

    public QFilter and(QFilter other) {
        if (other != null) {
            nests.add(new QFilterNest("and", other));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        if (other != null) {
            nests.add(new QFilterNest("or", other));
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    /** A deep copy (nested conditions copied too). */
    public QFilter copy() {
        QFilter c = new QFilter(property, cp, value);
        for (QFilterNest n : nests) {
            c.nests.add(new QFilterNest(n.op, n.filter.copy()));
        }
        return c;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public void __setProperty(String property) {
        this.property = property;
    }

    public void __setCP(String cp) {
        this.cp = cp.trim().toLowerCase();
    }

    public void __setValue(Object value) {
        this.value = value;
    }

    /** The nested conditions; with includeChild, also those nested inside them. */
    public List<QFilterNest> getNests(boolean includeChild) {
        List<QFilterNest> l = new ArrayList<>();
        for (QFilterNest n : nests) {
            l.add(n);
            if (includeChild) {
                l.addAll(n.getFilter().getNests(true));
            }
        }
        return l;
    }

    /** The conditions this filter and-combines, each on its own (the filter itself when it has an "or"). */
    public QFilter[] recombine() {
        Set<QFilter> s = new LinkedHashSet<>();
        for (QFilterNest n : nests) {
            if (!n.isAnd()) {
                return new QFilter[] {this};
            }
        }
        s.add(new QFilter(property, cp, value));
        for (QFilterNest n : nests) {
            s.addAll(java.util.Arrays.asList(n.getFilter().recombine()));
        }
        return s.toArray(new QFilter[0]);
    }

    public String toSerializedString() {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try (ObjectOutputStream oos = new ObjectOutputStream(bos)) {
                oos.writeObject(this);
            }
            return Base64.getEncoder().encodeToString(bos.toByteArray());
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static QFilter fromSerializedString(String text) {
        try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text)))) {
            return (QFilter) ois.readObject();
        } catch (java.io.IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Whether a row matches; ctx gives the values a property path reaches from the row. */
    public boolean test(Function<String, List<Object>> ctx) {
        if ("join".equals(cp)) {
            String[] right = String.valueOf(value).split("\\.", 2);
            List<Object> left = ctx.apply(property);
            for (DynamicObject jr : Store.get().rows(right[0])) {
                boolean joined = false;
                for (Object v : Store.values(jr, right[1])) {
                    joined |= left.stream().anyMatch(l -> Store.compare(l, v) == 0 && l != null);
                }
                Function<String, List<Object>> jctx = p -> p.startsWith(right[0] + ".")
                        ? Store.values(jr, p.substring(right[0].length() + 1)) : ctx.apply(p);
                if (joined && fold(true, jctx)) {
                    return true;
                }
            }
            return false;
        }
        return fold(self(ctx), ctx);
    }

    private boolean fold(boolean r, Function<String, List<Object>> ctx) {
        for (QFilterNest n : nests) {
            r = n.isAnd() ? r && n.getFilter().test(ctx) : r || n.getFilter().test(ctx);
        }
        return r;
    }

    private boolean self(Function<String, List<Object>> ctx) {
        List<Object> vs = ctx.apply(property);
        if (vs.isEmpty()) {
            vs = Collections.singletonList(null);
        }
        for (Object v : vs) {
            if (one(v)) {
                return true;
            }
        }
        return false;
    }

    private boolean one(Object v) {
        switch (cp) {
            case "=":
                return v != null && value != null && Store.compare(v, value) == 0 || blank(v) && blank(value);
            case "!=":
            case "<>":
                return !(v != null && value != null && Store.compare(v, value) == 0 || blank(v) && blank(value));
            case ">":
                return v != null && value != null && Store.compare(v, value) > 0;
            case "<":
                return v != null && value != null && Store.compare(v, value) < 0;
            case ">=":
                return v != null && value != null && Store.compare(v, value) >= 0;
            case "<=":
                return v != null && value != null && Store.compare(v, value) <= 0;
            case "in":
                return in(v);
            case "not in":
                return !in(v);
            case "like":
                return v != null && like(v);
            case "ftlike":
                return v != null && value != null && String.valueOf(v).contains(String.valueOf(value));
            case "not like":
                return v == null || !like(v);
            case "is null":
                return blank(v);
            case "is not null":
                return !blank(v);
            default:
                throw new IllegalArgumentException("unsupported compare type: " + cp);
        }
    }

    private static boolean blank(Object v) {
        return v == null || (v instanceof String && ((String) v).trim().isEmpty());
    }

    private boolean in(Object v) {
        for (Object item : items(value)) {
            if (v != null && item != null && Store.compare(v, item) == 0) {
                return true;
            }
        }
        return false;
    }

    private static Collection<?> items(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        List<Object> l = new ArrayList<>();
        if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                l.add(Array.get(value, i));
            }
        } else {
            l.add(value);
        }
        return l;
    }

    private boolean like(Object v) {
        StringBuilder re = new StringBuilder();
        for (char ch : String.valueOf(value).toCharArray()) {
            re.append(ch == '%' ? ".*" : ch == '_' ? "." : Pattern.quote(String.valueOf(ch)));
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(String.valueOf(v)).matches();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("(").append(property).append(' ').append(cp).append(' ').append(value);
        for (QFilterNest n : nests) {
            sb.append(' ').append(n.op).append(' ').append(n.filter);
        }
        return sb.append(')').toString();
    }

    /** One nested condition with how it is combined. */
    public static class QFilterNest implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String op;
        private final QFilter filter;

        public QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public QFilter getFilter() {
            return filter;
        }

        public String getOp() {
            return op;
        }

        public boolean isAnd() {
            return "and".equals(op);
        }
    }
}
