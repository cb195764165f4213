/*
 * Keeps a template-scope picker on a report-scheme form in step: a checkable template tree on one
 * side and the "temps_entryentiry" grid of chosen templates on the other. The host form plugin
 * passes its lifecycle events (binding, clicks, tree checks, searches, property changes, closing,
 * saving) to the matching public methods here, which use the plugin's view, model and page cache.
 * Checking tree nodes adds grid rows and unchecking removes them, while deleting rows unchecks the
 * nodes. The tree is rebuilt from the model id, with an optional business-model filter and the
 * report dimensions. On bind, stored rows are refreshed to the current template version, and those
 * ids are checked in the tree.
 */
package kd.epm.emr.formplugin.workbench.report.template;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.report.helper.ReportPermTreeHelper;
import kd.epm.emr.business.template.helper.TemplateVersionHelper;
import kd.epm.emr.business.template.quote.QuoteTypeEnum;
import kd.epm.emr.business.template.quote.TemplateMemberQuote;
import kd.epm.emr.business.template.service.impl.TemplateMemberQuoteServiceImpl;
import kd.epm.emr.business.template.tree.TplTreeF7Context;
import kd.epm.emr.common.enums.EmrCatalogTypeEnum;
import kd.epm.emr.common.report.constant.IReportSchemeConstant;
import kd.epm.emr.formplugin.AbstractEmrBaseFormPlugin;
import kd.epm.epbs.common.enums.DataPermTypeEnum;
import kd.epm.epbs.common.enums.ShowTypeEnum;
import kd.epm.epbs.common.member.f7.tree.BaseTreeBuilder;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import kd.epm.epbs.common.tree.TreePropEnum;
import kd.epm.epbs.common.tree.TreeSearchHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.control.EntryEntityUtils;

public class TemplateSelectHelper implements IReportSchemeConstant {

    /**
     * Control keys on the host form: the template tree, the tree and grid search boxes, and the
     * previous/next buttons for each search box.
     */
    public static final String TEMPLATETREE = "templatetree";
    public static final String TEMPSEARCHAP = "tempsearchap";
    public static final String TEMPSEARCHAP2 = "tempsearchap2";
    public static final String TEMPBEFORE = "tempbefore";
    public static final String TEMPBEFORE2 = "tempbefore2";
    public static final String TEMPNEXT = "tempnext";
    public static final String TEMPNEXT2 = "tempnext2";
    public static final String BTN_UP = "btn_up";
    public static final String BTN_DOWN = "btn_down";
    public static final String BTN_DEL = "btn_del";
    public static final String BTN_CLEAR = "btn_clear";

    /**
     * Host form plugin. Every view, model, control and page-cache access in this helper goes
     * through it, so one helper instance serves exactly one form.
     */
    private AbstractEmrBaseFormPlugin plugin;

    private TemplateSelectHelper(AbstractEmrBaseFormPlugin plugin) {
        this.plugin = plugin;
    }

    public static TemplateSelectHelper of(AbstractEmrBaseFormPlugin plugin) {
        return new TemplateSelectHelper(plugin);
    }

    public IFormView getView() {
        return this.plugin.getView();
    }

    public <T extends Control> T getControl(String key) {
        return plugin.getControl(key);
    }

    public IDataModel getModel() {
        return this.plugin.getView().getModel();
    }

    public IPageCache getPageCache() {
        return this.plugin.getPageCache();
    }

    public long getModelId() {
        return this.plugin.getModelId();
    }

    /**
     * Lets the plugin receive check events from the template tree. It registers nothing when the
     * control is absent or the plugin does not implement TreeNodeCheckListener.
     */
    public void initialize() {
        TreeView treeView = this.getControl(TEMPLATETREE);
        if (treeView != null && this.plugin instanceof TreeNodeCheckListener) {
            BaseTreeBuilder.registerNodeCheckListener(treeView, (TreeNodeCheckListener) this.plugin);
        }
    }

