/*
 * Builds the report list's query state from its page. This covers the tree nodes in a chosen
 * range, the main members under the focused entity node within the scheme's scope, the views of a
 * scheme dimension, and the other dimensions' chosen members, which are kept serialized in the
 * page cache. getReportListDimInfos reads back what cacheReportListDimInfo stored, and
 * getReportFilterParamVO joins those pieces with the focused template node into the filter the
 * list queries with.
 */
package kd.epm.emr.business.report.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.template.model.ReportAreaDimInfo;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.epbs.common.cache.EpbsThreadCache;
import kd.epm.epbs.common.enums.RangeEnum;
import kd.epm.epbs.common.model.IDimensionMember;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.Pair;

/** The report list's choices: tree nodes, the main members and templates chosen, the scheme's views and the other dimensions' members. */
public class EmrEditReportHelper {
    /**
     * Page cache key under which the other dimensions' chosen members are stored as one serialized
     * map.
     */
    private static final String DIM_INFO_KEY = "reportlistdiminfos";

    /** The node of the tree with that id, or null. */
    public static TreeNode getTreeNode(TreeNode root, String id) {
        return root == null || id == null ? null : root.getTreeNode(id);
    }

    /** As below, with the range of the report list's tree filter. */
    public static List<TreeNode> getTreeNodes(TreeNode root, String startId, kd.epm.emr.common.report.constant.ReportListConstants.RangeEnum range) {
        // Maps the list's ranges onto the common RangeEnum. The plain sub ranges leave out the
        // start node, the SELF_AND ranges keep it, and any other value keeps the node alone.
        switch (range) {
            case DIRECT_SUB: return getTreeNodes(root, startId, RangeEnum.DIRECTSUB_EXCLUDE);
            case ALL_SUB: return getTreeNodes(root, startId, RangeEnum.ALL_EXCLUDE);
            case SELF_AND_DIRECT_SUB: return getTreeNodes(root, startId, RangeEnum.DIRECTSUB);
            case SELF_AND_ALL_SUB: return getTreeNodes(root, startId, RangeEnum.ALL);
            default: return getTreeNodes(root, startId, RangeEnum.ONLY);
        }
    }

    /** The nodes from the start node in the range (the node, its children, all below...). */
    public static List<TreeNode> getTreeNodes(TreeNode root, String startId, RangeEnum range) {
        List<TreeNode> list = new ArrayList<>();
        TreeNode start = getTreeNode(root, startId);
        if (start == null) {
            return list;
        }
        // The start node is kept for ONLY, DIRECTSUB and ALL, and also when no range is given. In
        // that last case the result is just that node.
        boolean self = range == null || range == RangeEnum.ONLY || range == RangeEnum.DIRECTSUB || range == RangeEnum.ALL;
        if (self) {
            list.add(start);
        }
        if (range == RangeEnum.DIRECTSUB || range == RangeEnum.DIRECTSUB_EXCLUDE) {
            list.addAll(start.getChildren());
        } else if (range != null && range != RangeEnum.ONLY) {
            // Every other non-null range walks the whole subtree, skipping the start node because
            // it was added above only when wanted. ALL_DETAIL keeps leaves only. For example,
            // ALL_EXCLUDE on node A with child B and grandchild C gives B and C.
            start.iterate(Integer.MAX_VALUE, n -> {
                if (n != start && (range != RangeEnum.ALL_DETAIL || n.isLeaf())) {
                    list.add(n);
                }
            });
        }
        return list;
    }

    public static void cacheReportListDimInfo(IPageCache cache, Map<String, ReportAreaDimInfo> infos) {
        // null clears what was cached
        if (infos == null) {
            cache.remove(DIM_INFO_KEY);
            return;
        }
        // The map is copied into a LinkedHashMap before it is serialized, so the stored form keeps
        // the caller's key order whatever map type was passed.
        cache.put(DIM_INFO_KEY, ObjectSerialUtil.toByteSerialized(new LinkedHashMap<>(infos)));
    }

    public static Map<String, ReportAreaDimInfo> getReportListDimInfos(IPageCache cache) {
        String s = cache.get(DIM_INFO_KEY);
        // When nothing is cached, the result is an empty map rather than null.
        return s == null ? new LinkedHashMap<>() : ObjectSerialUtil.deSerializedBytes(s);
    }

    /** The views of the dimension the scheme's member ranges use; all the dimension's views when it sets none. */
    public static List<Long> getRptSchemeViewList(Long dimId, Long schemeId, boolean onlyRange, long modelId) {
        List<Long> views = new ArrayList<>();
        // A null or unknown dimension id returns an empty list before the scheme is read.
        DimensionBean dim = dimId == null ? null : EmrModelCacheHelper.get(modelId).getDimensionById(dimId);
        if (dim == null) {
            return views;
        }
        for (IDimensionMember m : ReportSchemeProvider.getMemberRanges(schemeId, dim.getNumber())) {
            // Views are gathered in the order of the scheme's member ranges, each one once. Ranges
            // with no view add nothing.
            if (m.getViewId() != null && !views.contains(m.getViewId())) {
                views.add(m.getViewId());
            }
        }
        // It falls back to every view of the dimension in the model cache only when the ranges
        // name no view and onlyRange is false.
        if (views.isEmpty() && !onlyRange) {
            EmrModelCacheHelper.get(modelId).getViewMapByDim(dimId).values().forEach(v -> views.add(v.getId()));
        }
        return views;
    }

