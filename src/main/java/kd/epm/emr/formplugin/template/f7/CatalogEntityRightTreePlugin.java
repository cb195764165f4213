/*
 * Fills the right-hand grid of the selection dialog with the catalog chosen in the left tree, its
 * sub-catalogs, and the report schemes or templates filed under them. initEntryData collects the
 * ids of the chosen node and its descendants from the cached tree. queryData then loads the
 * matching catalog and entity rows and orders them as a tree, and addRow writes each one into
 * entryentity. Every choice between report schemes and templates compares the entryName custom
 * parameter with emr_rptscheme, and that includes the column visibility set in beforeBindData.
 */
package kd.epm.emr.formplugin.template.f7;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.common.template.enums.TemplateShowTypeEnum;
import kd.epm.epbs.business.permission.bean.PermMemberF7SelectVO;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import kd.epm.epbs.common.tree.TreeBuilderUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.formplugin.treelist.AbstractRightEntryF7Plugin;

import org.apache.commons.collections.CollectionUtils;

public class CatalogEntityRightTreePlugin extends AbstractRightEntryF7Plugin<PermMemberF7SelectVO> {

    protected String getOrderBy() {
        return "modifytime desc";
    }

    /**
     * This is read from the form on every call, and every report-scheme versus template branch in
     * this class depends on it.
     */
    protected String getEntryName() {
        return (String) this.getView().getFormShowParameter().getCustomParam("entryName");
    }

    protected String getGroupField() {
        return "model";
    }

    @Override
    protected PermMemberF7SelectVO newF7SelectVO(DynamicObject dy) {
        return new PermMemberF7SelectVO(dy.getLong("id"), dy.getString("number"),
                dy.getString("name"), dy.getString("entityname"));
    }

    /**
     * Does nothing when the tree has no cached root or the node id is not in it, so the grid keeps
     * whatever it already held.
     */
    protected void initEntryData(String nodeId) {
        TreeView tv = (TreeView) this.getView().getControl("treeviewap");
        TreeNode root = AbstractTreeBuilder.getRootWithCache(tv);
        if (root == null) {
            return;
        }
        TreeNode treeNode = root.getTreeNode(nodeId);
        if (treeNode == null) {
            return;
        }
        Set<Object> ids = new HashSet<>(10);
        //加入上一级的东西
        ids.add(IDUtils.toLong(treeNode.getId()));
        // The chosen node's own id was added first, so a selected catalog appears together with
        // everything below it. Ids are converted to Long so they compare with the id columns in
        // the queries.
        treeNode.iterate(100, e -> ids.add(IDUtils.toLong(e.getId())));
        Collection<DynamicObject> dys = queryData(getEntryName(), ids);
        if (CollectionUtils.isNotEmpty(dys)) {
            // All rows are created in one batch before they are filled, so rowindex runs from 0 to
            // dys.size()-1 in the order queryData returned.
            getModel().batchCreateNewEntryRow("entryentity", dys.size());
            int rowindex = 0;
            for (DynamicObject dy : dys) {
                this.addRow(dy, rowindex);
                rowindex++;
            }
        }
    }

    protected boolean isMultiSelect() {
        return true;
    }

