/*
 * Manages the report-query entry grid on the catalog edit form. A toolbar item opens a modal
 * template picker, and the picker's close callback turns the chosen entries into relation rows.
 * Chosen template categories become rows directly with an empty catalog name, while chosen
 * templates are looked up in one query to fetch their catalog name. addRows appends only rows
 * whose id is not already in the grid, and getReportRelation reads the grid back into relation
 * objects. The toolbar listener must be registered, and itemClick and closedCallBack must be
 * forwarded here by the plugin, for this flow to run.
 */
package kd.epm.emr.formplugin.workbench.catalog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.workbench.category.base.WorkbenchCatalogTypeEnum;
import kd.epm.emr.business.workbench.category.dto.WorkbenchCatelogFormInput;
import kd.epm.emr.business.workbench.category.dto.WorkbenchCatelogReportRelation;
import kd.epm.emr.formplugin.workbench.EMRWorkbenchCatalogEditPlugin;
import kd.epm.epbs.business.permission.bean.PermMemberF7SelectVO;

/**
 * @Description 目录维护界面 查询关联多维查询模版处理
 **/
public class CatelogEditReportQueryAreaHelper {
	
	/**
	 * Key of the entry grid that addRows writes and getReportRelation reads.
	 */
	protected final static String REPORTQUERYENTRYENTITY = "reportqueryentryentity";
	protected final static String REPORTQUERYTOOL = "reportquerytool";
	/**
	 * Toolbar item key that opens the template picker.
	 */
	protected final static String ADREPORTQUERYSELECT = "adreportqueryselect";
	/**
	 * Action id set on the picker's close callback in templateSelect and matched in
	 * closedCallBack; both must use the same value or the returned selection is ignored.
	 */
	protected final static String REPORTQUERY_TEMPLATE = "reportquery_template";
	
    /**
     * Listens to the whole toolbar; itemClick then picks out the select button key, compared
     * case-insensitively.
     */
    public static void registerListener(EMRWorkbenchCatalogEditPlugin plugin) {
    	plugin.addItemClickListeners(REPORTQUERYTOOL);
    }
    
    public static void itemClick(EMRWorkbenchCatalogEditPlugin plugin,String key) {
    	if (ADREPORTQUERYSELECT.equalsIgnoreCase(key)) {
    		templateSelect(plugin);
    	}
    }

    public static void beforeF7Select(EMRWorkbenchCatalogEditPlugin plugin, BeforeF7SelectEvent evt){
        
    }

    /**
     * Acts only on the REPORTQUERY_TEMPLATE action, and returns with no change when the picker
     * gives back null or an empty list.
     */
    public static void closedCallBack(EMRWorkbenchCatalogEditPlugin plugin, ClosedCallBackEvent evt){
        String actionId = evt.getActionId();
        if (REPORTQUERY_TEMPLATE.equalsIgnoreCase(actionId)) {
        	if (evt.getReturnData() == null) {
        		return;
        	}
        	// The unchecked cast assumes the picker returns a list of PermMemberF7SelectVO; a
        	// different element type would fail only when an element is read.
        	@SuppressWarnings("unchecked")
			List<PermMemberF7SelectVO> selectVOList = (List<PermMemberF7SelectVO>)evt.getReturnData();
			if (selectVOList == null || selectVOList.size() == 0) {
				return;
			}
			List<WorkbenchCatelogReportRelation> relationList = new ArrayList<>(selectVOList.size());
			// 需要区分选中的是 模版分类和模版
			
			// 模版分类
			List<PermMemberF7SelectVO> cateList = selectVOList.stream().filter(m -> "emr_templatecatalog".equalsIgnoreCase(m.getEntityNumber())).collect(Collectors.toList());
			// Entries whose entity number is emr_templatecatalog are categories; entries matching
			// neither entity number are dropped.
			for (PermMemberF7SelectVO vo : cateList) {
				WorkbenchCatelogReportRelation relation = new WorkbenchCatelogReportRelation();
				relation.setId(vo.getDataId());
				relation.setNumber(vo.getNumber());
				relation.setName(vo.getName());
				relation.setType(WorkbenchCatalogTypeEnum.ReportQueryTemplateCate.getType());
				relation.setTypeName(WorkbenchCatalogTypeEnum.ReportQueryTemplateCate.getName());
				
				relation.setCatelogName("");		// 模板分类本身没有目录，目录名称置为""
				relationList.add(relation);
			}
			
			// 模版
			List<PermMemberF7SelectVO> tempalteList = selectVOList.stream().filter(m -> "emr_templateentity".equalsIgnoreCase(m.getEntityNumber())).collect(Collectors.toList());
			// The query is skipped when no templates were chosen, so no IN filter with an empty
			// list is built.
			if (tempalteList.size() > 0) {
				List<Long> tempalteIds = tempalteList.stream().map(m -> m.getDataId()).collect(Collectors.toList());
				QFilter qFilter = new QFilter("id", "in", tempalteIds);
				// One query for all chosen template ids fetches each template's catalog name
				// through the templatecatalog reference, instead of one lookup per template.
				DynamicObjectCollection tempalteDys = QueryServiceHelper.query("emr_templateentity", "id,templatecatalog.name", qFilter.toArray());
				for (PermMemberF7SelectVO vo : tempalteList) {
					WorkbenchCatelogReportRelation relation = new WorkbenchCatelogReportRelation();
					relation.setId(vo.getDataId());
					relation.setNumber(vo.getNumber());
					relation.setName(vo.getName());
					relation.setType(WorkbenchCatalogTypeEnum.ReportQueryTemplate.getType());
					relation.setTypeName(WorkbenchCatalogTypeEnum.ReportQueryTemplate.getName());
					
					String templateName = "";
					// 模板数据属于哪个目录
					DynamicObject tempalteDy = tempalteDys.stream().filter(m -> m.getLong("id") == vo.getDataId()).findFirst().orElse(null);
					// A template id missing from the query result keeps the empty catalog name
					// instead of failing.
					if (tempalteDy != null) {
						templateName = tempalteDy.getString("templatecatalog.name");
					}
					relation.setCatelogName(templateName);
					relationList.add(relation);
				}
			}
			
			// 关联界面显示
			addRows(plugin, relationList);
        }
    	
    }
    
