/*
 * Adds template records to a tree map keyed by parent id, placing each template under its catalog
 * id. The records come from the version helper, filtered by the context's optional entity filter.
 * createTemplateEntityTree adds nothing when the template entity number is empty or equals the
 * base entity id.
 */
package kd.epm.emr.formplugin.template.f7;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.epm.emr.business.template.helper.TemplateVersionHelper;
import kd.epm.emr.business.template.tree.TplTreeF7Context;
import kd.epm.epbs.common.tree.DynamicTreeContext;
import kd.epm.epbs.common.tree.TreeBuilderUtils;
import kd.epm.epbs.common.util.StringUtils;

public class VersionTplTreeBuilder extends TplTreeBuilder {

    public VersionTplTreeBuilder(TplTreeF7Context cxt) {
        super(cxt);
    }

    public VersionTplTreeBuilder(){
        super();
    }

    @Override
    protected void createTemplateEntityTree(Map<String, List<TreeNode>> map) {
        String tplEntityNumber = ((TplTreeF7Context)_cxt).getTplEntityNumber();//模板实体
        // If either condition fails, the map is returned to the caller unchanged.
        if(StringUtils.isNotEmpty(tplEntityNumber) && !tplEntityNumber.equals(((DynamicTreeContext)_cxt).getBaseEntityId())){
            versionControl(tplEntityNumber).forEach(dy -> {
                TreeNode treeNode = new TreeNode(dy.getString("templatecatalog.id"), dy.getString("id"),
                        TreeBuilderUtils.getShowText(((DynamicTreeContext)_cxt).getShowTypeEnum(), dy));
                // The long text joins number and name with one space, so number T01 and name Cash
                // give "T01 Cash".
                treeNode.setLongText(dy.getString("number") + " " + dy.getString("name"));
                // Each node's data carries the template entity number.
                treeNode.setData(tplEntityNumber);
                // The first template under a catalog creates that catalog's list, and later
                // siblings are appended to it.
                map.computeIfAbsent(treeNode.getParentid(), k -> new ArrayList<>()).add(treeNode);
            });
        }
    }

    protected Collection<DynamicObject> versionControl(String entityNumber){
        QFilter qf = ((TplTreeF7Context)_cxt).getEntityQfilter();
        // When no entity filter is set, null is passed instead of an empty array.
        return TemplateVersionHelper.versionControlFilter(entityNumber,qf == null ? null : qf.toArray());
    }
}
