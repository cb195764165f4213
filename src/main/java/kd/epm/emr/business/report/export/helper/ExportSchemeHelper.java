/*
 * Saves and reads export schemes. Each row holds a serialized ReportExportParamVO plus copied
 * columns (number, name, description, model, report scheme, access control) that lists can show
 * without deserializing. saveReportExportScheme writes both the columns and the serialized object.
 * exportScheme2ReportExportParam reads the object back and overlays the row's current id and
 * number, so a number edited on the row wins over the serialized one.
 */
package kd.epm.emr.business.report.export.helper;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.emr.business.report.export.ReportExportParamVO;
import kd.epm.epbs.common.util.ObjectSerialUtil;

/** Export schemes (emr_export_scheme): a saved batch export, its parameters kept serialized in paramvo. */
public class ExportSchemeHelper {
    public static final String ENTITY = "emr_export_scheme";

    /** Saves the parameters as a new scheme (isUpdate false) or over the given one; returns the scheme id. */
    public static Long saveReportExportScheme(ReportExportParamVO vo, Long schemeId, boolean isUpdate) {
        // Loads the existing row when updating or when a non-zero id is given. If nothing loads, a
        // new row is made, and only a new row gets a creator.
        DynamicObject row = isUpdate || (schemeId != null && schemeId != 0L) ? BusinessDataServiceHelper.loadSingle(schemeId, ENTITY) : null;
        if (row == null) {
            row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            row.set("creator", RequestContext.get().getCurrUserId());
        }
        if (isUpdate && row.getString("paramvo") != null) {
            // an update (the scheme's info page) changes number, name, access and description and keeps the export settings
            ReportExportParamVO saved = (ReportExportParamVO) ObjectSerialUtil.deSerializedBytes(row.getString("paramvo"));
            saved.getExportContext().setExportSchemeNum(vo.getExportContext().getExportSchemeNum());
            saved.setExportSchemeName(vo.getExportSchemeName());
            saved.setAccessControlEnum(vo.getAccessControlEnum());
            saved.setExportSchemeDesc(vo.getExportSchemeDesc());
            vo = saved;
        }
        // A null number, name or description leaves that column as it was; it is not cleared.
        if (vo.getExportContext().getExportSchemeNum() != null) {
            row.set("number", vo.getExportContext().getExportSchemeNum());
        }
        if (vo.getExportSchemeName() != null) {
            row.set("name", vo.getExportSchemeName().getLocaleValue());
        }
        if (vo.getExportSchemeDesc() != null) {
            row.set("description", vo.getExportSchemeDesc().getLocaleValue());
        }
        row.set("model", vo.getExportContext().getModelId());
        row.set("rptscheme", vo.getExportContext().getRptSchemeId());
        // Unlike name and description, accesscontrol is always written, so a null access setting
        // clears the column.
        row.set("accesscontrol", vo.getAccessControlEnum() == null ? null : vo.getAccessControlEnum().getCode());
        // Serialized after the update merge, so on update the stored export settings are written
        // back together with the new info fields.
        row.set("paramvo", ObjectSerialUtil.toByteSerialized(vo));
        SaveServiceHelper.save(new DynamicObject[] {row});
        // The id is read after the save call and returned to the caller.
        return row.getLong("id");
    }

    /** The parameters saved in the scheme (an empty set when it has none). */
    public static ReportExportParamVO exportScheme2ReportExportParam(Long schemeId) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle(schemeId, ENTITY);
        String s = row == null ? null : row.getString("paramvo");
        // A missing row, or one without paramvo, gives a fresh parameter set with the default
        // context. The id and number are then set only when the row exists.
        ReportExportParamVO vo = s == null ? new ReportExportParamVO() : (ReportExportParamVO) ObjectSerialUtil.deSerializedBytes(s);
        if (row != null) {
            vo.getExportContext().setExportSchemeId(row.getLong("id"));
            vo.getExportContext().setExportSchemeNum(row.getString("number"));
        }
        return vo;
    }

    public static void delScheme(Object pk) {
        // Deletes the scheme row whose id equals pk.
        DeleteServiceHelper.delete(ENTITY, new QFilter[] {new QFilter("id", "=", pk)});
    }
}
