/*
 * Handles row-by-row import of adjustment data for a parent form. It builds an AdjImportHandler
 * whose context holds the model cache, business model, fields, the scheme's data range config and
 * a row limit. On success it does not notify the user; it hands the rows the handler parsed to the
 * parent view and closes.
 */
package kd.epm.emr.formplugin.dataadjust;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.epm.emr.business.dataadjust.AdjImportContext;
import kd.epm.emr.business.dataadjust.AdjImportHandler;
import kd.epm.emr.business.dataadjust.DataAdjustHelper;
import kd.epm.emr.business.dataadjust.helper.DataAdjustRangeHelper;
import kd.epm.emr.common.dataadjust.model.DataAdjRangeDetail;
import kd.epm.emr.common.model.cache.EmrModelCache;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.epbs.business.model.impor.ExcelImportHandler;
import kd.epm.epbs.business.model.view.context.MemberOperEnum;
import kd.epm.epbs.business.model.view.valid.ValidResult;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.formplugin.model.importplugin.BaseImportBasePlugin;

/**
 * 逐行数据补录导入插件
 */
public class EmrAdjRowImportPlugin extends BaseImportBasePlugin {

	/**
	 * 导入上限
	 */
	public static final int IMPORT_LIMIT = 10000;

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// The panel is hidden, so this form offers no options besides the file.
		getModel().setValue("radiogroupfield", 1);
		getView().setVisible(false, "flexpanelap");

	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	protected ExcelImportHandler getExcelImportHandler() {
		long modelId = (Long) getFormCustomParam("modelId");
		long bizModelId = (Long) this.getFormCustomParam("bizModelId");
		EmrModelCache emrModelCache = EmrModelCacheHelper.get(modelId);
		// The scheme id is converted through IDUtils rather than cast, so the parameter may arrive
		// in a form other than Long.
		Long schemeId = IDUtils.toLong(getFormCustomParam("schemeId"));
		Map<String, DataAdjRangeDetail> schemeDataRangeConfig = DataAdjustRangeHelper.getSchemeDataRange(modelId,
				bizModelId, schemeId);
		AdjImportContext context = new AdjImportContext(emrModelCache, emrModelCache.getBizModelById(bizModelId),
				DataAdjustHelper.getFields(modelId, bizModelId), schemeDataRangeConfig, IMPORT_LIMIT, schemeId);
		context.setOperationType(MemberOperEnum.ADD);
		return new AdjImportHandler(context);
	}

	@Override
	protected void afterSuccess(ExcelImportHandler handle, ValidResult<String> valid) {
		// The parsed rows go back to the parent as a list of maps, and the parent decides what to
		// do with them.
		List<Map<String, Object>> excelDataList = handle.getContext().getExcelDataList();
		this.getView().returnDataToParent(excelDataList);
		// 导入成功，后续操作
		this.getView().close();
	}

}
