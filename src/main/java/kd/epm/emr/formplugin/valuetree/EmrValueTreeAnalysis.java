/*
 * Report form plugin for value tree analysis, exchanging data with a front-end control through
 * custom events in one direction and EmrValueTreeDynamicCtrlHelper.SendToVue in the other.
 * Choosing a solution in value_tree_solution clears the saved common filter and rebuilds the tree;
 * the front end requests dimension member pickers, filter condition editing and cache updates
 * through customEvent; and a report search loads the solution's tree data and pushes it back as a
 * preview. The common_filter_value field holds the filter list as JSON text and is shared by
 * customEvent, propertyChanged and getSolutionFilterProps.
 */
package kd.epm.emr.formplugin.valuetree;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.report.events.SearchEvent;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.filter.SearchListener;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.epm.emr.formplugin.valuetree.constants.Constants;
import kd.epm.emr.formplugin.valuetree.models.EmrPluginCallbackEvent;
import kd.epm.emr.formplugin.valuetree.models.SolutionFilterProps;
import kd.epm.emr.formplugin.valuetree.models.UiData;
import kd.epm.epbs.business.member.f7.NewF7Utils;
import kd.epm.epbs.common.member.f7.SelectedData;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.control.EpbsControlUtils;
import kd.epm.epbs.formplugin.model.memberf7.bean.MultiF7Result;