    /**
     * Both search boxes report Enter presses to the plugin, which is expected to pass them to
     * search(). Button clicks are wired through the plugin as well, so the events come back into
     * click().
     */
    public void registerListener(EventObject e) {
        Search search = this.getControl(TEMPSEARCHAP);
        if (search != null && this.plugin instanceof SearchEnterListener) {
            search.addEnterListener((SearchEnterListener) plugin);
        }
        Search search2 = this.plugin.getControl(TEMPSEARCHAP2);
        if (search2 != null && this.plugin instanceof SearchEnterListener) {
            search2.addEnterListener((SearchEnterListener) plugin);
        }
        this.plugin.addClickListeners(new String[]{
                BTN_UP, BTN_DOWN, BTN_DEL, BTN_CLEAR,
                TEMPBEFORE, TEMPNEXT,
                TEMPBEFORE2, TEMPNEXT2
        });
    }

    /**
     * Refreshes the stored rows to their current template versions and checks the matching tree
     * nodes. The model writes sit between beginInit and endInit as load-time initialisation.
     */
    public void beforeBindData(EventObject e) {

        getModel().beginInit();
        initTemplateTree(loadTemplateEntryEntity());
        getModel().setValue("tempshowtype", ShowTypeEnum.NAME.getValue());
        getModel().endInit();

        // An existing scheme that was only re-read at load time should not look edited. A new one
        // keeps its changed state.
        if (!this.plugin.isAddNewStatus()) {
            getModel().setDataChanged(false);
        }
    }

    public void afterBindData(EventObject e) {
        // Up/down reordering is hidden after every bind, even though click() still handles those
        // keys.
        this.plugin.getView().setVisible(false, new String[] {"btn_up","btn_down"});
    }

