/*
 * Gathers the member work of report spreads: view filters and selected data for the member F7,
 * turning pasted or typed text into members and sending lookup lists to the spread, and setting up
 * the sheet's filter view from the report's record dimension members. View ids come from placed
 * members, from a business model field or from the dimension in the model cache, and
 * getViewQFilter turns them into a view filter or null. initSpreadFilter writes the report's
 * members into the areas' page entries and the filter view. getPageViewDimMems reads the filter
 * view's choices back over the report's members.
 */
package kd.epm.emr.business.report.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.template.ISheetManager;
import kd.epm.emr.common.spread.sheet.Cell;
import kd.epm.emr.common.template.EmrDefaultDimMember;
import kd.epm.epbs.business.model.f7.MemberF7Parameter;
import kd.epm.epbs.common.member.f7.SelectedData;
import kd.epm.epbs.common.model.IDimensionMember;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.formplugin.model.memberf7.bean.EpbsSelectedMember;
import kd.epm.epbs.formplugin.model.memberf7.bean.MultiF7Result;

/** Members typed, pasted or picked on a spread: the member F7's filters and selections, lookups and the cells' change marks. */
public class SpreadMemberHelper {

    /** Members in any of the views; no views, no limit (null: a dimension without views, such as a year, has all its members). */
    public static QFilter getViewQFilter(List<Long> viewIds) {
        // Returning null instead of an empty "in" filter lets callers skip adding any filter.
        return viewIds == null || viewIds.isEmpty() ? null : new QFilter("view", "in", viewIds);
    }

    /** A relation field offers only the members of its views. */
    public static void addRelationDimFilter(Object fieldBean, MemberF7Parameter param) {
        if (fieldBean instanceof BizModelFieldBean) {
            List<Long> views = ((BizModelFieldBean) fieldBean).getViewIds();
            // Beans that are not fields, and fields without views, add no filter.
            if (views != null && !views.isEmpty()) {
                param.addCustomCommFilter(getViewQFilter(views));
            }
        }
    }

    /** The F7's earlier choice as selected data. */
    public static List<SelectedData> getF7SelectedData(MultiF7Result result) {
        List<SelectedData> list = new ArrayList<>();
        if (result != null) {
            for (EpbsSelectedMember m : result.getSelectedMemberList()) {
                // Keeps the dimension, member id and scope of each pick, in pick order; a null
                // result gives an empty list.
                list.add(new SelectedData(m.getDimId(), m.getId(), m.getScope()));
            }
        }
        return list;
    }

    /** Members placed in a template as selected data of their dimension. */
    public static List<SelectedData> getF7SelectedData(long modelId, String dimNumber, String viewNumber, List<IDimensionMember> members) {
        DimensionBean dim = EpbsModelCacheHelper.get(modelId).getDimension(dimNumber);
        // A dimension missing from the model cache leaves the dimension id null on every entry.
        Long dimId = dim == null ? null : dim.getId();
        List<SelectedData> list = new ArrayList<>();
        if (members != null) {
            for (IDimensionMember m : members) {
                SelectedData d = new SelectedData(dimId, m.getId(), m.getScope());
                // The offset is carried over with the id and scope.
                d.setOffset(m.getOffset());
                list.add(d);
            }
        }
        return list;
    }

    /** A member picked in the F7 as a template member. */
    public static IDimensionMember getIDimensionMember(Long modelId, String dimNumber, EpbsSelectedMember m) {
        // Copies the pick's id, name, number, scope, view and parent number; the type is set after
        // construction.
        EmrDefaultDimMember member = new EmrDefaultDimMember(m.getId(), m.getName(), m.getNumber(), m.getScope(),
                m.getViewId(), m.getViewNumber(), m.getParentNumber());
        member.setType(m.getType());
        return member;
    }

