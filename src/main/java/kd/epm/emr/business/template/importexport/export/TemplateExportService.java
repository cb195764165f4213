/*
 * Reads each requested template of one model, turns it into a map of plain values, and writes the
 * maps as JSON to the temporary file cache. It writes one file per template, or one merged file
 * after the loop. Another thread can call stop between templates to end the loop, and a progress
 * callback gets the share of ids handled after each one.
 */
package kd.epm.emr.business.template.importexport.export;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntConsumer;

import com.alibaba.fastjson.JSON;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Writes templates to export files: one JSON file per template, or all in one file in merge mode.
 * A file is {"format":"emr-template","templates":[{number,name,templatetype,description,
 * versionnumber,businessdomain,data}]}; the files go to the temporary file cache.
 */
public class TemplateExportService {
    public static final String FORMAT = "emr-template";
    /**
     * Volatile so a stop from another thread reaches the running loop; nothing clears it, so a
     * stopped instance exports nothing more.
     */
    private volatile boolean stopped;

    public void stop() {
        stopped = true;
    }

    /** Url -> file name of each file written; progress reports the percentage done. */
    public Map<String, String> export(List<Long> templateIds, Long modelId, boolean merge, IntConsumer progress) {
        Map<String, String> urls = new LinkedHashMap<>();
        List<Map<String, Object>> all = new ArrayList<>();
        // A null list means the loop never runs, so progress is never divided by zero.
        int total = templateIds == null ? 0 : templateIds.size();
        for (int i = 0; i < total && !stopped; i++) {
            DynamicObject row = QueryServiceHelper.queryOne("emr_templateentity",
                    "id,number,name,templatetype,description,versionnumber,businessdomain.id,data",
                    new QFilter[] {new QFilter("id", "=", templateIds.get(i)), new QFilter("model", "=", modelId)});
            if (row != null) {
                Map<String, Object> t = new LinkedHashMap<>();
                t.put("number", row.getString("number"));
                t.put("name", row.getString("name"));
                t.put("templatetype", row.getString("templatetype"));
                t.put("description", row.getString("description"));
                BigDecimal v = row.getBigDecimal("versionnumber");
                // Stored as a plain string so the exact decimal digits survive, e.g. 2.10 stays
                // 2.10.
                t.put("versionnumber", v == null ? null : v.toPlainString());
                DynamicObject domain = QueryServiceHelper.queryOne("emr_businessdomain", "number",
                        new QFilter[] {new QFilter("id", "=", row.getLong("businessdomain.id"))});
                // The domain goes out by its number, or null when no domain row is found.
                t.put("businessdomain", domain == null ? null : domain.getString("number"));
                t.put("data", row.getString("data"));
                if (merge) {
                    all.add(t);
                } else {
                    List<Map<String, Object>> one = new ArrayList<>();
                    one.add(t);
                    String name = row.getString("number") + ".json";
                    // Keyed by url, so two templates with the same number still give two entries.
                    urls.put(save(name, one), name);
                }
            }
            if (progress != null) {
                // Handled ids, found or not, over the total: the second of four reports 50.
                progress.accept((int) ((i + 1) * 100.0 / total));
            }
        }
        // A merge that found no template writes no file and returns an empty map.
        if (merge && !all.isEmpty()) {
            urls.put(save("templates.json", all), "templates.json");
        }
        return urls;
    }

    private static String save(String name, List<Map<String, Object>> templates) {
        Map<String, Object> file = new LinkedHashMap<>();
        file.put("format", FORMAT);
        file.put("templates", templates);
        byte[] bytes = JSON.toJSONString(file).getBytes(StandardCharsets.UTF_8);
        return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(name, bytes, 3600);
    }
}
