/*
 * Imports a transfer file in the background. It reads the file behind the url from the temporary
 * file cache, parses it as UTF-8 JSON into entity-to-rows form and hands it to the import handler.
 * Either success with the added count or failure with the exception message is always fed back.
 */
package kd.epm.emr.business.model.transfer.impor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.epm.emr.business.model.transfer.context.EmrModelImportContext;
import kd.epm.epbs.business.model.transfer.impor.ModelImportTask;
import kd.epm.epbs.common.util.LongUtil;

/** Background import of a transfer file (parameters "modelId" = the target model, "url"): reports "added" rows. */
public class EmrModelImportTask extends ModelImportTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        Map<String, Object> result = new HashMap<>(4);
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(String.valueOf(params.get("url")));
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buf = new byte[4096];
            // Copies until read returns -1 at the end of the stream; the whole file is held in
            // memory before parsing.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            Map<String, List<Map<String, Object>>> data = JSON.parseObject(new String(out.toByteArray(), StandardCharsets.UTF_8),
                    new TypeReference<Map<String, List<Map<String, Object>>>>() { });
            result.put("added", handler(params).importModel(data));
            result.put("success", true);
        } catch (IOException | RuntimeException e) {
            result.put("success", false);
            result.put("errormsg", e.getMessage());
        }
        feedbackCustomdata(result);
    }

    /** The handler the page handed over ("handler"), else one for the target model. */
    private static EmrModelImportHandler handler(Map<String, Object> params) {
        // Same rule as the export: a passed handler wins, else a new one is built for modelId.
        return params.get("handler") instanceof EmrModelImportHandler ? (EmrModelImportHandler) params.get("handler")
                : new EmrModelImportHandler(new EmrModelImportContext(LongUtil.toLong(params.get("modelId"))));
    }
}