    /** The member a pasted text names (by number, else by name): (several match, the one matched). */
    public static Pair<Boolean, DynamicObject> queryOneMemberByPasteValue(String text, String memberEntity, MemberF7Parameter param) {
        if (text == null || text.trim().isEmpty() || memberEntity == null) {
            return Pair.onePair(false, null);
        }
        // Matches are limited to the F7's dimension only when the parameter carries a dimension
        // id.
        QFilter dim = param.getDimensionId() == null ? null : new QFilter("dimension", "=", param.getDimensionId());
        // Numbers are tried first: any number match returns before names are tried. Example: text
        // 1001 matching one member by number returns that member even if another member is named
        // 1001.
        for (String field : new String[] {"number", "name"}) {
            QFilter f = new QFilter(field, "=", text.trim());
            DynamicObjectCollection rows = QueryServiceHelper.query(memberEntity, "id,number,name,view.number",
                    dim == null ? new QFilter[] {f} : new QFilter[] {f, dim});
            if (rows.size() > 1) {
                // (true, null) marks an ambiguous text, which callers can tell apart from (false,
                // null) for no match.
                return Pair.onePair(true, null);
            }
            if (rows.size() == 1) {
                return Pair.onePair(false, rows.get(0));
            }
        }
        return Pair.onePair(false, null);
    }

