/*
 * Converts between the JSON text of a filter grid condition, its FilterCondition rows, the grid's
 * column list and a QFilter on the business model's data entity. Columns come from the business
 * model's fields via getColumns. filterFCByColumns and filterFCByQFilter then align a loaded
 * condition with those columns, either by dropping rows that have no column or by filling an empty
 * condition from a saved QFilter. getQFilter turns stored text into one AND-joined query filter,
 * and the display text methods render a field's rows for the user. Every method is static and
 * shares only the operator table, which the static block builds once.
 */
package kd.epm.emr.business.filterGrid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.LongUtil;

/**
 * The filter grid over a business model's fields: a condition is a list of rows (field, compare
 * type, values), kept as JSON. A dimension or enum field is filtered by its member's number
 * ("field.number"), any other field by its value ("field").
 */
public class FilterGridHelper {

    /** Compare types of the grid (codes and words) to QFilter operators. */
    private static final Map<String, String> OPERATORS = new HashMap<>();

    static {
        // Each compare type appears both as its numeric code and as its own operator word, so rows
        // saved either way map to the same QFilter operator. For example, "36" and "in" both give
        // "in", and "<>" joins "!=".
        String[][] pairs = {{"67", "="}, {"=", "="}, {"83", "!="}, {"!=", "!="}, {"<>", "!="}, {"17", ">"}, {">", ">"},
                {"18", ">="}, {">=", ">="}, {"19", "<"}, {"<", "<"}, {"20", "<="}, {"<=", "<="}, {"59", "like"},
                {"like", "like"}, {"36", "in"}, {"in", "in"}, {"37", "not in"}, {"not in", "not in"},
                {"105", "is null"}, {"is null", "is null"}, {"106", "is not null"}, {"is not null", "is not null"}};
        for (String[] p : pairs) {
            OPERATORS.put(p[0], p[1]);
        }
    }

    private FilterGridHelper() {
    }

    /**
     * Null or blank text gives null. Otherwise SerializationUtils reads the JSON into a
     * FilterCondition.
     */
    public static FilterCondition convertToFilterCondition(String conditionStr) {
        if (conditionStr == null || conditionStr.trim().isEmpty()) {
            return null;
        }
        return SerializationUtils.fromJsonString(conditionStr, FilterCondition.class);
    }

    /** The condition as JSON; "" when it has no row. */
    public static String convertFilterConditionToString(FilterCondition fc) {
        // An empty condition is therefore stored as "", which convertToFilterCondition reads back
        // as null, so the round trip keeps "no rows".
        return fc == null || fc.getFilterRow() == null || fc.getFilterRow().isEmpty() ? "" : SerializationUtils.toJsonString(fc);
    }

    /** A grid row's field (e.g. "f1.number") is the business model field "f1". */
    public static boolean isRelationField(String fieldNumber, String fcFieldName) {
        if (fieldNumber == null || fcFieldName == null) {
            return false;
        }
        // Both sides are lowercased with the English locale, so case never matters. Number "F1"
        // matches "f1" and "f1.number" but not "f10", because a longer name must continue with a
        // dot.
        String field = fcFieldName.toLowerCase(Locale.ENGLISH);
        String number = fieldNumber.toLowerCase(Locale.ENGLISH);
        return field.equals(number) || field.startsWith(number + ".");
    }

    private static BizModelBean bizModel(Long modelId, Long bizModelId) {
        return EpbsModelCacheHelper.get(modelId).getBizModelById(bizModelId);
    }

    /** The entity of the business model's data rows. */
    public static String getEntityFormId(Long modelId, Long bizModelId, boolean relation) {
        BizModelBean bizModel = bizModel(modelId, bizModelId);
        // The business model must exist, as its result is read with no null check. A null or empty
        // dynamic form id falls back to the business model's number.
        return bizModel.getDynFormId() == null || bizModel.getDynFormId().isEmpty() ? bizModel.getNumber() : bizModel.getDynFormId();
    }

    /** The business model field a grid row's field belongs to, or null. */
    public static BizModelFieldBean findRelationField(Long modelId, Long bizModelId, String fcFieldName) {
        BizModelBean bizModel = bizModel(modelId, bizModelId);
        if (bizModel == null) {
            return null;
        }
        // Fields are checked in collection order and the first match wins. Only BizModelFieldBean
        // entries count, so other kinds of dimension in the collection are skipped even when their
        // number matches.
        for (IBizModelDim field : bizModel.getBizModelDimCollection(true)) {
            if (field instanceof BizModelFieldBean && isRelationField(field.getNumber(), fcFieldName)) {
                return (BizModelFieldBean) field;
            }
        }
        return null;
    }

