/*
 * Gathers the stateless rules behind the template design page. The first group maps a cell of the
 * row or column header spread to an area's header and member. The area group checks new areas and
 * floats, and copies float, member and relation list settings between areas. Further methods read
 * the model cache for business models, dimensions and default members. The last group opens the
 * selection page and saves, moves or copies template rows. resetPageViewsBeforeSave and
 * restorePageViewsAfterSave must be used as a pair around storing the sheet model.
 */
package kd.epm.emr.business.template.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.emr.business.template.ISheetManager;
import kd.epm.emr.business.template.areasetting.DataAreaSetting;
import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.business.template.areasetting.IFloatInfo;
import kd.epm.emr.business.template.headerarea.HeaderInfo;
import kd.epm.emr.business.template.headerarea.HeaderObject;
import kd.epm.emr.business.template.headerarea.IHeaderInfo;
import kd.epm.emr.business.template.headerarea.IHeaderObject;
import kd.epm.emr.business.template.model.AreaElementInfo;
import kd.epm.emr.business.template.model.RowColFieldInfo;
import kd.epm.emr.business.template.pagedim.IPageDimensionEntry;
import kd.epm.emr.business.template.relation.RelationAreaInfo;
import kd.epm.emr.business.template.viewpointdim.IViewPointDimensionEntry;
import kd.epm.emr.common.spread.command.rangedefined.CellArea;
import kd.epm.emr.common.spread.control.ISpreadContainer;
import kd.epm.emr.common.spread.sheet.Cell;
import kd.epm.emr.common.template.EmrDefaultDimMember;
import kd.epm.epbs.common.enums.DataPermTypeEnum;
import kd.epm.epbs.common.model.IDimensionMember;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelDomainBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.ExcelUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.RangeModel;
import kd.epm.epbs.common.util.Tuple;

/**
 * The rules of the template design page: where headers and members lie on the row and column
 * spreads, which areas may be created or float, and copying, moving and saving templates.
 * Row headers are columns of the row spread (members from the area's first row down); column
 * headers are rows of the column spread (members from the area's first column right); in list
 * mode the column spread shows names in row 0 and the member (index 1) in row 1.
 */
public class TemplateProcessHelper {
    /**
     * Entity of the template rows that are loaded, moved and copied below.
     */
    private static final String TEMPLATE_ENTITY = "emr_templateentity";

    private static String msg(String text, String key, Object... args) {
        // Loads the text for key from the epm-emr-business resources and formats it with args.
        return ResManager.loadKDString(text, key, "epm-emr-business", args);
    }

    // ---------- headers and members on the row/column spreads ----------

    public static IHeaderInfo getHeaderInfoOnRowCol(IDataAreaSetting as, int row, int col, boolean isRow) {
        if (as == null) {
            return null;
        }
        CellArea area = new CellArea(as.getAreaRange());
        List<IHeaderInfo> headers = isRow ? as.getRowHeaders() : as.getColHeaders();
        // Row headers are found by the row spread column, and column headers by the column spread
        // row. In list mode the column spread column is taken relative to the area's first column.
        // Example: in list mode, an area starting at column 2 and a click at column 4 give header
        // 2.
        int idx = isRow ? col : as.isRelationListMode() ? col - area.getC() : row;
        return idx >= 0 && idx < headers.size() ? headers.get(idx) : null;
    }

    public static IHeaderObject getCellMember(IDataAreaSetting as, boolean isRow, int row, int col) {
        IHeaderInfo h = getHeaderInfoOnRowCol(as, row, col, isRow);
        if (h == null) {
            return null;
        }
        CellArea area = new CellArea(as.getAreaRange());
        // Row headers count members from the area's first row, list mode always takes slot 1, and
        // other column headers count from the area's first column. Example: an area starting at
        // row 3, a row header and a click at row 5 give member 2.
        int idx = isRow ? row - area.getR() : as.isRelationListMode() ? 1 : col - area.getC();
        List<IHeaderObject> objs = h.getHeaderObjects();
        return idx >= 0 && idx < objs.size() ? objs.get(idx) : null;
    }

