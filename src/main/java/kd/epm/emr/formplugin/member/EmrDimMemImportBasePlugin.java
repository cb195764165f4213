/*
 * Sets up member import from an Excel file: it builds an import handler around a save context that
 * holds the model cache, dimension and view, and it names the task class that runs the import.
 */
package kd.epm.emr.formplugin.member;

import kd.epm.emr.business.model.member.EmrMemberExcelImportHandler;
import kd.epm.emr.business.model.member.impor.EmrMemberExcelImportTask;
import kd.epm.emr.business.model.member.impor.EmrSaveMemberContext;
import kd.epm.epbs.business.model.view.context.MemberOperEnum;
import kd.epm.epbs.business.model.view.enums.MemberImportTypeEnum;
import kd.epm.epbs.business.model.view.handler.MemberExcelImportTask;
import kd.epm.epbs.formplugin.model.importplugin.DimMemImportBasePlugin;

public class EmrDimMemImportBasePlugin extends DimMemImportBasePlugin {

    @Override
    protected EmrMemberExcelImportHandler getExcelImportHandler() {
        EmrSaveMemberContext importContext = new EmrSaveMemberContext(getModelCache(), getDimensionId(),getViewId());
        // In add-new mode the import only adds members; in any other mode it may also update
        // members that already exist.
        importContext.setOperationType(isAddNew() ? MemberOperEnum.ADD : MemberOperEnum.ADD_AND_UPDATE);
        importContext.setMemberImportTypeEnum(MemberImportTypeEnum.FILE);
        return new  EmrMemberExcelImportHandler(importContext);
    }

    protected Class<? extends MemberExcelImportTask> getTaskClass() {
        return EmrMemberExcelImportTask.class;
    }
}
