/*
 * Handles Excel import of mapping detail rows. getExcelImportHandler builds an import context in
 * ADD mode from the model, the source and target field id lists and the data model id taken from
 * the form parameters. After the handler runs, afterDo checks the overall result and every
 * workbook's result. Only if all pass does it send the parsed entry rows and the isAddAndUpdate
 * flag back to the parent form and close.
 */
package kd.epm.emr.formplugin.mapping;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.epm.emr.business.rules.mapping.context.EmrMappingDetailsImportContext;
import kd.epm.emr.business.rules.mapping.helper.EmrMappingDetailsExcelImportHandler;
import kd.epm.emr.business.rules.mapping.model.EmrMappingRelationEntryRowVo;
import kd.epm.epbs.business.model.impor.ExcelImportHandler;
import kd.epm.epbs.business.model.view.bean.vo.WorkBookData;
import kd.epm.epbs.business.model.view.context.MemberOperEnum;
import kd.epm.epbs.business.model.view.valid.ValidResult;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.model.importplugin.BaseImportBasePlugin;

public class EmrMappingImportBasePlugin extends BaseImportBasePlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    protected ExcelImportHandler getExcelImportHandler() {
        // The context starts with an empty row list; afterDo reads the parsed rows back through
        // the handler's context.
        final EmrMappingDetailsImportContext importContext = new EmrMappingDetailsImportContext(getModelId(),getOriginDimFields(),getTargetDimFields(),new ArrayList<>(16));
        importContext.setOperationType(MemberOperEnum.ADD);
        importContext.setBizModelId(this.getBizModelId());
        return new EmrMappingDetailsExcelImportHandler(importContext);
    }

    @Override
    protected void afterDo(ExcelImportHandler handle, List<WorkBookData> workBookDataList, ValidResult<String> valid) {
        super.afterDo(handle, workBookDataList, valid);
        // Folds the overall result with each workbook's result and stops at the first failure. Any
        // failure keeps the form open and returns nothing.
        boolean result = valid.isOk();
        for (WorkBookData workBookData : workBookDataList) {
            ValidResult<String> validResult = workBookData.getValidResult();
            result = result && validResult.isOk();
            if (!result) {
                break;
            }
        }
        if (result && handle instanceof EmrMappingDetailsExcelImportHandler) {
            EmrMappingDetailsExcelImportHandler emrMappingDetailsExcelImportHandler = (EmrMappingDetailsExcelImportHandler) handle;

            EmrMappingDetailsImportContext context = (EmrMappingDetailsImportContext) emrMappingDetailsExcelImportHandler.getContext();
            final List<EmrMappingRelationEntryRowVo> mappingEntryDataVOList = context.getMappingEntryRowDataVOList();
            // The same pair goes out both as a direct return to the parent and as the close return
            // data.
            Pair<Boolean,List<EmrMappingRelationEntryRowVo>>resultPair = Pair.onePair(isAddAndUpdate(),mappingEntryDataVOList);
            this.getView().returnDataToParent(resultPair);
            this.getView().setReturnData(resultPair);
            this.getView().close();
        }
    }

    /**
     * Does nothing; a successful import is handled in afterDo.
     */
    @Override
    protected void afterSuccess(ExcelImportHandler handle, ValidResult<String> valid) {
    }

    protected List<Long> getOriginDimFields(){
        return getDimFields("origin_dimfield");
    }

    protected List<Long> getTargetDimFields(){
        return getDimFields("target_dimfield");
    }

    protected List<Long> getDimFields(String key){
        // The parameter holds a JSON array of ids. A missing or empty string, or a parse that
        // yields null, gives an empty list, so callers never get null.
        final String fieldStr = (String)this.getView().getFormShowParameter().getCustomParam(key);
        if(StringUtils.isEmpty(fieldStr)){
            return new ArrayList<>(4);
        }
        List<Long> originDimFields = JSONUtils.parseArray(fieldStr, Long.class);
        return originDimFields == null ? new ArrayList<>(4) : originDimFields;
    }

    protected Long getBizModelId(){
        return LongUtil.toLong(getView().getFormShowParameter().getCustomParam("bizmodel"));
    }
}
