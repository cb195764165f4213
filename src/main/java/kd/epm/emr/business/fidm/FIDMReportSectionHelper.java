/*
 * Builds the JSON properties saved for a report section from its save DTO and the template's data
 * area settings. The template and report scheme objects are added only when the DTO has them. The
 * areas array holds only the areas whose range overlaps the section's range, each with its id,
 * range and business model number.
 */
package kd.epm.emr.business.fidm;

import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.business.template.componentedit.ComponentSaveDTO;
import kd.epm.epbs.common.util.ExcelUtils;

/** What a FIDM report section keeps of a template range: the template, the scheme, the range and the data areas in it. */
public class FIDMReportSectionHelper {

    public static JSONObject genProperties(ComponentSaveDTO dto, List<IDataAreaSetting> areas) {
        JSONObject p = new JSONObject();
        p.put("number", dto.getNumber());
        p.put("name", dto.getName());
        p.put("type", dto.getType());
        p.put("range", dto.getRange());
        if (dto.getTemplateInfo() != null) {
            JSONObject t = new JSONObject();
            t.put("id", dto.getTemplateInfo().getId());
            t.put("group", dto.getTemplateInfo().getGroupId());
            t.put("name", dto.getTemplateInfo().getName());
            p.put("template", t);
        }
        if (dto.getRptSchemeInfo() != null) {
            JSONObject s = new JSONObject();
            s.put("id", dto.getRptSchemeInfo().getId());
            s.put("number", dto.getRptSchemeInfo().getNumber());
            s.put("name", dto.getRptSchemeInfo().getName());
            p.put("rptscheme", s);
        }
        JSONArray in = new JSONArray();
        for (IDataAreaSetting a : areas) {
            // An area is kept when either range is missing or ExcelUtils.isOverlap finds the two
            // ranges overlap. So a section with no range takes every area, and so does an area
            // with no range. The areas list must not be null.
            if (dto.getRange() == null || a.getAreaRange() == null || ExcelUtils.isOverlap(dto.getRange(), a.getAreaRange())) {
                JSONObject o = new JSONObject();
                o.put("id", a.getAreaRangeId());
                o.put("range", a.getAreaRange());
                o.put("bizmodel", a.getBizModelNum());
                in.add(o);
            }
        }
        // The areas key is always written, as an empty array when no area matches.
        p.put("areas", in);
        return p;
    }
}
