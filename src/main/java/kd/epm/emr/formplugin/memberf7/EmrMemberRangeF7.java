/*
 * Lets a user build a list of dimension members, each with a range, and hand that list back to the
 * opening page. The page cache is the shared state: it holds the serialized parameter under
 * F7_PARAM and the chosen members under F7CommonUtils.SELECTED_CACHE, so a choice lasts from one
 * request to the next. On open, afterCreateNewData builds the tree, seeds the selection from the
 * parameter once and fills the grid. Each button changes the cached map and then calls
 * refreshSelected, which rebuilds the grid from the cache. returnSelected copies the map into a
 * MultiF7Result, returns it and closes the page.
 */
package kd.epm.emr.formplugin.memberf7;

import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.model.f7.EmrMemberF7Parameter;
import kd.epm.epbs.business.model.f7.MemberF7Parameter;
import kd.epm.epbs.common.enums.RangeEnum;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.formplugin.member.f7.F7CommonUtils;
import kd.epm.epbs.formplugin.member.f7.SelectedMember;
import kd.epm.epbs.formplugin.model.memberf7.bean.EpbsSelectedMember;
import kd.epm.epbs.formplugin.model.memberf7.bean.MultiF7Result;

/**
 * Member range F7 of this app: the dimension's members in the left tree ("lefttree"), the chosen
 * members with their range in the grid ("entryentity"). "btn_add" adds the focused member with the
 * range chosen in "showscope", "btn_remove" drops the selected rows, "btn_clearselected" clears
 * them all and "btn_sure" returns a MultiF7Result to the opener. The opener hands the
 * MemberF7Parameter serialized in custom param "f7Parameter"; the grid starts with the members it passes.
 */
public class EmrMemberRangeF7 extends AbstractFormPlugin {

    public static final String F7_PARAM = "f7Parameter";
    public static final String F7_PARAM_VERSION = "f7ParamVersion";
    protected static final String ENTRY = "entryentity";
    protected static final String TREE = "lefttree";

    /**
     * Memo for this plugin instance, filled on first use by getF7Parameter, so check and loadData
     * run once per instance.
     */
    private MemberF7Parameter f7Parameter;