    /**
     * Skips any relation whose id already has a row, comparing only against rows present before
     * this call. Example: grid holds id 5, list has ids 5 and 7, so only 7 is added.
     */
    public static void addRows(EMRWorkbenchCatalogEditPlugin plugin, List<WorkbenchCatelogReportRelation> relationList) {
    	DynamicObjectCollection entryEntity = plugin.getView().getModel().getEntryEntity(REPORTQUERYENTRYENTITY);
		// The batch insert runs between beginInit and endInit, and updateView then pushes the new
		// rows to the page.
		plugin.getView().getModel().beginInit();
		// 批量处理循环
		TableValueSetter vs = new TableValueSetter();
		// Field order here must match the value order in each addRow array: id, number, name,
		// catalog name, type, type name.
		vs.addField("reportqueryid");
		vs.addField("reportquerynumber");
		vs.addField("reportqueryname");
		vs.addField("reportquerycatename");
		vs.addField("reportquerytype");
		vs.addField("reportquerytypename");
		 for (WorkbenchCatelogReportRelation relation : relationList) {
			 DynamicObject find = entryEntity.stream().filter(m -> (m.getLong("reportqueryid") == relation.getId().longValue())).findFirst().orElse(null);
			 if (find == null) {
				 vs.addRow(new Object[] {relation.getId(), relation.getNumber(), relation.getName(), relation.getCatelogName(), relation.getType(), relation.getTypeName()});
			 }
		 }
		 ((AbstractFormDataModel)plugin.getView().getModel()).batchCreateNewEntryRow(REPORTQUERYENTRYENTITY, vs);
		 plugin.getView().getModel().endInit();
		 plugin.getView().updateView(REPORTQUERYENTRYENTITY);
    }
    
    /**
     * Opens emr_template_f7 as a modal form, passing the template entity, the category entity and
     * the model id from the form input; its close is routed back through the plugin to
     * closedCallBack.
     */
    private static void templateSelect(EMRWorkbenchCatalogEditPlugin plugin) {
    	WorkbenchCatelogFormInput formInput = plugin.getFormInputParam();
    	Map<String, Object> params = new HashMap<>(16);
		params.put("entryName", "emr_templateentity");
		params.put("entityName", "emr_templatecatalog");
		params.put("model", formInput.getModelId());
		
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("emr_template_f7");
        formShowParameter.setCaption(ResManager.loadKDString("报表模板", "AbstractTemplateListPlugin_7", "epm-emr-formplugin",
                new Object[0]));
        formShowParameter.setCustomParams(params);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		// The parent page id ties the picker to this page.
		formShowParameter.setParentPageId(plugin.getView().getPageId());
		formShowParameter.setCloseCallBack(new CloseCallBack(plugin, REPORTQUERY_TEMPLATE));
        
        plugin.getView().showForm(formShowParameter);
    }

    /**
     * 从关联界面上提取数据
     * @param plugin
     * @return
     */
    public static List<WorkbenchCatelogReportRelation> getReportRelation(EMRWorkbenchCatalogEditPlugin plugin){
        // Builds one relation per grid row in grid order; an empty grid gives an empty list.
        DynamicObjectCollection entryEntityList = plugin.getView().getModel().getEntryEntity(REPORTQUERYENTRYENTITY);
        List<WorkbenchCatelogReportRelation> relationList = new ArrayList<>(entryEntityList.size());
        for (DynamicObject dy : entryEntityList) {
        	WorkbenchCatelogReportRelation relation = new WorkbenchCatelogReportRelation();
        	relation.setId(dy.getLong("reportqueryid"));
        	relation.setNumber(dy.getString("reportquerynumber"));
        	relation.setName(dy.getString("reportqueryname"));
        	relation.setType(dy.getString("reportquerytype"));
        	relation.setTypeName(dy.getString("reportquerytypename"));
        	
        	// 目录名称是弱关联，不一定要拿出来。 先用""
        	relation.setCatelogName("");
        	relationList.add(relation);
        }
        return relationList;
    }
}