    public static List<Long> getViewIds(Long dimId, Long schemeId, long modelId) {
        return getRptSchemeViewList(dimId, schemeId, false, modelId);
    }

    /** The main members chosen: the focused member of the main tree with the range chosen, within the scheme's scope. */
    public static Collection<Long> getSelectEntityIds(long modelId, Long schemeId, IPageCache cache, String entity, String range) {
        Set<Long> ids = new LinkedHashSet<>();
        String mainDim = schemeId == null ? null : ReportSchemeProvider.getMainDImNum(schemeId);
        String focused = cache.get("entityActiveId");
        // The focused entity id comes from the page cache and must be all digits. A missing, empty
        // or non-numeric id, or a scheme with no main dimension, gives an empty set.
        if (mainDim == null || focused == null || focused.isEmpty() || !focused.matches("\\d+")) {
            return ids;
        }
        MemberBean mb = EpbsThreadCache.findMemberBeanById(modelId, mainDim, Long.valueOf(focused));
        if (mb == null) {
            return ids;
        }
        // A missing range string means the focused member alone; otherwise the string is turned
        // into a RangeEnum by its value.
        RangeEnum r = range == null || range.isEmpty() ? RangeEnum.ONLY : RangeEnum.getRangeByVal(range);
        Set<Long> scope = ReportSchemeProvider.getSchemeScopeMembers(modelId, schemeId, mainDim);
        for (MemberBean m : mb.getMembers(r)) {
            // A null scope means no limit, so every member in the range is kept.
            if (scope == null || scope.contains(m.getId())) {
                ids.add(m.getId());
            }
        }
        return ids;
    }

    /**
     * The list filter: the chosen main members (a shared one stands for its base member), the other
     * record dimensions' chosen members, the currency dimension, and the templates of the focused
     * template node (a template, or every template below a catalog).
     */
    public static ReportFilterParamVO getReportFilterParamVO(long modelId, Long schemeId, IPageCache cache, String entity, String range, Long focusedNodeId) {
        // With no scheme, or scheme id 0, the method returns null instead of a filter, so callers
        // must check for null.
        if (schemeId == null || schemeId == 0L) {
            return null;
        }
        ReportFilterParamVO vo = new ReportFilterParamVO();
        vo.setModelId(modelId);
        vo.setRptSchemeId(schemeId);
        String mainDim = ReportSchemeProvider.getMainDImNum(schemeId);
        for (Long id : getSelectEntityIds(modelId, schemeId, cache, entity, range)) {
            vo.getMainDimMems().add(id);
            // Each main member is mapped to its base member through shareToBaseMemId and, when it
            // has one, to its default currency.
            vo.getBaseMemMap().put(id, ReportRecordHandler.shareToBaseMemId(modelId, mainDim, id));
            MemberBean mb = EpbsThreadCache.findMemberBeanById(modelId, mainDim, id);
            if (mb != null && mb.getDefcurrency() != null) {
                vo.getDefCurrenctMap().put(id, mb.getDefcurrency());
            }
        }
        // the other record dimensions with a member chosen (the main dimension's entry names the view entity and holds its view)
        Map<String, ReportAreaDimInfo> others = new LinkedHashMap<>();
        getReportListDimInfos(cache).forEach((k, i) -> {
            // Entries whose entity equals the page's main entity are left out, as are entries with
            // no member chosen. String.valueOf lets a null entity be compared as text.
            if (!String.valueOf(i.getEntity()).equals(entity) && i.getDimMember() != null) {
                others.put(k, i);
            }
        });
        vo.setReportListDimInfos(others);
        Pair<String, String> currency = ReportSchemeProvider.getCurrencyPair(modelId, schemeId);
        vo.setCurrencyPair(currency);
        // The currency dimension's entry is found by matching the pair's first value to the
        // entry's dimension number. DC is set only when that entry's member number is exactly
        // "DC".
        ReportAreaDimInfo cur = currency == null ? null : vo.getReportListDimInfos().values().stream()
                .filter(i -> currency.p1.equals(i.getDimNum())).findFirst().orElse(null);
        vo.setDC(cur != null && cur.getDimMember() != null && "DC".equals(cur.getDimMember().getNumber()));
        List<Long> templates = new ArrayList<>();
        // A focused node that is itself a template gives just that template. Otherwise the node is
        // treated as a group, and all of the model's templates in it are added in number order.
        // With no focused node the list stays empty.
        if (focusedNodeId != null && QueryServiceHelper.exists("emr_templateentity", focusedNodeId)) {
            templates.add(focusedNodeId);
        } else if (focusedNodeId != null) {
            QueryServiceHelper.query("emr_templateentity", "id", new QFilter[] {new QFilter("model", "=", modelId),
                    new QFilter("group", "=", focusedNodeId)}, "number").forEach(r -> templates.add(r.getLong("id")));
        }
        vo.setTemplates(templates);
        return vo;
    }
}
