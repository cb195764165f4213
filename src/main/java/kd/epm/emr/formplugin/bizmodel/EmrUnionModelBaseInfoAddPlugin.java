/*
 * Dialog for adding or editing a union business model's basic information. The "edit" and
 * "modelId" custom parameters passed by the opener decide its behaviour. When adding, clicking OK
 * validates the number's format and its uniqueness among emr_bizmodel records of the model, and
 * cancels the click with an error message if either check fails. On new data the template catalog
 * gets a default value, and in edit mode the cube number is loaded from the existing union
 * business model.
 */
package kd.epm.emr.formplugin.bizmodel;

import java.util.EventObject;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.business.model.bizmodel.BizModelServiceHelper;
import kd.epm.epbs.business.model.bizmodel.er.BizModelErInitHelper;
import kd.epm.epbs.common.util.D;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.StringUtils;

public class EmrUnionModelBaseInfoAddPlugin extends AbstractFormPlugin {

    @Override
    public void initialize() {
        super.initialize();
        addClickListeners("btnok");
    }

    public boolean isEdit() {
        return D.x(this.getView().getFormShowParameter().getCustomParam("edit"));
    }

    public Long getModelId() {
        return IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("modelId"));
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        String key = ((Control) evt.getSource()).getKey();
        // Validation only applies to a non-empty number in add mode; otherwise OK proceeds
        // unchecked.
        if ("btnok".equals(key)) {
            String number = (String) this.getModel().getValue("number");
            if (StringUtils.isNotEmpty(number) && !isEdit()) {
                try {
                    BizModelServiceHelper.checkNumber(number);
                    // An empty Optional means the number is free and the click goes ahead. A
                    // present value is the message shown to the user.
                    Optional<String> notexists = BizModelServiceHelper.checkRepeatedNumber("emr_bizmodel", number, getModelId());
                    if (!notexists.isPresent()) {
                        return;
                    }
                    this.getView().showErrorNotification(notexists.get());
                    evt.setCancel(true);
                    return;
                } catch (KDBizException e) {
                    this.getView().showErrorNotification(e.getMessage());
                    evt.setCancel(true);
                    return;
                }
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Only fills the catalog when none is set, so a value already present is kept.
        if (this.getModel().getValue("templatecatalog") == null) {
            this.getModel().setValue("templatecatalog", BizModelErInitHelper.TABLE_CATALOG);
        }
        if (isEdit()) {
            // The record is matched by model, number and the union flag. If none matches,
            // cubenumber is left as it was.
            QFilter[] qFilters = new QFilter("model_id", QCP.equals, getModelId())
                    .and("number", QCP.equals, this.getModel().getValue("number"))
                    .and("isunion", QCP.equals, true)
                    .toArray();
            DynamicObject bizModelDy = BusinessDataServiceHelper.loadSingle("emr_bizmodel", qFilters);
            if (bizModelDy != null) {
                this.getModel().setValue("cubenumber", bizModelDy.getString("cubenumber"));
            }
        }
    }
}
