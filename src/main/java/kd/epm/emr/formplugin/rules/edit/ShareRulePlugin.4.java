package kd.epm.emr.formplugin.rules.edit;

import java.util.List;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.RowClickEventListener;
import kd.epm.emr.formplugin.AbstractEmrBaseListPlugin;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.LongUtil;

public class ShareRulePlugin extends AbstractEmrBaseListPlugin implements RowClickEventListener {

    /**
     * Opens the target member/value picker for one target-storage row; the index must be non-null,
     * since unboxing a null Integer throws.
     */
    private void openTargetValuePage(FormShowParameter fsp, Integer targetStorageSelectRowIndex) {
        fsp.setFormId("emr_share_targetvalue");
        fsp.setCustomParam("origin_model", getF7ControlId("origin_model") + "");
        fsp.setCustomParam("target_model", getF7ControlId("target_model") + "");
        fsp.setCustomParam("factor_sharefactor", getF7ControlId("factor_sharefactor") + "");
        // Current member values of the row are passed in so the picker can show them as selected.
        fsp.setCustomParam("datas", this.getModel().getValue(getHiddenControlKey("target_membervalue"), targetStorageSelectRowIndex.intValue()));
        fsp.setCustomParam("target_dimfieldid", LongUtil.toLong(this.getModel().getValue("target_dimfieldid", targetStorageSelectRowIndex.intValue()) + ""));
        fsp.setCustomParam("target_dimensionid", LongUtil.toLong(this.getModel().getValue("target_dimensionid", targetStorageSelectRowIndex.intValue())));
        fsp.setCustomParam("target_dimfield", this.getModel().getValue("target_dimfield", targetStorageSelectRowIndex.intValue()));
        fsp.setCustomParam("target_datatype", this.getModel().getValue("target_datatype", targetStorageSelectRowIndex.intValue()));
        fsp.setCustomParam("factor_model", this.getFactorScopeBizModelId());
        List<Long> factorIsGroupDimFieldId = getFactorIsGroupDimFieldId();
        fsp.setCustomParam("factor_isgroupdimfieldids", JSONUtils.toString(factorIsGroupDimFieldId));
        fsp.setCloseCallBack(new CloseCallBack(this, "callback_targetmember_select"));
        fsp.setCaption(ResManager.loadKDString("目标成员/字段值", "ShareRulePlugin_28", "epm-emr-formplugin", new Object[0]));
        getView().showForm(fsp);
    }

    private void openNoHitTargetValuePage(FormShowParameter fsp, Integer noHitSelectRowIndex) {
        fsp.setFormId("emr_share_targetvalue");
        fsp.setCustomParam("origin_model", getF7ControlId("origin_model") + "");
        fsp.setCustomParam("target_model", getF7ControlId("target_model") + "");
        // No-hit mode sends a share factor of "0", a null factor model and isNoHitMode, unlike the
        // target-value page, which opens the same form.
        fsp.setCustomParam("factor_sharefactor", "0");
        fsp.setCustomParam("datas", this.getModel().getValue("target_nohitsource_value", noHitSelectRowIndex.intValue()));
        fsp.setCustomParam("target_dimfieldid", LongUtil.toLong(this.getModel().getValue("target_dimfieldid", noHitSelectRowIndex.intValue()) + ""));
        fsp.setCustomParam("target_dimensionid", LongUtil.toLong(this.getModel().getValue("target_dimensionid", noHitSelectRowIndex.intValue())));
        fsp.setCustomParam("target_dimfield", this.getModel().getValue("target_dimfield", noHitSelectRowIndex.intValue()));
        fsp.setCustomParam("target_datatype", this.getModel().getValue("target_datatype", noHitSelectRowIndex.intValue()));
        fsp.setCustomParam("factor_model", null);
        fsp.setCustomParam("isNoHitMode", true);
        // This callback id selects which close handler receives the picked values; it must differ
        // from the target-value callback because both open the same form.
        fsp.setCloseCallBack(new CloseCallBack(this, "callback_nohit_membervalue"));
        fsp.setCaption(ResManager.loadKDString("未命中存储设置-目标成员/字段值", "ShareRulePlugin_29", "epm-emr-formplugin", new Object[0]));
        getView().showForm(fsp);
    }

    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
        super.beforePropertyChanged(e);

        String name = e.getProperty().getName();

        // Every case writes the same cache key, so it holds the field id of the most recent edit
        // before its change is applied.
        switch (name) {
            case "origin_field_value":
                this.getPageCache().put("cache_fieldid", (String) getModel().getValue(getHiddenControlKey("origin_field")));
                break;

            case "target_field_value":
                this.getPageCache().put("cache_fieldid", (String) getModel().getValue(getHiddenControlKey("target_field")));
                break;
            case "factor_dimfield":
                Object dimFieldId = getModel().getValue("factor_dimfieldid");
                if (dimFieldId instanceof Long) {
                    // Only a Long id is cached; otherwise cache_fieldid keeps whatever an earlier
                    // change stored.
                    this.getPageCache().put("cache_fieldid", String.valueOf(dimFieldId));
                }
                break;
            default:
                break;
        }
    }
}