    private static boolean byNumber(IBizModelDim field) {
        // A field is filtered by member number when it has a valid dimension id or is an enum. So
        // field "org" with a dimension gets column "org.number", while a plain field "amt" stays
        // "amt".
        return LongUtil.isvalidLong(field.getDimensionId()) || field.getDataType() == BizModelErDataTypeEnum.ENUMTP;
    }

    private static String columnName(IBizModelDim field) {
        return byNumber(field) ? field.getNumber() + ".number" : field.getNumber();
    }

    /** One grid column per field (fieldName, caption, type, fieldId), leaving out the given numbers. */
    public static List<Map<String, Object>> getColumns(MainEntityType entityType, List<String> notContainNumbers, List<BizModelFieldBean> fields) {
        List<Map<String, Object>> columns = new ArrayList<>();
        for (BizModelFieldBean field : fields) {
            // The lowercased field number is looked up in notContainNumbers, so its entries must
            // already be lowercase to exclude anything.
            if (notContainNumbers != null && notContainNumbers.contains(field.getNumber().toLowerCase(Locale.ENGLISH))) {
                continue;
            }
            Map<String, Object> column = new LinkedHashMap<>();
            column.put("fieldName", columnName(field));
            column.put("caption", field.getNameString());
            // A field with no data type gets a null type rather than being skipped.
            column.put("type", field.getDataType() == null ? null : field.getDataType().name());
            column.put("fieldId", field.getId());
            columns.add(column);
        }
        return columns;
    }

    public static List<Map<String, Object>> filterByRelationNumber(List<Map<String, Object>> columns, List<String> numbers) {
        // A column is kept when any of the numbers names its field as isRelationField reads it, so
        // "org" keeps "org.number". numbers must not be null.
        return columns.stream().filter(c -> numbers.stream().anyMatch(n -> isRelationField(n, String.valueOf(c.get("fieldName")))))
                .collect(Collectors.toList());
    }

    /** Drops the rows whose field has no column. */
    public static FilterCondition filterFCByColumns(List<Map<String, Object>> columns, FilterCondition fc) {
        // Names are lowercased on both sides, so the match ignores case. The condition passed in
        // is changed in place and also returned, and its row list must not be null.
        List<String> names = columns.stream().map(c -> String.valueOf(c.get("fieldName")).toLowerCase(Locale.ENGLISH)).collect(Collectors.toList());
        fc.getFilterRow().removeIf(r -> r.getFieldName() == null || !names.contains(r.getFieldName().toLowerCase(Locale.ENGLISH)));
        return fc;
    }

    /**
     * A condition with no row takes its rows from a saved query filter: each simple part of it on a
     * field with a column becomes a row.
     */
    public static FilterCondition filterFCByQFilter(List<BizModelFieldBean> fields, List<Map<String, Object>> columns, FilterCondition fc,
                                                    String qFilterStr) {
        // Nothing is added when there is no saved filter or the condition already has rows, so
        // rows the user set always win over the saved filter.
        if (qFilterStr == null || qFilterStr.trim().isEmpty() || !fc.getFilterRow().isEmpty()) {
            return fc;
        }
        QFilter filter = QFilter.fromSerializedString(qFilterStr);
        List<QFilter> parts = new ArrayList<>();
        parts.add(filter);
        // Only the top filter and its AND-nested parts become rows. OR-nested parts are left out,
        // since getQFilter joins all rows with AND.
        for (QFilter.QFilterNest nest : filter.getNests(true)) {
            if (nest.isAnd()) {
                parts.add(nest.getFilter());
            }
        }
        for (QFilter part : parts) {
            for (Map<String, Object> column : columns) {
                // A part's property must equal a column's fieldName, ignoring case. A saved
                // "org.number" filter fills the "org.number" column, and a part that matches no
                // column adds no row.
                if (String.valueOf(column.get("fieldName")).equalsIgnoreCase(part.getProperty())) {
                    SimpleFilterRow row = new SimpleFilterRow();
                    row.setFieldName(String.valueOf(column.get("fieldName")));
                    row.setCompareType(part.getCP());
                    Object value = part.getValue();
                    // An iterable value, as an "in" filter holds, spreads into several row values.
                    // A single value becomes one value, and null adds none.
                    if (value instanceof Iterable) {
                        for (Object v : (Iterable<?>) value) {
                            row.getValue().add(v);
                        }
                    } else if (value != null) {
                        row.getValue().add(value);
                    }
                    fc.addFilterRow(row);
                }
            }
        }
        return fc;
    }

