/*
 * Imports exchange rates into the context's scheme from rows of a workbook that the base handler
 * parses. It first loads every stored rate of the scheme, keyed by year, period, source and target
 * ids. Each row then resolves its members and is checked. The row either becomes a new rate or,
 * for add-and-update, overwrites the stored one. Errors are counted by sheet line, and a sheet is
 * saved only if it collected no error. Rates created or updated are put back in the key map, so a
 * later row with the same members finds them.
 */
package kd.epm.emr.business.exchangerate;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.model.impor.ExcelImportHandler;
import kd.epm.epbs.business.model.view.bean.vo.WorkBookData;
import kd.epm.epbs.business.model.view.context.MemberOperEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;

/**
 * Imports exchange rates of a scheme from Excel, in the columns the export writes (year, period,
 * source, target as member numbers, then the rates). A dimension the page filters on takes the
 * filter's member when its cell is empty. An existing rate (same members) is updated only for
 * add-and-update; a new one is added. A sheet with any reported row saves nothing.
 */
public class ExchangeRateExcelImportHandler extends ExcelImportHandler<ExchangeRateImportContext, Object> {

    /**
     * The rate columns, all read as decimals; empty cells become zero.
     */
    private static final String[] RATES = {"beginyear", "boyaveragerate", "boyuserdefinedrate", "periodend", "average", "userdefine"};

    public ExchangeRateExcelImportHandler(ExchangeRateImportContext context) {
        super(context);
    }

    @Override
    public List<WorkBookData> read(InputStream in) throws IOException {
        // Lets the base handler parse the sheets first; the same parsed books, now carrying
        // validation results, are returned at the end.
        List<WorkBookData> books = super.read(in);
        Map<String, DynamicObject> stored = new HashMap<>();
        for (DynamicObject rate : BusinessDataServiceHelper.load(ExchangeRateService.RATE, "id,scheme,year,period,source,target,"
                + String.join(",", RATES) + ",precision,modifytime", new QFilter[]{new QFilter("scheme", "=", context.getRateSchemeId())})) {
            // The key joins the four member ids with '|', so ids 11, 12, 13 and 14 give
            // "11|12|13|14|", the same form key() builds for the row.
            stored.put(key(rate.get("year_id"), rate.get("period_id"), rate.get("source_id"), rate.get("target_id")), rate);
        }
        for (WorkBookData book : books) {
            List<DynamicObject> toSave = new ArrayList<>();
            int line = 1;
            for (Map<String, Object> row : book.getRows()) {
                line++;
                Long year = member(DimTypeEnum.Year, "year", row);
                Long period = member(DimTypeEnum.Period, "period", row);
                Long source = member(DimTypeEnum.Currency, "source", row);
                Long target = member(DimTypeEnum.Currency, "target", row);
                // A member that cannot be resolved, or the same currency used as both source and
                // target, rejects the row; the loop goes on so that every bad line is reported.
                if (year == null || period == null || source == null || target == null || source.equals(target)) {
                    book.getValidResult().addError(ResManager.loadKDString("第%s行财年、期间、源币或目标币无效。", "ExchangeRateExcelImportHandler_0", "epm-emr-business", line));
                    continue;
                }
                String key = key(year, period, source, target);
                DynamicObject rate = stored.get(key);
                // Under any operation other than add-and-update, a row that matches an existing
                // rate is an error instead of an overwrite.
                if (rate != null && context.getOperationType() != MemberOperEnum.ADD_AND_UPDATE) {
                    book.getValidResult().addError(ResManager.loadKDString("第%s行汇率已存在。", "ExchangeRateExcelImportHandler_1", "epm-emr-business", line));
                    continue;
                }
                // Only a new rate gets its scheme and members; an existing one keeps them and has
                // only its values replaced.
                if (rate == null) {
                    rate = BusinessDataServiceHelper.newDynamicObject(ExchangeRateService.RATE);
                    rate.set("scheme", context.getRateSchemeId());
                    rate.set("year", year);
                    rate.set("period", period);
                    rate.set("source", source);
                    rate.set("target", target);
                }
                try {
                    for (String field : RATES) {
                        Object v = row.get(field);
                        // A cell that is not a number stops the row at the first bad field; fields
                        // before it may already have been set on a stored rate object.
                        rate.set(field, v == null || String.valueOf(v).trim().isEmpty() ? BigDecimal.ZERO : new BigDecimal(String.valueOf(v).trim()));
                    }
                } catch (NumberFormatException e) {
                    book.getValidResult().addError(ResManager.loadKDString("第%s行汇率无效。", "ExchangeRateExcelImportHandler_2", "epm-emr-business", line));
                    continue;
                }
                Object precision = row.get("precision");
                // An empty precision means 6 decimal places.
                rate.set("precision", precision == null || String.valueOf(precision).isEmpty() ? 6 : Integer.parseInt(String.valueOf(precision)));
                rate.set("modifytime", new Date());
                toSave.add(rate);
                // Registers the rate under its key, so a later row with the same members counts as
                // existing.
                stored.put(key, rate);
            }
            // Any error in the sheet, even in rows before or after a valid one, means none of that
            // sheet's rates are saved.
            if (book.getValidResult().isOk()) {
                SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
            }
        }
        return books;
    }

    /** The member id of a column (its number in the row, else the page's filter member); null when none. */
    private Long member(DimTypeEnum type, String column, Map<String, Object> row) {
        // An empty or blank cell falls back to the page filter's member for that column; an unset
        // or zero filter gives null.
        Object number = row.get(column);
        if (number == null || String.valueOf(number).trim().isEmpty()) {
            Long filtered = context.getFilterMap().get(column);
            return filtered == null || filtered == 0L ? null : filtered;
        }
        // Searches every dimension of the given type and looks up the trimmed number in each; the
        // first match wins. When no dimension has that number, the result is null.
        for (DimensionBean dim : context.getModelCache().getDimensionCollection()) {
            if (dim.getDimType().getDimTypeEnum() == type) {
                MemberBean member = EpbsMemberCacheHelper.get(context.getModelCache().getModelId(), dim.getId())
                        .getMember(String.valueOf(number).trim());
                if (member != null) {
                    return member.getId();
                }
            }
        }
        return null;
    }

    /**
     * Joins each id's text with a trailing '|'; a null id appears as "null".
     */
    private static String key(Object... ids) {
        StringBuilder sb = new StringBuilder();
        for (Object id : ids) {
            sb.append(id).append('|');
        }
        return sb.toString();
    }
}
