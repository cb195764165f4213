/*
 * Job-side half of the check task: the contexts arrive as serialized text in the parameters and
 * the unchecked messages leave the same way.
 */
package kd.epm.emr.business.rules.articulationcheck.task;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.epm.emr.business.rules.articulationcheck.utils.ArticulationCheckServiceHelper;
import kd.epm.epbs.business.formula.calculate.ctx.CalContext;
import kd.epm.epbs.common.util.ObjectSerialUtil;

/**
 * The articulation check job (ArticulationCheckServiceHelper.createCheckTask): checks the contexts of parameter
 * "contexts" (serialized) and feeds back "errorMsg", the serialized list of what could not be checked, when there is any.
 */
public class ChkCheckTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        // The text must have been written with ObjectSerialUtil.toByteSerialized, as
        // createCheckTask does.
        List<CalContext> contexts = ObjectSerialUtil.deSerializedBytes((String) params.get("contexts"));
        List<String> errors = ArticulationCheckServiceHelper.checkContexts(contexts);
        Map<String, Object> data = new HashMap<>();
        // The map is fed back even when empty, so a run where every report was checked simply has
        // no errorMsg key.
        if (!errors.isEmpty()) {
            data.put("errorMsg", ObjectSerialUtil.toByteSerialized(errors));
        }
        feedbackCustomdata(data);
        // Marks the job complete after the custom data has been handed over.
        feedbackProgress(100, "", null);
    }
}
