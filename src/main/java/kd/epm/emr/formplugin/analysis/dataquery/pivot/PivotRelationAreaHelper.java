/*
 * Builds pivot-table data for a relation query, following the same path as the multidimensional
 * helper with different column and text rules. Columns come from the result's select fields. A
 * field is a value column only when its model dimension is decimal. Non-value cells get
 * "code;text", where the text comes from a dimension member, an enum value name or a formatted
 * date, depending on the field's kind. Only a null result aborts. An empty row list still builds
 * and sends a model with no rows.
 */
package kd.epm.emr.formplugin.analysis.dataquery.pivot;

import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.epm.emr.business.analysis.DataQueryRelationHelper;
import kd.epm.emr.business.analysis.dto.AnalysisDataResult;
import kd.epm.emr.business.analysis.dto.AnalysisDataResultRow;
import kd.epm.emr.business.analysis.dto.RelationDataQueryParams;
import kd.epm.emr.business.analysis.pivot.PivotStyleHelper;
import kd.epm.emr.business.analysis.pivot.dto.ColsField;
import kd.epm.emr.business.analysis.pivot.dto.PivotModel;
import kd.epm.emr.common.util.TypeUtils;
import kd.epm.emr.formplugin.analysis.dataquery.EmrBIResultPlugin;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.EnumBean;
import kd.epm.epbs.common.model.bean.EnumValueBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.relation.RelationTypeEnum;
import kd.epm.epbs.common.model.cache.EpbsEnumCache;
import kd.epm.epbs.common.model.cache.EpbsEnumCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.OlapDateUtils;

public class PivotRelationAreaHelper {

	public static void refresh(EmrBIResultPlugin plugin, RelationDataQueryParams relationParams, boolean isInit) {
		// 数据集
		EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(relationParams.getQuery().getModelId());
		BizModelBean bizModel = epbsModelCache.getBizModelById(relationParams.getQuery().getBizModelId());

		// 透视表数据
		AnalysisDataResult rdResultSet = DataQueryRelationHelper.query(relationParams);
		// Only null stops here; a result with zero rows continues and sends an empty pivot model.
		if(rdResultSet == null) return;
		// 透视表维度
		List<String> fieldNumbers = rdResultSet.getSelectFields();
		List<ColsField> colsFields = getColsFields(bizModel, fieldNumbers);

		List<Map> data = new ArrayList<>(rdResultSet.getRows().size());
		for (int rowIndex = 0; rowIndex < rdResultSet.getRows().size(); rowIndex++) {
			AnalysisDataResultRow row = rdResultSet.getRows().get(rowIndex);
			Map<String, Object> rowMap = new LinkedHashMap<>(colsFields.size());
			for (ColsField colsField : colsFields) {
				Object valObj = row.getValue(colsField.getField());
				if (colsField.getValue()) {
					rowMap.put(colsField.getField(),TypeUtils.convertToDecimal(valObj));
				} else {
					if (valObj == null) {
						rowMap.put(colsField.getField(),";");
					} else {
						rowMap.put(colsField.getField(),valObj+";"+valObj);
						IBizModelDim bizModelDim = bizModel.getBizModelDim(colsField.getField());
						// Fields unknown to the model keep the "code;code" text set just above.
						if (bizModelDim == null ) {
							continue;
						}
						// A dimension-backed field takes priority. Only fields without a dimension
						// and with relation type `NOTHING` go on to the enum or datetime lookup.
						if (bizModelDim.getDimensionBean() != null) {
							rowMap.put(colsField.getField(),changeDisplayTextByDim(bizModelDim,valObj));
						} else if (bizModelDim.getRelationType() == RelationTypeEnum.NOTHING) {
							switch(bizModelDim.getDataType()) {
							case ENUMTP:
								rowMap.put(colsField.getField(),changeDisplayTextByEnum(bizModelDim,valObj));
								break;
							case DATETIME:
								rowMap.put(colsField.getField(),changeDisplayTextByDateTime(valObj));
								break;
							// Other data types keep the "code;code" text.
							default:
								break;

							}
						}
					}
				}

			}
			data.add(rowMap);
		}
		PivotModel pivotModel = new PivotModel(colsFields,data);
		JSONObject reuslt;
		if (isInit) {
			pivotModel.setId(relationParams.getQuery().getBizModelId().toString());
			PivotStyleHelper.setStyleData(pivotModel,relationParams.getQuery().getPivotStr());
			reuslt = PivotStyleHelper.pivotTreeclickScheme(pivotModel);
		} else {
			reuslt = PivotStyleHelper.pivotUpdate(pivotModel);
		}
		plugin.sendToVue(reuslt);
	}



