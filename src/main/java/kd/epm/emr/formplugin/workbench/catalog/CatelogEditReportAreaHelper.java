/*
 * Handles the report entry tab of the workbench catalog editor, working on the view and model of
 * the plugin passed to each static method. A click on the select item opens a modal template
 * picker limited to the current model. Its close callback, recognized by the REPORTTEMPLATE action
 * id, turns the returned template catalogs and templates into relations. For templates the
 * callback looks up each one's catalog name with one query, then passes the list to addRows, which
 * appends rows for ids not yet in the grid. getReportRelation reads the grid back into relations.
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
 * 工作台目录编辑器-报表录入页签
**/
public class CatelogEditReportAreaHelper {

    //页签标识
    private static final String REPORTENTRYENTITY = "reportentryentity";
    /**
     * Toolbar whose item clicks registerListener subscribes the plugin to; ADSELECT is its item
     * that opens the template picker.
     */
    private static final String REPORTTOOL = "reporttool";
    private static final String ADSELECT = "adselect";
    /**
     * Action id that links the picker opened in templateSelect to its result in closedCallBack.
     */
    private static final String REPORTTEMPLATE = "reporttemplate";

    public static void registerListener(EMRWorkbenchCatalogEditPlugin plugin) {
        plugin.addItemClickListeners(REPORTTOOL); //报表录入选择
    }

    public static void itemClick(EMRWorkbenchCatalogEditPlugin plugin, String key) {
        if (ADSELECT.equalsIgnoreCase(key)) { //选择模板
            templateSelect(plugin);
        }
    }


    public static void beforeF7Select(EMRWorkbenchCatalogEditPlugin plugin, BeforeF7SelectEvent evt) {
    }

    public static void closedCallBack(EMRWorkbenchCatalogEditPlugin plugin, ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        // Callbacks with other action ids are ignored; the match ignores case.
        if (REPORTTEMPLATE.equalsIgnoreCase(actionId)) { //报表模板选择返回
            if (evt.getReturnData() == null) {
                return;
            }
            // The picker's return data is cast unchecked to a list of selection entries; a null or
            // empty list ends the handling without touching the grid.
            List<PermMemberF7SelectVO> selectVOList = (List<PermMemberF7SelectVO>) evt.getReturnData();
            if(selectVOList==null || selectVOList.size()==0)
                return;
            List<WorkbenchCatelogReportRelation> relationList = new ArrayList<>(selectVOList.size());

            // Picks are split by entity number, and catalog picks become relations before template
            // picks. So in the grid catalogs come before templates whatever the pick order, and
            // picks of any other entity are dropped.
            List<PermMemberF7SelectVO> cateList = selectVOList.stream().filter(m -> "emr_templatecatalog".equalsIgnoreCase(m.getEntityNumber())).collect(Collectors.toList());
            for (PermMemberF7SelectVO vo:cateList) {
                    //fetch  template category one first
                WorkbenchCatelogReportRelation relation = new WorkbenchCatelogReportRelation();
                relation.setId(vo.getDataId());
                relation.setNumber(vo.getNumber());
                relation.setName(vo.getName());
                // Catalog relations carry the catalog type and a blank catalog name.
                relation.setType(WorkbenchCatalogTypeEnum.ReportTemplateCate.getType());
                relation.setTypeName(WorkbenchCatalogTypeEnum.ReportTemplateCate.getName());
                relation.setCatelogName("");
                relationList.add(relation);
            }

            List<PermMemberF7SelectVO> tempalteList = selectVOList.stream().filter(m -> "emr_templateentity".equalsIgnoreCase(m.getEntityNumber())).collect(Collectors.toList());
            if(tempalteList.size() > 0) {
                //从模板表中查询出模板所在目录的名称
                List<Long> tempalteIds = tempalteList.stream().map( m -> m.getDataId()).collect(Collectors.toList());
                // One query with an "in" filter fetches the catalog name of every picked template
                // at once, rather than one query per template.
                QFilter qFilter = new QFilter("id", "in", tempalteIds);
                DynamicObjectCollection tempalteDys = QueryServiceHelper.query("emr_templateentity", "id,templatecatalog.name", qFilter.toArray());
                for (PermMemberF7SelectVO vo :tempalteList) {
                    WorkbenchCatelogReportRelation relation = new WorkbenchCatelogReportRelation();
                    relation.setId(vo.getDataId());
                    relation.setNumber(vo.getNumber());
                    relation.setName(vo.getName());
                    relation.setType(WorkbenchCatalogTypeEnum.ReportTemplate.getType());
                    relation.setTypeName(WorkbenchCatalogTypeEnum.ReportTemplate.getName());
                    String templateName = "";
                    // Example: a picked template with id 5 whose queried row has
                    // templatecatalog.name "Finance" gets catelogName "Finance"; if no row
                    // matches, the name stays blank.
                    DynamicObject tempalteDy = tempalteDys.stream().filter(m -> m.getLong("id") == vo.getDataId()).findFirst().orElse(null);
                    if (tempalteDy != null) {
                        templateName = tempalteDy.getString("templatecatalog.name");
                    }
                    relation.setCatelogName(templateName);
                    relationList.add(relation);
                }
            }

            addRows(plugin, relationList);
        }
    }

