/*
 * Workbench report query list showing the templates allowed by the catalog passed in the
 * "workbenchCatelogId" custom parameter. afterCreateNewData sets the model field from that
 * catalog, or to 0 without one, and then refreshes the bill list. The bill list's set-filter
 * listener is this plugin's setFilter, which restricts rows to the ids from getRealTempalteIds and
 * to the catalog's model. Without a catalog, or with no allowed ids, the list is empty. The number
 * link or a row double-click opens the selected reports.
 */
package kd.epm.emr.formplugin.workbench.report;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.filter.FilterContainer;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.report.helper.OpenReportEditHelper;
import kd.epm.emr.business.workbench.category.WorkbenchCategoryHelper;
import kd.epm.emr.business.workbench.category.base.WorkbenchCatalogTypeEnum;
import kd.epm.emr.business.workbench.category.dto.WorkbenchCatelogDto;
import kd.epm.emr.business.workbench.page.WorkbenchPageHelper;
import kd.epm.emr.formplugin.AbstractEmrBaseListPlugin;
import kd.epm.epbs.common.util.LongUtil;

/**
 * 工作台-报表查询
 */
public class EmrWorkbenchReportQueryListPlugin extends AbstractEmrBaseListPlugin implements HyperLinkClickListener {
    protected static final String BTN_REFRESH="btn_refresh";
    protected static final String BTN_EXIT="btn_exit";
    protected static final String FILTERCONTAINERAP="filtercontainerap";

    protected static final String MODEL="model";

