/*
 * Drives a list page that has a collapsible filter panel and two linked selectors, "model" and
 * "domain". On new data it sets a default model and a domain derived from it. A later model change
 * resets the domain the same way, and clearing either field puts the old value back. The domain
 * lookup is blocked until a model is chosen and is then limited to that model. showForm turns a
 * show type, custom parameters, a record id, a close callback and a caption into a
 * FormShowParameter and opens it on the given view.
 */
package kd.epm.emr.formplugin.etl;

import java.util.EventObject;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.epm.emr.formplugin.AbstractEmrBaseListPlugin;
import kd.epm.epbs.business.userSelect.UserQuerySelectHelper;
import kd.epm.epbs.common.model.IMetaDataEntity;
import kd.epm.epbs.common.util.OpenStyleUtil;
import kd.epm.epbs.common.util.StringUtils;

public class EmrEtlTaskCommonPlugin extends AbstractEmrBaseListPlugin implements HyperLinkClickListener, IMetaDataEntity {
    public static final String BILLLISTAP = "billlistap";
    public static final String CLOAP = "cloap";
    public static final String OPENAP = "openap";
    public static final String OPENLABELAP = "openlabelap";
    public static final String VECTORAP = "vectorap";
    public static final String CLOLABELAP = "clolabelap";
    public static final String CLOVECTORAP = "clovectorap";
    public static final String FILTERAP = "filterap";

    public static final String RESET = "reset";
    public static final String QUERY = "query";