    /** The dimension, the field (null on a dimension header) and the one of them the header stands for. */
    public static Tuple<String, String, String> getDimFieldNumberOnRowCol(IDataAreaSetting as, int row, int col, boolean isRow) {
        IHeaderInfo h = getHeaderInfoOnRowCol(as, row, col, isRow);
        if (h == null) {
            return Tuple.create(null, null, null);
        }
        String field = h.isDimension() ? null : h.getNumber();
        // The third value is the field when the header is a field, otherwise the dimension, so
        // callers get a single number to look up.
        return Tuple.create(h.getDimNumber(), field, field == null ? h.getDimNumber() : field);
    }

    /** The header position a float set at that cell starts from. */
    public static int getFloatOffset(IDataAreaSetting as, boolean isRow, int row, int col) {
        return isRow ? col : row;
    }

    /** The header positions a float may start from (every header of that side). */
    public static List<Integer> getValidFloatStartRowOrCols(IDataAreaSetting as, boolean isRow) {
        List<Integer> list = new ArrayList<>();
        int n = (isRow ? as.getRowHeaders() : as.getColHeaders()).size();
        for (int i = 0; i < n; i++) {
            list.add(i);
        }
        return list;
    }

    /** How many row headers and column headers fit: the columns left of and the rows above the area, at least the headers there are. */
    public static int[] getReservedHeaderSize(IDataAreaSetting as) {
        CellArea area = new CellArea(as.getAreaRange());
        // Example: an area starting at column 3 and row 2, with one row header and four column
        // headers, gives [max(1, 3), max(4, 2)] = [3, 4].
        return new int[] {Math.max(as.getRowHeaders().size(), area.getC()), Math.max(as.getColHeaders().size(), area.getR())};
    }

    public static List<RowColFieldInfo> getRowColFieldInfos(IDataAreaSetting as, boolean isRow, long modelId) {
        List<RowColFieldInfo> infos = new ArrayList<>();
        // Sequence numbers start at 1 in header order. A header without a name shows its number.
        int i = 1;
        for (IHeaderInfo h : isRow ? as.getRowHeaders() : as.getColHeaders()) {
            infos.add(new RowColFieldInfo(h.getNumber(), h.getName() == null ? h.getNumber() : h.getName(), h.getType(), i++, false));
        }
        return infos;
    }

    /** Puts the headers of one side in the order of the infos. */
    public static void adjustRowColHeader(IDataAreaSetting as, boolean isRow, List<RowColFieldInfo> infos) {
        List<IHeaderInfo> headers = isRow ? as.getRowHeaders() : as.getColHeaders();
        List<IHeaderInfo> sorted = new ArrayList<>();
        for (RowColFieldInfo info : infos) {
            for (IHeaderInfo h : headers) {
                // Each info takes the first unused header with the same number and type, so
                // duplicate fields pair up in order. Infos without a match are skipped.
                if (!sorted.contains(h) && info.getFieldNum().equals(h.getNumber()) && info.getType().equals(h.getType())) {
                    sorted.add(h);
                    break;
                }
            }
        }
        // Headers that no info named are kept after the ordered ones, in their old order.
        headers.stream().filter(h -> !sorted.contains(h)).forEach(sorted::add);
        if (isRow) {
            as.setRowHeaders(sorted);
        } else {
            as.setColHeaders(sorted);
        }
        as.refresh();
    }

    // ---------- areas ----------

    public static boolean validateArea(String range) {
        return range != null && ExcelUtils.validateRange(range) == null;
    }

    public static List<IDataAreaSetting> getListOverlapAreaRange(String range, List<IDataAreaSetting> areas) {
        // Areas without a range are skipped rather than compared.
        return areas.stream().filter(a -> a.getAreaRange() != null && ExcelUtils.isOverlap(range, a.getAreaRange()))
                .collect(Collectors.toList());
    }

