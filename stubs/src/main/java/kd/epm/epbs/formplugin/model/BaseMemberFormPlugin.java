// Stand-in for the maker's base form plug-ins (kd.epm.epbs.formplugin): the edit form of a dimension member.
package kd.epm.epbs.formplugin.model;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.epm.epbs.business.member.f7.NewF7Utils;
import kd.epm.epbs.business.model.f7.MemberF7Parameter;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;

/**
 * The member's currency is picked in the member F7 given by getMemberF7Paramter; btn_share (toolbar) opens the form
 * sharing this member under another parent.
 */
public class BaseMemberFormPlugin extends AbstractBaseFormPlugin implements BeforeF7SelectListener {

    public static final String CURRENCY = "currency";

    /** The member F7 of the member's currency. */
    protected MemberF7Parameter getMemberF7Paramter() {
        return null;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Object edit = getControl(CURRENCY);
        if (edit instanceof BasedataEdit) {
            ((BasedataEdit) edit).addBeforeF7SelectListener(this);
        }
        addItemClickListeners("toolbarap");
    }

    /** A new member belongs to the model, dimension and view of the member list it is added from. */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        getModel().setValue(getModelSign(), getModelId());
        getModel().setValue("dimension", getFormCustomParam("dimensionId"));
        getModel().setValue("view", getFormCustomParam("viewId"));
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        if (CURRENCY.equals(e.getProperty().getName())) {
            NewF7Utils.openF7(e, getMemberF7Paramter());
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        Object pk = getModel().getDataEntity().getPkValue();
        if ("btn_share".equals(evt.getItemKey()) && pk != null && !"0".equals(String.valueOf(pk))) {
            FormShowParameter p = new FormShowParameter();
            p.setFormId(getMetaDataEntity(getView(), "epbs_membershare"));
            p.getOpenStyle().setShowType(ShowType.Modal);
            p.setCustomParam("KEY_MODEL_ID", getModelId());
            Object dim = getView().getFormShowParameter().getCustomParam("dimensionId");
            Object own = getModel().getDataEntity().get("dimension");
            p.setCustomParam("dimensionId", dim != null ? dim : own instanceof DynamicObject ? ((DynamicObject) own).getPkValue() : own);
            p.setCustomParam("memberIds", String.valueOf(pk));
            getView().showForm(p);
        }
    }
}