    @Override
    public void initialize() {
        super.initialize();
        Object param = getView().getFormShowParameter().getCustomParam(F7_PARAM);
        // The param is copied only while the cache has none, so a parameter already cached is
        // kept. A param that is not a String is ignored, and getF7Parameter then falls back to a
        // new EmrMemberF7Parameter.
        if (param instanceof String && getPageCache().get(F7_PARAM) == null) {
            getPageCache().put(F7_PARAM, (String) param);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btn_add", "btn_remove", "btn_clearselected", "btn_sure", "btn_cancel");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        MemberF7Parameter param = getF7Parameter();
        TreeView tree = getControl(TREE);
        // A form without the tree control skips the build and still gets its grid.
        if (tree != null) {
            param.getTreeBuilder(param).buildTree(tree, getPageCache());
        }
        // Seeding happens only while the cache has no selection, so a selection that already
        // exists is never replaced by the opener's members.
        if (getPageCache().get(F7CommonUtils.SELECTED_CACHE) == null) {
            cacheSelected(getOpenerSelected(param));
        }
        refreshSelected();
    }

    /** The parameter from the page cache (a new one when there is none), checked and loaded. */
    public MemberF7Parameter getF7Parameter() {
        // The cache is read and deserialized only on the first call in this instance.
        if (f7Parameter == null) {
            f7Parameter = getF7FromCache(getPageCache());
            if (f7Parameter == null) {
                f7Parameter = new EmrMemberF7Parameter();
            }
            // These run on a parameter from the cache as well as on a new one; addFocused reads
            // getData only after this has run.
            f7Parameter.check();
            f7Parameter.loadData();
        }
        return f7Parameter;
    }

    protected String getF7ParamVersion(IPageCache pageCache) {
        return pageCache.get(F7_PARAM_VERSION);
    }

    protected MemberF7Parameter getF7FromCache(IPageCache pageCache) {
        String text = pageCache.get(F7_PARAM);
        // Null when nothing is cached, which getF7Parameter takes as the cue to create a new
        // parameter.
        return text == null ? null : (MemberF7Parameter) ObjectSerialUtil.deSerializedBytes(text);
    }

    protected void cacheF7Parameter(IPageCache pageCache, MemberF7Parameter param) {
        pageCache.put(F7_PARAM, ObjectSerialUtil.toByteSerialized(param));
        pageCache.put(F7_PARAM_VERSION, String.valueOf(param.getVersion()));
    }

    /** The chosen members by member id, in the order they were added. */
    protected LinkedHashMap<String, SelectedMember> getSelectedIdsFromCache(IPageCache pageCache) {
        String text = pageCache.get(F7CommonUtils.SELECTED_CACHE);
        // Empty map when nothing is cached. Callers write every change back through cacheSelected,
        // because refreshSelected rebuilds the grid from the cache and not from this map.
        return text == null ? new LinkedHashMap<>() : (LinkedHashMap<String, SelectedMember>) ObjectSerialUtil.deSerializedBytes(text);
    }

    /** The members the opener passed on the parameter (selectId, selectIds with their range, selectedMembers), in that order. */
    private LinkedHashMap<String, SelectedMember> getOpenerSelected(MemberF7Parameter param) {
        // Insertion order becomes grid order, and putting an id a second time keeps its first
        // position but takes the new range. Example: selectId 5 gives 5→ONLY; selectIds {5→2, 7→1}
        // turn that into 5→2, 7→1; a selectedMembers entry for 7 with scope 3 ends it as 5→2, 7→3.
        Map<Long, Integer> ranges = new LinkedHashMap<>();
        // A null or 0 selectId means none was passed.
        if (param.getSelectId() != null && param.getSelectId() != 0L) {
            ranges.put(param.getSelectId(), RangeEnum.ONLY.getIndex());
        }
        ranges.putAll(param.getSelectIds());
        param.getSelectedMembers().forEach(d -> ranges.put(d.getId(), d.getScope()));
        Map<Long, DynamicObject> rows = new HashMap<>();
        if (!ranges.isEmpty()) {
            QueryServiceHelper.query(param.getMemberEntity(), "id,number,name", new QFilter[]{new QFilter("id", "in", ranges.keySet())})
                    .forEach(row -> rows.put(row.getLong("id"), row));
        }
        LinkedHashMap<String, SelectedMember> selected = new LinkedHashMap<>();
        // The loop walks the range map rather than the query rows, to keep the opener's order. Ids
        // the query did not find are dropped without notice.
        ranges.forEach((id, scope) -> {
            if (rows.containsKey(id)) {
                selected.put(String.valueOf(id), toSelected(rows.get(id), scope));
            }
        });
        return selected;
    }

    private SelectedMember toSelected(DynamicObject member, int scope) {
        SelectedMember sm = new SelectedMember();
        sm.setId(member.getLong("id"));
        sm.setNumber(member.getString("number"));
        sm.setName(member.getString("name"));
        // The dimension id comes from the parameter and not from the row, so every member added
        // here carries this F7's dimension.
        sm.setDimId(getF7Parameter().getDimensionId());
        sm.setScope(scope);
        sm.setType("1");
        return sm;
    }

    protected void cacheSelected(LinkedHashMap<String, SelectedMember> selected) {
        getPageCache().put(F7CommonUtils.SELECTED_CACHE, ObjectSerialUtil.toByteSerialized(selected));
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        switch (((Control) evt.getSource()).getKey()) {
            case "btn_add":
                addFocused();
                break;
            case "btn_remove":
                removeSelectedRows();
                break;
            case "btn_clearselected":
                click_clearSelected(evt);
                break;
            case "btn_sure":
                returnSelected();
                break;
            case "btn_cancel":
                getView().close();
                break;
            default:
                break;
        }
    }

    /** Adds the member focused in the tree with the chosen range; a single-select F7 keeps only it. */
    protected void addFocused() {
        TreeView tree = getControl(TREE);
        // Without the tree the node id is null, which matches no row and leads to the tip below.
        String nodeId = tree == null ? null : tree.getTreeState().getFocusNodeId();
        DynamicObject member = null;
        // The loop does not stop at a match, so if two rows share an id the last one wins.
        for (DynamicObject row : getF7Parameter().getData()) {
            if (row.getString("id").equals(nodeId)) {
                member = row;
            }
        }
        if (member == null) {
            getView().showTipNotification(ResManager.loadKDString("请选择成员。", "EmrMemberRangeF7_0", "epm-emr-formplugin"));
            return;
        }
        // Single select starts from an empty map, so the new member replaces any earlier choice.
        // Multi select adds to the cached map; adding a member already chosen only updates its
        // range and keeps its place.
        LinkedHashMap<String, SelectedMember> selected = getF7Parameter().isMultiSelect() ? getSelectedIdsFromCache(getPageCache())
                : new LinkedHashMap<>();
        SelectedMember sm = toSelected(member, getScope());
        selected.put(String.valueOf(sm.getId()), sm);
        cacheSelected(selected);
        refreshSelected();
    }

    private int getScope() {
        // The property check lets a form without a showscope field work. A missing or empty value
        // gives RangeEnum.ONLY. Example: a value of "2" parses to 2, while a value that is not a
        // number makes parseInt throw.
        Object scope = getModel().getProperty("showscope") == null ? null : getModel().getValue("showscope");
        return scope == null || String.valueOf(scope).isEmpty() ? RangeEnum.ONLY.getIndex() : Integer.parseInt(String.valueOf(scope));
    }

    protected void removeSelectedRows() {
        EntryGrid grid = getControl(ENTRY);
        int[] rows = grid == null ? null : grid.getSelectRows();
        if (rows == null || rows.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择要移除的成员。", "EmrMemberRangeF7_1", "epm-emr-formplugin"));
            return;
        }
        LinkedHashMap<String, SelectedMember> selected = getSelectedIdsFromCache(getPageCache());
        for (int row : rows) {
            // Grid row indexes are turned into member ids before the cache changes, because
            // refreshSelected rebuilds the grid and its indexes shift.
            DynamicObject rowData = getModel().getEntryRowEntity(ENTRY, row);
            if (rowData != null) {
                // memberid is the long that refreshSelected wrote, so its string form matches the
                // map key set in toSelected.
                selected.remove(String.valueOf(rowData.getLong("memberid")));
            }
        }
        cacheSelected(selected);
        refreshSelected();
    }

    protected void click_clearSelected(EventObject evt) {
        F7CommonUtils.get().clearMemberRange(getView(), getModel(), getPageCache());
        refreshSelected();
    }

    /** Shows the chosen members in the grid. */
    protected void refreshSelected() {
        // The entry is emptied first so rows are never doubled.
        getModel().deleteEntryData(ENTRY);
        DynamicObjectCollection rows = getModel().getEntryEntity(ENTRY);
        for (SelectedMember sm : getSelectedIdsFromCache(getPageCache()).values()) {
            DynamicObject row = rows.addNew();
            row.set("memberid", sm.getId());
            row.set("number", sm.getNumber());
            row.set("name", sm.getName());
            row.set("scope", String.valueOf(sm.getScope()));
        }
        getView().updateView(ENTRY);
    }

    /** Extra values returned with the selection. */
    protected Map<String, Object> getDataParams() {
        Map<String, Object> params = new HashMap<>(8);
        params.put("dimensionId", getF7Parameter().getDimensionId());
        params.put("dimensionNumber", getF7Parameter().getDimensionNumber());
        return params;
    }

    protected Map<String, SelectedMember> getSelectedData() {
        // returnSelected reads the selection through this method, so an override changes what goes
        // back to the opener.
        return getSelectedIdsFromCache(getPageCache());
    }

    protected void returnSelected() {
        MemberF7Parameter param = getF7Parameter();
        MultiF7Result result = new MultiF7Result(param.getViewId());
        for (SelectedMember sm : getSelectedData().values()) {
            EpbsSelectedMember member = new EpbsSelectedMember();
            member.setId(sm.getId());
            member.setNumber(sm.getNumber());
            member.setName(sm.getName());
            member.setDimId(sm.getDimId());
            member.setScope(sm.getScope());
            member.setType(sm.getType());
            // Each returned member takes the view id of the parameter, not one stored on its
            // SelectedMember.
            member.setViewId(param.getViewId());
            result.getSelectedMemberList().add(member);
        }
        result.getCustomReturnData().putAll(getDataParams());
        getView().returnDataToParent(result);
        getView().close();
        // the F7 is done: what the page cache holds for it goes (destory runs after every request, so it keeps it)
        getPageCache().remove(F7CommonUtils.SELECTED_CACHE);
    }
}