    @Override
    public void initialize() {
        super.initialize();
        BillList billList = getView().getControl(BILLLISTAP);
        // Routes the list's filter event to setFilter, which here only passes it on to the
        // superclass.
        billList.addSetFilterListener(this::setFilter);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // All six keys get click listeners, but click acts only on the four panel toggles; RESET
        // and QUERY fall through to the default branch.
        String[] btnFields = {OPENLABELAP, VECTORAP, CLOLABELAP,
                CLOVECTORAP, RESET, QUERY};
        addClickListeners(btnFields);
        addItemClickListeners(new String[]{"toolbarap"});
        BillList billList = getView().getControl("billlistap");
        // 超链接事件
        billList.addHyperClickListener(this);
        // 业务模型F7
        BasedataEdit basedataEdit = (BasedataEdit) getControl("domain");
        // The guard lets a form without a "domain" control skip the lookup listener instead of
        // failing.
        if (null != basedataEdit) {
            basedataEdit.addBeforeF7SelectListener(this);
        }

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The default model is set first because the domain chosen below is derived from
        // getModelId.
        setDefaultModel();
        long modelId = this.getModelId();
        getModel().setValue("domain", UserQuerySelectHelper.getRandomDomainId(modelId));
        // Hiding the expand control puts the panel in the same state as an expand click: collapse
        // area and filter shown, "openap" hidden.
        getView().setVisible(false, OPENAP);
        super.afterCreateNewData(e);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        switch (c.getKey().toLowerCase()) {
            case OPENLABELAP:
            case VECTORAP:
            case CLOLABELAP:
            case CLOVECTORAP:
                // The key is lowercased before matching, so a control key with capitals still hits
                // the lowercase constants.
                setFilterflexpanelapVisible(c.getKey().toLowerCase());
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if ("model".equals(name) || "domain".equals(name)) {
            Object newValue = e.getChangeSet()[0].getNewValue();
            Object oldValue = e.getChangeSet()[0].getOldValue();
            // Clearing either field is undone by writing the old value back between beginInit and
            // endInit, so the restore is treated as initialization rather than a new user change.
            if (Objects.isNull(newValue)) {
                getModel().beginInit();
                getModel().setValue(name, oldValue);
                getModel().endInit();
            } else if ("model".equals(name)) {
                DynamicObject model = (DynamicObject) newValue;
                // A returned domain id of 0 means the model has none, so the field is cleared
                // instead of being set to 0. updateView then redraws the field, since it was
                // written during init.
                long id = UserQuerySelectHelper.getRandomDomainId(model.getLong("id"));
                getModel().beginInit();
                if (id == 0) {
                    getModel().setValue("domain", null);
                } else {
                    getModel().setValue("domain", id);
                }
                getModel().endInit();
                getView().updateView("domain");
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        super.beforeF7Select(event);
        Control control = (Control) event.getSource();
        // With no model (id 0) the domain lookup is cancelled with a notice. Otherwise it only
        // lists rows whose "model" equals the current model id.
        if (getModelId() == 0 && "domain".equals(control.getKey())) {
            getView().showErrorNotification(ResManager.loadKDString("请先选择“体系”。", "EmrRuleListPlugin_0", "epm-emr-formplugin"));
            event.setCancel(true);
        } else if ("domain".equals(control.getKey())) {
            event.addCustomQFilter(new QFilter("model", "=", getModelId()));
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

    }


    /**
     * Model is checked before domain, and the method returns at the first empty field, so at most
     * one notice is shown per call.
     */
    boolean checkNotNull() {
        if (getModel().getValue("model") == null) {
            getView().showErrorNotification(ResManager.loadKDString("请先选择“体系”。", "EmrRuleListPlugin_0", "epm-emr-formplugin"));
            return false;
        }
        if (getModel().getValue("domain") == null) {
            getView().showErrorNotification(ResManager.loadKDString("请先选择'业务模型'。", "EmrRuleListPlugin_7", "epm-emr-formplugin"));
            return false;
        }

        return true;
    }

    private void setFilterflexpanelapVisible(String key) {
        // The two expand keys (and "openap") show the collapse area and filter and hide "openap".
        // Every other key does the reverse.
        if (OPENLABELAP.equals(key) || VECTORAP.equals(key) || "openap".equals(key)) {
            getView().setVisible(false, "openap");
            getView().setVisible(true, CLOAP, FILTERAP);
        } else {
            getView().setVisible(false, CLOAP, FILTERAP);
            getView().setVisible(true, "openap");
        }
    }

    @Override
    public long getModelId() {
        return getModelId(getView(), getModelSign());
    }

    /**
     * A null show type falls back to Modal. MainNewTabPage additionally gets the right-side open
     * style for the calling view's app id.
     */
    public void showForm(IFormView view, String formId, Map<String, Object> params, CloseCallBack closeCallBack, long id, ShowType modal, String caption) {
        FormShowParameter param = new FormShowParameter();
        if (modal == null) {
            param.getOpenStyle().setShowType(ShowType.Modal);
        } else {
            param.getOpenStyle().setShowType(modal);
            if (modal == ShowType.MainNewTabPage) {
                OpenStyleUtil.setRightOpenStyle4MainNewTabPage(param, view, view.getFormShowParameter().getAppId());
            }
        }
        param.setFormId(formId);
        // 自由参数
        if (params.size() > 0) {
            // A non-empty params map must hold a Boolean "isCopy", because the value is cast and
            // unboxed without a check.
            param.setCustomParams(params);
            boolean isCopy = (Boolean) params.get("isCopy");
            // A copy opens as a new record, marked by the lowercase "iscopy" parameter.
            if (isCopy) {
                param.setCustomParam("iscopy", true);
                param.setStatus(OperationStatus.ADDNEW);
            }
        }

        // A non-zero id switches the status to EDIT after the copy step. So isCopy true with id 5
        // ends as EDIT, not ADDNEW.
        if (id != 0L) {
            param.setCustomParam("id", id);
            param.setStatus(OperationStatus.EDIT);
        }

        // 返回回调监听事件
        if (closeCallBack != null) {
            param.setCloseCallBack(closeCallBack);
        }

        // A blank caption leaves the target form's own caption.
        if (StringUtils.isNotBlank(caption)) {
            param.setCaption(caption);
        }
        view.showForm(param);
    }
}
