/*
 * Supplies the Excel import handler for articulation checks: it reads the model, business model
 * and report scheme ids from the show parameters into an import context. The context gets ADD when
 * isAddNew is true, else ADD_AND_UPDATE.
 */
package kd.epm.emr.formplugin.rules.articulationcheck;

import kd.epm.emr.business.rules.articulationcheck.export.ArticulationCheckExcelImportHandler;
import kd.epm.emr.business.rules.articulationcheck.export.ArticulationCheckImportContext;
import kd.epm.epbs.business.model.impor.ExcelImportHandler;
import kd.epm.epbs.business.model.view.context.MemberOperEnum;
import kd.epm.epbs.formplugin.model.importplugin.BaseImportBasePlugin;

public class ArticulationCheckImportPlugin extends BaseImportBasePlugin {
    @Override
    protected ExcelImportHandler getExcelImportHandler() {
        // Each of these parameters is cast to a primitive long, so each must be present as a Long.
        long modelId = (long) this.getView().getFormShowParameter().getCustomParam("modelId");
        long businessId = (long) this.getView().getFormShowParameter().getCustomParam("businessmodel_id");
        long schemeId = (long) this.getView().getFormShowParameter().getCustomParam("rptscheme_id");
        ArticulationCheckImportContext importContext = new ArticulationCheckImportContext(modelId, businessId, schemeId);
        importContext.setOperationType(this.isAddNew() ? MemberOperEnum.ADD : MemberOperEnum.ADD_AND_UPDATE);
        return new ArticulationCheckExcelImportHandler(importContext);
    }
}