    /**
     * Dispatches on the clicked control's key. The "2" buttons step through the grid search and
     * the others step through the tree search. Clear empties the grid and unchecks the tree root,
     * which unchecks the whole tree.
     */
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        switch(key) {
            case TEMPBEFORE:
            case TEMPNEXT:
                searchTree(TEMPNEXT.equals(key));
                break;
            case TEMPBEFORE2:
            case TEMPNEXT2:
                searchList(TEMPNEXT2.equals(key));
                break;
            case BTN_UP:
            case BTN_DOWN:
                moveEntryEntity(this.getControl("temps_entryentiry"), BTN_DOWN.equals(key));
                break;
            case BTN_DEL:
                click_remove(evt);
                break;
            case BTN_CLEAR:
                clearTempsEntryEntity();
                clearTreeNodeSelect(TEMPLATETREE);
            default:
                break;
        }
    }

    /**
     * Unchecks the cached root node of the given tree. A null tree or a missing cached root is not
     * guarded here.
     */
    public void clearTreeNodeSelect(String key) {
        TreeView treeView = this.getControl(key);
        TreeNode root = AbstractTreeBuilder.getRootWithCache(treeView);
        treeView.uncheckNode(root.getId());
    }

    /**
     * Moves the selected rows one step, but only when none of them is already at the boundary.
     * Down uses the last index (rowCount - 1) and up uses 0. Example: with 5 rows and rows {2, 4}
     * selected, moving down compares against 4, finds a match, shows the tip and moves nothing.
     */
    public static void moveEntryEntity(EntryGrid entryGrid, boolean isDown) {
        if (entryGrid != null) {
            Optional<int[]> optional = EntryEntityUtils.getSelectRowsWithValidate(entryGrid);
            int count = isDown ? entryGrid.getModel().getEntryRowCount("temps_entryentiry") - 1 : 0;
            // No selection means nothing happens. getSelectRowsWithValidate returns an empty
            // Optional for it.
            if (optional.isPresent()) {

                if (Arrays.stream(optional.get()).anyMatch(row -> row == count)) {
                    String msg = isDown ? ResManager.loadKDString("数据已经处于最后一行，无法继续下移", "ReportSchemeEditPlugin_9", "epm-emr-formplugin", new Object[0])
                            : ResManager.loadKDString("数据已经处于第一行，无法继续上移。", "ReportSchemeEditPlugin_10", "epm-emr-formplugin", new Object[0]);
                    entryGrid.getView().showTipNotification(msg);

                } else if (isDown) {
                    entryGrid.getModel().moveEntryRowsDown("temps_entryentiry", optional.get());
                } else {
                    entryGrid.getModel().moveEntryRowsUp("temps_entryentiry", optional.get());
                }
            }

        }
    }

    /**
     * Removes the selected grid rows and unchecks the tree nodes that match their template ids.
     */
    public void click_remove(EventObject evt) {
        // 删除行
        Optional<int[]> optional = EntryEntityUtils.getSelectRowsWithValidate(this.getControl("temps_entryentiry"));
        if (optional.isPresent()) {
            // The template ids are read before deleteEntryRows, because the row entities can no
            // longer be looked up by index once the rows are gone.
            List<String> unCheckedIds = new ArrayList<>(optional.get().length);
            for (int row : optional.get()) {
                DynamicObject member = getModel().getEntryRowEntity("temps_entryentiry", row);
                if (member != null) {
                    unCheckedIds.add(member.getString("tempbase_id"));
                }
            }

            getModel().deleteEntryRows("temps_entryentiry", optional.get());
            // 去掉 取消树已选状态
            TreeView treeView = this.getControl(TEMPLATETREE);
            // Unchecking only the collected ids keeps the tree state in line with the grid after
            // the deletion.
            treeView.uncheckNodes(unCheckedIds);
        }
    }

    /**
     * On check, it walks every node that is now checked, not only the clicked one, so checks that
     * cascade to child nodes are picked up too. It adds a row for each node whose id is not
     * already a grid row. On uncheck, it removes the rows of the clicked node and all of its
     * descendants.
     */
    public void treeNodeCheck(TreeNodeCheckEvent evt) {
        // 判断选中 add
        boolean checked = evt.getChecked();
        String nodeId = (String) evt.getNodeId();
        if (nodeId == null) {
            return;
        }

        TreeView treeView = (TreeView) evt.getSource();
        TreeView.TreeState treeState = treeView.getTreeState();
        List<Map<String, Object>> checkedNodes = treeState.getCheckedNodes();
        TreeNode root = AbstractTreeBuilder.getRootWithCache(treeView);

        // Checked-node ids from the tree state are resolved against the cached root, so the
        // TreeNode objects include their children.
        List<TreeNode> nodes = checkedNodes.stream().map(e -> root.getTreeNode(e.get("id").toString())).collect(Collectors.toList());
        TreeNode checkNode = root.getTreeNode(nodeId);

        DynamicObjectCollection dys = getModel().getDataEntity(true).getDynamicObjectCollection("temps_entryentiry");
        // Ids already in the grid. Rows are never duplicated when a node is checked again or when
        // a parent check re-reports checked children.
        Set<String> selectedIds = dys.stream().map(e -> e.getString("tempbase_id")).collect(Collectors.toSet());

        if (checked) {
            // 新选中的
            TreeNode node = null;
            for (TreeNode treeNode : nodes) {
                if (!selectedIds.contains(treeNode.getId())) {
                    node = treeNode;
                    // Catalog nodes also reach addEntryRow. It skips them because their type is
                    // not the template entity.
                    addEntryRow(node);
                }
            }

        } else {
            // find unchecked node
            removeEntryRow(checkNode);
        }

    }

    /**
     * The node type is used as the entity number. A template node's type equals
     * getTemplateEntity().
     */
    public String getEntityNumber(TreeNode node) {
        return node.getType() == null ? null : node.getType();
    }

    /**
     * Adds one grid row for a template node. The template is loaded by the node id with the
     * columns the grid shows. Nodes of any other type, or ids that load nothing, add no row.
     */
    public void addEntryRow(TreeNode node) {
        String entityNumber = getEntityNumber(node);
        if (StringUtils.isNotEmpty(entityNumber) && entityNumber.equals(getTemplateEntity())) {

            // 查询 添加行
            QFilter qFilter = new QFilter("id", "=", IDUtils.toLong(node.getId()));
            DynamicObject dy = BusinessDataServiceHelper.loadSingleFromCache(entityNumber, "id,number,name,group,templatecatalog.id,templatecatalog.number,templatecatalog.name", qFilter.toArray());
            if (dy != null) {
                int rowIndex = getModel().createNewEntryRow("temps_entryentiry");
                getModel().setValue("tempbase", dy.get("id"), rowIndex);
                getModel().setValue("tempnumber", dy.get("number"), rowIndex);
                getModel().setValue("tempname", dy.get("name"), rowIndex);
                getModel().setValue("tempgroup", dy.get("group"), rowIndex);
                getModel().setValue("tempcatalog", dy.get("templatecatalog.name"), rowIndex);
            }

        }

    }

    /**
     * Collects the indexes of every row whose template id belongs to the node's subtree, then
     * deletes them in a single call, so earlier deletions cannot shift later indexes. Example:
     * unchecking a catalog with templates at rows 1 and 3 deletes [1, 3] together. The grid is
     * redrawn only when something was removed.
     */
    public void removeEntryRow(TreeNode node) {

        DynamicObjectCollection dys = getModel().getEntryEntity("temps_entryentiry");
        List<Integer> list = new ArrayList<>(10);
        Set<String> nodeIds = new HashSet<>(16);

        putAllNodeIds(node, nodeIds);

        for (int i = 0; i < dys.size(); i++) {
            if (nodeIds.contains(((DynamicObject) dys.get(i)).getString("tempbase_id"))) {
                list.add(i);
            }
        }
        if (!list.isEmpty()) {
            getModel().deleteEntryRows("temps_entryentiry", list.stream().mapToInt(x -> x).toArray());
            this.getView().updateView("temps_entryentiry");
        }
    }

    /**
     * Depth-first walk that adds the node id and every descendant id. A null node adds nothing.
     */
    public void putAllNodeIds(TreeNode node, Set<String> ids) {
        if (node != null) {
            ids.add(node.getId());
            if (CollectionUtils.isNotEmpty(node.getChildren())) {
                for (TreeNode child : node.getChildren()) {
                    putAllNodeIds(child, ids);
                }
            }
        }
    }

    /**
     * Re-points each stored row at the template that version control currently returns for the
     * row's template group. It rewrites the base id, number, name and catalog name, and returns
     * those ids for checking in the tree. Rows whose group finds no template keep their old values
     * and are left out of the returned set.
     */
    public Set<String> loadTemplateEntryEntity() {
        Set<String> tempIds = new HashSet<>(16);

        DynamicObjectCollection col = getModel().getEntryEntity("temps_entryentiry");
        Set<Long> groupIds = col.stream().map(e -> e.getLong("tempgroup")).collect(Collectors.toSet());

        Collection<DynamicObject> dynamicObjects = TemplateVersionHelper.versionControlFilter(getTemplateEntity(),
                new QFilter[]{
                        new QFilter("model", "=", getModelId()),
                        new QFilter("group", "in", groupIds)
                }
        );
        // Keyed by group, because a row stores a group and versions of the same template share it.
        Map<Long, DynamicObject> map = dynamicObjects
                .stream().collect(Collectors.toMap(e -> e.getLong("group"), e -> e));

        // Index i follows the iteration order of col, so setValue writes to the row that was just
        // read.
        int i = 0;
        for (DynamicObject dynamicObject : col) {
            DynamicObject obj = map.get(dynamicObject.getLong("tempgroup"));
            if (obj != null) {
                tempIds.add(obj.getString("id"));
                getModel().setValue("tempbase", obj.getLong("id"), i);
                getModel().setValue("tempnumber", obj.getString("number"), i);
                getModel().setValue("tempname", obj.getString("name"), i);
                getModel().setValue("tempcatalog", obj.getString("templatecatalog.name"), i);
            }
            i++;
        }
        return tempIds;
    }

    /**
     * Enter in either box starts a forward search. Empty text is ignored.
     */
    public void search(SearchEnterEvent evt) {
        Search search = (Search) evt.getSource();
        String text = evt.getText();
        if (search != null && !StringUtils.isEmpty(text)) {
            if (TEMPSEARCHAP.equals(search.getKey())) {
                searchTree(true);
            } else if (TEMPSEARCHAP2.equals(search.getKey())) {
                searchList(true);
            }
        }
    }

    /**
     * Tree search moves forward by default or backward with setMoveUp. Where it continues from is
     * handled by TreeSearchHelper.
     */
    public void searchTree(boolean isDown) {
        Search search = this.getControl(TEMPSEARCHAP);
        String searchText = search.getSearchKey();
        if (StringUtils.isEmpty(search.getSearchKey())) {
            return;
        }
        TreeSearchHelper builder = new TreeSearchHelper(this.getControl(TEMPLATETREE), searchText);
        if (!isDown) {
            builder.setMoveUp();
        }
        builder.search();
    }


    /**
     * Finds the next (or previous) row whose name or number contains the text. It starts next to
     * the last match index, stored as text in the page cache under "CACHE_LIST_ROW_INDEX".
     * Example: with 6 rows and cached index 3, down scans 4..5 and up scans 2..0. With no cache,
     * down starts at 0 and up starts at 5.
     */
    public void searchList(boolean isDown) {

        Search search = this.getControl(TEMPSEARCHAP2);
        String searchTxt = search.getSearchKey();
        if (StringUtils.isEmpty(search.getSearchKey())) {
            return;
        }
        DynamicObjectCollection selMembers = getModel().getEntryEntity("temps_entryentiry");
        List<Integer> selectRows = new ArrayList<>();
        if (selMembers != null && !selMembers.isEmpty()) {
            int selRowIndex = -1;
            String selRowIndexText = getPageCache().get("CACHE_LIST_ROW_INDEX");
            // Text in the cache that is not a number leaves the index at -1, so the scan starts
            // from the nearest end.
            if (StringUtils.isNotEmpty(selRowIndexText)) {
                try {
                    selRowIndex = Integer.parseInt(selRowIndexText);
                } catch (Exception ex) {
                }
            }
            DynamicObject selMember;
            if (isDown) {
                // At most one row is selected. The loop breaks on the first match and saves its
                // index for the next step.
                int rowIndex = selRowIndex != -1 ? (selRowIndex + 1) : 0;
                int i = rowIndex;
                for (int in = selMembers.size(); i < in; i++) {
                    selMember = (DynamicObject) selMembers.get(i);
                    if (selMember != null && (selMember.getString("tempname").contains(searchTxt)
                            || selMember.getString("tempnumber").contains(searchTxt))) {
                        getPageCache().put("CACHE_LIST_ROW_INDEX", String.valueOf(i));
                        selectRows.add(i);
                        break;
                    }
                }
            } else {
                // The min() keeps the start inside the grid when rows were deleted after the index
                // was cached.
                int rowIndex = selRowIndex != -1 ? Math.min(selRowIndex - 1, selMembers.size() - 1) : selMembers.size() - 1;
                for (int i = rowIndex; i >= 0; i--) {
                    selMember = (DynamicObject) selMembers.get(i);
                    if (selMember != null && (selMember.getString("tempname").contains(searchTxt)
                            || selMember.getString("tempnumber").contains(searchTxt))) {
                        getPageCache().put("CACHE_LIST_ROW_INDEX", String.valueOf(i));
                        selectRows.add(i);
                        break;
                    }
                }
            }
        }

        // An empty grid or no match in the scanned direction both end up here. The cached index is
        // not reset, so the next search continues from the last hit.
        if (selectRows.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("未找到匹配项", "ReportSchemeEditPlugin_1", "epm-emr-formplugin", new Object[0]));
        } else {
            EntryGrid entry = this.getControl("temps_entryentiry");
            if (entry != null) {
                int[] rows = selectRows.stream().mapToInt(x -> x).toArray();
                entry.selectRows(rows, 0);
            }
        }

    }

    /**
     * Changing the display type (name or number) rebuilds the tree, so the current checks are read
     * first and checked again afterwards.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        switch(key) {
            case "tempshowtype":
                initTemplateTree(getTreeViewCheckedNodeIds());
                break;
            default:
                break;
        }
    }

    public List<String> getTreeViewCheckedNodeIds() {
        TreeView treeView = this.getControl(TEMPLATETREE);
        TreeView.TreeState treeState = treeView.getTreeState();
        return treeState.getCheckedNodeIds();
    }

    /**
     * Builds the permission-filtered template tree for the current model and checks the given ids.
     * Catalogs are filtered by model and templates by model plus status "1". When a business model
     * is set, both are narrowed further: templates to that model's ids, reduced by the dimension
     * check, and catalogs to the numbers on those templates' catalog paths.
     */
    public void initTemplateTree(Collection<String> selectNodeIds) {
        // 获取模型下报表模板单据状态为可用的单据
        TreeView treeView = this.getControl(TEMPLATETREE);

        QFilter qFilter = new QFilter("model", "=", getModelId());
        QFilter entityQfilter = new QFilter("model", "=", getModelId()).and("status", "=", "1");
        Long bizModelId = getBizModelId();
        if (IDUtils.isNotNull(bizModelId)) {

            Set<Long> templateIds = getTemplateIdsByBizModel(bizModelId);

            DynamicObjectCollection rptDims = getReportDims();
            if (CollectionUtils.isNotEmpty(rptDims)) {
                filterTemplatesByRptDims(templateIds, rptDims);
            }

            // The extra conditions are and-ed in place onto both filters before they are handed to
            // the tree context.
            entityQfilter.and("id", "in", templateIds);
            qFilter.and("number", "in", getTemplateCatalogNumbers(templateIds, null));
        }

        TplTreeF7Context tplTreeContext = new TplTreeF7Context(getTemplateCatalogEntity());
        tplTreeContext.setOrderby("sequence");
        tplTreeContext.setTplEntityNumber(getTemplateEntity());
        tplTreeContext.setqFilters(qFilter.toArray());
        tplTreeContext.setQBillFilters(entityQfilter);
        tplTreeContext.addTreeBooleanProp(true, TreePropEnum.TREEVIEW_Multi);

        String showtype = (String) getModel().getValue("tempshowtype");
        // A null show type falls back to names, so a tree can be built before the field has a
        // value.
        tplTreeContext.setShowTypeEnum(showtype == null ? ShowTypeEnum.NAME : ShowTypeEnum.getShowTypeByValue(showtype));

        // 处理模板权限 -- 目录
        AbstractTreeBuilder treeBuilder = ReportPermTreeHelper.buildTree(treeView, getModelId(), "", getTemplateCatalogEntity(),
                getTemplateEntity(), false, DataPermTypeEnum.MANAGE, tplTreeContext, EmrCatalogTypeEnum.TEMPLATECATALOG.getName());

        // Ids are resolved against the new builder's root, because the earlier nodes belong to the
        // tree that was replaced.
        if (CollectionUtils.isNotEmpty(selectNodeIds)) {
            List<TreeNode> treeNodes = selectNodeIds.stream().map(e -> treeBuilder.getRoot().getTreeNode(e)).collect(Collectors.toList());
            treeView.checkNodes(treeNodes);
        }
    }

    /**
     * Returns every catalog number that appears in the dotted long numbers of the given templates,
     * plus "root", so the tree keeps the full path down to each template. Example: long numbers
     * "A.A01" and "A.A02" give {root, A, A01, A02}. A null group collection means no group
     * condition.
     */
    public Set<String> getTemplateCatalogNumbers(Collection<Long> templateIds, Collection<Long> templateGroupIds) {
        Set<String> catalogNums = new HashSet<>(16);

        catalogNums.add("root");

        DynamicObjectCollection col = QueryServiceHelper.query(getTemplateEntity(), "id,templatecatalog.longnumber",
                new QFilter[]{
                        templateGroupIds == null ? new QFilter("id", "in", templateIds) :
                                new QFilter("id", "in", templateIds).and("group", "in", templateGroupIds)
                });

        for (DynamicObject object : col) {
            for (String number : object.getString("templatecatalog.longnumber").split("\\.")) {
                catalogNums.add(number);
            }
        }
        return catalogNums;
    }

    /**
     * Removes a template group from templateIds when another scheme of the same model uses that
     * group with a different dimension list. The comparison is List.equals, so order matters: [d1,
     * d2] and [d2, d1] count as different. Empty ids or empty dimensions leave the set unchanged.
     */
    public void filterTemplatesByRptDims(Set<Long> templateIds, DynamicObjectCollection rptDims) {

        // 根据所选维度过滤模板 -- 其他方案中相同模板的维度相同
        if (CollectionUtils.isNotEmpty(templateIds) && CollectionUtils.isNotEmpty(rptDims)) {

            List<String> dimList = rptDims.stream().map(e -> e.getString("dim.id")).collect(Collectors.toList());

            DynamicObjectCollection temps = QueryServiceHelper.query("emr_templateentity", "id,group,number",
                    new QFilter[]{
                            new QFilter("model", "=", getModelId()),
                            new QFilter("id", "in", templateIds)
                    });
            // Template ids are grouped by group, so excluding a group removes every version in it.
            Map<Long, Set<Long>> group2IdMap = new HashMap<>(16);
            temps.forEach(e -> {
                Set<Long> tempIds = group2IdMap.computeIfAbsent(e.getLong("group"), f -> new HashSet<>(16));
                tempIds.add(e.getLong("id"));
            });
            // The current scheme is excluded by its own id, so it is never compared with itself.
            DynamicObject[] otherSchemes = BusinessDataServiceHelper.load("emr_rptscheme",
                    "dims_entryentity.dim,temps_entryentiry.tempgroup",
                    new QFilter[]{
                            new QFilter("model", "=", getModelId()),
                            new QFilter("id", "!=", IDUtils.toLong(getModel().getValue("id"))),
                            new QFilter("temps_entryentiry.tempgroup", "in", temps.stream().map(e -> e.getLong("group")).collect(Collectors.toSet()))
                    });
            Set<Long> excludeGroups = new HashSet<>(16);
            for (DynamicObject otherScheme : otherSchemes) {
                List<String> otherDimList = otherScheme.getDynamicObjectCollection("dims_entryentity")
                        .stream().map(e -> e.getString("dim.id")).collect(Collectors.toList());
                // Every group of a scheme with a mismatch is excluded, including groups that are
                // not in templateIds. The containsKey check below ignores those.
                if (!dimList.equals(otherDimList)) {
                    excludeGroups.addAll(otherScheme.getDynamicObjectCollection("temps_entryentiry").stream().map(e -> e.getLong("tempgroup")).collect(Collectors.toSet()));
                }
            }
            for (Long groupId : excludeGroups) {
                if (group2IdMap.containsKey(groupId)) {
                    templateIds.removeAll(group2IdMap.get(groupId));
                }
            }
        }
    }

    /**
     * Business-domain schemes match templates on their businessdomain field. Other schemes go
     * through the member quotes of the business model with quote type BIZMODEL or FIELD. Both
     * paths return a set of ids, which is empty when the id is null or nothing matches.
     */
    public Set<Long> getTemplateIdsByBizModel(Long bizModelId) {
        if (IDUtils.isNotNull(bizModelId)) {
            if (isBusinessDomain()) {
                DynamicObjectCollection col = QueryServiceHelper.query(getTemplateEntity(), "id",
                        new QFilter[]{
                                new QFilter("model", "=", getModelId()),
                                new QFilter("businessdomain", "=", bizModelId)
                        });
                return col.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
            } else {
                List<TemplateMemberQuote> quotes = TemplateMemberQuoteServiceImpl.getInstance().queryTemplateMemberQuoteByBizModel("emr_tplmemberquote", Lists.newArrayList(bizModelId),
                        Lists.newArrayList(QuoteTypeEnum.BIZMODEL.getValue(), QuoteTypeEnum.FIELD.getValue()));
                if (CollectionUtils.isNotEmpty(quotes)) {
                    return quotes.stream().map(e -> e.getTemplateId()).collect(Collectors.toSet());
                }
            }
        }
        return new HashSet<>(16);
    }

    public boolean isBusinessDomain() {
        try {
            // The + "" turns a missing value into "null", so only an explicit "0" counts. A form
            // without the field throws, which is caught here as false.
            return "0".equals(getModel().getValue("biztype") + "");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Forms without a "bizmodelid" field return null through the caught exception, and
     * initTemplateTree then applies no business-model filtering.
     */
    public Long getBizModelId() {
        try {
            return IDUtils.toLong(this.getModel().getValue("bizmodelid"));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns null instead of failing when the form has no dimensions entry.
     */
    public DynamicObjectCollection getReportDims() {
        try {
            return (DynamicObjectCollection) getModel().getEntryEntity("dims_entryentity");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Replaces the grid rows with the templates for the given ids, in the order of the ids. Ids
     * that do not load for this model are skipped. An empty or null list leaves the grid
     * unchanged.
     */
    public void initList(List<Long> ids) {
        if (CollectionUtils.isNotEmpty(ids)) {

            // 添加行
            DynamicObjectCollection entries = getModel().getEntryEntity("temps_entryentiry");
            // The clear happens before the query, so the grid is emptied even when none of the ids
            // load.
            entries.clear();

            Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache(
                    getTemplateEntity(),
                    "id,number,name,group,templatecatalog.id,templatecatalog.number,templatecatalog.name",
                    new QFilter[]{
                            new QFilter("model", "=", getModelId()),
                            new QFilter("id", "in", ids)
                    }
            );

            if (MapUtils.isNotEmpty(map)) {
                List<DynamicObject> dynamicObjects = new ArrayList<>(map.size());
                // Walking ids instead of the map keeps the order the caller gave, since
                // loadFromCache returns a map.
                for (Long id : ids) {
                    DynamicObject dy = map.get(id);
                    if (dy != null) {
                        dynamicObjects.add(dy);
                    }
                }

                for (DynamicObject dy : dynamicObjects) {
                    DynamicObject item = entries.addNew();
                    item.set("tempbase", dy.get("id"));
                    item.set("tempnumber", dy.get("number"));
                    item.set("tempname", dy.get("name"));
                    item.set("tempgroup", dy.get("group"));
                    item.set("tempcatalog", dy.get("templatecatalog.name"));
                }
                // The collection was changed directly with addNew, so it is written back, cached
                // and redrawn for the grid to show it.
                getModel().setValue("temps_entryentiry", entries);
                getModel().updateEntryCache(entries);
                getView().updateView("temps_entryentiry");
            }

        }
    }

    /**
     * Save needs at least one row. It then counts the templates of this model in the rows' groups.
     * If there are fewer than the rows, the row numbers missing from that query are reported as
     * deleted templates. Example: rows A, B and C, but only A and B come back, gives an error
     * listing {C}.
     */
    public boolean validateSave() {

        DynamicObjectCollection temps = getModel().getEntryEntity("temps_entryentiry");

        if (CollectionUtils.isEmpty(temps)) {
            getView().showErrorNotification(
                    ResManager.loadKDString("请选择模板范围。", "ReportSchemeEditPlugin_4",
                            "epm-emr-formplugin", new Object[0]));
            return false;
        } else {
            DynamicObjectCollection col = QueryServiceHelper.query("emr_templateentity",
                    "id,number,group",
                    new QFilter[]{
                            new QFilter("model", "=", getModelId()),
                            new QFilter("group", "in", temps.stream().map(e -> e.getLong("tempgroup")).collect(Collectors.toSet()))
                    }
            );
            if (col.size() < temps.size()) {
                Set<String> nums1 = temps.stream().map(e -> e.getString("tempnumber")).collect(Collectors.toSet());
                Set<String> nums2 = col.stream().map(e -> e.getString("number")).collect(Collectors.toSet());
                nums1.removeAll(nums2);

                getView().showErrorNotification(
                        ResManager.loadKDString("已选模板中编码为%s的模板已被删除，请重新选择。", "ReportSchemeEditPlugin_14",
                                "epm-emr-formplugin", new Object[]{nums1}));
                return false;
            }
        }
        return true;
    }

    /**
     * Clears the business-changed flag of "tempshowtype" only, so switching between name and
     * number display alone does not count as an unsaved change when the form closes.
     */
    public void beforeClosed(BeforeClosedEvent e) {
        DynamicObject dataEntity = getModel().getDataEntity(false);
        DataEntityPropertyCollection properties = dataEntity.getDynamicObjectType().getProperties();
        for (IDataEntityProperty property : properties) {
            if ("tempshowtype".equals(property.getName())) {
                dataEntity.getDataEntityState().setBizChanged(property.getOrdinal(), false);
            }
        }
    }

    /**
     * Deletes every row in the grid. Tree checks are cleared separately by the caller.
     */
    public void clearTempsEntryEntity() {
        getModel().deleteEntryData("temps_entryentiry");
    }

    /**
     * Entity numbers used for tree building and template queries. Some queries above use
     * "emr_templateentity" directly rather than calling this method.
     */
    public String getTemplateCatalogEntity() {
        return "emr_templatecatalog";
    }

    public String getTemplateEntity() {
        return "emr_templateentity";
    }
}
