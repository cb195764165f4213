/*
 * Edits the data control setting of one business model, mainly which dimension or field serves as
 * the control field. A new record takes model, domain and business model from the opener's custom
 * parameters. Once any data-adjust scheme exists for the same model and business model, the
 * control field and the save button are disabled. The F7 picker for the control field offers only
 * fields of that business model that are unique, not isFromOrRoute, and not of Entity, Year or
 * Period dimension type.
 */
package kd.epm.emr.formplugin.dataadjust;

import java.util.EventObject;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.IBillPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.dataadjust.DataAdjustHelper;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;

public class EmrDataSchemeControlSetting extends AbstractBaseFormPlugin implements BeforeF7SelectListener, IBillPlugin {
    /**
     * Key of the control field, shared by listener registration, the enable toggle and the F7
     * filter.
     */
    private static final String CONTROL_FIELD = "controldimfield";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit controlDimField = getControl(CONTROL_FIELD);
        // Without this registration, beforeF7Select would not be called for the control field.
        controlDimField.addBeforeF7SelectListener(this);

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // EmrDataSchemeListPlugin passes these three parameters when it opens this form for a new
        // setting.
        getModel().setValue("model", getFormCustomParam("model"));
        getModel().setValue("domain", getFormCustomParam("domain"));
        getModel().setValue("bizmodel", getFormCustomParam("bizmodel"));
    }

    public void afterLoadData(EventObject e) {
        setControlFieldEnable();
    }

    // 已存在数据调整方案时，控制字段不可再修改
    private void setControlFieldEnable() {
        // Checks emr_dataadjustscheme for any record with this model and business model; a single
        // match is enough to lock the control field.
        boolean exists = QueryServiceHelper.exists("emr_dataadjustscheme", new QFilter("model", QCP.equals, getModelId())
                .and("bizmodel", QCP.equals, getBizModelId())
                .toArray());

        getView().setEnable(!exists, CONTROL_FIELD, "btn_save");
    }

    private Long getBizModelId() {
        Object value = getModel().getValue("bizmodel");
        // An unset business model yields 0L, so the queries then run against business model id 0.
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        return 0L;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String name = event.getProperty().getName();
        if (CONTROL_FIELD.equals(name)) {
            doMainBeforeF7Select(event);
        }
    }

    private void doMainBeforeF7Select(BeforeF7SelectEvent event) {
        long modelId = getModelId();
        Long bizModelId = getBizModelId();

        // Collects the field numbers that may be chosen; the filter below limits the picker to
        // them and to the current model and business model.
        Set<String> enableSelectNums = DataAdjustHelper.getFields(modelId, bizModelId).stream()
                .filter(f -> f.isUnique() && !f.isFromOrRoute()
                        && !DimTypeEnum.Entity.equals(f.getDimType())
                        && !DimTypeEnum.Year.equals(f.getDimType())
                        && !DimTypeEnum.Period.equals(f.getDimType()))
                .map(e->e.getNumber())
                .collect(Collectors.toSet());
        event.addCustomQFilter(new QFilter("model", QCP.equals, modelId)
                .and("bizmodel", QCP.equals, bizModelId)
                .and("number", QCP.in, enableSelectNums));
        event.getFormShowParameter().setCaption(ResManager.loadKDString("数据模型维度/字段选择", "EmrDataSchemeControlSetting_1", "epm-emr-formplugin"));
    }
}