    @Override
    public void initialize() {
        super.initialize();

        // The filter container is bound to the emr_workbench_reportquery bill form so its filter
        // fields come from that form.
        FilterContainer filterContainer=this.getControl(FILTERCONTAINERAP);
        filterContainer.setBillFormId("emr_workbench_reportquery");

        BillList billList=this.getControl("billlistap");
        // setFilter is registered explicitly on "billlistap", so every refresh of that list passes
        // through it.
        billList.addSetFilterListener(this::setFilter);
        billList.addHyperClickListener(this);
        billList.addListRowDoubleClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        WorkbenchCatelogDto workbenchCatelogDto = getWorkbenchCatelog();
        if(workbenchCatelogDto == null){
            // With no catalog the model is set to 0, and setFilter then adds its always-false
            // condition.
            this.getView().getModel().setValue(MODEL,Long.valueOf(0));
        }else{
            this.getView().getModel().setValue(MODEL,workbenchCatelogDto.getModelId());
        }
        // The refresh runs after the model value is set, so the first load is filtered under the
        // new model.
        refreshData();
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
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
            default:
                break;
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String fieldName = hyperLinkClickEvent.getFieldName();
        if ("number".equals(fieldName)) {
            openReport();
        }
    }


    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        super.listRowDoubleClick(evt);
        evt.setCancel(true);
        openReport();
    }

    /**
     * 设置列表过滤条件
     * @param e 设置监听事件参数
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        // The parent's filters are added first; this method only adds more conditions.
        super.setFilter(e);

        List<Long> templateIds = getRealTempalteIds();
        if(templateIds != null && templateIds.size() > 0){
            QFilter qFilter = new QFilter("id","in",templateIds);
            WorkbenchCatelogDto workbenchCatelogDto = getWorkbenchCatelog();
            if(workbenchCatelogDto!=null)
            {
                // The catalog's model is added on top of the id list, so ids from another model
                // cannot match.
                qFilter.and(new QFilter(MODEL,"=",workbenchCatelogDto.getModelId()));
            }
            e.getQFilters().add(qFilter);
        }
        else {
            //模板ID为空，如查询条件不能为空，则查询结果为空
            e.getQFilters().add(new QFilter("1","=",0));

        }
    }

    protected WorkbenchCatelogDto getWorkbenchCatelog(){
        //如果是从目录列表进来的就带入业务模型限定
        Long catelogId = LongUtil.toLong(this.getView().getFormShowParameter().getCustomParam("workbenchCatelogId"));
        return WorkbenchCategoryHelper.getModel(catelogId,false);
    }

    /**
     * Splits the catalog's report-query relations by type into directly chosen template ids and
     * catalog ids. Configured catalogs are expanded by WorkbenchPageHelper; an empty expansion
     * returns the empty list at once, before any direct ids are added. When neither kind is
     * configured, all catalogs of the model are used. Templates of the model in those catalogs are
     * queried, and the direct ids are then appended. Example: relations template 11 and catalog 5,
     * with catalog 5 expanding to [5, 6] and templates 21 and 22 in them, give [21, 22, 11].
     */
    protected List<Long> getRealTempalteIds() {
        List<Long> templateIds = new ArrayList<>();
        WorkbenchCatelogDto workbenchCatelogDto = getWorkbenchCatelog();
        if(workbenchCatelogDto == null){
            return templateIds;
        }

        Long modelId = workbenchCatelogDto.getModelId();

        List<Long> wbTemplateIds = new ArrayList<>(1000);
        List<Long> wbSaveTemplateIds = workbenchCatelogDto.getReportQueryRelationList().stream().filter(m->WorkbenchCatalogTypeEnum.ReportQueryTemplate.getType().equals(m.getType())).map(m->m.getId()).collect(Collectors.toList());
        List<Long> wbCatelogIds = workbenchCatelogDto.getReportQueryRelationList().stream().filter(m->WorkbenchCatalogTypeEnum.ReportQueryTemplateCate.getType().equals(m.getType())).map(m->m.getId()).collect(Collectors.toList());

        if(wbCatelogIds.size() > 0){
            wbCatelogIds = WorkbenchPageHelper.getReportTemplateCateIds(modelId,wbCatelogIds);
            if(wbCatelogIds == null || wbCatelogIds.size() == 0) {
                return templateIds;
            }
        }
        else if(wbSaveTemplateIds.size() == 0){
            //未配置任何模板或者目录，则全部
            wbCatelogIds = WorkbenchPageHelper.getALLReportTemplateCateIds(modelId);
        }

        QFilter filters = new QFilter(MODEL, "=", modelId);
        filters.and(new QFilter("templatecatalog.id","in",wbCatelogIds));
        DynamicObjectCollection list = QueryServiceHelper.query("emr_templateentity","id",filters.toArray());

        // The result is not deduplicated; a direct template that also sits in a chosen catalog
        // appears twice, which the "in" filter tolerates.
        wbTemplateIds = list.stream().map(m->m.getLong("id")).collect(Collectors.toList());
        if(wbSaveTemplateIds.size() > 0){
            wbTemplateIds.addAll(wbSaveTemplateIds);
        }
        return wbTemplateIds;
    }


    protected boolean refreshData() {
        BillList billList=this.getControl("billlistap");
        // The selection is cleared before reloading, so rows picked before the refresh are not
        // passed to openReport.
        billList.clearSelection();
        billList.refresh();
        return true;
    }

    protected boolean exitEx() {
        getView().close();
        return true;
    }

    protected boolean openReport() {
        List<Long> ids = getBillList().getSelectedRows().stream().map(x -> {
            return (Long) x.getPrimaryKeyValue();
        }).collect(Collectors.toList());
        WorkbenchCatelogDto workbenchCatelogDto = getWorkbenchCatelog();
        // Without a catalog the report opens under model 0.
        Long modelId = 0L;
        if(workbenchCatelogDto != null){
            modelId = workbenchCatelogDto.getModelId();
        }

        OpenReportEditHelper.openReportFromTemplateListPage(modelId, this.getView(), ids, ResManager.loadKDString("报告查询", "EmrWorkbenchReportQueryListPlugin_0", "epm-emr-formplugin", new Object[0]), this.getBillList().getFocusRowPkId());
        return true;
    }

}
