/*
 * Drives the version list of one template group. The list is filtered to the group passed in by
 * the opener, the new-version item opens the edit page named by a custom parameter as a modal
 * dialog, and the delete item asks for confirmation before removing the selected versions. When
 * the edit page closes, this plugin either refreshes the list or, if a new id comes back, forwards
 * that id to its own opener and closes. Subclasses supply the template type and may refuse
 * deletion through checkCanDelete.
 */
package kd.epm.emr.formplugin.template.version;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.epm.emr.business.template.model.TemplateInfo;
import kd.epm.emr.business.template.service.impl.TemplateServiceImpl;
import kd.epm.emr.formplugin.AbstractEmrBaseListPlugin;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.util.OperationMsgUtil;

public abstract class AbstractTplVersionListPlugin<T extends TemplateInfo> extends AbstractEmrBaseListPlugin {

    /**
     * Custom parameter name under which the opener passes the form id of the version edit page;
     * openVersionEditPage reads it, so without it no edit page id is set.
     */
    public static final String KEY_VERSION_EDIT = "version_edit_formid";

    /**
     * Toolbar item keys; btn_newversion also serves as the close callback action id and
     * btn_delversion as the confirm callback id.
     */
    protected static final String btn_newversion="newversion";
    protected static final String btn_delversion="delversion";

    protected static final String btn_modifyinfo = "btn_modifyinfo";

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // the versions of the template group the opener passes
        e.getQFilters().add(new QFilter("group", "=", getFormCustomParam("group")));
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        switch (evt.getItemKey()) {
            case btn_newversion:
                openVersionEditPage();
                break;

            case btn_delversion:
                if (isSelectedRows(ResManager.loadKDString("请选择模板。", "AbstractTemplateListPlugin_3", "epm-emr-formplugin"))) {
                    // The confirm callback id reuses btn_delversion so confirmCallBack can pick
                    // out this dialog's answer.
                    getView().showConfirm(ResManager.loadKDString("是否删除模板？", "AbstractTemplateListPlugin_10", "epm-emr-formplugin"),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener(btn_delversion, this));
                }
                break;

            default:
                break;
        }
    }

    /**
     * 新建版本：the version edit page copies the selected version, or the group's current one when
     * not exactly one is selected.
     */
    protected void openVersionEditPage() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId((String) getFormCustomParam(KEY_VERSION_EDIT));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
        // group and templateId are the custom parameters the edit page's click handler reads to
        // create the version.
        formShowParameter.setCustomParam("group", getFormCustomParam("group"));
        List<Long> selectedIds = getSelectedIds();
        if (selectedIds.size() == 1) {
            formShowParameter.setCustomParam("templateId", selectedIds.get(0));
        }
        // Routes the edit page's closing to closedCallBack under the btn_newversion action id.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, btn_newversion));
        getView().showForm(formShowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if (btn_newversion.equals(closedCallBackEvent.getActionId())) {
            // "create and open" returns the new version's id: the template list opens it in the design page
            if (closedCallBackEvent.getReturnData() instanceof Long) {
                getView().returnDataToParent(closedCallBackEvent.getReturnData());
                getView().close();
            } else {
                // A plain OK returns no data, so the list only reloads to show the new version.
                getBillList().refresh();
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);
        // Deletion needs both the Yes answer and checkCanDelete to agree; Cancel or a false from
        // the check leaves every row in place.
        if (btn_delversion.equals(mbce.getCallBackId()) && MessageBoxResult.Yes == mbce.getResult() && checkCanDelete(getSelectedIds())) {
            List<Long> ids = getSelectedIds();
            TemplateServiceImpl.getInstance(null).deleteTemplate(getClazz(0), ids);
            // The log message carries the ids in List text form, e.g. ids 1 and 2 give "[1, 2]".
            writeLog(OperationTypeEnum.DELETE, OperationMsgUtil.getDeleteSucWithNumber(ids.toString()));
            getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "AbstractTplVersionListPlugin_0", "epm-emr-formplugin"));
            getBillList().refresh();
        }
    }

    /**
     * 删除校验
     */
    protected boolean checkCanDelete(List<Long> selectedIds) {
        // The base version allows every deletion; subclasses override this to refuse some
        // selections.
        return true;
    }
}
