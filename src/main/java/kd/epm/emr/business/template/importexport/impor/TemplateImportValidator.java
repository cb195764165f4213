/*
 * Checks an uploaded template file before import and turns it into a TemplateImportPackage. The
 * checks run in a fixed order: extension, JSON parse and format marker, a non-empty templates
 * array, then a number on every template. Each failure throws KDBizException naming the file, so a
 * returned package always holds at least one template, and every template has a non-blank number.
 */
package kd.epm.emr.business.template.importexport.impor;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.emr.business.template.importexport.dto.TemplateImportPackage;
import kd.epm.emr.business.template.importexport.export.TemplateExportService;

/** Checks an uploaded file is a template export file and reads its templates. */
public class TemplateImportValidator {

    public TemplateImportPackage validate(String fileName, byte[] bytes, Long modelId) {
        // The extension test ignores case, so "a.JSON" passes. A null name is refused.
        if (fileName == null || !fileName.toLowerCase().endsWith(".json")) {
            throw new KDBizException(ResManager.loadKDString("文件%s不是模板导出文件（.json）。", "TemplateImportValidator_0", "epm-emr-business", fileName));
        }
        JSONObject json;
        // A parse error is not reported by itself. It leaves json null, so the same format message
        // as a wrong marker follows.
        try {
            json = JSON.parseObject(new String(bytes, StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            json = null;
        }
        // The marker must equal the FORMAT constant of the export service, so only files written
        // by that export are accepted.
        if (json == null || !TemplateExportService.FORMAT.equals(json.getString("format"))) {
            throw new KDBizException(ResManager.loadKDString("文件%s的格式不正确。", "TemplateImportValidator_1", "epm-emr-business", fileName));
        }
        JSONArray templates = json.getJSONArray("templates");
        if (templates == null || templates.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("文件%s中没有模板。", "TemplateImportValidator_2", "epm-emr-business", fileName));
        }
        TemplateImportPackage pkg = new TemplateImportPackage(fileName);
        // One blank number refuses the whole file. No package with only some of the templates is
        // ever returned.
        for (Object o : templates) {
            Map<String, Object> t = (JSONObject) o;
            Object number = t.get("number");
            if (number == null || number.toString().trim().isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("文件%s中存在编码为空的模板。", "TemplateImportValidator_3", "epm-emr-business", fileName));
            }
            pkg.getTemplates().add(t);
        }
        return pkg;
    }
}
