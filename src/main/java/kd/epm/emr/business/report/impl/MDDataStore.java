/*
 * Maps the data cells of a sheet to rows of a business model's data entity and finds, reads and
 * writes those rows. cells lists the data cells that have a business model, and key turns a cell's
 * members into field-value pairs. find, read and write use that key as an equality filter, and
 * write creates a row when none matches. Every method except ready expects a context and a cell
 * taken from cells, whose business model is known to exist.
 */
package kd.epm.emr.business.report.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.emr.business.template.ISheetManager;
import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.business.template.model.CellInfo;
import kd.epm.emr.business.template.model.ReportContext;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.util.RangeModel;

/**
 * The multidimensional data of a report: each data cell of a data area is one row of the business
 * model's data entity, its dimension fields holding the member numbers of the cell and its metric
 * field (the model's first metric, else fmoney) the value.
 */
final class MDDataStore {
    private final ReportContext ctx;

    MDDataStore(ReportContext ctx) {
        this.ctx = ctx;
    }

    boolean ready() {
        // The other methods use the context without checking it, so callers test this first.
        return ctx != null;
    }

    /** The business model of the area (else the report's), with a data entity, or null. */
    private BizModelBean bizModel(IDataAreaSetting area) {
        // An area business model id of null or 0 falls back to the report's id.
        Long id = area != null && area.getBizModelId() != null && area.getBizModelId() != 0L ? area.getBizModelId() : ctx.getBizModelId();
        BizModelBean b = id == null ? null : EmrModelCacheHelper.get(ctx.getModelId()).getBizModelById(id);
        // When the id names no model, the area's business model number is tried.
        if (b == null && area != null && area.getBizModelNum() != null) {
            b = EmrModelCacheHelper.get(ctx.getModelId()).getBizModelByNum(area.getBizModelNum());
        }
        // A model without a data entity form id cannot store rows and counts as none.
        return b == null || b.getDynFormId() == null ? null : b;
    }

    /** The stored row of the cell's members, or null. */
    DynamicObject find(CellInfo info) {
        Map<String, String> key = key(info);
        // A cell with no members builds no filter and finds nothing, rather than matching any row.
        return key.isEmpty() ? null : find(bizModel(info.getAreaSetting()), key);
    }

    /** The data cells of the areas (of one area when given): row, column and cell info. */
    List<CellInfo> cells(ISheetManager sm, IDataAreaSetting only) {
        List<CellInfo> cells = new ArrayList<>();
        for (IDataAreaSetting a : sm.getAreaRanges()) {
            // Relation areas, areas without a range and, when one area is given, all the other
            // areas are skipped.
            if ((only != null && !only.getAreaRangeId().equals(a.getAreaRangeId())) || a.isRelation() || a.getAreaRange() == null) {
                continue;
            }
            RangeModel range = new RangeModel(a.getAreaRange());
            for (int r = range.getY_start(); r <= range.getY_end(); r++) {
                for (int c = range.getX_start(); c <= range.getX_end(); c++) {
                    CellInfo info = new CellInfo(r, c, sm, ctx, true);
                    // The scan goes row by row and keeps only cells the cell info marks as
                    // multidimensional and whose area resolves to a business model.
                    if (info.isMDCell() && bizModel(info.getAreaSetting()) != null) {
                        cells.add(info);
                    }
                }
            }
        }
        return cells;
    }

    /** Dimension field of the business model -> member number of the cell. */
    Map<String, String> key(CellInfo info) {
        Map<String, String> key = new LinkedHashMap<>();
        BizModelBean bizModel = bizModel(info.getAreaSetting());
        // The business model must exist, which holds for every cell returned by cells.
        for (IBizModelDim f : bizModel.getBizModelDimCollection(false)) {
            if (f.getDimensionBean() == null) {
                continue;
            }
            // The member is looked up by the dimension's number first, then by the field's own
            // number.
            String m = info.getAllDimMemMap().get(f.getDimensionBean().getNumber());
            if (m == null) {
                m = info.getAllDimMemMap().get(f.getNumber());
            }
            // Dimensions the cell has no member for are left out, so the key can be partial.
            if (m != null) {
                key.put(f.getNumber(), m);
            }
        }
        return key;
    }

    /** Whether the cell has a member for every dimension field of its business model (it names one stored row). */
    boolean fullKey(CellInfo info) {
        int dims = 0;
        for (IBizModelDim f : bizModel(info.getAreaSetting()).getBizModelDimCollection(false)) {
            if (f.getDimensionBean() != null) {
                dims++;
            }
        }
        // Example: a model with 3 dimension fields and a cell with members for 2 of them gives
        // false.
        return key(info).size() == dims;
    }

    static String metric(BizModelBean bizModel) {
        List<IBizModelDim> metrics = bizModel.getMetricFields();
        // A model with no metric fields stores its values in fmoney.
        return metrics.isEmpty() ? "fmoney" : metrics.get(0).getNumber();
    }

    DynamicObject find(BizModelBean bizModel, Map<String, String> key) {
        QFilter f = null;
        for (Map.Entry<String, String> e : key.entrySet()) {
            QFilter q = new QFilter(e.getKey(), "=", e.getValue());
            // Each pair becomes an equality filter, and all the filters are joined with and.
            f = f == null ? q : f.and(q);
        }
        // Only id and the metric field are loaded; when several rows match, the first one returned
        // is used.
        DynamicObject[] rows = BusinessDataServiceHelper.load(bizModel.getDynFormId(), "id," + metric(bizModel), f == null ? null : f.toArray());
        return rows.length == 0 ? null : rows[0];
    }

    Object read(CellInfo info) {
        BizModelBean bizModel = bizModel(info.getAreaSetting());
        Map<String, String> key = key(info);
        DynamicObject row = key.isEmpty() ? null : find(bizModel, key);
        // A cell with no members, or with no stored row, reads as null.
        return row == null ? null : row.get(metric(bizModel));
    }

    /** Stores the value of a cell (a new row when its members have none); cells without members are skipped. */
    boolean write(CellInfo info, Object value) {
        BizModelBean bizModel = bizModel(info.getAreaSetting());
        Map<String, String> key = key(info);
        // The false result is the only sign that nothing was stored.
        if (key.isEmpty()) {
            return false;
        }
        DynamicObject row = find(bizModel, key);
        if (row == null) {
            // A new row gets the key's members in its dimension fields; an existing row keeps the
            // ones it has.
            row = BusinessDataServiceHelper.newDynamicObject(bizModel.getDynFormId());
            for (Map.Entry<String, String> e : key.entrySet()) {
                row.set(e.getKey(), e.getValue());
            }
        }
        // The value is converted again, so a string such as " 12.5 " is stored as a number.
        row.set(metric(bizModel), toNumber(value));
        // Each cell is saved in its own call, and the write is then recorded for data tracing with
        // the report context.
        SaveServiceHelper.save(new DynamicObject[] {row});
        kd.epm.emr.business.datatrace.utils.DataTraceOriginHelper.recordReportWrite(ctx, row);
        return true;
    }

    static Object toNumber(Object v) {
        if (v == null || v instanceof BigDecimal) {
            return v;
        }
        try {
            // The text is trimmed before parsing, so " 12.50 " becomes 12.50 and an Integer 5
            // becomes 5.
            return new BigDecimal(v.toString().trim());
        } catch (NumberFormatException e) {
            // Unparseable input, including an empty string, comes back unchanged, which callers
            // detect by testing for BigDecimal.
            return v;
        }
    }
}
