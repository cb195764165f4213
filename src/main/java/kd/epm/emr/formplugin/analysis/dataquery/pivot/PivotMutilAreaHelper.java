/*
 * Builds pivot-table data for a multidimensional query and passes it to the plugin. `refresh`
 * looks up the business model from the model cache and builds column definitions with
 * `getColsFields`. It then runs the query and turns each result row into an ordered map. Non-value
 * cells hold "code;text" and the amount cell holds a decimal. The resulting `PivotModel` goes
 * through `PivotStyleHelper`, and the JSON goes to `plugin.sendToVue`. A null or empty result
 * returns before anything is sent.
 */
package kd.epm.emr.formplugin.analysis.dataquery.pivot;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.epm.emr.business.analysis.DataQueryMutilHelper;
import kd.epm.emr.business.analysis.dto.AnalysisDataResult;
import kd.epm.emr.business.analysis.dto.AnalysisDataResultRow;
import kd.epm.emr.business.analysis.dto.OlapDataQueryParams;
import kd.epm.emr.business.analysis.pivot.PivotStyleHelper;
import kd.epm.emr.business.analysis.pivot.dto.ColsField;
import kd.epm.emr.business.analysis.pivot.dto.PivotModel;
import kd.epm.emr.common.util.TypeUtils;
import kd.epm.emr.formplugin.analysis.dataquery.EmrBIResultPlugin;
import kd.epm.epbs.business.olap.FacTabFieldDefEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

public class PivotMutilAreaHelper {

	/**
	 * When `isInit` is true, the model gets an id and style data and is built as a full scheme;
	 * otherwise only an update payload is built from the same rows.
	 */
	public static void refresh(EmrBIResultPlugin plugin, OlapDataQueryParams olapParams, boolean isInit) {
		// 数据集
		EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(olapParams.getQuery().getModelId());
		BizModelBean bizModel = epbsModelCache.getBizModelById(olapParams.getQuery().getBizModelId());

		// 透视表维度
		List<String> fieldNumbers = olapParams.getDimensionKey().stream().collect(Collectors.toList());
		// `getColsFields` appends the money column last, so every row map ends with the amount
		// after the dimension cells.
		List<ColsField> colsFields = getColsFields(bizModel, fieldNumbers);
		// 透视表数据
		AnalysisDataResult olapDataResult = DataQueryMutilHelper.query(olapParams);
		// A null result or zero rows stops here, so `sendToVue` is not called at all for this
		// refresh.
		if (olapDataResult == null || olapDataResult.getRows().size() == 0) {
			return;
		}


		List<Map> data = new ArrayList<>(olapDataResult.getRows().size());
		for (int rowIndex = 0; rowIndex < olapDataResult.getRows().size(); rowIndex++) {
			AnalysisDataResultRow row = olapDataResult.getRows().get(rowIndex);
			// A `LinkedHashMap` keeps keys in `colsFields` order, so cell order matches the column
			// definitions.
			Map<String, Object> rowMap = new LinkedHashMap<>(colsFields.size());
			for (ColsField colsField : colsFields) {
				Object valObj = row.getValue(colsField.getField());
				// Only value columns are converted to decimals; here that is just the appended
				// money column.
				if (colsField.getValue()) {
					rowMap.put(colsField.getField(),TypeUtils.convertToDecimal(valObj));
				} else {
					// A missing dimension value becomes ";", the "code;text" form with both halves
					// empty.
					if (valObj == null) {
						rowMap.put(colsField.getField(),";");
					} else {
						// The default text repeats the code, for example "A01;A01". It is kept
						// when the field is not a model dimension or no member matches.
						rowMap.put(colsField.getField(),valObj+";"+valObj);
						IBizModelDim bizModelDim = bizModel.getBizModelDim(colsField.getField());
						if (bizModelDim == null || bizModelDim.getDimensionBean() == null) {
							continue;
						}
						MemberBean memberBean = bizModelDim.getMember( valObj.toString());
						if (memberBean != null) {
							// With a member named Cash for code A01, the cell becomes "A01;Cash".
							rowMap.put(colsField.getField(),valObj + ";"+ memberBean.getNameString());
						}
						
						
					}
				}

			}
			data.add(rowMap);
		}
		PivotModel pivotModel = new PivotModel(colsFields,data);
		JSONObject reuslt;
		if (isInit) {
			pivotModel.setId(olapParams.getQuery().getBizModelId().toString());
			PivotStyleHelper.setStyleData(pivotModel,olapParams.getQuery().getPivotStr());
			reuslt = PivotStyleHelper.pivotTreeclickScheme(pivotModel);
		} else {
			reuslt = PivotStyleHelper.pivotUpdate(pivotModel);
		}
		plugin.sendToVue(reuslt);
	}

	/**
	 * Each requested field becomes a non-value column named after the model dimension if the model
	 * knows it, otherwise after the raw field number. Duplicates are kept, and one value column
	 * for the money field is added at the end.
	 */
	protected static List<ColsField> getColsFields(BizModelBean bizModel, List<String> fieldNumbers) {
		List<ColsField> colsFields = new ArrayList<>(fieldNumbers.size());

		for (String fieldNumber : fieldNumbers) {
			IBizModelDim bizModelDim = bizModel.getBizModelDim(fieldNumber);
			if (bizModelDim != null) {
				colsFields.add(new ColsField(bizModelDim.getNumber(),bizModelDim.getNameString(),false));
			} else {
				colsFields.add(new ColsField(fieldNumber,fieldNumber,false));
			}

		}
		// 添加默认金额列
		colsFields.add(new ColsField(FacTabFieldDefEnum.FIELD_MONEY.getField(),FacTabFieldDefEnum.FIELD_MONEY.getName(),true));
		
		return colsFields;

	}

	
}
