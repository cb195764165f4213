/*
 * Exports one model in the background: the handler's data is written as JSON to the temporary file
 * cache. The url of that file goes back to the caller together with a success flag.
 */
package kd.epm.emr.business.model.transfer.export;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.epm.emr.business.model.transfer.context.EmrModelExportContext;
import kd.epm.epbs.business.model.transfer.export.ModelExportTask;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.LongUtil;

/** Background export of a model (parameter "modelId"): reports the url of the transfer file ("url"). */
public class EmrModelExportTask extends ModelExportTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        long modelId = LongUtil.toLong(params.get("modelId"));
        String json = JSONUtils.toString(handler(params, modelId).exportModel());
        Map<String, Object> result = new HashMap<>(4);
        result.put("url", CacheFactory.getCommonCacheFactory().getTempFileCache()
                .saveAsUrl("model_" + modelId + ".json", json.getBytes(StandardCharsets.UTF_8), 3600));
        result.put("success", true);
        feedbackCustomdata(result);
    }

    /** The handler the page handed over ("handler"), else one for the model. */
    private static EmrModelExportHandler handler(Map<String, Object> params, long modelId) {
        // A handler object passed under "handler" wins, so the caller can supply its own; anything
        // else in that slot is ignored, and a new handler for modelId is built.
        return params.get("handler") instanceof EmrModelExportHandler ? (EmrModelExportHandler) params.get("handler")
                : new EmrModelExportHandler(new EmrModelExportContext(modelId));
    }
}
