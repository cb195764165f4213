/*
 * Builds and edits serialized filter conditions for the analysis filter form. The public merge
 * method takes the hidden grid's full condition and drops every row on a relation field of the
 * business model, narrowed to the given relation ids when there are any. It then appends the
 * visible grid's rows and serializes the result into a FiltersResult. removeConditionByFieldId
 * deserializes a stored condition and strips the rows of one relation field, while
 * loadEnumFilterCondition renames enum fields of a condition in place using a mapping taken from
 * the model.
 */
package kd.epm.emr.formplugin.adanalytics.relation.filters;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.control.FilterGrid;
import kd.bos.util.StringUtils;
import kd.epm.emr.business.adanalytics.base.AdanalyticsModelHelper;
import kd.epm.emr.business.adanalytics.dto.FiltersResult;
import kd.epm.emr.business.adanalytics.dto.form.AdanalyticsFiltersFormInput;
import kd.epm.emr.business.filterGrid.FilterGridHelper;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;

public class FilterGridAreaHelper {

    /**
     * Fallback for when there are no relation fields: it serializes the visible grid's condition
     * alone and ignores the hidden grid.
     */
    private static FiltersResult getQFilterByFilterCondition(FilterGrid control) {
        FilterCondition fc = control.getFilterGridState().getFilterCondition();
        String ruleStr = FilterGridHelper.convertFilterConditionToString(fc);
        FiltersResult result = new FiltersResult(ruleStr);
        return result;
    }

    public static FiltersResult getQFilterByFilterCondition(FilterGrid control, FilterGrid hidecontrol,
            AdanalyticsFiltersFormInput formInput) {
        Long modelId = formInput.getModelId();
        Long bizModelId = formInput.getBizModelId();
        List<Long> relationIds = formInput.getRelationFieldIds();
        List<BizModelFieldBean> fieldBeans = AdanalyticsModelHelper.getRelationFileds(modelId, bizModelId);
        // A null or empty id list keeps all relation fields of the business model; otherwise the
        // list is narrowed to the given ids.
        if(relationIds != null && relationIds.size()>0){
            fieldBeans = AdanalyticsModelHelper.getRelationFileds(fieldBeans,relationIds);
        }
        if (fieldBeans == null || fieldBeans.size() == 0) {
            return getQFilterByFilterCondition(control);
        }
        // Null conditions are replaced by empty ones so that both can still be read and merged
        // below.
        FilterCondition currrentFc = control.getFilterGridState().getFilterCondition();
        if (currrentFc == null) {
            currrentFc = new FilterCondition();
        }
        FilterCondition allFc = hidecontrol.getFilterGridState().getFilterCondition();
        if (allFc == null) {
            allFc = new FilterCondition();
        }
        // 用当前界面的条件替换全部条件中参与字段的条件
        List<SimpleFilterRow> oldRows = new ArrayList<>(allFc.getFilterRow().size());
        // Example: hidden rows [A, X], where A is on a relation field, and visible rows [A2] give
        // [X, A2]. A row matching several field beans is collected more than once, which removeAll
        // tolerates.
        for (SimpleFilterRow row : allFc.getFilterRow()) {
            for (BizModelFieldBean fieldBean : fieldBeans) {
                if (FilterGridHelper.isRelationField(fieldBean.getNumber(), row.getFieldName())) {
                    oldRows.add(row);
                }
            }
        }
        if (oldRows.size() > 0) {
            allFc.getFilterRow().removeAll(oldRows);
        }
        // Visible rows are appended after the kept hidden rows, so they always come last in the
        // result.
        for (SimpleFilterRow simpleFilterRow : currrentFc.getFilterRow()) {
            allFc.addFilterRow(simpleFilterRow);
        }
        String ruleStr = FilterGridHelper.convertFilterConditionToString(allFc);
        FiltersResult result = new FiltersResult(ruleStr);
        return result;

    }

    /**
     * @return 去掉为relationFieldId的参与字段后的过滤条件
     */
    public static FiltersResult removeConditionByFieldId(FiltersResult filtersResult, Long modelId, Long bizModelId,
            Long relationFieldId) {
        // Each early return hands back the input unchanged, for instance when the model cache,
        // business model or relation field cannot be found.
        if (filtersResult == null || StringUtils.isEmpty(filtersResult.getCondition())) {
            return filtersResult;
        }

        EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(modelId);
        if (epbsModelCache == null) {
            return filtersResult;
        }
        BizModelBean bizModelById = epbsModelCache.getBizModelById(bizModelId);
        if (bizModelById == null) {
            return filtersResult;
        }
        BizModelFieldBean relationFieldBean = AdanalyticsModelHelper.getRelationFiled(modelId, bizModelId, relationFieldId);
        if (relationFieldBean == null) {
            return filtersResult;
        }
        FilterCondition allFc = FilterGridHelper.convertToFilterCondition(filtersResult.getCondition());
        if (allFc == null || allFc.getFilterRow() == null || allFc.getFilterRow().size() == 0) {
            return filtersResult;
        }
        // Only rows on this one relation field are removed; rows on other relation fields stay.
        List<SimpleFilterRow> oldRows = allFc.getFilterRow().stream().filter(m->{
            return FilterGridHelper.isRelationField(relationFieldBean.getNumber(), m.getFieldName());
        }).collect(Collectors.toList());
        if (oldRows.size() > 0) {
            allFc.getFilterRow().removeAll(oldRows);
        }
        // When no rows remain, the condition becomes an empty string rather than a serialized
        // empty condition.
        String ruleStr = "";
        if(allFc!=null &&!CollectionUtils.isEmpty(allFc.getFilterRow())){
            ruleStr = SerializationUtils.toJsonString(allFc);
        }
        FiltersResult result = new FiltersResult(ruleStr);
        return result;


    }
    
    /**
     * 将过滤条件中枚举型字段的名称替换为枚举映射中的名称
     */
    public static void loadEnumFilterCondition(FilterCondition fc,Long modelId,Long bizModelId) {
    	Map<String, String> enumBeanNumberMap = FilterGridHelper.getEnumMap(modelId,bizModelId);
    	// With no enum mapping, the condition is left as it is.
    	if(enumBeanNumberMap == null || enumBeanNumberMap.size() == 0) {
    		return;
    	}
    	
		if(fc != null && CollectionUtils.isNotEmpty(fc.getFilterRow())) {
			for(SimpleFilterRow row : fc.getFilterRow()) {
				// Field names are lower-cased with the English locale before lookup, and a null
				// name looks up the empty string; rows with no non-empty mapping keep their name.
				String fieldName = row.getFieldName() == null ? "" : row.getFieldName().toLowerCase(Locale.ENGLISH) ;
				String val = enumBeanNumberMap.get(fieldName);
				if(StringUtils.isNotEmpty(val)) {
					// The row is changed in place, so the caller's condition object itself carries
					// the new name.
					row.setFieldName(val);
				}
			}
			
		}
    }
   
    
}
