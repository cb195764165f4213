// Stand-in for the maker's base form plug-ins (kd.epm.epbs.formplugin): the business model selector (form epbs_bizmodelf7): a tree of
// the models, their business domains and business models the parameter's filters let through; the node confirmed is returned.
package kd.epm.epbs.formplugin.model.bizmodel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.model.bizmodel.f7.BizModelF7Parameter;
import kd.epm.epbs.business.model.bizmodel.f7.BizModelF7SelectVO;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;

/** Model nodes are "model_" + id, domain nodes "domain_" + id under their model, business model nodes "bizmodel_" + id under their domain. */
public class BizModelF7Plugin extends AbstractBaseFormPlugin {
    private static final String TREE = "treeview";
    private static final String BTN_OK = "btnok";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(BTN_OK);
    }

    private BizModelF7Parameter param() {
        return ObjectSerialUtil.deSerializedBytes((String) getView().getFormShowParameter().getCustomParam("f7Parameter"));
    }

    private static QFilter[] filters(String serialized, QFilter... more) {
        List<QFilter> list = new ArrayList<>();
        Collections.addAll(list, more);
        if (serialized != null) {
            list.add(QFilter.fromSerializedString(serialized));
        }
        return list.toArray(new QFilter[0]);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        BizModelF7Parameter p = param();
        TreeNode root = new TreeNode("", "0", "root");
        for (DynamicObject m : QueryServiceHelper.query("epbs_model", "id,name", filters(p.getModelQFilter()), "number")) {
            TreeNode model = new TreeNode("0", "model_" + m.getLong("id"), m.getString("name"));
            root.addChild(model);
            for (DynamicObject d : QueryServiceHelper.query("emr_businessdomain", "id,name",
                    filters(p.getDomainQFilter(), new QFilter("model", "=", m.getLong("id"))), "number")) {
                TreeNode domain = new TreeNode(model.getId(), "domain_" + d.getLong("id"), d.getString("name"));
                model.addChild(domain);
                for (DynamicObject b : QueryServiceHelper.query("emr_bizmodel", "id,name",
                        filters(p.getBizModelQFilter(), new QFilter("businessdomainid", "=", d.getLong("id"))), "number")) {
                    domain.addChild(new TreeNode(domain.getId(), "bizmodel_" + b.getLong("id"), b.getString("name")));
                }
            }
        }
        TreeView tree = getControl(TREE);
        tree.deleteAllNodes();
        tree.addNode(root);
    }

    /** OK returns the focused business model (or domain, where domains may be picked) as a list of one. */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (!BTN_OK.equals(((Control) evt.getSource()).getKey())) {
            return;
        }
        String node = ((TreeView) getControl(TREE)).getTreeState().getFocusNodeId();
        BizModelF7SelectVO vo = null;
        if (node != null && node.startsWith("bizmodel_")) {
            DynamicObject b = QueryServiceHelper.queryOne("emr_bizmodel", "id,name,businessdomainid",
                    new QFilter[]{new QFilter("id", "=", Long.valueOf(node.substring("bizmodel_".length())))});
            vo = new BizModelF7SelectVO(b.getLong("id"), b.getLong("businessdomainid"), b.getString("name"));
        } else if (node != null && node.startsWith("domain_") && param().isCanSelectDomain()) {
            DynamicObject d = QueryServiceHelper.queryOne("emr_businessdomain", "id,name",
                    new QFilter[]{new QFilter("id", "=", Long.valueOf(node.substring("domain_".length())))});
            vo = new BizModelF7SelectVO(0L, d.getLong("id"), d.getString("name"));
        }
        if (vo == null) {
            getView().showTipNotification(ResManager.loadKDString("请选择业务模型。", "BizModelF7Plugin_0", "epm-epbs-formplugin"));
            return;
        }
        getView().returnDataToParent(new ArrayList<>(Collections.singletonList(vo)));
        getView().close();
    }
}
