/*
 * Dimension manager list for this app. It turns icons on after base initialization and supplies
 * its own member import plugin class and Excel export helper. It adds a btn_ctset toolbar item
 * that opens the change type list as a modal for the currently chosen model.
 */
package kd.epm.emr.formplugin;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.epm.emr.business.model.member.export.EmrMemberExcelExportHelper;
import kd.epm.emr.formplugin.member.EmrDimMemImportBasePlugin;
import kd.epm.epbs.formplugin.model.DimensionManagerListPlugin;
import kd.epm.epbs.formplugin.model.export.MemberExcelExportHelper;

public class EmrDimensionManagerListPlugin extends DimensionManagerListPlugin {

    @Override
    public void initialize() {
        super.initialize();
        super.setIconVisible(true);
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // The base handles every item first. btn_ctset is the only key added here.
        if ("btn_ctset".equals(key)) {
            openChangeTypeList();
        }
    }

    protected String getMemberImportClazz() {
        return EmrDimMemImportBasePlugin.class.getName();
    }

    protected MemberExcelExportHelper getMemberExcelExportHelper() {
        return new EmrMemberExcelExportHelper();
    }

    private void openChangeTypeList() {
        // A model id of 0 means no model is chosen. The modal is then not opened, and an error
        // notice asks the user to choose one.
        if (getModelId() == 0L) {
            getView().showErrorNotification(ResManager.loadKDString("请先选择“体系”。", "EmrDimensionManagerListPlugin_1", "epm-emr-formplugin", new Object[0]));
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The parent page id ties the modal to this list page. The current model id is passed as
        // the custom param KEY_MODEL_ID.
        formShowParameter.setParentPageId(this.getView().getPageId());
        formShowParameter.setFormId("emr_invchangetypelist");
        formShowParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
        this.getView().showForm(formShowParameter);
    }


}
