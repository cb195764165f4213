// Stand-in for the maker's base form plug-ins (kd.epm.epbs.formplugin): the dialog importing members from basedata.
package kd.epm.epbs.formplugin.model.importplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.bd.manage.f7.BaseDataF7Parameter;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;
import kd.epm.epbs.formplugin.bd.manage.f7dy.BaseDataF7DyPlugin;

/**
 * The basedata rows of field "basedatas" are picked in the basedata F7 opened with getBaseDataF7Paramter; btnok adds
 * each picked row (number, name) not yet a member as a member of the dimension (custom param dimensionId) under its
 * root member, and returns how many were added.
 */
public class MemberImportPlugin extends AbstractBaseFormPlugin implements BeforeF7SelectListener {

    public static final String BASEDATAS = "basedatas";

    /** The parameter of the basedata F7 the members are picked from. */
    protected BaseDataF7Parameter getBaseDataF7Paramter() {
        return new BaseDataF7Parameter();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Object edit = getControl(BASEDATAS);
        if (edit instanceof BasedataEdit) {
            ((BasedataEdit) edit).addBeforeF7SelectListener(this);
        }
        addClickListeners("btnok");
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        BaseDataF7Parameter param = getBaseDataF7Paramter();
        param.setMultiSelect(true);
        param.showF7(e.getFormShowParameter(), getMetaDataEntity(getView(), BaseDataF7DyPlugin.FORM));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (!"btnok".equals(((Control) evt.getSource()).getKey())) {
            return;
        }
        DynamicObjectCollection picked = (DynamicObjectCollection) getModel().getValue(BASEDATAS);
        if (picked == null || picked.isEmpty()) {
            getView().showTipNotification("请选择要引入的基础资料。");
            return;
        }
        long dimId = IDUtils.toLong(getFormCustomParam("dimensionId"));
        DynamicObject dim = QueryServiceHelper.queryOne("epbs_dimension", "id,number,model,dtypeid.membertreemodel",
                new QFilter[] {new QFilter("id", "=", dimId)});
        String entity = dim.getString("dtypeid.membertreemodel");
        DynamicObject root = QueryServiceHelper.queryOne(entity, "id", new QFilter[] {new QFilter("dimension", "=", dimId),
                new QFilter("number", "=", dim.getString("number"))});
        List<DynamicObject> members = new ArrayList<>();
        for (DynamicObject row : picked) {
            DynamicObject bd = row.getDynamicObject("fbasedataid");
            if (QueryServiceHelper.exists(entity, new QFilter[] {new QFilter("dimension", "=", dimId), new QFilter("number", "=", bd.getString("number"))})) {
                continue;
            }
            DynamicObject member = BusinessDataServiceHelper.newDynamicObject(entity);
            member.set("number", bd.getString("number"));
            member.set("name", bd.getString("name"));
            member.set("dimension", dimId);
            member.set("model", dim.getLong("model"));
            member.set("parent", root == null ? 0L : root.getLong("id"));
            members.add(member);
        }
        SaveServiceHelper.save(members.toArray(new DynamicObject[0]));
        getView().returnDataToParent(members.size());
        getView().showSuccessNotification(String.format("引入成功，新增%s个成员。", members.size()));
        getView().close();
    }
}