    /** Sends the spread the members whose number or name contains the text typed in an F7 cell. */
    public static void spreadF7lookUpData(IClientViewProxy proxy, String spreadKey, LookUpDataArgs args, String memberEntity, QFilter filter) {
        String text = args.getValue() == null ? "" : args.getValue().toString();
        // Empty text gives the pattern %%, which offers members without narrowing by text.
        QFilter like = new QFilter("number", "like", "%" + text + "%").or(new QFilter("name", "like", "%" + text + "%"));
        List<Map<String, Object>> items = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(memberEntity, "id,number,name",
                filter == null ? new QFilter[] {like} : new QFilter[] {like, filter}, "number", 50)) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("id", row.getString("id"));
            item.put("number", row.getString("number"));
            item.put("name", row.getString("name"));
            items.add(item);
        }
        Map<String, Object> data = new LinkedHashMap<>();
        // r and c tell the spread which cell the list belongs to.
        data.put("r", args.getR());
        data.put("c", args.getC());
        data.put("data", items);
        proxy.invokeControlMethod(spreadKey, "setLookupData", data);
    }

    /** Takes every cell's value as unchanged (after values were filled in by the system). */
    public static void updateCellsNotChange(ISheetManager sm) {
        for (List<Cell> row : sm.getSheet().getTable()) {
            for (Cell c : row) {
                if (c != null) {
                    // The value is set again first and the change mark removed last, so the cell
                    // ends without a "changed" entry whatever setValue records; null cells are
                    // skipped.
                    c.setValue(c.getValue());
                    c.getUserObject().remove("changed");
                }
            }
        }
    }

    /** The views the members are placed with (each once). */
    public static List<Long> getViewIdsFromMemberScope(long modelId, String dimNum, List<IDimensionMember> members) {
        List<Long> views = new ArrayList<>();
        if (members != null) {
            for (IDimensionMember m : members) {
                // Null and 0 view ids are skipped, and each view is kept once in first-seen order;
                // for example, views 5, 0, 5, 7 give [5, 7].
                if (m.getViewId() != null && m.getViewId() != 0L && !views.contains(m.getViewId())) {
                    views.add(m.getViewId());
                }
            }
        }
        return views;
    }

    /** Limits the F7 (and the filters) to members of the views; no views, no limit. */
    public static void addViewQFilterForF7Param(MemberF7Parameter param, List<QFilter> filters, List<Long> viewIds, boolean withFilters) {
        if (viewIds == null || viewIds.isEmpty()) {
            return;
        }
        QFilter f = getViewQFilter(viewIds);
        // The same filter object goes to the F7 and, when withFilters is set, to the caller's
        // filter list.
        param.addCustomCommFilter(f);
        if (withFilters && filters != null) {
            filters.add(f);
        }
    }

    /** The views a business model's field on the dimension uses; the dimension's views when none. */
    public static List<Long> getViewIdsByDimNum(String dimNum, long modelId, Long bizModelId) {
        kd.epm.epbs.common.model.bean.BizModelBean bizModel = bizModelId == null ? null : EpbsModelCacheHelper.get(modelId).getBizModelById(bizModelId);
        if (bizModel != null) {
            for (kd.epm.epbs.common.model.bean.IBizModelDim f : bizModel.getBizModelDimCollection(false)) {
                // The first field on this dimension with views wins, and a copy of its view list
                // is returned.
                if (f instanceof BizModelFieldBean && f.getDimensionBean() != null && dimNum.equals(f.getDimensionBean().getNumber())
                        && ((BizModelFieldBean) f).getViewIds() != null && !((BizModelFieldBean) f).getViewIds().isEmpty()) {
                    return new ArrayList<>(((BizModelFieldBean) f).getViewIds());
                }
            }
        }
        // Without such a field, all views of the dimension are returned; an unknown dimension
        // gives an empty list.
        List<Long> views = new ArrayList<>();
        DimensionBean dim = EpbsModelCacheHelper.get(modelId).getDimension(dimNum);
        if (dim != null) {
            EpbsModelCacheHelper.get(modelId).getViewCollectionByDim(dim.getId()).forEach(v -> views.add(v.getId()));
        }
        return views;
    }

    /** Members of the page dimension's range (each member expanded by its range). */
    public static QFilter getPageDimFilter(kd.epm.emr.business.template.pagedim.IPageDimensionEntry pe, kd.epm.emr.business.template.model.ReportContext ctx) {
        List<Long> ids = new ArrayList<>();
        // The entry's own number stands in for the dimension number when the entry has no
        // dimension object.
        String dimNum = pe.getDimension() == null ? pe.getNumber() : pe.getDimension().getNumber();
        for (IDimensionMember m : pe.getMembers()) {
            // Members are found by id, or by number when the id is null.
            kd.epm.epbs.common.model.bean.MemberBean mb = m.getId() != null
                    ? kd.epm.epbs.common.cache.EpbsThreadCache.findMemberBeanById(ctx.getModelId(), dimNum, m.getId())
                    : kd.epm.epbs.common.cache.EpbsThreadCache.findMemberBeanByNum(ctx.getModelId(), dimNum, null, m.getNumber());
            if (mb != null) {
                // Each member expands by its scope; ids from overlapping ranges may appear more
                // than once in the list.
                mb.getMembers(kd.epm.epbs.common.enums.RangeEnum.getRangeByVal(m.getScope())).forEach(x -> ids.add(x.getId()));
            }
        }
        // When no member is found, the filter is an "in" over an empty list.
        return new QFilter("id", "in", ids);
    }

    public static void spreadF7lookUpData(IClientViewProxy proxy, String spreadKey, LookUpDataArgs args, String entity, QFilter filter, String selectFields) {
        // Returns the same id, number and name fields as the five-argument form.
        spreadF7lookUpData(proxy, spreadKey, args, entity, filter);
    }

    /** Puts the dimensions into the domain (replacing one of the same key). */
    public static void addIDimension(kd.epm.emr.common.spread.domain.Domain domain, List<kd.epm.emr.common.spread.model.IDimension> dims) {
        for (kd.epm.emr.common.spread.model.IDimension d : dims) {
            // Replacing keeps one dimension per key in the domain, so the later dimension wins.
            if (domain.containsDimension(d)) {
                domain.replaceDimension(d);
            } else {
                domain.addDimension(d);
            }
        }
    }

    /**
     * Builds the sheet's filter view: one page dimension per page dimension of the areas, holding the
     * report's member of it (else the entry's first member), and puts back the areas' filter views
     * kept before. The areas' page entries take the report's members too.
     */
    public static void initSpreadFilter(ISheetManager sm, long modelId, Map<String, kd.epm.emr.common.template.ReportRecordDimMember> members,
                                        Map<?, ?> filterViews) {
        // An existing filter view is reused, so its page dimensions stay unless a dimension of the
        // same key replaces them.
        kd.epm.emr.common.spread.domain.view.FilterView view = sm.getFilterView() == null
                ? new kd.epm.emr.common.spread.domain.view.FilterView() : sm.getFilterView();
        for (kd.epm.emr.business.template.areasetting.IDataAreaSetting a : sm.getAreaRanges()) {
            // Saved filter views are keyed by area range id; values that are not FilterView
            // objects are ignored.
            Object fv = filterViews == null ? null : filterViews.get(a.getAreaRangeId());
            if (fv instanceof kd.epm.emr.common.spread.domain.view.FilterView) {
                a.setFilterView((kd.epm.emr.common.spread.domain.view.FilterView) fv);
            }
            for (kd.epm.emr.business.template.pagedim.IPageDimensionEntry p : a.getPagemembentry()) {
                // The report's members are looked up by page entry number; a member without a
                // number leaves the entry's members as they are.
                kd.epm.emr.common.template.ReportRecordDimMember m = members == null ? null : members.get(p.getNumber());
                if (m != null && m.getNumber() != null) {
                    // The report's member becomes the entry's only member, replacing what the
                    // template placed there.
                    EmrDefaultDimMember d = new EmrDefaultDimMember(m.getId(), m.getName(), m.getNumber(), 10);
                    d.setViewId(m.getViewId());
                    List<IDimensionMember> one = new ArrayList<>();
                    one.add(d);
                    p.setMembers(one);
                }
                // Entries without members add nothing to the page domain, and only the first
                // member is shown.
                if (!p.getMembers().isEmpty()) {
                    IDimensionMember first = p.getMembers().get(0);
                    kd.epm.emr.common.spread.model.Dimension dim = new kd.epm.emr.common.spread.model.Dimension(
                            p.getName() == null ? p.getNumber() : p.getName(), p.getNumber(), p.getNumber());
                    kd.epm.emr.common.spread.model.DimMember dm = new kd.epm.emr.common.spread.model.DimMember(first.getName(), first.getNumber(),
                            first.getViewId(), first.getViewNumber(), first.getParentNum());
                    dm.setId(first.getId());
                    dim.addMember(dm);
                    // When several areas share a page dimension, the member from the last area
                    // processed stays in the domain.
                    addIDimension(view.getPageDomain(), java.util.Collections.singletonList(dim));
                }
            }
        }
        // The view is set back even when it was the existing one.
        sm.setFilterView(view);
    }

    /** The report's members with the members chosen on the page dimensions of the filter view. */
    public static Map<String, kd.epm.emr.common.template.ReportRecordDimMember> getPageViewDimMems(
            Map<String, kd.epm.emr.common.template.ReportRecordDimMember> map, kd.epm.emr.common.spread.domain.view.FilterView view, long modelId) {
        // The caller's map is copied, not changed.
        Map<String, kd.epm.emr.common.template.ReportRecordDimMember> result = map == null ? new LinkedHashMap<>() : new LinkedHashMap<>(map);
        if (view != null && view.getPageDomain() != null) {
            for (kd.epm.emr.common.spread.model.IDimension d : view.getPageDomain().getDimensions()) {
                // Only the first member of each page dimension counts, and it is skipped when it
                // has no number.
                if (!d.getMembers().isEmpty() && d.getMembers().get(0).getNumber() != null) {
                    kd.epm.epbs.common.model.bean.MemberBean mb = kd.epm.epbs.common.cache.EpbsThreadCache.findMemberBeanByNum(modelId, d.getNumber(),
                            null, d.getMembers().get(0).getNumber());
                    // A number unknown to the thread cache keeps the report's member for that
                    // dimension.
                    if (mb != null) {
                        result.put(d.getNumber(), kd.epm.emr.common.template.ReportRecordDimMember.loadReportRecordDimMember(mb, modelId));
                    }
                }
            }
        }
        return result;
    }

    /** Member id -> range, of the members placed for the dimension. */
    public static Map<Long, Integer> getF7SelectedRange(long modelId, String dimNum, List<IDimensionMember> members) {
        Map<Long, Integer> m = new LinkedHashMap<>();
        if (members != null) {
            // When a member id appears twice, the later scope wins.
            members.forEach(x -> m.put(x.getId(), x.getScope()));
        }
        return m;
    }
}
