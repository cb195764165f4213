/*
 * Runs the adjustment-data import as a job that EmrAdjDataImportPlugin starts through its
 * real-time job builder. getExcelImportHandler rebuilds the import context from the job's custom
 * params: model, business model, scheme, scheme data range, fields, import type and
 * dimension-replace map. Before building the context it converts the replace map from ids to
 * numbers. After the import, customData copies the context's tip into the result data and reports
 * a usage metric when any rows were read.
 */
package kd.epm.emr.formplugin.dataadjust;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.epm.emr.business.dataadjust.AdjustDataImportContext;
import kd.epm.emr.business.dataadjust.AdjustDataImportHandler;
import kd.epm.emr.business.dataadjust.DataAdjustHelper;
import kd.epm.emr.business.dataadjust.helper.DataAdjustRangeHelper;
import kd.epm.emr.business.dataadjust.helper.DataAdjustSchemeHelper;
import kd.epm.emr.common.dataadjust.model.DataAdjRangeDetail;
import kd.epm.emr.common.dataadjust.model.DataInputAdjustScheme;
import kd.epm.emr.common.enums.BizMetricsEnum;
import kd.epm.emr.common.metrics.EmrBizMetricsServiceHelper;
import kd.epm.emr.common.metrics.MetricsLabelBuilder;
import kd.epm.emr.common.model.cache.EmrMemberCacheHelper;
import kd.epm.emr.common.model.cache.EmrModelCache;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.epbs.business.impor.ExcelImportTask;
import kd.epm.epbs.business.model.impor.ExcelImportHandler;
import kd.epm.epbs.business.model.view.context.MemberOperEnum;
import kd.epm.epbs.common.model.bean.BaseBean;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.ModelBean;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.LongUtil;

/**
 * 导入任务
 */
public class EmrAdjImportTask extends ExcelImportTask {

	protected ExcelImportHandler<?, ?> getExcelImportHandler(Map<String, Object> map) {
		long modelId = LongUtil.toLong(map.get("modelId"));
		long bizModelId = LongUtil.toLong(map.get("bizModelId"));
		long schemeId = LongUtil.toLong(map.get("schemeId"));
		EmrModelCache emrModelCache = EmrModelCacheHelper.get(modelId);
		BizModelBean bizModelBean = emrModelCache.getBizModelById(bizModelId);
		// The map is empty, never null, when no replacement was sent, so the context always
		// receives a map.
		Map<String, Set<String>> dimReplaceMap = new HashMap<>(16);
		Object dimReplaceMapStr = map.get(EmrAdjDataImportPlugin.DIM_REPLACE_MAP);
		if (dimReplaceMapStr != null) {
			@SuppressWarnings("unchecked")
			Map<String, List<Long>> dimIdMap = JSONUtils.parse(dimReplaceMapStr.toString(), Map.class);
			if (dimIdMap != null) {
				for (Map.Entry<String, List<Long>> kv : dimIdMap.entrySet()) {
					// id转编码
					IBizModelDim field = bizModelBean.getBizModelDim(LongUtil.toLong(kv.getKey()));
					// Dimensions that are not part of this business model are skipped.
					if (field == null) {
						continue;
					}
					// Member ids missing from the member cache are dropped, and repeated numbers
					// collapse into the set.
					dimReplaceMap.computeIfAbsent(field.getNumber(), k -> {
						return new HashSet<>(16);
					})
							.addAll(kv.getValue().stream().map(
									e -> EmrMemberCacheHelper.get(modelId, field.getDimensionId()).getMember(e))
									.filter(Objects::nonNull).map(BaseBean::getNumber).collect(Collectors.toSet()));

				}
			}
		}
		DataInputAdjustScheme scheme = DataAdjustSchemeHelper.getScheme(modelId, bizModelId, schemeId);
		Map<String, DataAdjRangeDetail> schemeDataRangeConfig = DataAdjustRangeHelper.getSchemeDataRange(modelId,
				bizModelId, schemeId);
		AdjustDataImportContext context = new AdjustDataImportContext(emrModelCache,
				bizModelBean, scheme, schemeDataRangeConfig,
				DataAdjustHelper.getFields(modelId, bizModelId), schemeId,
				map.get("adjImportType").toString(), dimReplaceMap);
		context.setOperationType(MemberOperEnum.ADD);
		return new AdjustDataImportHandler(context);
	}

	protected void customData(Map<String, Object> data, ExcelImportHandler<?, ?> excelImportHandler) {
		AdjustDataImportContext context = (AdjustDataImportContext) excelImportHandler.getContext();
		data.put("tip", context.getTip());
		// 有导入数据时上报导入指标
		if (context.getAllSizeCount() > 0) {
			EmrBizMetricsServiceHelper.bizMetrics(BizMetricsEnum.EMR_ADJ_INPUT_IMPORT,
					MetricsLabelBuilder.create().modelId(((ModelBean) context.getEmrModelCache().getModel()).getId())
							.bizModelId(context.getBizModel().getId()).addLabel("allSize", context.getAllSizeCount())
							.addLabel("importSize", context.getImportSizeCount()),
					System.currentTimeMillis() - context.getImportStartTime());
		}
	}

}