    /** Null when an area may be created on the range, else why not. */
    public static String checkCanNewArea(String range, List<IDataAreaSetting> areas, boolean listMode) {
        if (!validateArea(range)) {
            return msg("请选择正确的数据区域。", "TemplateProcessHelper_0");
        }
        if (!getListOverlapAreaRange(range, areas).isEmpty()) {
            return msg("所选区域与已有数据区域重叠。", "TemplateProcessHelper_1");
        }
        RangeModel r = new RangeModel(range);
        // The area must leave at least one column on its left for row headers and one row above
        // for column headers. In list mode it must leave two rows, for the name and member rows.
        // Example: in list mode, a range starting at row 1 is refused.
        if (r.getX_start() < 1 || r.getY_start() < (listMode ? 2 : 1)) {
            return msg("数据区域上方和左侧需预留表头位置。", "TemplateProcessHelper_2");
        }
        return null;
    }

    /** Null when a float may be set on that side of the area, else why not. */
    public static String checkCanSetFloat(boolean isRow, IDataAreaSetting as, List<IDataAreaSetting> areas) {
        // An area may float on one side only; a float on the other side blocks this one.
        if (as.hasFloat(!isRow)) {
            return msg("该区域已设置另一方向的浮动。", "TemplateProcessHelper_3");
        }
        RangeModel own = new RangeModel(as.getAreaRange());
        for (IDataAreaSetting a : areas) {
            // The area itself is skipped, matched either by identity or by an equal range id.
            if (a == as || a.getAreaRangeId().equals(as.getAreaRangeId())) {
                continue;
            }
            RangeModel o = new RangeModel(a.getAreaRange());
            // For a row float, shares means the other area overlaps this area's columns; for a
            // column float, its rows.
            boolean shares = isRow ? o.getX_start() <= own.getX_end() && own.getX_start() <= o.getX_end()
                    : o.getY_start() <= own.getY_end() && own.getY_start() <= o.getY_end();
            // Only an overlapping area that starts past the end of this one in the float direction
            // blocks it. Example: own rows 2..5 and columns 1..3 against another area at rows 8..9
            // and columns 3..6 is refused; an area above would not be.
            if (shares && (isRow ? o.getY_start() > own.getY_end() : o.getX_start() > own.getX_end())) {
                return msg("浮动方向上存在其他数据区域。", "TemplateProcessHelper_4");
            }
        }
        return null;
    }

    /** How many rows (or columns) the new range has more than the old one. */
    public static int getExpendedRowColSize(String oldRange, String newRange, boolean isRow) {
        RangeModel o = new RangeModel(oldRange), n = new RangeModel(newRange);
        // Shrinking gives 0, never a negative count.
        return Math.max(0, isRow ? n.getRowSize() - o.getRowSize() : n.getColSize() - o.getColSize());
    }

