/*
 * Lets the user pick a target catalog in a permission-filtered template catalog tree, moves the
 * templates passed in by the parent form into it, and returns the outcome to the parent. The tree
 * is built in beforeBindData and its root is cached as JSON. The search box searches that cached
 * root and caches the matching nodes and a focus index, and the previous/next buttons step through
 * those cached matches. On confirm, the template ids come from the form's custom parameter and the
 * target comes from the tree's focus node, and manage rights on both the catalog and the template
 * groups are checked before the move.
 */
package kd.epm.emr.formplugin.template;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.report.helper.ReportPermTreeHelper;
import kd.epm.emr.business.template.helper.TemplateProcessHelper;
import kd.epm.emr.common.enums.EmrCatalogTypeEnum;
import kd.epm.emr.formplugin.AbstractEmrBaseFormPlugin;
import kd.epm.epbs.business.permission.data.context.BizTreeListPermContext;
import kd.epm.epbs.business.permission.data.helper.BizDataPermHelper;
import kd.epm.epbs.common.enums.DataPermTypeEnum;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.StringUtils;

/**
 * description: 移动模板
 */
public class TemplateMovePlugin extends AbstractEmrBaseFormPlugin {

    /**
     * Page cache key for the JSON array of nodes matched by the last search.
     */
    protected static final String ROWLIST = "rowlist";

    /**
     * Page cache key for the index, as a string, of the currently focused entry in the ROWLIST
     * array.
     */
    protected static final String FOCUS = "focus";

    /**
     * Page cache key for the JSON of the tree root, which searchMember reads back so it can search
     * without rebuilding the tree.
     */
    protected static final String TREEROOT = "treeroot";

    /**
     * 树控件标识
     */
    protected static final String TEMPLATECATALOG = "templatecatalog";

    @Override
    public void initialize() {
        super.initialize();
        Search se = this.getControl("searchap");
        se.addEnterListener(new SearchEnterListener() {
            @Override
            public void search(SearchEnterEvent event) {
                // The text is checked before it is trimmed, so text of only spaces reaches
                // searchMember as an empty string, and an empty string matches every node.
                if (event.getText() != null && !"".equals(event.getText())) {
                    searchMember(event.getText().toLowerCase(Locale.ENGLISH).trim());
                } else {
                    getPageCache().put("rowlist", null);
                    getView().showTipNotification(ResManager.loadKDString("\u8bf7\u8f93\u5165\u7f16\u7801\u6216\u540d\u79f0\u540e\u6309\u56de\u8f66\u952e\u3002",
                        "TemplateMovePlugin_1", "epm-emr-formplugin"));
                }
            }
        });
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btn_confirm", "btn_cancel", "searchbefore", "searchnext");
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        initTree();
    }

    /**
     * Builds the catalog tree from emr_templatecatalog and emr_templateentity, limited to MANAGE
     * data permission, and caches its root; searchMember depends on this cache, so the tree must
     * be built before any search.
     */
    private void initTree() {
        TreeView tree = this.getControl(TEMPLATECATALOG);
        long modelId = getModelId();
        AbstractTreeBuilder treeBuilder = ReportPermTreeHelper.buildTree(tree, modelId, null,
                "emr_templatecatalog", "emr_templateentity", true, DataPermTypeEnum.MANAGE,
                ReportPermTreeHelper.createTreeContext(modelId, "emr_templatecatalog"),
                EmrCatalogTypeEnum.TEMPLATECATALOG.getName());
        getPageCache().put(TREEROOT, SerializationUtils.toJsonString(treeBuilder.getRoot()));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // "searchbefore" and "searchnext" share one handler, which tells them apart by the key;
        // btn_cancel has no case here.
        switch (key) {
            case "btn_confirm":
                moveTemplate();
                break;
            case "searchbefore":
            case "searchnext":
                searchTreeNode(key);
            default:
                break;
        }
    }

