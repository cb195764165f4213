/*
 * Runs the Excel import of share factor detail rows and returns the imported rows to the parent
 * form. getExcelImportHandler builds a ShareFactorDetailsImportContext from the model cache and
 * the form's custom parameters "fields", "type", "valuetype" and "bizmodel". After the base
 * import, afterDo checks the overall result and each workbook's result. Only when all of them pass
 * does it return the context's collected ShareFactorStaticEntryDataVO list and close the view.
 */
package kd.epm.emr.formplugin.sharefactor;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.util.StringUtils;
import kd.epm.emr.business.dataadjust.FieldInfo;
import kd.epm.emr.business.rules.sharerule.sharefactor.ShareFactorDetailsExcelImportHandler;
import kd.epm.emr.business.rules.sharerule.sharefactor.ShareFactorDetailsImportContext;
import kd.epm.emr.business.rules.sharerule.sharefactor.model.ShareFactorStaticEntryDataVO;
import kd.epm.epbs.business.model.impor.ExcelImportHandler;
import kd.epm.epbs.business.model.view.bean.vo.WorkBookData;
import kd.epm.epbs.business.model.view.context.MemberOperEnum;
import kd.epm.epbs.business.model.view.valid.ValidResult;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.formplugin.model.importplugin.BaseImportBasePlugin;

public class ShareFactorDetailsImportBasePlugin extends BaseImportBasePlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The "newandcover" control is hidden once the base setup has run.
        this.getView().setVisible(false, new String[]{"newandcover"});
    }

    @Override
    protected ExcelImportHandler getExcelImportHandler() {
        ShareFactorDetailsImportContext importContext = new ShareFactorDetailsImportContext(getModelCache(), getFields(),
                new ArrayList<>(16), getType(), getValueType());
        // Add-new mode maps to ADD; otherwise imported rows are added or updated.
        importContext.setOperationType(isAddNew() ? MemberOperEnum.ADD : MemberOperEnum.ADD_AND_UPDATE);
        importContext.setModelId(this.getModelId());
        importContext.setBizModelId(getBizModelId());
        return new ShareFactorDetailsExcelImportHandler(importContext);
    }

    @Override
    protected void afterDo(ExcelImportHandler handle, List<WorkBookData> workBookDataList, ValidResult<String> valid) {
        // 全部导入完成
        super.afterDo(handle, workBookDataList, valid);
        // Any failing workbook makes result false and keeps the dialog open. With no workbooks,
        // only the overall result counts.
        boolean result = valid.isOk();
        for (WorkBookData workBookData : workBookDataList) {
            ValidResult<String> validResult = workBookData.getValidResult();
            result = result && validResult.isOk();
        }
        // The cast to the share factor handler is guarded, so any other handler type skips
        // returning data.
        if (result && (handle instanceof ShareFactorDetailsExcelImportHandler)) {
            ShareFactorDetailsExcelImportHandler shareFactorDetailsExcelImportHandler = (ShareFactorDetailsExcelImportHandler) handle;
            ShareFactorDetailsImportContext context =
                    (ShareFactorDetailsImportContext) shareFactorDetailsExcelImportHandler.getContext();
            List<ShareFactorStaticEntryDataVO> factorEntryDataVOList = context.getFactorEntryDataVOList();
            this.getView().returnDataToParent(factorEntryDataVOList);
            this.getView().setReturnData(factorEntryDataVOList);
            this.getView().close();
        }
    }

    protected List<FieldInfo> getFields() {
        String fieldStr = (String) this.getView().getFormShowParameter().getCustomParam("fields");
        // A blank "fields" parameter gives an empty list; otherwise the parameter is parsed as a
        // JSON array of FieldInfo.
        if (StringUtils.isBlank(fieldStr)) {
            return new ArrayList<>();
        }
        return JSONUtils.parseArray(fieldStr, FieldInfo.class);
    }

    protected String getType() {
        // Cast directly, so the parameter must be a String or absent; the same holds for
        // "valuetype".
        return (String) this.getView().getFormShowParameter().getCustomParam("type");
    }

    protected Long getBizModelId() {
        Object bizModelId = this.getView().getFormShowParameter().getCustomParam("bizmodel");
        // A Long is used as is; any other value goes through LongUtil.toLong.
        if (bizModelId instanceof Long) {
            return (Long) bizModelId;
        }
        return LongUtil.toLong(bizModelId);
    }

    protected String getValueType() {
        return (String) this.getView().getFormShowParameter().getCustomParam("valuetype");
    }

}
