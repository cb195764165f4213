/*
 * Gathers the page dimensions of every data area of one template into one map keyed by merge key,
 * leaving out the report record dimensions. Each dimension, field and business model is then
 * offered once when members are chosen for an export. The static helpers convert between page
 * dimension entries, the member picker's parameter and result, and dimension members.
 * getMemberF7Parameter opens the picker with a saved choice and getDimensionMembers reads the
 * result back. pageDimToMultiF7ResultMap turns saved entries into picker results under the same
 * keys as the map.
 */
package kd.epm.emr.business.report.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.emr.business.cache.model.TemplateCacheHelper;
import kd.epm.emr.business.report.helper.SpreadMemberHelper;
import kd.epm.emr.business.template.ITemplateModel;
import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.business.template.helper.TemplateProcessHelper;
import kd.epm.emr.business.template.pagedim.IPageDimensionEntry;
import kd.epm.epbs.business.model.f7.MemberF7Parameter;
import kd.epm.epbs.common.cache.EpbsThreadCache;
import kd.epm.epbs.common.model.DefaultDimMember;
import kd.epm.epbs.common.model.IDimensionMember;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.formplugin.model.memberf7.bean.EpbsSelectedMember;
import kd.epm.epbs.formplugin.model.memberf7.bean.MultiF7Result;

/**
 * The page dimensions of a template's data areas merged by dimension (or field) and business model,
 * without the report record dimensions, for choosing the members an export uses.
 */
public class MergePageDimManagerService {
    private final String number;
    private final String name;
    /**
     * Ordered by area, then entry; the first entry for a merge key wins.
     */
    private final Map<String, IPageDimensionEntry> mergePageDimMap = new LinkedHashMap<>();

    private MergePageDimManagerService(long modelId, long templateId, Set<String> recordDims) {
        ITemplateModel<?> t = TemplateCacheHelper.get(modelId, templateId);
        number = t.getTemplateBaseInfo().getNumber();
        name = t.getTemplateBaseInfo().getNameString();
        for (IDataAreaSetting a : t.getSheetManager().getAreaRanges()) {
            for (IPageDimensionEntry p : a.getPagemembentry()) {
                // An entry with no dimension object falls back to its own number, the same rule
                // the static helpers use, so keys line up.
                String dim = p.getDimension() == null ? p.getNumber() : p.getDimension().getNumber();
                // A null recordDims excludes nothing.
                if (recordDims == null || !recordDims.contains(dim)) {
                    if (p.getBizModelNum() == null) {
                        // Fills in the area's business model on the entry object itself before the
                        // key is built.
                        p.setBizModelNum(a.getBizModelNum());
                    }
                    // Only relation fields add their own number to the key, so relation fields of
                    // one dimension stay apart, while plain entries of one dimension and business
                    // model merge.
                    mergePageDimMap.putIfAbsent(TemplateProcessHelper.getMergePageKey(dim, p.isRelationField() ? p.getNumber() : null,
                            p.getBizModelNum()), p);
                }
            }
        }
    }

    public static MergePageDimManagerService getInstance(long modelId, long templateId, Set<String> recordDims) {
        return new MergePageDimManagerService(modelId, templateId, recordDims);
    }

    public Map<String, IPageDimensionEntry> getMergePageDimMap() { return mergePageDimMap; }
    public String getNumber() { return number; }
    public String getName() { return name; }

    public static String getMemberListKey(String mergeKey) {
        // Example: merge key "k" gives "memberlist_k".
        return "memberlist_" + mergeKey;
    }

    /** The name shown for a merged page dimension. */
    public static String getDimFieldName(IPageDimensionEntry entry, long modelId) {
        DimensionBean dim = EpbsModelCacheHelper.get(modelId).getDimension(entry.getDimension() == null ? entry.getNumber() : entry.getDimension().getNumber());
        // The entry's own name wins, then the dimension's name, then the entry number.
        return entry.getName() != null ? entry.getName() : dim == null ? entry.getNumber() : dim.getNameString();
    }

    /** The multi-select member picker of the page dimension, with its members offered and the current choice selected. */
    public static MemberF7Parameter getMemberF7Parameter(IPageDimensionEntry entry, long modelId, MultiF7Result current) {
        String dim = entry.getDimension() == null ? entry.getNumber() : entry.getDimension().getNumber();
        MemberF7Parameter p = new MemberF7Parameter(modelId, dim);
        p.setMultiSelect(true);
        p.setEnableView(true);
        // With no current choice the picker opens with nothing selected.
        if (current != null) {
            p.setSelectedMembers(SpreadMemberHelper.getF7SelectedData(current));
        }
        return p;
    }

    /** The chosen members as dimension members (with their range and view). */
    public static List<IDimensionMember> getDimensionMembers(MultiF7Result result) {
        List<IDimensionMember> list = new ArrayList<>();
        for (EpbsSelectedMember m : result.getSelectedMemberList()) {
            DefaultDimMember d = new DefaultDimMember(m.getId(), m.getName(), m.getNumber(), m.getScope());
            // A member's own view wins, else the result's view.
            d.setViewId(m.getViewId() == null ? result.getViewId() : m.getViewId());
            d.setViewNumber(m.getViewNumber());
            list.add(d);
        }
        return list;
    }

    /** Members as the picker's chosen members. */
    public static List<EpbsSelectedMember> getEpbsSelectedMembers(long modelId, String dimNum, List<IDimensionMember> members) {
        List<EpbsSelectedMember> list = new ArrayList<>();
        DimensionBean dim = EpbsModelCacheHelper.get(modelId).getDimension(dimNum);
        for (IDimensionMember m : members) {
            // Members with an id are looked up, so number and name come from the member cache;
            // with no id, or when not found, the member's own values stay.
            MemberBean mb = m.getId() == null ? null : EpbsThreadCache.findMemberBeanById(modelId, dimNum, m.getId());
            EpbsSelectedMember s = new EpbsSelectedMember();
            s.setId(m.getId());
            s.setNumber(mb == null ? m.getNumber() : mb.getNumber());
            s.setName(mb == null ? m.getName() : mb.getNameString());
            s.setDimId(dim == null ? null : dim.getId());
            s.setScope(m.getScope());
            s.setType("1");
            s.setViewId(m.getViewId());
            s.setViewNumber(m.getViewNumber());
            list.add(s);
        }
        return list;
    }

    /** Merge key -> the picker result of the page dimensions saved before. */
    public static Map<String, MultiF7Result> pageDimToMultiF7ResultMap(List<IPageDimensionEntry> entries, long modelId) {
        Map<String, MultiF7Result> map = new LinkedHashMap<>();
        for (IPageDimensionEntry e : entries) {
            String dim = e.getDimension() == null ? e.getNumber() : e.getDimension().getNumber();
            MultiF7Result r = new MultiF7Result(e.getViewId());
            r.setSelectedMemberList(getEpbsSelectedMembers(modelId, dim, e.getMembers()));
            // Same key rule as the constructor, so these results pair with getMergePageDimMap
            // entries; unlike there, a later entry with the same key replaces the earlier one.
            map.put(TemplateProcessHelper.getMergePageKey(dim, e.isRelationField() ? e.getNumber() : null, e.getBizModelNum()), r);
        }
        return map;
    }
}
