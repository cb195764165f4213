/*
 * Builds show parameters for opening child pages, and opens the template base-info, process and
 * catalog pages with them. openPage picks the parameter subtype from the SHOWPARAMETER_* code,
 * sets the current view as parent, and sets the caption and close callback only when they are
 * given. Each opener then fills in the form id, model id and status, lets an optional consumer
 * change the parameter last, and shows the form. The process page is opened once per page id built
 * from catalog id and number; a repeat request activates the tab that is already open.
 */
package kd.epm.emr.formplugin.template;

import java.util.function.Consumer;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.epm.emr.business.template.model.TemplateInfo;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.OpenStyleUtil;
import kd.epm.epbs.common.util.StringUtils;

public interface ITemplateOpenPage {
    /**
     * These codes are the showparameter argument of openPage. Any other value, including
     * SHOWPARAMETER_FORM, gives a plain FormShowParameter.
     */
    int SHOWPARAMETER_LIST = 1;
    int SHOWPARAMETER_FORM = 2;
    int SHOWPARAMETER_BILL = 3;
    int SHOWPARAMETER_BASE = 4;

    AbstractFormPlugin getPlugin();

    String getEpbsTemplateEntity();
    String getEpbsTemplateProcess();
    String getEpbsDimSetting();
    String getEpbsFloatSetting();

    /**
     * 打开某个form
     *
     * 接收到回调通知
     *      在，closedCallBack中
     *              e.getReturnData()
     *              方法中进行接收处理
     */
    default FormShowParameter openPage(String callbackKey, String caption, ShowType showType){
        // This overload always uses a plain form parameter.
        return this.openPage(callbackKey, caption, showType,  SHOWPARAMETER_FORM);
    }

    /**
     * 打开某个form
     */
    default FormShowParameter openPage(String callbackKey, String caption, ShowType showType, int showparameter){
        FormShowParameter formShowParameter = null;
        if(showparameter == SHOWPARAMETER_LIST) {
            formShowParameter = new ListShowParameter();
        } else if(showparameter == SHOWPARAMETER_BILL) {
            formShowParameter = new BillShowParameter();
        } else if(showparameter == SHOWPARAMETER_BASE) {
            formShowParameter = new BaseShowParameter();
        } else {
            formShowParameter = new FormShowParameter();
        }
        formShowParameter.setParentPageId(getPlugin().getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(showType);

        // Only main new-tab pages get the extra open style, which is based on the app id of the
        // current form.
        if(showType == ShowType.MainNewTabPage){
            OpenStyleUtil.setRightOpenStyle4MainNewTabPage(formShowParameter, getPlugin().getView(), getPlugin().getView().getFormShowParameter().getAppId());
        }

        //标题
        if (StringUtils.isNotEmpty(caption)) {
            formShowParameter.setCaption(caption);
        }
        //确定回调
        if (StringUtils.isNotEmpty(callbackKey)) {
            // The callback points back to the plugin and carries callbackKey, so closedCallBack
            // can tell which child page closed. If the key is empty, no callback is set.
            formShowParameter.setCloseCallBack(new CloseCallBack(getPlugin(), callbackKey));
        }
        return formShowParameter;
    }

    /**
     * 打开版板基本信息录入界面
     */
    default void openTemplateBaseInfoPage(String callbackKey, String caption, OperationStatus status, Long modelId, Consumer<FormShowParameter> consumer){
        FormShowParameter formShowParameter = openPage(callbackKey, caption, ShowType.Modal);
        formShowParameter.setFormId(getEpbsTemplateEntity());
        formShowParameter.setCustomParam("KEY_MODEL_ID" , modelId);
        formShowParameter.setStatus(status);

        // The consumer runs after the defaults are set, so it can override them before the form is
        // shown.
        if(null != consumer) {
            consumer.accept(formShowParameter);
        }
        getPlugin().getView().showForm(formShowParameter);
    }

    /**
     * 打开版板流程录入界面
     */
    default void openTemplateProcessPage(String callbackKey, String caption, OperationStatus status, TemplateInfo templateBaseInfo, Consumer<FormShowParameter> consumer){

        IFormView mainview = getPlugin().getView().getMainView();
        // The page id is the string concatenation of the current page id, catalog id and template
        // number. For example, "p1" + 100 + "T01" gives "p1100T01", so the same template maps to
        // the same tab.
        String pageid = getPlugin().getView().getPageId() + templateBaseInfo.getTemplatecatalogId() + templateBaseInfo.getNumber() ;
        IFormView toshowview = null;
        // The existing page is looked up in the main view when there is one, otherwise in the
        // current view.
        if(mainview!=null){
            toshowview = mainview.getView(pageid);
        }else{
            toshowview = getPlugin().getView().getView(pageid);
        }
        if(toshowview==null) {
            FormShowParameter formShowParameter = openPage(callbackKey, caption, ShowType.MainNewTabPage);
            formShowParameter.setPageId(pageid);
            formShowParameter.setFormId(getEpbsTemplateProcess());
            formShowParameter.setCustomParam("KEY_MODEL_ID", templateBaseInfo.getModelId());
            // The template info goes to the child page in the serialized form produced by
            // TemplateInfo.toByteSerialized.
            formShowParameter.setCustomParam("MULTISHEET_TEMPLATE_INFO", TemplateInfo.toByteSerialized(templateBaseInfo));
            formShowParameter.setCustomParam("KEY_TEMPLATE_DIMSETTING", getEpbsDimSetting());
            formShowParameter.setCustomParam("KEY_TEMPLATE_FLOATSETTING", getEpbsFloatSetting());
            formShowParameter.setStatus(status);

            if (null != consumer) {
                consumer.accept(formShowParameter);
            }
            getPlugin().getView().showForm(formShowParameter);

        }else{
            // When the tab already exists, only its status is updated, then it is activated and
            // sendFormAction is sent. The consumer is not called, and no new callback or custom
            // params are set.
            toshowview.setStatus(status);
            toshowview.activate();
            getPlugin().getView().sendFormAction(toshowview);
        }
    }


    default void openTemplateCatalogPage(String callbackKey, String caption, String entityNumber, Long pkId, Long modelId, Consumer<BillShowParameter> consumer){
        // Passing SHOWPARAMETER_BASE makes openPage create a BaseShowParameter, which makes this
        // cast valid.
        BaseShowParameter formShowParameter = (BaseShowParameter) openPage(callbackKey, caption, ShowType.Modal, SHOWPARAMETER_BASE);
        formShowParameter.setFormId(entityNumber);
        formShowParameter.setCustomParam("KEY_MODEL_ID" , modelId);
        // With an id, the catalog record opens in EDIT status. Without one, no status is set here,
        // and the consumer may set it.
        if(IDUtils.isNotNull(pkId)) {
            formShowParameter.setPkId(pkId);
            formShowParameter.setStatus(OperationStatus.EDIT);
        }

        // The raw Consumer cast lets the BaseShowParameter be passed to a consumer typed for
        // BillShowParameter.
        if(null != consumer) {
            ((Consumer) consumer).accept(formShowParameter);
        }
        getPlugin().getView().showForm(formShowParameter);
    }

}