	/**
	 * A field becomes a value column when its model dimension reports `isDecimal`. No money column
	 * is appended here, so amounts appear only if the query selected them.
	 */
	protected static List<ColsField> getColsFields(BizModelBean bizModel, List<String> fieldNumbers) {
		List<ColsField> colsFields = new ArrayList<>(fieldNumbers.size());

		for (String fieldNumber : fieldNumbers) {
			IBizModelDim bizModelDim = bizModel.getBizModelDim(fieldNumber);
			if (bizModelDim != null) {
				if(bizModelDim.isDecimal()) {
					colsFields.add(new ColsField(bizModelDim.getNumber(),bizModelDim.getNameString(),true));
				}else{
					colsFields.add(new ColsField(bizModelDim.getNumber(),bizModelDim.getNameString(),false));
				}
			} else {
				colsFields.add(new ColsField(fieldNumber,fieldNumber,false));
			}

		}
		return colsFields;

	}

	/**
	 * 动态维度在编码后面加上成员名称
	 */
	protected static String changeDisplayTextByDim(IBizModelDim bizModelDim, Object valObj) {
		// A null value gives ";", the same empty form `refresh` writes inline for null cells.
		String result = ";";
		if (valObj == null ) {
			return result;
		}
		// "code;code" is the fallback when no member matches the code.
		result = valObj + ";"+  valObj;
		MemberBean memberBean = bizModelDim.getMember( valObj.toString());
		if (memberBean != null) {
			result = valObj + ";"+ memberBean.getNameString();
		}
		return result;
	}


	/**
	 * 日期类型，在编码后面加上格式化的日期
	 */
	protected static String changeDisplayTextByDateTime(Object valObj) {
		// Unlike the other two converters, the default stays ";" rather than "code;code". A value
		// that `OlapDateUtils.getDate` cannot turn into a date therefore loses its code too.
		String result = ";";
		if (valObj == null) {
			return result;
		}
		try {
			Date date = OlapDateUtils.getDate(valObj);
			if (date != null) {
				// A new formatter is created per call because `SimpleDateFormat` is not
				// thread-safe. The text becomes the raw value, a semicolon, and the date as
				// year/month/day.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
				result = valObj + ";" + sdf.format(date);
			}
		}catch(Exception e){

		}
		return result;
	}


	/**
	 * 枚举类型，在编码后面加上枚举值名称
	 */
	protected static String changeDisplayTextByEnum(IBizModelDim bizModelDim, Object valObj) {
		String result = ";";
		if (valObj == null ) {
			return result;
		}
		result = valObj + ";"+  valObj;
		// The enum is looked up only when the dimension's enum id passes `LongUtil.isvalidLong`;
		// otherwise "code;code" is returned.
		if ( LongUtil.isvalidLong(bizModelDim.getEnumId())) {
			EpbsEnumCache enumCache = EpbsEnumCacheHelper.get( bizModelDim.getModeId(),bizModelDim.getEnumId());
			EnumBean enumBean = enumCache.getEnum();
			if (enumBean != null) {
				// Enum values are keyed by the string form of the cell value, so a numeric cell
				// matches its text key.
				EnumValueBean enumValueBean = enumBean.getEnumValueBeanMap().get(valObj.toString());
				if( enumValueBean != null){
					result = valObj + ";"+ enumValueBean.getNameString();
				}
			}
		}
		return result;
	}




	
}
