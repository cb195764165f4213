/*
 * Enables every biz model whose unionmodelid is the integrated model open in the view. This
 * happens on a deploy event, or on a save started by the "saveAndEnable" click. On success it
 * locks the editing buttons, unlocks "disable" and shows a notification; otherwise the failure
 * messages are joined into one KDBizException. The disable listener reuses setViewForm to restore
 * the buttons.
 */
package kd.epm.emr.formplugin.bizmodel.unionmodel;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.epm.emr.business.model.bizmodelref.EmrBizModelService;
import kd.epm.epbs.common.integratedmode.UiData;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.OperationMsgUtil;
import kd.epm.epdm.business.datamodel.oplistener.IIntegratedModelOpListener;
import kd.epm.epdm.business.datamodel.oplistener.IntegratedModelContext;
import kd.epm.epdm.business.datamodel.oplistener.IntegratedModelOpEnum;

public class IntegratedModelEnableOpListener implements IIntegratedModelOpListener {

    /**
     * Set by whichever branch of beforeOp matches before it is read; other events return first.
     */
    private UiData data;

    @Override
    public List<IntegratedModelOpEnum> getSupportedOps() {
        return Arrays.asList(
                IntegratedModelOpEnum.EVENT_DEPLOY,
                IntegratedModelOpEnum.EVENT_SAVE
        );
    }


    @Override
    public void beforeOp(IntegratedModelContext ctx) {
        if ("EVENT_DEPLOY".equals(ctx.getEventName())) {
            // Deploy data arrives as a plain object, so it is serialized and parsed back into
            // UiData.
            data = JSONUtils.parse(JSONUtils.toString(ctx.getData()), UiData.class);
        } else if ("EVENT_SAVE".equals(ctx.getEventName())
                && "saveAndEnable".equals(ctx.getView().getPageCache().get(EmrItemClickOpListener.CUSTOM_EVENT_OP))) {
            // A save counts only when the last click cached by EmrItemClickOpListener was
            // "saveAndEnable"; a plain save returns in the else branch.
            JSONObject obj = (JSONObject) ctx.getData();
            data = JSONUtils.parse(obj.getString("data"), UiData.class);
        } else {
            return;
        }

        if (data == null) {
            stopOp();
        }
        Long modelId = IDUtils.toLong(data.getModelId());
        Long integratedModelId = IDUtils.toLong(ctx.getView().getFormShowParameter().getCustomParams().getOrDefault("datamodel", "0").toString());
        EmrBizModelService emrBizModelService = new EmrBizModelService(modelId);
        // The result maps biz model ids to failure messages, so an empty map means every matching
        // model was enabled.
        Map<Long, String> result = emrBizModelService.batchEnable(true, new QFilter("unionmodelid", "=", integratedModelId));
        if (result.isEmpty()) {
            setViewForm(ctx.getView(), true);
            ctx.getView().showSuccessNotification(OperationMsgUtil.getEnableSuccess().loadKDString());
            return;
        }
        throw new KDBizException(result.values().stream().collect(Collectors.joining(",")));
    }

    /**
     * With enable true, "deploy", "save" and "saveAndEnable" are greyed out and "disable" becomes
     * usable; false reverses both.
     */
    public static void setViewForm(IFormView formView, boolean enable) {
        formView.setEnable(!enable,
                "deploy",
                "save",
                "saveAndEnable"
        );
        formView.setEnable(enable,
                "disable"
        );
    }

    @Override
    public void actionOp(IntegratedModelContext ctx) {
        if ("saveAndEnable".equals(ctx.getEventName())) {

        } else if ("EVENT_DEPLOY".equals(ctx.getEventName())) {

        }

    }


}
