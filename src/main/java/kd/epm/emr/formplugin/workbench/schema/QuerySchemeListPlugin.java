/*
 * Workbench list that shows the saved filter schemes of the data query form and the ad hoc
 * analysis form in one entry grid, and opens those forms. When new data is created, the model is
 * set from the catalog id passed in the custom parameters. refreshData then loads both scheme
 * lists, resolves each scheme's business model name from its JSON and replaces the grid rows.
 * Clicking a row's hyperlink opens the matching form with that scheme made its default. The label
 * and picture controls open the forms without a scheme; refresh reloads the grid and exit closes
 * the view.
 */
package kd.epm.emr.formplugin.workbench.schema;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.filter.FilterContainer;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.report.ReportShowParameter;
import kd.epm.emr.business.adanalytics.dto.form.AdanalyticParamsInput;
import kd.epm.emr.business.analysis.dto.DataQueryParamsInput;
import kd.epm.emr.business.workbench.category.WorkbenchCategoryHelper;
import kd.epm.emr.business.workbench.category.dto.WorkbenchCatelogDto;
import kd.epm.emr.common.formview.FilterSchemeHelper;
import kd.epm.emr.common.formview.FormHelper;
import kd.epm.emr.common.util.TypeUtils;
import kd.epm.emr.formplugin.AbstractEmrBaseListPlugin;
import kd.epm.emr.formplugin.workbench.schema.dto.SchemeInfo;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.OpenStyleUtil;
import kd.epm.epbs.common.util.StringUtils;

/**
 *
 * 工作台-查询方案列表
 */
public class QuerySchemeListPlugin extends AbstractEmrBaseListPlugin implements HyperLinkClickListener {

    //日志
    protected static WatchLogger log = EpbsLogFactory.getWatchLogInstance(true, QuerySchemeListPlugin.class);

    //按钮
    protected static final String BTN_REFRESH = "btn_refresh";
    protected static final String BTN_EXIT = "btn_exit";

    //其他元素
    protected static final String FILTERCONTAINERAP = "filtercontainerap";
    protected static final String MODEL = "model";
    protected static final String ENTRYENTITY = "entryentity";
    protected static final String PICDATAQUERY = "picdataquery";
    protected static final String LABDATAQUERY = "labdataquery";
    protected static final String PICLABANALYTICS = "piclabanalytics";
    protected static final String LABANALYTICS = "labanalytics";

    @Override
    public void initialize() {
        super.initialize();

        // The filter container is bound to the queryscheme form id.
        FilterContainer filtercontainerap = (FilterContainer) this.getControl(FILTERCONTAINERAP);
        filtercontainerap.setBillFormId("emr_workbench_queryscheme");

        EntryGrid entryGrid=(EntryGrid)this.getControl(ENTRYENTITY);
        // Hyperlinks in the entry grid go to hyperLinkClick, which opens the clicked row's scheme.
        entryGrid.addHyperClickListener(this::hyperLinkClick);


    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        WorkbenchCatelogDto workbenchCatelogDto = getWorkbenchCatelog();
        // When no catalog is found the model is set to 0 rather than left empty.
        if(workbenchCatelogDto == null)
        {
            //模型id设置为0
            getView().getModel().setValue(MODEL, 0L);
        }else {
            //根据从前台传过来的目录id找到对应的模型
            getView().getModel().setValue(MODEL, workbenchCatelogDto.getModelId());
        }

        // Fills the grid as soon as the form is created; refresh repeats the same load.
        refreshData();


    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        this.addClickListeners(new String[]{PICDATAQUERY, LABDATAQUERY, PICLABANALYTICS, LABANALYTICS});



    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control opSource = (Control)evt.getSource();
        String key = opSource.getKey();

        // Each label and its picture share one action, and the null scheme id opens the form
        // without changing its default scheme.
        switch (key) {
            case LABDATAQUERY: //数据查询
            case PICDATAQUERY:
                openDetailByDataQuery(null);
                break;
            case LABANALYTICS: //即席分析
            case PICLABANALYTICS:
                openDetailByAnalytics(null);
                break;


        }

    }