    /**
     * Moves the focus one step through the cached search matches. For example, with three matches
     * and FOCUS at 2, "searchnext" only shows a tip and leaves FOCUS unchanged, while
     * "searchbefore" sets FOCUS to 1 and focuses rowList[1].
     */
    private void searchTreeNode(String key) {
        String rowcache = getPageCache().get(ROWLIST);
        if (rowcache == null) {
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u8f93\u5165\u9700\u8981\u641c\u7d22\u7684\u5185\u5bb9\u540e\u6309\u56de\u8f66\u952e\u3002", "TemplateMovePlugin_2", "epm-emr-formplugin"));
            return;
        }
        TreeNode[] rowList = SerializationUtils.fromJsonString(rowcache, TreeNode[].class);
        // FOCUS is set to "0" by searchMember in the same step that stores ROWLIST.
        int rowCount = Integer.parseInt(getPageCache().get(FOCUS));
        if ("searchbefore".equals(key)) {
            if (0 == rowCount) {
                getView().showTipNotification(ResManager.loadKDString("\u5f53\u524d\u9009\u4e2d\u7684\u662f\u7b2c\u4e00\u6761\u5185\u5bb9\u3002", "TemplateMovePlugin_3", "epm-emr-formplugin"));
                return;
            } else {
                rowCount--;
            }
        } else {
            if (rowList.length - 1 == rowCount) {
                getView().showTipNotification(ResManager.loadKDString("\u5f53\u524d\u9009\u4e2d\u7684\u662f\u6700\u540e\u4e00\u6761\u5185\u5bb9\u3002", "TemplateMovePlugin_4", "epm-emr-formplugin"));
                return;
            } else {
                rowCount++;
            }
        }
        getPageCache().put(FOCUS, String.valueOf(rowCount));
        TreeNode focusNode = rowList[rowCount];
        final TreeView treeView = this.getView().getControl(TEMPLATECATALOG);
        // The previously focused node is kept Base64-serialized under "oldnode". Its color is
        // cleared and it is redrawn before the new node is updated and focused, and then the new
        // node replaces it in the cache.
        String oldnode = getPageCache().get("oldnode");
        TreeNode old = oldnode == null ? null : (TreeNode) SerializationUtils.deSerializeFromBase64(oldnode);
        if (old != null) {
            old.setColor("");
            treeView.updateNode(old);
        }
        treeView.updateNode(focusNode);
        treeView.focusNode(focusNode);
        getPageCache().put("oldnode", SerializationUtils.serializeToBase64(focusNode));
    }