    /**
     * Report-scheme dialogs show the scheme catalog, dimension text and status columns and hide
     * the template columns; any other entry name gets the reverse.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        //重新设定field的可见性
        if ("emr_rptscheme".equals(this.getEntryName())) {
            this.getView().setVisible(Boolean.FALSE, new String[] { "templatecatalog", "templatetype" });
            this.getView().setVisible(Boolean.TRUE, new String[] { "reportschemecatalog", "reportdimtext", "status" });
        }else {
            this.getView().setVisible(Boolean.TRUE, new String[] { "templatecatalog", "templatetype" });
            this.getView().setVisible(Boolean.FALSE, new String[] { "reportschemecatalog", "reportdimtext", "status" });
        }
    }

    /**
     * Builds a map from parent id to child nodes using two queries. The first finds catalogs whose
     * id is in ids and keys them by their parent. The second finds entities whose catalog is in
     * ids or whose own id is in ids and keys them by their catalog id. formId names the entity
     * that is loaded, while the catalog entity is chosen from getEntryName().
     */
    private Collection<DynamicObject> queryData(String formId, Collection<Object> ids) {
        Map<String, List<TreeNode>> map = new LinkedHashMap<>(16);
        String entryName = getEntryName();
        String fields = "id, name, number";
        boolean flag = "emr_rptscheme".equals(entryName);
        String catalog = flag ? "emr_reportschemecatalog" : "emr_templatecatalog";
        QFilter catalogFilter = new QFilter("id", "in", ids);
        // Catalogs are read with only id, name, number and parent, so their rows lack the
        // catalog-id alias that addRow checks for.
        DynamicObjectCollection catalogDys = QueryServiceHelper.query(catalog, fields + ",parent", catalogFilter.toArray(), "modifytime");
        for (DynamicObject catalogDy : catalogDys) {
            TreeNode treeNode = new TreeNode(catalogDy.getString("parent"), catalogDy.getString("id"),
                    catalogDy.getString("name"), catalogDy);
            map.computeIfAbsent(treeNode.getParentid(), k -> new ArrayList<>()).add(treeNode);
        }

        QFilter qFilter;
        if (flag) {
            // The alias reportschemecatalog_id serves both as the parent key below and as the
            // marker addRow uses to recognise a scheme row.
            fields += ",reportschemecatalog.name as reportschemecatalog, reportschemecatalog.id as reportschemecatalog_id, dims_entryentity.dim, status";
            qFilter = new QFilter("reportschemecatalog", "in", ids).or("id", "in", ids);
        } else {
            fields += ",businessdomain.name as businessdomain, templatecatalog.name as templatecatalog, templatecatalog.id as templatecatalog_id, templatetype";
            // Template rows also carry a status = 1 condition.
            qFilter = new QFilter("templatecatalog", "in", ids).or("id", "in", ids).and("status","=","1");
        }

        String catalogField = flag ? "reportschemecatalog_id" : "templatecatalog_id";
        List<DynamicObject> dys = new ArrayList<>(32);
        DynamicObject[] entityDys = BusinessDataServiceHelper.load(formId, fields, qFilter.toArray(), "modifytime");

        // When there are no entity rows, the catalogs alone are still returned in tree order.
        if (entityDys == null || entityDys.length == 0) {
            addDysSorted(map, dys);
            return dys;
        }

        for (DynamicObject entryDy : entityDys) {
            TreeNode treeNode = new TreeNode(entryDy.getString(catalogField), entryDy.getString("id"),
                    entryDy.getString("name"), entryDy);
            map.computeIfAbsent(treeNode.getParentid(), k -> new ArrayList<>()).add(treeNode);
        }

        addDysSorted(map, dys);
        return dys;
    }

    /**
     * Links children to their parents through recursionTree, then walks each list left in the map
     * depth-first, adding a node's data before its children's. As a result a catalog comes before
     * its sub-catalogs and entities in the grid.
     */
    private void addDysSorted(Map<String, List<TreeNode>> map, List<DynamicObject> dys) {
        TreeBuilderUtils.recursionTree(map, new CatalogTreeBuilder());
        Iterator<Map.Entry<String, List<TreeNode>>> iterator = map.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, List<TreeNode>> next = iterator.next();
            List<TreeNode> treeNodes = next.getValue();
            recursionAddDys(treeNodes, dys);
        }
    }

    /**
     * An empty or null child list ends the recursion.
     */
    private void recursionAddDys(List<TreeNode> treeNodes, List<DynamicObject> dys) {
        if (CollectionUtils.isNotEmpty(treeNodes)) {
            for (TreeNode treeNode : treeNodes) {
                dys.add((DynamicObject) treeNode.getData());
                recursionAddDys(treeNode.getChildren(), dys);
            }
        }
    }

    protected void addRow(DynamicObject dy, int rowindex) {
        this.getModel().setValue("id", dy.getLong("id"), rowindex);
        this.getModel().setValue("number", dy.getString("number"), rowindex);
        this.getModel().setValue("name", dy.getString("name"), rowindex);
        if ("emr_rptscheme".equals(this.getEntryName())) {
            // The alias field exists only on rows loaded as entities. For example, a catalog row
            // read in queryData gets entityname emr_reportschemecatalog, and its scheme-only
            // columns stay empty.
            boolean flag = dy.getDynamicObjectType().getProperty("reportschemecatalog_id") != null;
            this.getModel().setValue("entityname", flag ? "emr_rptscheme" : "emr_reportschemecatalog", rowindex);
            if(flag) {
                this.getModel().setValue("reportschemecatalog", dy.getString("reportschemecatalog.name"), rowindex);
                List<String> dimNames = dy.getDynamicObjectCollection("dims_entryentity").stream()
                        .map(x->x.getString("dim.name")).collect(Collectors.toList());
                // Dimension names are joined with commas, so dims A and B give "A,B".
                this.getModel().setValue("reportdimtext", String.join(",", dimNames), rowindex);
                this.getModel().setValue("status", dy.getString("status"), rowindex);
            }
        } else {
            boolean flag = dy.getDynamicObjectType().getProperty("templatecatalog_id") != null;
            this.getModel().setValue("entityname", flag ? "emr_templateentity" : "emr_templatecatalog", rowindex);
            if(flag) {
                this.getModel().setValue("businessdomain", dy.getString("businessdomain.name"), rowindex);
                this.getModel().setValue("templatecatalog", dy.getString("templatecatalog.name"), rowindex);
                // The stored templatetype code is shown as its display name from
                // TemplateShowTypeEnum.
                this.getModel().setValue("templatetype", TemplateShowTypeEnum.get(dy.getString("templatetype")).getName(), rowindex);
            }
        }
    }

}