public class EmrValueTreeAnalysis extends AbstractReportFormPlugin implements BeforeF7SelectListener, BeforeFilterF7SelectListener, SearchListener {
    Log logger = LogFactory.getLog(EmrValueTreeAnalysis.class);
    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        // The solution field's F7 events come to this plugin, as do the filter grid's and report
        // filter's clicks and the report filter's search.
        EpbsControlUtils.addF7SelectListener(getView(),this, new String[]{"value_tree_solution"});
        FilterGrid filterGrid = getFilterGrid();
        filterGrid.addBeforeF7SelectListener(this);
        filterGrid.addItemClickListener(this);
        ReportFilter reportFilter = this.getControl("reportfilterap");
        reportFilter.addClickListener(this);
        reportFilter.addItemClickListener(this);
        reportFilter.addSearchListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        dataInit();
    }

    @Override
    public void customEvent(CustomEventArgs evt) {
        String key = evt.getEventName();
        String args = evt.getEventArgs();
        // The event arguments are JSON whose data member carries each event type's payload, itself
        // JSON text that is parsed again per type.
        JSONObject obj = JSONObject.parseObject(args);
        if(Constants.CallBackType.EVENT_DIM_F7.name().equals(key)){
            SolutionFilterProps props = JSONUtils.parse(obj.getString("data"), SolutionFilterProps.class);
            if(props == null){
                return;
            }

            List<SelectedData> selectedMembers = new ArrayList<>(1);
            // Only a list value is read as members: each entry's dimId, id and scope become a
            // SelectedData, e.g. {dimId:1,id:5,scope:0} gives SelectedData(1,5,0); any other
            // value, or an empty list, opens the picker with no preselection.
            if(props.getValue() instanceof ArrayList ){
                List<JSONObject> obs = JSONUtils.parseArray(JSONUtils.toString(props.getValue()),JSONObject.class);
                if(!CollectionUtils.isEmpty(obs)){
                    selectedMembers = obs.stream().map(v-> new SelectedData(v.getLong("dimId"),v.getLong("id"),v.getInteger("scope"))).collect(Collectors.toList());
                }
            }
            // The close callback id is DIM_ followed by the field number, which closedCallBack
            // recognises by its prefix.
            EmrValueTreeDynamicCtrlHelper.openF7(props.getFieldNumber(),selectedMembers,
                    IDUtils.toLong(props.getModelId()), IDUtils.toLong(props.getBizModelId()),
                    t->NewF7Utils.openF8(getView(), t, new CloseCallBack(this,"DIM_"+props.getFieldNumber())));
        }else if(Constants.CallBackType.EVENT_COMMON_FILTER.name().equals(key)){
            EmrValueTreeDynamicCtrlHelper.expressCondition(getView(),
                    JSONUtils.parse(obj.getString("data"),UiData.class),getSolutionFilterProps());
        }else if(Constants.CallBackType.EVENT_UPDATE_CACHE.name().equals(key)){
            // Stores the front end's filter JSON as given; getSolutionFilterProps parses it when
            // needed.
            this.getModel().setValue("common_filter_value",obj.getString("data"));
        }
    }


    protected void dataInit(){
        // A new page shows the prompt to choose a solution through the default control, and sends
        // DATA_NULL with no payload to customcontrolap1.
        SendToVue(new EmrPluginCallbackEvent<>(Constants.PropsDataType.DATA_EMPTY.name(),
                ResManager.loadKDString("请选择价值树方案","emr_value_tree01","epm-emr-formplugin")));
        SendToVue(new EmrPluginCallbackEvent(Constants.PropsDataType.DATA_NULL.name(),null),"customcontrolap1");
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        if (Strings.isNullOrEmpty(actionId)) {
            return;
        }
        if ("epdm_quotaedit_dmfilter".equals(actionId)){
            List returnData = (List) e.getReturnData();
        }
        else if(actionId.startsWith("DIM_")){
               // The whole actionId, DIM_ prefix included, is passed on with the picker result.
               EmrValueTreeDynamicCtrlHelper.F7Callback(this.getView(),(MultiF7Result) e.getReturnData(),actionId);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if("value_tree_solution".equals(name)){
            // The filter is emptied before the tree is rebuilt, so filter text saved for the
            // previous solution is not carried over to the new one.
            this.getModel().setValue("common_filter_value","");
            EmrValueTreeDynamicCtrlHelper.initTree((Long)this.getModel().getValue("value_tree_solution_id"),this.getView());
        }
    }

    @Override
    public void beforeF7Select(BeforeFilterF7SelectEvent beforeFilterF7SelectEvent) {

    }

    @Override
    public void search(SearchEvent searchEvent) {
        // The tree data is loaded from the solution id in the model, not from the report query
        // parameters.
        UiData data = EmrValueTreeDynamicCtrlHelper.getValueTreeData((Long)this.getModel().getValue("value_tree_solution_id"));
        List<SolutionFilterProps> filters = getSolutionFilterProps();
        EmrValueTreeDynamicCtrlHelper.search(data);
        SendToVue(new EmrPluginCallbackEvent<>(Constants.PropsDataType.DATA_PREVIEW.name(),data));
    }

    /**
     * 设置默认展开
     * @param queryParam
     */
    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        ReportFilter reportFilter = (ReportFilter)this.getView().getControl("reportfilterap");
        // Keeps the report filter panel expanded after each query.
        reportFilter.setCollapse(false);
        super.afterQuery(queryParam);
    }

    @Override
    public void afterSetModelValue(DynamicObject scheme){
        super.afterSetModelValue(scheme);
        // The tree is rebuilt only when a scheme object is applied; with null the current view is
        // left as it is.
        if(scheme != null){
            EmrValueTreeDynamicCtrlHelper.initTree((Long)this.getModel().getValue("value_tree_solution_id"),this.getView());
        }
    }

    @Override
    public boolean verifyQuery(ReportQueryParam param){

        return super.verifyQuery(param);
    }

    FilterGrid getFilterGrid(){
        return this.getView().getControl("filtergridap");
    }

    public List<SolutionFilterProps> getSolutionFilterProps(){
        try{
            // Any exception while reading or parsing the field is logged and replaced by an empty
            // list, so callers such as the common-filter event get no exception from here.
            String value = (String)this.getModel().getValue("common_filter_value");
            return JSONUtils.parseArray(value,SolutionFilterProps.class);
        }catch (Exception e){
            logger.error(e);
        }
        return new ArrayList<>(1);
    }

    <T> void SendToVue(EmrPluginCallbackEvent<T> data){
        // Sends to the helper's default control; the overload below names the target control by
        // key.
        EmrValueTreeDynamicCtrlHelper.SendToVue(this.getView(), data);
    }

    <T> void SendToVue(EmrPluginCallbackEvent<T> data, String key){
        EmrValueTreeDynamicCtrlHelper.SendToVue(this.getView(), data, key);
    }
}
