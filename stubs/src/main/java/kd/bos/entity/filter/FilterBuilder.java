// Stand-in for the host platform (kd.bos): turns the rows of a filter condition (field, compare type, values) into query filters on an entity.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.service.TimeService;
import kd.bos.servicehelper.user.UserService;

public class FilterBuilder {
    /** Compare types (codes and words) to QFilter operators. */
    private static final Map<String, String> OPERATORS = new HashMap<>();

    static {
        String[][] pairs = {{"67", "="}, {"=", "="}, {"83", "!="}, {"!=", "!="}, {"<>", "!="}, {"17", ">"}, {">", ">"},
                {"18", ">="}, {">=", ">="}, {"19", "<"}, {"<", "<"}, {"20", "<="}, {"<=", "<="}, {"59", "like"},
                {"like", "like"}, {"36", "in"}, {"in", "in"}, {"37", "not in"}, {"not in", "not in"},
                {"105", "is null"}, {"is null", "is null"}, {"106", "is not null"}, {"is not null", "is not null"}};
        for (String[] p : pairs) {
            OPERATORS.put(p[0], p[1]);
        }
    }

    private final MainEntityType entityType;
    private final FilterCondition condition;
    private final boolean ignoreInvalid;
    private final List<SimpleFilterRow> rows = new ArrayList<>();
    private final List<QFilter> qFilters = new ArrayList<>();
    private TimeService timeService;
    private UserService userService;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition, boolean ignoreInvalid) {
        this.entityType = entityType;
        this.condition = condition;
        this.ignoreInvalid = ignoreInvalid;
    }

    public void setTimeService(TimeService timeService) {
        this.timeService = timeService;
    }

    public void setUserService(UserService userService) {
        this.userService = userService;
    }

    /** Adds a row: the field, its compare type and values. */
    public void addFilterField(String fieldName, String compareType, Object baseDataFilter, Object dateFilter,
            List<Object> values, String logic) {
        SimpleFilterRow row = new SimpleFilterRow();
        row.setFieldName(fieldName);
        row.setCompareType(compareType);
        if (values != null) {
            row.getValue().addAll(values);
        }
        rows.add(row);
    }

    public void buildFilter() {
        buildFilter(false);
    }

    /** Builds one QFilter per row (the condition's rows and those added); unknown fields are skipped. */
    public void buildFilter(boolean withoutDefault) {
        qFilters.clear();
        List<SimpleFilterRow> all = new ArrayList<>(rows);
        if (condition != null) {
            all.addAll(condition.getFilterRow());
        }
        for (SimpleFilterRow row : all) {
            String field = row.getFieldName();
            String root = field == null ? null : field.split("\\.")[0];
            if (ignoreInvalid && entityType != null && !entityType.getProperties().containsKey(root)) {
                continue;
            }
            String op = OPERATORS.getOrDefault(row.getCompareType(), "=");
            List<Object> values = row.getValue();
            if (op.startsWith("is")) {
                qFilters.add(new QFilter(field, op, null));
            } else if (op.endsWith("in")) {
                qFilters.add(new QFilter(field, op, values));
            } else if (values.size() > 1 && "=".equals(op)) {
                qFilters.add(new QFilter(field, "in", values));
            } else {
                Object v = values.isEmpty() ? null : values.get(0);
                qFilters.add(new QFilter(field, op, "like".equals(op) ? "%" + v + "%" : v));
            }
        }
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    /** All built filters joined by "and"; null when there is none. */
    public QFilter getQFilter() {
        QFilter all = null;
        for (QFilter f : qFilters) {
            all = all == null ? f : all.and(f);
        }
        return all;
    }

    /** The built filters as readable text, joined by " and "; empty when there is none. */
    public String getFilterStringDesc() {
        StringBuilder sb = new StringBuilder();
        for (QFilter f : qFilters) {
            sb.append(sb.length() == 0 ? "" : " and ").append(f.toString());
        }
        return sb.toString();
    }

    /** Whether a row filters the entity's main organization ("org"). */
    public boolean isContainMainOrg() {
        for (QFilter f : qFilters) {
            if ("org".equals(f.getProperty()) || "org.id".equals(f.getProperty())) {
                return true;
            }
        }
        return false;
    }

    /** The main organization is not limited by the rows. */
    public boolean isMainOrgNoLimit() {
        return !isContainMainOrg();
    }
}