    @Override
    public void itemClick(ItemClickEvent evt) {


        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case BTN_REFRESH:
                refreshData();
                break;
            case BTN_EXIT:
                exitEx();
                break;
        }




    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent)
    {
        // A hyperlink click opens only the single row clicked.
        openDetail(new int[] {hyperLinkClickEvent.getRowIndex()});
    }


    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);


    }



    protected WorkbenchCatelogDto getWorkbenchCatelog() {

        // The catalog id arrives as the custom parameter workbenchCatelogId; it is passed to
        // WorkbenchCategoryHelper.getModel with false.
        Long catelogId = LongUtil.toLong(getView().getFormShowParameter().getCustomParam("workbenchCatelogId"));
        return WorkbenchCategoryHelper.getModel(catelogId, false);

    }


    protected boolean refreshData() {

        //数据查询的方案
        List<FilterScheme> dataQuerySchemes = FilterSchemeHelper.getSchemeList("emr_dataqueryanalytics");
        //分析的方案
        List<FilterScheme> analyticsSchemes = FilterSchemeHelper.getSchemeList("emr_adanalyticsquery");

        // Data query rows come first, then analysis rows. For example, 2 data query schemes and 3
        // analysis schemes give 5 rows, the first 2 labelled as data query.
        List<SchemeInfo> schemeInfos = new ArrayList<>(analyticsSchemes.size() + dataQuerySchemes.size());


        for(FilterScheme scheme:dataQuerySchemes)
        {
            SchemeInfo schemeInfo = new SchemeInfo();
            schemeInfo.setId(scheme.getId());
            schemeInfo.setSchemename(scheme.getSchemeName());
            schemeInfo.setBizmodel(getBizModelFromDataQurey(scheme));
            schemeInfo.setSource(ResManager.loadKDString("数据查询", "EMRWorkbenchHomePlugin_9", "epm-emr-formplugin", new Object[0]));
            schemeInfos.add(schemeInfo);
        }

        for(FilterScheme scheme:analyticsSchemes)
        {
            SchemeInfo schemeInfo = new SchemeInfo();
            schemeInfo.setId(scheme.getId());
            schemeInfo.setSchemename(scheme.getSchemeName());
            schemeInfo.setBizmodel(getBizModelFromAnalytics(scheme));
            schemeInfo.setSource(ResManager.loadKDString("即席分析", "EMRWorkbenchHomePlugin_10", "epm-emr-formplugin", new Object[0]));
            schemeInfos.add(schemeInfo);
        }

        addRows(schemeInfos);

        return true;
    }



    /**
     * Follows the scheme JSON to its custfilters string, parses that string again, then reads its
     * bizmodel object and model_id. Any missing step returns an empty name.
     */
    protected String getBizModelFromDataQurey(FilterScheme scheme)
    {
        String bizModelName = "";

        try {
            if(StringUtils.isEmpty(scheme.getScheme()))
            {
                return bizModelName;
            }
            JSONObject jsonObject = JSONObject.parseObject(scheme.getScheme());
            String custfilters = jsonObject.getString("custfilters");
            if(StringUtils.isEmpty(custfilters))
            {
                return bizModelName;
            }

            JSONObject custom = JSONObject.parseObject(custfilters);
            JSONObject bizmodelex = custom.getJSONObject("bizmodel");
            if(bizmodelex == null)
            {
                return bizModelName;
            }

            Long modelId = TypeUtils.convertToLong(custom.getString("model_id"));
            Long bizModelId = TypeUtils.convertToLong(bizmodelex.getString("id"));

            // Any exception thrown in this lookup chain is caught and logged below, so one bad
            // scheme leaves its name empty without stopping the refresh.
            bizModelName = EpbsModelCacheHelper.get(modelId).getBizModelById(bizModelId).getNameString();

        }catch(Exception ex)
        {
            log.error("getBizModelFromDataQurey fail", ex);
        }


        return bizModelName;
    }


    /**
     * Same path as the data query version, except the business model object is read from the key
     * bizmodelex.
     */
    protected String getBizModelFromAnalytics(FilterScheme scheme)
    {
        String bizModelName = "";

        try {
            if(StringUtils.isEmpty(scheme.getScheme()))
            {
                return bizModelName;
            }
            JSONObject jsonObject = JSONObject.parseObject(scheme.getScheme());
            String custfilters = jsonObject.getString("custfilters");
            if(StringUtils.isEmpty(custfilters))
            {
                return bizModelName;
            }

            JSONObject custom = JSONObject.parseObject(custfilters);
            JSONObject bizmodelex = custom.getJSONObject("bizmodelex");
            if(bizmodelex == null)
            {
                return bizModelName;
            }

            Long modelId = TypeUtils.convertToLong(custom.getString("model_id"));
            Long bizModelId = TypeUtils.convertToLong(bizmodelex.getString("id"));

            bizModelName = EpbsModelCacheHelper.get(modelId).getBizModelById(bizModelId).getNameString();

        }catch(Exception ex) {
            log.error("getBizModelFromAnalytics fail", ex);
        }


        return bizModelName;
    }


    protected void addRows(List<SchemeInfo> schemeInfos)
    {
        final AbstractFormDataModel iModel = (AbstractFormDataModel)this.getView().getModel();
        // Updates run between beginInit and endInit, and the old rows are deleted first, so each
        // refresh replaces the grid instead of appending to it.
        iModel.beginInit();
        iModel.deleteEntryData(ENTRYENTITY);
        TableValueSetter vs = new TableValueSetter(new String[0]);
        vs.addField("schemeid", new Object[0]);
        vs.addField("schemename", new Object[0]);
        vs.addField("bizmodel", new Object[0]);
        vs.addField("source", new Object[0]);

        for(SchemeInfo schemeInfo:schemeInfos)
        {
            // Values must follow the order the fields were added: id, name, business model,
            // source.
            vs.addRow(new Object[]{schemeInfo.getId(),schemeInfo.getSchemename(),schemeInfo.getBizmodel(),schemeInfo.getSource()});

        }

        iModel.batchCreateNewEntryRow(ENTRYENTITY, vs);
        iModel.endInit();
        // The view is updated so the rebuilt grid is pushed to the page.
        this.getView().updateView(ENTRYENTITY);
    }


    protected boolean exitEx()
    {
        this.getView().close();
        return true;
    }


    /**
     * Opens each of the rows. A row's id is matched without regard to case against both scheme
     * lists, and an id found in both opens both forms. Returns false when there is no row.
     */
    protected boolean openDetail(int[] selectRows)
    {
        if(selectRows == null ||selectRows.length == 0)
        {
            return false;
        }

        // Ids are read from all the given rows before any form is opened.
        List<String> schemeIds = new ArrayList<>(1);

        for(int rIndex:selectRows)
        {
            String schemeId = FormHelper.getFormControlValueStr(getModel().getValue("schemeid", rIndex));
            schemeIds.add(schemeId);
        }

        //数据查询的方案
        List<FilterScheme> dataQuerySchemes = FilterSchemeHelper.getSchemeList("emr_dataqueryanalytics");
        //分析的方案
        List<FilterScheme> analyticsSchemes = FilterSchemeHelper.getSchemeList("emr_adanalyticsquery");

        for(String schemeId:schemeIds)
        {
            // Ids are compared ignoring case, and an id is checked against both lists
            // independently.
            FilterScheme dataQuery = dataQuerySchemes.stream().filter(m -> schemeId.equalsIgnoreCase(m.getId())).findFirst().orElse(null);
            if(dataQuery != null)
            {
                openDetailByDataQuery(schemeId);
            }

            FilterScheme analytics = analyticsSchemes.stream().filter(m -> schemeId.equalsIgnoreCase(m.getId())).findFirst().orElse(null);
            if(analytics != null)
            {
                openDetailByAnalytics(schemeId);
            }

        }


        return true;
    }



    protected boolean openDetailByDataQuery(String schemeId)
    {
        ReportShowParameter showParameter = new ReportShowParameter();
        showParameter.setFormId("emr_dataqueryanalytics");
        // The open style is set through OpenStyleUtil, and the parent page is this view.
        OpenStyleUtil.setRightOpenStyle4MainNewTabPage(showParameter, getView(), this.getBizAppId());
        showParameter.setParentPageId(this.getView().getPageId());
        // With a scheme id, that scheme becomes the data query form's default before the form is
        // shown. The custom parameter carries the new id and the previous default's id, which is
        // null when there was none.
        if(!StringUtils.isEmpty(schemeId))
        {
            //设置要加载的方案
            FilterScheme oldDefault = FilterSchemeHelper.getDefaultScheme("emr_dataqueryanalytics");
            FilterSchemeHelper.setDefaultScheme("emr_dataqueryanalytics",schemeId);
            FormHelper.createCustomParam(showParameter, new DataQueryParamsInput(schemeId,oldDefault == null?null:oldDefault.getId()));

        }

        getView().showForm(showParameter);
        return true;
    }

    protected boolean openDetailByAnalytics(String schemeId)
    {
        ReportShowParameter showParameter = new ReportShowParameter();
        showParameter.setFormId("emr_adanalyticsquery");
        // The open style and parent page are set the same way as for data query.
        OpenStyleUtil.setRightOpenStyle4MainNewTabPage(showParameter, getView(), this.getBizAppId());
        showParameter.setParentPageId(this.getView().getPageId());

        // With a scheme id, that scheme becomes the analysis form's default, and the previous
        // default's id (or null) is passed in the custom parameter.
        if(!StringUtils.isEmpty(schemeId))
        {
            //设置要加载的方案
            FilterScheme oldDefault = FilterSchemeHelper.getDefaultScheme("emr_adanalyticsquery");
            FilterSchemeHelper.setDefaultScheme("emr_adanalyticsquery",schemeId);
            FormHelper.createCustomParam(showParameter, new AdanalyticParamsInput(schemeId,oldDefault == null?null:oldDefault.getId()));
        }

        getView().showForm(showParameter);
        return true;

    }




}
