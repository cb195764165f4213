/*
 * Opens the two modal pickers used when editing link mappings. Each passes the model and business
 * model under "model", "bizmodel" and "KEY_MODEL_ID", and the given callback receives the result
 * when the picker closes. The range picker gets its whole parameter object byte-serialized, while
 * the period picker gets the current lines only when there are any.
 */
package kd.epm.emr.business.adjust.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.epm.emr.business.adjust.link.EffectivePeriod;
import kd.epm.emr.business.adjust.model.scope.MutiDimScopeF7Parameter;
import kd.epm.epbs.common.util.ObjectSerialUtil;

/** Opens the pickers of link mappings. */
public class EmrF7Util {
    public static final String MUTIDIM_SCOPE_F7 = "emr_linkmutidimrangef7";
    public static final String EFFECTIVE_PERIOD_F7 = "emr_effectiveperiodf7";

    /** The multi-dimension range picker, opened with the parameter serialized as "f7_parameter". */
    public static void showMutiDimScopeF7Page(IFormView view, MutiDimScopeF7Parameter param, CloseCallBack callBack) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId(MUTIDIM_SCOPE_F7);
        fsp.setCaption(param.getCaption());
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        // The parameter is serialized to bytes, so it and everything it holds must be
        // Serializable.
        fsp.setCustomParam("f7_parameter", ObjectSerialUtil.toByteSerialized(param));
        fsp.setCustomParam("model", param.getModelId());
        fsp.setCustomParam("bizmodel", param.getBizModelId());
        fsp.setCustomParam("KEY_MODEL_ID", param.getModelId());
        fsp.setCloseCallBack(callBack);
        view.showForm(fsp);
    }

    /** The effective period picker, opened with the periods set so far. */
    public static void showEffectivePeriodF7Page(IFormView view, Long modelId, Long bizModelId, List<EffectivePeriod> periods, CloseCallBack callBack) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId(EFFECTIVE_PERIOD_F7);
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCustomParam("model", modelId);
        fsp.setCustomParam("bizmodel", bizModelId);
        fsp.setCustomParam("KEY_MODEL_ID", modelId);
        if (periods != null && !periods.isEmpty()) {
            // The lines are copied into an ArrayList, a Serializable list, whatever list type the
            // caller passed. With no lines, the picker receives no "effectivePeriods" key.
            fsp.setCustomParam("effectivePeriods", ObjectSerialUtil.toByteSerialized(new ArrayList<>(periods)));
        }
        fsp.setCloseCallBack(callBack);
        view.showForm(fsp);
    }
}