    /**
     * 移动模板
     */
    private void moveTemplate() {
        // Checks the selection, the target catalog and the manage rights in that order, and stops
        // with an error notification at the first check that fails; only after all of them pass
        // does it move and close.
        long modelId = this.getModelId();
        // 获取选中的模板id
        List<Long> templateIds = getSelectedIds();
        if (CollectionUtils.isEmpty(templateIds)) {
            this.getView().showErrorNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u8981\u79fb\u52a8\u7684\u6a21\u677f\u3002", "TemplateMovePlugin_5", "epm-emr-formplugin"));
            return;
        }
        TreeView tree = this.getControl(TEMPLATECATALOG);
        Map<String, Object> map = tree.getTreeState().getFocusNode();
        // The target is whichever node has focus in the tree; its id must match a catalog of the
        // current model, otherwise the query returns null and the move stops.
        Long catalogId = IDUtils.toLong(map.get("id"));
        DynamicObject catalogObj = QueryServiceHelper.queryOne("emr_templatecatalog", "id,name",
                new QFilter[]{new QFilter("model", "=", modelId),
                        new QFilter("id", "=", catalogId)});
        if (catalogObj == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u8981\u79fb\u52a8\u7684\u6a21\u677f\u5206\u7c7b\u3002",
                    "TemplateMovePlugin_6", "epm-emr-formplugin"));
            return;
        }
        // 校验目标分类是否有管理权
        BizTreeListPermContext permContext = ReportPermTreeHelper.getBizTreeListPermContext(modelId,
                "emr_templatecatalog", "emr_templateentity", DataPermTypeEnum.MANAGE);
        // getLeftCatalogs is given only the target id; an empty result stops the move, and the
        // message names that catalog.
        Collection<Long> hasPermCatalogIds = BizDataPermHelper.getLeftCatalogs(permContext,
                Sets.newHashSet(catalogId));
        if (CollectionUtils.isEmpty(hasPermCatalogIds)) {
            this.getView().showErrorNotification(ResManager.loadKDString("\u65e0\u6a21\u677f\u5206\u7c7b%s\u7684\u7ba1\u7406\u6743\uff0c\u4e0d\u53ef\u79fb\u52a8\u3002",
                    "TemplateMovePlugin_7", "epm-emr-formplugin", Sets.newHashSet(catalogObj.getString("name"))));
            return;
        }
        DynamicObjectCollection templates = QueryServiceHelper.query("emr_templateentity", "id,group,name",
                new QFilter[]{new QFilter("model", "=", modelId),
                        new QFilter("id", "in", templateIds)});
        // The map is keyed by each template's group id, so templates in the same group collapse
        // into one entry that holds the last name read; for example, two templates in group 7
        // leave a single name for group 7.
        Map<Long, String> group2Names = new HashMap<>(templateIds.size());
        // 分组和名称的对应关系
        templates.forEach(template -> group2Names.put(template.getLong("group"), template.getString("name")));
        Set<Long> groupIds = group2Names.keySet();
        // 找到上面分组实体中具有管理权的分组的实体id
        Collection<Long> hasPermGroups = ReportPermTreeHelper.getTemplateGroupsByPerm(modelId,
                groupIds, DataPermTypeEnum.MANAGE);
        // 没有数据权限，不可移动
        if (hasPermGroups != null && hasPermGroups.isEmpty()) {
            this.getView().showErrorNotification(ResManager.loadKDString("\u65e0\u6a21\u677f%s\u7684\u7ba1\u7406\u6743\uff0c\u4e0d\u53ef\u79fb\u52a8\u3002",
                    "TemplateMovePlugin_8", "epm-emr-formplugin", ""));
            return;
        }
        // 记录不可移动模板的名称
        Set<String> noPerms = new HashSet<>();
        // When only some groups are permitted, for example groups {1, 2, 3} with hasPermGroups {1,
        // 3}, the name for group 2 goes into noPerms and the move still goes ahead for groups 1
        // and 3. A null hasPermGroups skips both checks and is passed on unchanged.
        if (hasPermGroups != null && hasPermGroups.size() < group2Names.size()) {
            group2Names.forEach((k, v) -> {
                if (!hasPermGroups.contains(k)) {
                    noPerms.add(v);
                }
            });
        }
        Map<String, Object> resultMap = new HashMap<>(16);
        if (CollectionUtils.isNotEmpty(noPerms)) {
            resultMap.put("msg", ResManager.loadKDString("\u65e0\u6a21\u677f%s\u7684\u7ba1\u7406\u6743\uff0c\u4e0d\u53ef\u79fb\u52a8\u3002",
                    "TemplateMovePlugin_8", "epm-emr-formplugin", noPerms));
        }
        // The move is requested with the permitted group ids and the target catalog id, not with
        // the selected template ids. The returned ids go to the parent as successIds and the
        // partial-permission text goes as msg, and then the form closes.
        Set<Long> successIds = TemplateProcessHelper.moveReportTemplate(modelId, hasPermGroups, catalogId);
        if (CollectionUtils.isNotEmpty(successIds)) {
            resultMap.put("successIds", successIds);
        }
        this.getView().returnDataToParent(resultMap);
        this.getView().close();
    }

    /**
     * 获取选中的模板id
     *
     * @return 模板id
     */
    private List<Long> getSelectedIds() {
        // The parent passes the selected template ids as a Base64-serialized list in the
        // "selectedIds" custom parameter; without it an empty list is returned, and moveTemplate
        // stops with an error.
        String str = (String) this.getFormCustomParam("selectedIds");
        if (StringUtils.isNotEmpty(str)) {
            return (List<Long>) SerializationUtils.deSerializeFromBase64(str);
        }
        return new ArrayList<>(16);
    }

    /**
     * 搜索树节点对应成员
     *
     * @param text 搜索文本
     */
    private void searchMember(String text) {
        // Deserializes the cached root and collects the matches, then expands every node of the
        // tree, collected with an empty search text, so that matches deep in the tree can be shown
        // and focused. When nothing matches, a tip is shown and the cache is left as it was;
        // otherwise the matches and focus index 0 are cached and the first match is focused.
        TreeNode root = (TreeNode) SerializationUtils.fromJsonString(getPageCache().get(TREEROOT),
                TreeNode.class);
        TreeView mTree = this.getControl(TEMPLATECATALOG);
        List<TreeNode> treeNodes = new ArrayList<TreeNode>();
        treeNodes = getTreeNodeListByText(root, treeNodes, text);
        List<TreeNode> alltreeNodes = new ArrayList<TreeNode>();
        alltreeNodes = getTreeNodeListByText(root, alltreeNodes, "");
        if (alltreeNodes != null && !alltreeNodes.isEmpty()) {
            for (TreeNode treeNode : alltreeNodes) {
                treeNode.setIsOpened(true);
            }
        }
        mTree.updateNodes(alltreeNodes);
        if (treeNodes == null || treeNodes.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("\u6682\u65e0\u76f8\u5173\u6570\u636e\u3002",
                    "TemplateMovePlugin_9", "epm-emr-formplugin"));
            return;
        }
        getPageCache().put(ROWLIST, SerializationUtils.toJsonString(treeNodes.toArray()));
        TreeNode asd = treeNodes.get(0);
        getPageCache().put(FOCUS, "0");
        mTree.updateNode(asd);
        mTree.focusNode(asd);
    }

    /**
     * desc:指定根据名称查询树
     *
     * @param node 当前节点
     * @param treeNodes 匹配的节点列表
     * @param text 搜索文本
     * @return java.util.List<kd.bos.entity.tree.TreeNode>
     */
    private List<TreeNode> getTreeNodeListByText(TreeNode node, List<TreeNode> treeNodes, String text) {
        // Walks the tree depth-first, parent before children, with a case-insensitive substring
        // match on the node text; an empty text matches every node, because any string contains
        // the empty string. Results accumulate in the list passed in, which is also returned.
        if (node.getText().toLowerCase(Locale.ENGLISH).contains(text.toLowerCase(Locale.ENGLISH))) {
            treeNodes.add(node);
        }
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                getTreeNodeListByText(child, treeNodes, text);
            }
        }
        return treeNodes;
    }
}