    //添加行到报表录入页签中
    public static void addRows(EMRWorkbenchCatalogEditPlugin plugin, List<WorkbenchCatelogReportRelation>  relationList) {
        // Existing rows are kept, unlike on the FIDM tab, and new rows are created in one batch
        // between beginInit and endInit. The view is refreshed afterwards so the client shows
        // them.
        DynamicObjectCollection entryEntity = plugin.getView().getModel().getEntryEntity(REPORTENTRYENTITY);
        plugin.getView().getModel().beginInit();
        TableValueSetter vs = new TableValueSetter();

        vs.addField("reportid");
        vs.addField("reportnumber");
        vs.addField("reportname");
        vs.addField("reportcatename");
        vs.addField("reportype");
        vs.addField("reportypename");

        for (WorkbenchCatelogReportRelation relation :
                relationList) {
            // A relation is skipped when any row already holds its id in reportid. Example: with
            // rows for ids 5 and 9 and relations 9 and 12, only 12 is added.
            DynamicObject find = entryEntity.stream().filter(m -> m.getLong("reportid") == relation.getId()).findFirst().orElse(null);
            if (find == null) {
                vs.addRow(relation.getId(), relation.getNumber(), relation.getName(), relation.getCatelogName(),
                        relation.getType(), relation.getTypeName());
            }
        }

        ((AbstractFormDataModel) plugin.getView().getModel()).batchCreateNewEntryRow(REPORTENTRYENTITY, vs);
        plugin.getView().getModel().endInit();
        plugin.getView().updateView(REPORTENTRYENTITY);
    }


    /**
     * 模板录入
     * @param plugin
     */
    private static void templateSelect(EMRWorkbenchCatalogEditPlugin plugin) {

        // The custom params tell the picker form which entities to list and which model, taken
        // from the form input, to limit them to.
        WorkbenchCatelogFormInput formInput = plugin.getFormInputParam();
        Map<String, Object> params = new HashMap<>(16);
        params.put("entryName", "emr_templateentity");
        params.put("entityName", "emr_templatecatalog");
        params.put("model", formInput.getModelId());

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("emr_template_f7");
        // The caption is loaded through the resource manager so it follows the user's language.
        formShowParameter.setCaption(ResManager.loadKDString("报表模板", "AbstractTemplateListPlugin_7", "epm-emr-formplugin"));
        //自定义参数
        formShowParameter.setCustomParams(params);
        // 打开方式
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The parent page id and a close callback bound to the plugin with REPORTTEMPLATE route
        // the picker's result back to closedCallBack.
        formShowParameter.setParentPageId(plugin.getView().getPageId());
        formShowParameter.setCloseCallBack(new CloseCallBack(plugin, REPORTTEMPLATE));
        plugin.getView().showForm(formShowParameter);
    }

    public static List<WorkbenchCatelogReportRelation> getReportRelation(EMRWorkbenchCatalogEditPlugin plugin) {
        // Rows are read back in order, and an empty grid gives an empty list. The catalog name
        // shown in the grid is not carried over, and the relation's name is always blank.
        DynamicObjectCollection entryEntityList = plugin.getView().getModel().getEntryEntity(REPORTENTRYENTITY);
        List<WorkbenchCatelogReportRelation> relationList = new ArrayList<>(entryEntityList.size());
        for (DynamicObject dy : entryEntityList) {
            WorkbenchCatelogReportRelation relation = new WorkbenchCatelogReportRelation();
            relation.setId(dy.getLong("reportid"));
            relation.setNumber(dy.getString("reportnumber"));
            relation.setName(dy.getString("reportname"));
            relation.setType(dy.getString("reportype"));
            relation.setTypeName(dy.getString("reportypename"));
            relation.setCatelogName("");
            relationList.add(relation);
        }
        return relationList;
    }
}
