package kd.epm.emr.business.rules.utils;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;

/** Value conversions of the app's rules: dates, shown values and filter descriptions. */
public class RuleUtil {
    private static final String[] DATE_FORMATS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd", "yyyy/MM/dd", "yyyyMMdd"};

    /** A date from a Date, a millisecond number or a text in one of the usual formats; null otherwise. */
    public static Date convertDate(Object value) {
        if (value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        if (value == null || String.valueOf(value).trim().isEmpty()) {
            return null;
        }
        String s = String.valueOf(value).trim();
        if (s.matches("\\d{10,}")) {
            return new Date(Long.parseLong(s));
        }
        for (String f : DATE_FORMATS) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(f);
                format.setLenient(false);
                return format.parse(s);
            } catch (ParseException e) {
                // next format
            }
        }
        return null;
    }

    /** The text a value of the data type is shown as: dates as yyyy-MM-dd, numbers plain, booleans as 是/否. */
    public static String getShowValue(BizModelErDataTypeEnum dataType, Object value, boolean multiModel) {
        if (value == null) {
            return "";
        }
        if (dataType == BizModelErDataTypeEnum.DATETIME) {
            Date date = convertDate(value);
            return date == null ? String.valueOf(value) : new SimpleDateFormat(multiModel ? "yyyy-MM-dd" : "yyyy-MM-dd").format(date);
        }
        if (dataType == BizModelErDataTypeEnum.NUMBER || dataType == BizModelErDataTypeEnum.CURRENCY || dataType == BizModelErDataTypeEnum.RATIO) {
            try {
                return new BigDecimal(String.valueOf(value)).stripTrailingZeros().toPlainString();
            } catch (NumberFormatException e) {
                return String.valueOf(value);
            }
        }
        if (dataType == BizModelErDataTypeEnum.BOOLEAN) {
            String s = String.valueOf(value);
            return "true".equalsIgnoreCase(s) || "1".equals(s) ? "是" : "否";
        }
        return String.valueOf(value);
    }

    /** A readable text of a filter on an entity: "field compare value" per row, joined with " and ". */
    public static String getFilterConditionDesc(String entityNumber, FilterCondition condition) {
        if (condition == null || condition.getFilterRow() == null || condition.getFilterRow().isEmpty()) {
            return "";
        }
        List<String> parts = new ArrayList<>();
        for (SimpleFilterRow row : condition.getFilterRow()) {
            List<Object> values = row.getValue();
            parts.add(row.getFieldName() + " " + row.getCompareType() + " " + (values == null ? "" : values.toString()));
        }
        return String.join(" and ", parts);
    }
}