    /** Where to insert count rows (or columns) so the bottom-right area grows: after its last row (column). */
    public static List<Integer> getInsertIndex2BottomRightArea(List<IDataAreaSetting> areas, int count, boolean isRow) {
        // Starts from 0, so with no areas every index is 0. Example: areas ending at rows 4 and 9
        // with count 2 give [9, 9].
        int last = 0;
        for (IDataAreaSetting a : areas) {
            RangeModel r = new RangeModel(a.getAreaRange());
            last = Math.max(last, isRow ? r.getY_end() : r.getX_end());
        }
        List<Integer> idx = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            idx.add(last);
        }
        return idx;
    }

    /** The rows (or columns) of a range as positions: "3","4" for rows, "C","D" for columns. */
    public static List<String> getSelectRowFloatRowOrCol(String range, boolean isRowFloat) {
        RangeModel r = new RangeModel(range);
        List<String> list = new ArrayList<>();
        if (isRowFloat) {
            // A row float lists the area's columns as letters. A column float, in the branch
            // below, lists its rows as one-based numbers (y + 1).
            for (int c = r.getX_start(); c <= r.getX_end(); c++) {
                list.add(ExcelUtils.int2pos(c));
            }
        } else {
            for (int y = r.getY_start(); y <= r.getY_end(); y++) {
                list.add(String.valueOf(y + 1));
            }
        }
        return list;
    }

    /** The float ranges of the area by their range text. */
    public static Map<String, IFloatInfo> groupFloatInfos(IDataAreaSetting as) {
        Map<String, IFloatInfo> map = new LinkedHashMap<>();
        // Uses the float list without a side argument. When two floats have the same range text,
        // only the later one is kept.
        for (IFloatInfo f : as.getFloatInfos()) {
            map.put(as.getFloatRange(f).toString(), f);
        }
        return map;
    }

    public static void copyFloatSetting(IDataAreaSetting target, IDataAreaSetting old) {
        // The lists are new but hold the same float objects as old, so both areas share those
        // objects.
        target.setFloatInfos(new ArrayList<>(old.getFloatInfos(true)), true);
        target.setFloatInfos(new ArrayList<>(old.getFloatInfos(false)), false);
    }

    /** Copies the page, viewpoint and header members of old; float members are dropped when clearFloat. */
    public static void copyFixMemberSetting(IDataAreaSetting target, IDataAreaSetting old, boolean clearFloat) {
        Set<String> kept = new HashSet<>();
        // A page entry is copied only when target has none with the same number. Viewpoint entries
        // below are copied the same way, reusing the set after clearing it.
        target.getPagemembentry().forEach(p -> kept.add(p.getNumber()));
        old.getPagemembentry().stream().filter(p -> !kept.contains(p.getNumber())).forEach(target::addPagemembentry);
        kept.clear();
        target.getAreaViewpointmembentry().forEach(v -> kept.add(v.getNumber()));
        old.getAreaViewpointmembentry().stream().filter(v -> !kept.contains(v.getNumber())).forEach(target::addAreaViewpointmembentry);
        copyHeaderObjects(target.getRowHeaders(), old.getRowHeaders(), clearFloat);
        copyHeaderObjects(target.getColHeaders(), old.getColHeaders(), clearFloat);
    }

    private static void copyHeaderObjects(List<IHeaderInfo> target, List<IHeaderInfo> old, boolean clearFloat) {
        for (IHeaderInfo t : target) {
            for (IHeaderInfo o : old) {
                // Only target headers with no members yet are filled, from an old header with the
                // same non-null number. Once a header is filled, later matches are passed over
                // unless the copied list was empty.
                if (o.getNumber() != null && o.getNumber().equals(t.getNumber()) && t.getHeaderObjects().isEmpty()) {
                    List<IHeaderObject> objs = new ArrayList<>();
                    for (IHeaderObject ho : o.getHeaderObjects()) {
                        // A dropped float member becomes null rather than being removed, so the
                        // other members keep their positions in the area.
                        objs.add(clearFloat && ho != null && ho.isFloat() ? null : ho);
                    }
                    t.setHeaderObjects(objs);
                }
            }
        }
    }

    /** Empties a relation list area: no rows, columns, metrics or column headers. */
    public static void clearRelationListSetting(IDataAreaSetting as) {
        // Without relation info, only the column headers and row floats are cleared.
        RelationAreaInfo ri = as.getRelationAreaInfo();
        if (ri != null) {
            ri.getRows().clear();
            ri.getCols().clear();
            ri.getMetrics().clear();
        }
        as.getColHeaders().clear();
        // Only row floats are cleared; column floats stay.
        as.setFloatInfos(new ArrayList<>(), true);
    }

    /** Makes the list area's columns the given fields in order, keeping the headers of fields kept. */
    public static void adjustListAreaSetting(long modelId, IDataAreaSetting as, List<String> fields) {
        Map<String, IHeaderInfo> old = new HashMap<>();
        as.getColHeaders().forEach(h -> old.put(h.getNumber(), h));
        List<IHeaderInfo> headers = new ArrayList<>();
        for (String f : fields) {
            // A field already present keeps its header object and members, and a new field gets a
            // RelField header. A field listed twice reuses the same header.
            headers.add(old.containsKey(f) ? old.get(f) : new HeaderInfo("RelField", f, null));
        }
        as.setColHeaders(headers);
        // The relation info must be present, because its column list is replaced here with a copy
        // of fields.
        as.getRelationAreaInfo().setCols(new ArrayList<>(fields));
        as.refresh();
    }

    /** A variable (current period and the like) may be set on a field only when it refers to a dimension. */
    public static boolean canSetVar(long modelId, IDataAreaSetting as, String fieldNum) {
        if (as == null || fieldNum == null) {
            return false;
        }
        BizModelBean bm = EpbsModelCacheHelper.get(modelId).getBizModelByNum(as.getBizModelNum());
        if (bm == null) {
            // If no business model is found, any field is allowed.
            return true;
        }
        IBizModelDim dim = bm.getBizModelDim(fieldNum);
        // A field unknown to the model is allowed. A known field needs a non-null, non-zero
        // dimension id.
        return dim == null || dim.getDimensionId() != null && dim.getDimensionId() != 0L;
    }

    /** Null when every viewpoint entry has a value (and, for an edit area, lies in the business model), else why not. */
    public static String checkAreaViewValue(ArrayList<?> views, BizModelBean bizModel, boolean isEdit) {
        for (Object o : views) {
            String number;
            Object value;
            if (o instanceof AreaElementInfo) {
                number = ((AreaElementInfo) o).getNumber();
                value = ((AreaElementInfo) o).getValue();
                // The label in the message prefers the name over the number.
                if (((AreaElementInfo) o).getName() != null) {
                    number = ((AreaElementInfo) o).getName();
                }
            } else if (o instanceof IViewPointDimensionEntry) {
                IViewPointDimensionEntry v = (IViewPointDimensionEntry) o;
                number = v.getName() != null ? v.getName() : v.getNumber();
                // A viewpoint entry counts as set by its member or, if it has none, by its field
                // scope.
                value = v.getMember() != null ? v.getMember() : v.getFieldScope();
            } else {
                continue;
            }
            // Blank text counts as unset. The first unset entry in list order is reported.
            if (value == null || value.toString().trim().isEmpty()) {
                return msg("视图维“%s”未设置成员。", "TemplateProcessHelper_5", number);
            }
        }
        // The disabled-model check runs only for an edit area, and only after every entry has a
        // value.
        if (isEdit && bizModel != null && !bizModel.isEnable()) {
            return msg("业务模型“%s”已禁用。", "TemplateProcessHelper_6", bizModel.getNumber());
        }
        return null;
    }

    /** The first page dimension about to leave the page that a cell formula reads with GETPOVDIM, else null. */
    public static String checkPageDimGetPovDimRef(ISheetManager sm, Set<String> removedPageDims, List<IDataAreaSetting> remaining) {
        Set<String> stillOnPage = new HashSet<>();
        // Dimensions that are still on the page of some remaining area are not reported.
        remaining.forEach(a -> a.getPagemembentry().forEach(p -> stillOnPage.add(p.getNumber())));
        for (List<Cell> row : sm.getSheet().getTable()) {
            for (Cell cell : row) {
                String f = cell == null ? null : cell.getFormula();
                // The function name is matched without regard to case. The dimension number below
                // is found as a case-sensitive substring anywhere in the formula.
                if (f == null || !f.toUpperCase().contains("GETPOVDIM")) {
                    continue;
                }
                for (String d : removedPageDims) {
                    if (!stillOnPage.contains(d) && f.contains(d)) {
                        return d;
                    }
                }
            }
        }
        return null;
    }

    /** The key of a page dimension merged over the areas: business model and field (or dimension). */
    public static String getMergePageKey(String dimNum, String fieldNum, String bizModelNum) {
        // Example: model BM and field F give BM!F. With a null or empty field, dimension D gives
        // BM!D.
        return bizModelNum + "!" + (fieldNum != null && !fieldNum.isEmpty() ? fieldNum : dimNum);
    }

    /** Null when the dimension (field) may become a page dimension of the area: another area keeping it as a common page must offer the same views. */
    public static String checkCanAdd2Page(long modelId, String bizModelNum, String area, String dimOrFieldNum, List<IDataAreaSetting> otherAreas) {
        EpbsModelCache cache = EpbsModelCacheHelper.get(modelId);
        for (IDataAreaSetting a : otherAreas) {
            // The area being edited is recognised by equal range text and skipped.
            if (a.getAreaRange() != null && a.getAreaRange().equals(area)) {
                continue;
            }
            // Only areas where the number is a common page dimension matter, and only when the two
            // business models offer different views of it.
            if (a.getCommonPageDims().contains(dimOrFieldNum) && !hasSameViews(cache, dimOrFieldNum, bizModelNum, a.getBizModelNum())) {
                return msg("“%1$s”在区域%2$s为公共页面维且视图不同，不能加入页面维。", "TemplateProcessHelper_7", dimOrFieldNum, a.getAreaRange());
            }
        }
        return null;
    }

    /** Whether two business models offer the same views of a dimension (or field). */
    public static boolean hasSameViews(EpbsModelCache cache, String dimOrField, String bizModelA, String bizModelB) {
        BizModelBean a = cache.getBizModelByNum(bizModelA), b = cache.getBizModelByNum(bizModelB);
        if (a == null || b == null) {
            // Both missing counts as the same, and one missing counts as different. The dimensions
            // below follow the same rule.
            return a == b;
        }
        IBizModelDim da = a.getBizModelDim(dimOrField), db = b.getBizModelDim(dimOrField);
        if (da == null || db == null) {
            return da == db;
        }
        // The view ids are compared as sets, so their order and any repeats do not matter.
        return new HashSet<>(da.getViewIds()).equals(new HashSet<>(db.getViewIds()));
    }

    /** The dimension numbers of a business domain. */
    public static List<String> getDimsFromBizDomain(long modelId, Long bizDomainId) {
        EpbsModelCache cache = EpbsModelCacheHelper.get(modelId);
        BizModelDomainBean domain = cache.getBizModelDomainById(bizDomainId);
        List<String> dims = new ArrayList<>();
        if (domain != null) {
            // Dimension ids with no cached dimension are skipped. An unknown domain gives an empty
            // list.
            for (Long id : domain.getDimensions()) {
                DimensionBean d = cache.getDimensionById(id);
                if (d != null) {
                    dims.add(d.getNumber());
                }
            }
        }
        return dims;
    }

    /** The root member of the view (or of the dimension); with isGetRoot false its first child when it has one. */
    public static IDimensionMember getDefaultDimMember(long modelId, String dimNumber, Long viewId, Boolean isGetRoot) {
        DimensionBean dim = EpbsModelCacheHelper.get(modelId).getDimension(dimNumber);
        if (dim == null) {
            return null;
        }
        EpbsMemberCache members = kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper.get(modelId, dim.getId());
        MemberBean root = members.getRootMember(viewId);
        if (root == null) {
            return null;
        }
        // Only an explicit false picks the first child. Null or true returns the root, and so does
        // a root without children.
        MemberBean m = Boolean.FALSE.equals(isGetRoot) && !root.getChildren().isEmpty() ? root.getChildren().get(0) : root;
        EmrDefaultDimMember member = new EmrDefaultDimMember(m.getId(), m.getNameString(), m.getNumber(), 0);
        member.setViewId(m.getViewId());
        return member;
    }

    /** Members as shown in a header: names joined by commas. */
    public static String getMemberShowInfo(Long modelId, String dimNumber, List<IDimensionMember> members) {
        if (members == null) {
            return "";
        }
        // A member without a name shows its number. An empty list gives an empty string.
        return members.stream().map(m -> m.getName() != null ? m.getName() : m.getNumber()).collect(Collectors.joining(","));
    }

    // ---------- spreads ----------

    /** The header spreads start as an empty sheet with the default row height and column width. */
    public static void defaultRowColSpreads(ISpreadContainer container) {
        container.setSheetDefaults(24, 100, 0);
    }

    /** Clears a cell's style back to the sheet's: unlocked, no F7 mark. */
    public static void resetCellStyle(ISpreadContainer container, int r, int c, boolean unlock, boolean clearF7) {
        List<CellArea> cells = new ArrayList<>();
        // A one-cell area at (r, c), shared by the unlock and the F7 reset.
        cells.add(new CellArea(r, c, 1, 1));
        if (unlock) {
            container.unlockCells(cells);
        }
        if (clearF7) {
            container.setFListCellArea(cells, false, false);
        }
    }

    /** Makes an entry column a plain text edit (locked when not editable, with a button when showButton). */
    public static void setTextEditStyleOnEntry(IClientViewProxy proxy, String entryKey, String fieldKey, boolean editable, boolean showButton) {
        Map<String, Object> style = new HashMap<>();
        style.put("fieldKey", fieldKey);
        style.put("editable", editable);
        style.put("button", showButton);
        // The three settings go to the entry control's setColumnStyle as one map.
        proxy.invokeControlMethod(entryKey, "setColumnStyle", style);
    }

    /** Opens the template selection page of the model (the templates the user may use with that permission). */
    public static void showFormTemplateSelect(IFormView view, long modelId, Long catalogId, DataPermTypeEnum permType,
            ArrayList<Long> selectedIds, CloseCallBack closeCallBack, boolean multi) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("emr_templateselect");
        p.getOpenStyle().setShowType(ShowType.Modal);
        p.setCustomParam("KEY_MODEL_ID", modelId);
        p.setCustomParam("catalogId", catalogId);
        // The permission type is passed as its enum name, or null. selectedIds is serialized to
        // text before it is passed.
        p.setCustomParam("permType", permType == null ? null : permType.name());
        p.setCustomParam("selectedIds", ObjectSerialUtil.toByteSerialized(selectedIds));
        p.setCustomParam("multi", multi);
        p.setCloseCallBack(closeCallBack);
        view.showForm(p);
    }

    // ---------- saving ----------

    /** Takes each area's page and viewpoint members out of the sheet model before it is stored (they are kept as references). */
    public static Map<String, Pair<List<IViewPointDimensionEntry>, List<IPageDimensionEntry>>> resetPageViewsBeforeSave(ISheetManager sm) {
        Map<String, Pair<List<IViewPointDimensionEntry>, List<IPageDimensionEntry>>> saved = new HashMap<>();
        for (IDataAreaSetting a : sm.getAreaRanges()) {
            List<IPageDimensionEntry> pages = new ArrayList<>();
            for (IPageDimensionEntry p : a.getPagemembentry()) {
                // The deep copy keeps the members for restoring. The live entry loses its members
                // unless it is a common or filter dimension, so what gets stored carries no
                // members for those entries.
                pages.add(ObjectSerialUtil.deepCopy(p));
                if (!p.isCommonOrFilterDim()) {
                    p.setMembers(new ArrayList<>());
                }
            }
            // Viewpoint entries are saved as a new list of the same objects. Entries are keyed by
            // area range id, so restoring works only for areas whose id stays the same.
            saved.put(a.getAreaRangeId(), Pair.onePair(new ArrayList<>(a.getAreaViewpointmembentry()), pages));
        }
        return saved;
    }

    /**
     * Undoes resetPageViewsBeforeSave. Each area found in saved gets back its viewpoint list and
     * the deep-copied page entries with their members; areas absent from saved are left as they
     * are.
     */
    public static void restorePageViewsAfterSave(ISheetManager sm, Map<String, Pair<List<IViewPointDimensionEntry>, List<IPageDimensionEntry>>> saved) {
        for (IDataAreaSetting a : sm.getAreaRanges()) {
            Pair<List<IViewPointDimensionEntry>, List<IPageDimensionEntry>> p = saved.get(a.getAreaRangeId());
            if (p != null) {
                a.getAreaViewpointmembentry().clear();
                a.getAreaViewpointmembentry().addAll(p.p1);
                a.getPagemembentry().clear();
                a.getPagemembentry().addAll(p.p2);
            }
        }
    }

    /** Template id -> the names of the business models its areas use, joined by commas. */
    public static Map<Long, String> getTemplateBizModels(long modelId, boolean onlyName) {
        Map<Long, Set<String>> byTemplate = new LinkedHashMap<>();
        // Each quote row of type 6 for the model gives a template id and a business model id; rows
        // whose model is not in the cache are skipped.
        for (DynamicObject q : QueryServiceHelper.query("emr_tplmemberquote", "template,bizmodel,type",
                new QFilter[] {new QFilter("model", "=", modelId), new QFilter("type", "=", "6")})) {
            BizModelBean bm = EpbsModelCacheHelper.get(modelId).getBizModelById(q.getLong("bizmodel"));
            if (bm != null) {
                // A linked set per template drops repeated models and keeps first-seen order. The
                // label is the name alone, or the number and name separated by a space.
                byTemplate.computeIfAbsent(q.getLong("template"), k -> new java.util.LinkedHashSet<>())
                        .add(onlyName ? bm.getNameString() : bm.getNumber() + " " + bm.getNameString());
            }
        }
        Map<Long, String> result = new LinkedHashMap<>();
        // Example: template 7 with models A and B, names only, gives 7 -> "A,B".
        byTemplate.forEach((k, v) -> result.put(k, String.join(",", v)));
        return result;
    }

    /** Puts every template of those version groups into the catalog; returns the templates moved. */
    public static Set<Long> moveReportTemplate(long modelId, Collection<Long> groups, Long catalogId) {
        Set<Long> moved = new HashSet<>();
        if (groups == null || groups.isEmpty()) {
            return moved;
        }
        // Every row of the given groups is loaded and moved. A null or empty groups argument has
        // already returned an empty set above.
        DynamicObject[] rows = BusinessDataServiceHelper.load(TEMPLATE_ENTITY, "id,templatecatalog,group",
                new QFilter[] {new QFilter("model", "=", modelId), new QFilter("group", "in", groups)});
        for (DynamicObject row : rows) {
            row.set("templatecatalog", kd.epm.emr.business.template.model.TemplateInfo.refRow("emr_templatecatalog", catalogId));
            moved.add(row.getLong("id"));
        }
        // All moved rows are saved in a single call.
        SaveServiceHelper.save(rows);
        return moved;
    }

    /** Copies templates as new templates of their own group (number with a "_copy" suffix, first version). */
    public static List<DynamicObject> copyTemplate(long modelId, HashSet<DynamicObject> templates) {
        List<DynamicObject> copies = new ArrayList<>();
        Set<String> usedNumbers = new HashSet<>();
        for (DynamicObject src : templates) {
            DynamicObject copy = BusinessDataServiceHelper.newDynamicObject(TEMPLATE_ENTITY);
            // Every value except id is copied, so the id stays the one the new object was created
            // with.
            for (String k : src.getValues().keySet()) {
                if (!"id".equals(k)) {
                    copy.set(k, src.get(k));
                }
            }
            String number = src.getString("number") + "_copy";
            int i = 1;
            // The number must be unused both among this call's copies and in the model. Example:
            // if T1_copy is taken, the next try is T1_copy1, then T1_copy2.
            while (usedNumbers.contains(number) || QueryServiceHelper.exists(TEMPLATE_ENTITY, new QFilter[] {new QFilter("model", "=", modelId), new QFilter("number", "=", number)})) {
                number = src.getString("number") + "_copy" + (i++);
            }
            usedNumbers.add(number);
            copy.set("number", number);
            // A new global id makes the copy the start of its own group, at version 1.
            copy.set("group", kd.bos.db.DB.genGlobalLongId());
            copy.set("versionnumber", BigDecimal.ONE);
            copies.add(copy);
        }
        // Nothing is saved when templates is empty. The HashSet's iteration order decides which
        // copy gets which number.
        if (!copies.isEmpty()) {
            SaveServiceHelper.save(copies.toArray(new DynamicObject[0]));
        }
        return copies;
    }


}
