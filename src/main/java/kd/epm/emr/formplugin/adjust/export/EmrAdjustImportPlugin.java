/*
 * Drives the dialog that imports adjustment entries from Excel for one model and business model,
 * whose ids come from the form's custom parameters. getExcelImportHandler builds the handler and
 * context that the base import plugin runs. The same context supplies the downloadable template
 * and the header of the error workbook. On success the dialog notifies its parent and closes
 * itself.
 */
package kd.epm.emr.formplugin.adjust.export;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Label;
import kd.bos.util.StringUtils;
import kd.epm.emr.business.adjust.export.AdjustEntryExportHelper;
import kd.epm.emr.business.adjust.export.AdjustEntryImportContext;
import kd.epm.emr.business.adjust.export.AdjustEntryImportHandler;
import kd.epm.emr.common.model.cache.EmrModelCache;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.epbs.business.model.impor.ExcelImportHandler;
import kd.epm.epbs.business.model.view.context.MemberOperEnum;
import kd.epm.epbs.business.model.view.valid.ValidResult;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.excelimport.POIUtils;
import kd.epm.epbs.common.fileImport.FileImportUtils;
import kd.epm.epbs.common.fileImport.entity.ImportEntity;
import kd.epm.epbs.common.util.DownFileUtil;
import kd.epm.epbs.formplugin.model.importplugin.BaseImportBasePlugin;

import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * 描述:
 * 调整分录导入
 *
 */
public class EmrAdjustImportPlugin extends BaseImportBasePlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Sets a default choice of 1 on the radio group when the form opens.
        this.getModel().setValue("radiogroupfield", 1);

        Label tiplabel = (Label) this.getView().getControl("tiplabel");
        tiplabel.setText(ResManager.loadKDString("注：请先下载模板后按格式要求导入数据。", "EmrAdjustImportPlugin_1",
                "epm-emr-formplugin", new Object[0]));

        // Disables the flex panel so its fields cannot be edited when the form opens.
        this.getView().setEnable(false, "flexpanelap");
    }

    @Override
    protected AdjustEntryImportHandler getExcelImportHandler() {
        // The cast unboxes the custom parameter, so the caller must pass both ids as numbers; a
        // missing value fails here.
        long modelId = (long) this.getFormCustomParam("modelId");
        long bizModelId = (long) this.getFormCustomParam("bizModelId");

        EmrModelCache emrModelCache = EmrModelCacheHelper.get(modelId);

        // The context combines the cached model, the business model id and the adjust field list,
        // and the handler uses it to check and map the imported rows.
        AdjustEntryImportContext context = new AdjustEntryImportContext(emrModelCache, bizModelId, AdjustEntryExportHelper.getAdjustFieldInfoList(modelId, bizModelId));
        // Imported rows are treated as new members (ADD), not as updates.
        context.setOperationType(MemberOperEnum.ADD);
        return new AdjustEntryImportHandler(context);
    }

    @Override
    protected void afterSuccess(ExcelImportHandler handle, ValidResult<String> valid) {
        // The message goes to the parent view because this dialog closes straight after.
        this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("导入成功。", "EmrAdjustImportPlugin_2", "epm-emr-formplugin", new Object[0]));
        this.getView().close();
    }

    protected void downImportTemplate() {
        // Builds a new handler only to reach its context; true is passed to getTemplateData when
        // the template data is requested.
        ImportEntity importEntity = ((AdjustEntryImportContext) this.getExcelImportHandler().getContext()).getTemplateData(true);
        FileImportUtils instance = FileImportUtils.getInstance(importEntity);

        long modelId = (long) this.getFormCustomParam("modelId");
        long bizModelId = (long) this.getFormCustomParam("bizModelId");

        SXSSFWorkbook workbook = AdjustEntryExportHelper.getAdjustTemplate(modelId, bizModelId, importEntity);

        // Saves the workbook under the template's name and returns a URL; an empty URL skips the
        // download below.
        String url = instance.saveFileAsUrl(workbook, importEntity.getTemplateName());

        if (StringUtils.isNotEmpty(url)) {
            // Grants download access to the URL for this model, the EMR app and the adjust list
            // form before the browser is asked to fetch it.
            DownFileUtil.authorizedDownLoadFileUrl(url, this.getModelId(), AppTypeEnum.EMR.getAppNum(),
                    "emr_adjust_list", "4730fc9f000003ae");
            POIUtils.downloadFile(this.getView(), url);
        }
    }

    @Override
    protected void beforeDownErrorFile(SXSSFWorkbook errorBook, ImportEntity importEntity) {
        super.beforeDownErrorFile(errorBook, importEntity);

        long modelId = (long) this.getFormCustomParam("modelId");
        long bizModelId = (long) this.getFormCustomParam("bizModelId");
        // Writes the same adjust header that the template gets onto the error workbook, so its
        // columns match the file the user imported.
        AdjustEntryExportHelper.setWorkBookHeader(modelId, bizModelId, importEntity, errorBook, true);
    }
}
