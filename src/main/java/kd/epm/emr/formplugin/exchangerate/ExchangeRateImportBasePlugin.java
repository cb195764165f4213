/*
 * Sets up and runs the exchange-rate Excel import dialog. The domain id, filter map, rate scheme
 * id and scheme number are read from the custom parameters the dialog was opened with. They are
 * packed into an ExchangeRateImportContext, which drives an ExchangeRateExcelImportHandler. When
 * new data is created, the "new" control is hidden and the import type defaults to add-and-update.
 * After a successful import, an import log entry is written with the scheme number.
 */
package kd.epm.emr.formplugin.exchangerate;

import java.util.EventObject;
import java.util.Map;

import kd.epm.emr.business.exchangerate.ExchangeRateExcelImportHandler;
import kd.epm.emr.business.exchangerate.ExchangeRateImportContext;
import kd.epm.epbs.business.model.impor.ExcelImportHandler;
import kd.epm.epbs.business.model.view.context.MemberOperEnum;
import kd.epm.epbs.business.model.view.valid.ValidResult;
import kd.epm.epbs.common.bean.IOperationTypeInfo;
import kd.epm.epbs.common.enums.ImportEnum;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.util.OperationMsgUtil;
import kd.epm.epbs.formplugin.model.importplugin.BaseImportBasePlugin;

public class ExchangeRateImportBasePlugin extends BaseImportBasePlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        getView().setVisible(false, "new");
        // The radio group defaults to add-and-update, so existing rates are overwritten unless the
        // user picks another option.
        getModel().setValue("radiogroupfield", ImportEnum.IMPORTTYPE_ADDANDUPADTA.getIndex());
    }

    @Override
    protected ExcelImportHandler getExcelImportHandler() {
        ExchangeRateImportContext importContext = new ExchangeRateImportContext(this.getModelCache(), getDomainId(), getFilterMap(),getRateSchemeId());
        // The operation type is ADD only when isAddNew() is true; every other case falls back to
        // ADD_AND_UPDATE.
        importContext.setOperationType(isAddNew() ? MemberOperEnum.ADD : MemberOperEnum.ADD_AND_UPDATE);
        return  new ExchangeRateExcelImportHandler(importContext);
    }

    protected Long getDomainId() {
        return (Long) this.getView().getFormShowParameter().getCustomParam("domainId");
    }


    protected Map<String,Long> getFilterMap() {
        // The cast is unchecked, so the opener must pass a map from dimension key to member id
        // under "filterMap".
        return (Map<String,Long>) this.getView().getFormShowParameter().getCustomParam("filterMap");
    }

    protected Long getRateSchemeId() {
        return (Long) this.getView().getFormShowParameter().getCustomParam("rateSchemeId");
    }

    @Override
    protected void afterSuccess(ExcelImportHandler handle, ValidResult<String> valid) {
        super.afterSuccess(handle,valid);
        writeLog((IOperationTypeInfo) OperationTypeEnum.IMPORT, OperationMsgUtil.getImportSucWithNumber((String) this.getView().getFormShowParameter().getCustomParam("rateSchemeNumber")));
    }
}
