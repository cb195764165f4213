/*
 * Runs the filter-condition editing form. On creation it fills two filter grids from the same
 * incoming condition: the visible grid is limited to the passed relation field ids and a hidden
 * grid is not. The model and business model ids are kept in the page cache so that later F7
 * selections in the grid can be handled with them. On save, FilterGridAreaHelper merges the two
 * grids, the result goes back to the parent view with the relation field ids, and the form closes.
 */
package kd.epm.emr.formplugin.adanalytics.relation;

import java.util.ArrayList;
import java.util.EventObject;

import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.epm.emr.business.adanalytics.dto.FiltersResult;
import kd.epm.emr.business.adanalytics.dto.form.AdanalyticsFiltersFormInput;
import kd.epm.emr.business.adanalytics.dto.form.AdanalyticsFiltersFormResult;
import kd.epm.emr.common.formview.FormHelper;
import kd.epm.emr.formplugin.AbstractEmrBaseFormPlugin;
import kd.epm.emr.formplugin.adanalytics.relation.filters.FilterGridAreaHelper;
import kd.epm.emr.formplugin.filterGrid.FilterGridControlHelper;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.util.IDUtils;

/**
 * 过滤条件编辑界面
 */
public class EmrAdanalyticsFiltersPlugin extends AbstractEmrBaseFormPlugin implements BeforeFilterF7SelectListener {

    protected static WatchLogger log = EpbsLogFactory.getWatchLogInstance(true, EmrAdanalyticsFiltersPlugin.class);

    protected static final String BTN_SAVE = "btnsave";
    protected static final String FILTERGRIDAP = "filtergridap";
    protected static final String FILTERGRIDHIDEAP = "filtergridhideap";
    protected static final String BIZ_MODEL = "bizmodel";

    public AdanalyticsFiltersFormInput getFormInputParam() {
        return FormHelper.getFormInputParam(getView(), AdanalyticsFiltersFormInput.class, true);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_SAVE);
        FilterGrid filterGrid = getFilterGrid();
        filterGrid.addItemClickListener(this);
        filterGrid.addBeforeF7SelectListener(this);

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        AdanalyticsFiltersFormInput formInput = getFormInputParam();
        // The ids are cached as strings so that beforeF7Select can read them in a later request; a
        // null id is concatenated as the text "null".
        this.getPageCache().put("model", formInput.getModelId() + "");
        this.getPageCache().put("bizmodel", formInput.getBizModelId() + "");
        // A missing FiltersResult gives an empty condition string, so both grids start from no
        // condition.
        String conditionStr = formInput.getFiltersResult() == null ? "" : formInput.getFiltersResult().getCondition();
        FilterGridControlHelper.init(this.getView(),getFilterGrid(),conditionStr,formInput.getModelId(),formInput.getBizModelId(),new ArrayList<>(1),formInput.getRelationFieldIds());
        // The hidden grid gets the same condition but null instead of the relation ids; save later
        // takes its non-relation rows from this grid.
        FilterGridControlHelper.init(this.getView(),getHideFilterGrid(),conditionStr,formInput.getModelId(),formInput.getBizModelId(),new ArrayList<>(1),null);

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (BTN_SAVE.equalsIgnoreCase(key)) {
            save();
        }
    }

    @Override
    public void beforeF7Select(BeforeFilterF7SelectEvent beforeFilterF7SelectEvent) {
        Long modelId = IDUtils.toLong(this.getPageCache().get("model"));
        Long bizModelId = IDUtils.toLong(this.getPageCache().get("bizmodel"));
        // If either cached id cannot be read, the event is left as it is and the helper is not
        // called.
        if(IDUtils.isNull(modelId) || IDUtils.isNull(bizModelId)){
            return;
        }
        FilterGridControlHelper.beforeF7Select(this,modelId,bizModelId,beforeFilterF7SelectEvent);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Only the visible grid's key is passed, so the hidden grid is not involved here.
        FilterGridControlHelper.closedCallBack(this,closedCallBackEvent,FILTERGRIDAP);
    }

    private FilterGrid getFilterGrid() {
        FilterGrid control = this.getView().getControl(FILTERGRIDAP);
        return control;
    }
    private FilterGrid getHideFilterGrid() {
        FilterGrid control = this.getView().getControl(FILTERGRIDHIDEAP);
        return control;
    }

    private void save() {
        try {
            AdanalyticsFiltersFormInput formInput = getFormInputParam();
            // Rows from the visible grid replace the relation-field rows of the hidden grid's full
            // condition.
            FiltersResult filtersResult = FilterGridAreaHelper.getQFilterByFilterCondition(getFilterGrid(),getHideFilterGrid(),formInput);
            this.getView().returnDataToParent(new AdanalyticsFiltersFormResult(filtersResult,formInput.getRelationFieldIds()));
            this.getView().close();
        }catch (KDBizException kdBizException){
            this.getView().showTipNotification(kdBizException.getMessage());
        }
    }
}
