/*
 * Manages the filter-grid control "filtergridap" on the data-query page. registerListener makes
 * the plugin the grid's F7 and item-click listener, and the callback and F7 events are passed on
 * to FilterGridControlHelper under the same control key. init fills and shows the grid only when
 * both ids are valid and the business model is a relation or extended multi model; otherwise it
 * empties and hides the grid. getData serializes the current condition, or returns an empty string
 * when there are no rows.
 */
package kd.epm.emr.formplugin.analysis.dataquery.query;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.epm.emr.business.analysis.DataQueryHelper;
import kd.epm.emr.business.analysis.dto.fieldArea.AnalysisFieldItem;
import kd.epm.emr.business.filterGrid.FilterGridHelper;
import kd.epm.emr.formplugin.analysis.dataquery.EmrDataQueryAnalysisPlugin;
import kd.epm.emr.formplugin.filterGrid.FilterGridControlHelper;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.LongUtil;

public class FilterGridAreaHelper {

    protected static final String FILTER_AP = "filtergridap";

    public static void registerListener(EmrDataQueryAnalysisPlugin plugin){
        FilterGrid filterGrid = (FilterGrid) plugin.getView().getControl(FILTER_AP);
        filterGrid.addBeforeF7SelectListener(plugin);
        filterGrid.addItemClickListener(plugin);
    }

    public static void closedCallBack(EmrDataQueryAnalysisPlugin plugin, ClosedCallBackEvent closedCallBackEvent){
        FilterGridControlHelper.closedCallBack(plugin,closedCallBackEvent,FILTER_AP);
    }

    public static void beforeF7Select(EmrDataQueryAnalysisPlugin plugin, BeforeFilterF7SelectEvent beforeFilterF7SelectEvent,Long modelId, Long bizModelId){
        FilterGridControlHelper.beforeF7Select(plugin,modelId,bizModelId,beforeFilterF7SelectEvent);
    }

    public static void init(EmrDataQueryAnalysisPlugin plugin, Long modelId, Long bizModelId, String conditionStr,String qFilterStr) {
        // Both ids must pass LongUtil.isvalidLong; otherwise the grid is cleared and hidden.
        if(LongUtil.isvalidLong(modelId) && LongUtil.isvalidLong(bizModelId)){
            EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(modelId);
            BizModelBean bizModel = epbsModelCache.getBizModelById(bizModelId);
            if(!bizModel.isRelationModelOrExtMultiModel()){
                resetFilterGrid(plugin);
                return;
            }
            try{
                List<AnalysisFieldItem> analysisFieldItems = DataQueryHelper.getAnalysisFieldItems(modelId, bizModelId);
                // The lowercased numbers of the analysis fields are handed to
                // FilterGridControlHelper.init as the numbers not to contain.
                List<String> notContainNumbers =  analysisFieldItems.stream().map(x-> x.getFieldNumber().toLowerCase()).collect(Collectors.toList());
                FilterGrid filterGrid =(FilterGrid) plugin.getView().getControl(FILTER_AP);
                FilterGridControlHelper.init(plugin.getView(),filterGrid,conditionStr,modelId,bizModelId,notContainNumbers,null,qFilterStr);
                plugin.getView().setVisible(true, new String[]{FILTER_AP});
            }catch (KDBizException kbEx){
                plugin.getView().showErrorNotification(kbEx.getMessage());
            }

        }else{
            resetFilterGrid(plugin);
        }
    }

    protected static void resetFilterGrid(EmrDataQueryAnalysisPlugin plugin){
        FilterGrid control = (FilterGrid) plugin.getView().getControl(FILTER_AP);
        // An empty condition is set and the view refreshed before hiding, so old rows are not kept
        // on the page.
        control.SetValue(new FilterCondition());
        plugin.getView().updateView(FILTER_AP);
        plugin.getView().setVisible(false, new String[]{FILTER_AP});
    }

    public static String getData(EmrDataQueryAnalysisPlugin plugin){
        FilterGrid control = (FilterGrid) plugin.getControl(FILTER_AP);
        FilterCondition fc = control.getFilterGridState().getFilterCondition();
        // A null or empty row list returns "", so callers see an empty string when no filter is
        // set.
        if(fc.getFilterRow() != null && fc.getFilterRow().size() != 0) {
            String json = FilterGridHelper.convertFilterConditionToString(fc);
            return json;
        }
        return "";
    }

}
