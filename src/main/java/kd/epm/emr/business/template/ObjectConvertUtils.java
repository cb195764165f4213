/*
 * Static helpers that build member objects from F7 selections and from member rows, derive a
 * parent number from a long number, and pass report-export requests on to ExportTaskHelper. They
 * keep no state, so they can be called in any order.
 */
package kd.epm.emr.business.template;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.emr.business.template.quote.QuoteTypeEnum;
import kd.epm.emr.common.spread.model.DimMember;
import kd.epm.emr.common.spread.model.IDimMember;
import kd.epm.emr.common.spread.model.IDimension;
import kd.epm.emr.common.template.EmrDefaultDimMember;
import kd.epm.epbs.common.model.IDimensionMember;
import kd.epm.epbs.formplugin.model.memberf7.bean.EpbsSelectedMember;

/** Turns members from F7 results and member rows into the member objects templates and sheets keep. */
public class ObjectConvertUtils {

    public static IDimensionMember selectedMem2DimMem(EpbsSelectedMember m) {
        // Copies the selection's id, name, number, scope, view and parent number into an
        // EmrDefaultDimMember.
        EmrDefaultDimMember member = new EmrDefaultDimMember(m.getId(), m.getName(), m.getNumber(), m.getScope(),
                m.getViewId(), m.getViewNumber(), m.getParentNumber());
        // A null or empty type falls back to QuoteTypeEnum.MEMBER's value, so the returned member
        // always carries a type.
        member.setType(m.getType() == null || m.getType().isEmpty() ? QuoteTypeEnum.MEMBER.getValue() : m.getType());
        return member;
    }

    /** A member row (id, number, name, view, longnumber) as a sheet member of the dimension. */
    public static IDimMember toDimMember(DynamicObject row, IDimension dim) {
        // view.number is read only when the row has that property, so rows queried without the
        // view give a member with a null view number instead of failing.
        String viewNumber = row.containsProperty("view.number") ? row.getString("view.number") : null;
        DimMember m = new DimMember(row.getString("name"), row.getString("number"), viewNumber, dim);
        m.setId(row.getLong("id"));
        // Without a longnumber property the parent number stays unset; with one, getParentNum
        // takes its second-to-last segment.
        if (row.containsProperty("longnumber")) {
            m.setParentNum(getParentNum(row.getString("longnumber")));
        }
        return m;
    }

    /** The batch export of report list rows (see ExportTaskHelper.toExportParam). */
    public static kd.epm.emr.business.report.export.ReportExportParamVO reportList2ReportExportParamVO(long modelId, Long schemeId,
            java.util.List<DynamicObject> rows, kd.epm.emr.common.model.cache.EmrModelCache cache) {
        return kd.epm.emr.business.report.export.helper.ExportTaskHelper.toExportParam(modelId, schemeId, rows);
    }

    public static kd.epm.emr.business.report.export.ExportContext createExportContext(long modelId, Long schemeId) {
        return kd.epm.emr.business.report.export.helper.ExportTaskHelper.createExportContext(modelId, schemeId);
    }

    /** The parent's number from a long number "A!B!C" (gives "B"), or null at the top. */
    public static String getParentNum(String longNumber) {
        if (longNumber == null) {
            return null;
        }
        // Splits on "!": "A!B!C" gives [A, B, C], and parts[length - 2] is "B". A single segment
        // "A" gives length 1 and so null, which marks a top-level member.
        String[] parts = longNumber.split("!");
        return parts.length < 2 ? null : parts[parts.length - 2];
    }
}
