package kd.epm.emr.formplugin.bizmodel.unionmodel;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.epm.emr.business.model.bizmodelref.EmrBizModelService;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epdm.business.datamodel.oplistener.IIntegratedModelOpListener;
import kd.epm.epdm.business.datamodel.oplistener.IntegratedModelContext;
import kd.epm.epdm.business.datamodel.oplistener.IntegratedModelOpEnum;

/**
 * On "disable", disables every biz model whose unionmodelid is this integrated model, then makes
 * the editing buttons usable again; when a model could not be disabled, its failure is shown and
 * the buttons stay as they are.
 */
public class IntegratedModelDisableOpListener implements IIntegratedModelOpListener {
    @Override
    public List<IntegratedModelOpEnum> getSupportedOps() {
        return Collections.singletonList(IntegratedModelOpEnum.CLICK_OP);
    }

    @Override
    public void beforeOp(IntegratedModelContext ctx) {
        if ("disable".equals(ctx.getClickKey())) {
            // Missing params become 0, so an absent datamodel makes the filter match unionmodelid
            // = 0.
            Long modelId = IDUtils.toLong(ctx.getView().getFormShowParameter().getCustomParams().getOrDefault("modelId", "0").toString());
            Long integratedModelId = IDUtils.toLong(ctx.getView().getFormShowParameter().getCustomParams().getOrDefault("datamodel", "0").toString());
            EmrBizModelService emrBizModelService = new EmrBizModelService(modelId);
            Map<Long, String> result = emrBizModelService.batchEnable(false, new QFilter("unionmodelid", "=", integratedModelId));
            if (!result.isEmpty()) {
                throw new KDBizException(result.values().stream().collect(Collectors.joining(",")));
            }
        }
    }

    @Override
    public void actionOp(IntegratedModelContext ctx) {
        if ("disable".equals(ctx.getClickKey())) {
            // Restores the editable button state after the models were disabled in beforeOp.
            IntegratedModelEnableOpListener.setViewForm(ctx.getView(), false);
        }
    }
}