    /** Enum fields: a row saved on the field itself is shown on its number ("field" to "field.number"). */
    public static Map<String, String> getEnumMap(Long modelId, Long bizModelId) {
        // Keyed by the lowercased field number, with the original-case number plus ".number" as
        // the value. For example, "Status" gives "status" -> "Status.number".
        Map<String, String> map = new HashMap<>();
        BizModelBean bizModel = bizModel(modelId, bizModelId);
        if (bizModel != null) {
            for (IBizModelDim field : bizModel.getBizModelDimCollection(true)) {
                if (field.getDataType() == BizModelErDataTypeEnum.ENUMTP) {
                    map.put(field.getNumber().toLowerCase(Locale.ENGLISH), field.getNumber() + ".number");
                }
            }
        }
        return map;
    }

    /** The condition as a query filter on the business model's data rows; null when it has no row. */
    public static QFilter getQFilter(Long modelId, Long bizModelId, String conditionStr) {
        FilterCondition fc = convertToFilterCondition(conditionStr);
        if (fc == null || fc.getFilterRow().isEmpty()) {
            return null;
        }
        QFilter result = null;
        for (SimpleFilterRow row : fc.getFilterRow()) {
            // An unknown or null compare type falls back to "=", so a row is never skipped.
            String op = OPERATORS.getOrDefault(row.getCompareType(), "=");
            List<Object> values = row.getValue();
            // Operators ending in "in" take the whole value list, while the others take only the
            // first value, or null when there is none. With values [3,5], type "36" gives in [3,5]
            // and type "67" gives = 3.
            Object value = op.endsWith("in") ? values : values.isEmpty() ? null : values.get(0);
            // "is null" and "is not null" ignore the values. "like" wraps the value in %, so "ab"
            // becomes "%ab%" and matches anywhere in the text.
            QFilter f = op.startsWith("is") ? new QFilter(row.getFieldName(), op, null) : new QFilter(row.getFieldName(), op,
                    "like".equals(op) ? "%" + value + "%" : value);
            // Rows are joined with AND in list order, and the first row starts the chain.
            result = result == null ? f : result.and(f);
        }
        return result;
    }

    /** The rows of one field as text ("caption op value,value;..."); "" when it has none. */
    public static String getFilterConditionDisplayText(Long modelId, Long bizModelId, Long relationId, String condition) {
        BizModelBean bizModel = bizModel(modelId, bizModelId);
        // A missing business model or field gives "" rather than an error.
        IBizModelDim field = bizModel == null ? null : bizModel.getBizModelDim(relationId);
        if (field == null) {
            return "";
        }
        return text(field, convertToFilterCondition(condition));
    }

    /**
     * Same as the overload above, with the last two arguments swapped.
     */
    public static String getFilterConditionDisplayText(Long modelId, Long bizModelId, String condition, Long relationId) {
        return getFilterConditionDisplayText(modelId, bizModelId, relationId, condition);
    }

    /** The display text of each field that has rows, by field id. */
    public static Map<Long, String> getFilterConditionDisplayText(List<BizModelFieldBean> fields, String condition) {
        Map<Long, String> texts = new HashMap<>();
        FilterCondition fc = convertToFilterCondition(condition);
        for (BizModelFieldBean field : fields) {
            String text = text(field, fc);
            // Fields with no rows are left out of the map, so an absent id means that field has no
            // condition.
            if (!text.isEmpty()) {
                texts.put(field.getId(), text);
            }
        }
        return texts;
    }

    private static String text(IBizModelDim field, FilterCondition fc) {
        // A null condition, as blank text produces, gives "" for every field.
        if (fc == null) {
            return "";
        }
        List<String> parts = new ArrayList<>();
        for (SimpleFilterRow row : fc.getFilterRow()) {
            if (isRelationField(field.getNumber(), row.getFieldName())) {
                // Each row reads as caption, operator and comma-joined values, and a compare type
                // missing from the table is shown as it stands. For caption Org, type "36" and
                // values [a,b] this gives "Org in a,b". Several rows are joined with ";".
                parts.add(field.getNameString() + " " + OPERATORS.getOrDefault(row.getCompareType(), row.getCompareType()) + " "
                        + row.getValue().stream().map(String::valueOf).collect(Collectors.joining(",")));
            }
        }
        return String.join(";", parts);
    }
}
