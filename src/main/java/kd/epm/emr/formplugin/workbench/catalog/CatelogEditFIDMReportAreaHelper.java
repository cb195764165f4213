/*
 * Manages the FIDM report tab of the workbench catalog editor, working on the view and model of
 * the plugin passed to each static method. A click on the select item pre-fills a multi-select
 * base-data field with the rows already in the grid. It also limits that field to the catalog's
 * model and opens its picker. When the field's value changes, propertyChanged turns each picked
 * template into a relation and hands the list to addRows, which rebuilds the grid.
 * getReportRelation reads the grid back into relations, and registerListener subscribes the plugin
 * to clicks on the tab's toolbar.
 */
package kd.epm.emr.formplugin.workbench.catalog;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.emr.business.workbench.category.base.WorkbenchCatalogTypeEnum;
import kd.epm.emr.business.workbench.category.dto.WorkbenchCatelogFormInput;
import kd.epm.emr.business.workbench.category.dto.WorkbenchCatelogReportRelation;
import kd.epm.emr.formplugin.workbench.EMRWorkbenchCatalogEditPlugin;
import kd.epm.epbs.common.util.CollectionUtils;

/**
 * 工作台目录编辑器-FIDM报表页签
 *
 */
public class CatelogEditFIDMReportAreaHelper {

    //页签标识
    protected static final String FIDMREPORTENTITY = "fidmreportentity"; //FIDM报表录入
    /**
     * Toolbar whose item clicks registerListener subscribes the plugin to; its select item is the
     * FIDMREPORTSELECTED key handled in itemClick.
     */
    protected static final String FIDMREPORTTOOL = "fidmreporttool";
    protected static final String FIDMREPORTSELECTED = "fidmreportselected"; //选择；
    protected static final String FIDMTEMPLATE = "fidmtemplate";
    /**
     * Entity of the template objects that reportSelect builds to pre-fill the picker with the rows
     * already in the grid.
     */
    public static final String FORM_FIDM_TEMPLATE = "fidm_template";
    /**
     * Key of the multi-select base-data field; reportSelect uses the same text as a literal, so
     * the two must stay equal.
     */
    protected static final String MULTIFIDMTEMPALTE="multifidmtempalte";

    public static void registerListener(EMRWorkbenchCatalogEditPlugin plugin) {
        plugin.addItemClickListeners(FIDMREPORTTOOL); //FIDM报表录入选择
    }

    public static void itemClick(EMRWorkbenchCatalogEditPlugin plugin, String key) {
        // The key is matched ignoring case; any other toolbar item is ignored here.
        if (FIDMREPORTSELECTED.equalsIgnoreCase(key)) { //选择模板
            reportSelect(plugin);
        }
    }

    public static void beforeF7Select(EMRWorkbenchCatalogEditPlugin plugin, BeforeF7SelectEvent evt) {
    }

    public static void propertyChanged(EMRWorkbenchCatalogEditPlugin plugin, PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        if(MULTIFIDMTEMPALTE.equalsIgnoreCase(key)) {
            // Only the first entry of the change set is read; an empty set, a null new value or a
            // value that is not a collection leaves the grid as it is.
            if(e.getChangeSet().length==0)
                return;
            if(e.getChangeSet()[0] == null || e.getChangeSet()[0].getNewValue() == null
                    || !(e.getChangeSet()[0].getNewValue() instanceof DynamicObjectCollection)){
                return;
            }
            DynamicObjectCollection selectedFIDMReport = (DynamicObjectCollection)e.getChangeSet()[0].getNewValue();
            // Clearing the picker also returns here, so removing every selection does not empty
            // the grid.
            if(CollectionUtils.isEmpty(selectedFIDMReport)) {
                return;
            }
            List<WorkbenchCatelogReportRelation>  relationList = new ArrayList<>(selectedFIDMReport.size());
            for (DynamicObject rptValue:selectedFIDMReport ) {
                WorkbenchCatelogReportRelation  relation = new WorkbenchCatelogReportRelation();
                // Each element is a link row of the multi-select field, and the picked template
                // sits under "fbasedataid". Example: picking templates with ids 11 and 12 yields
                // two FIDMReport relations with a blank catalog name, passed to addRows together.
                DynamicObject rpt = (DynamicObject) rptValue.get("fbasedataid");
                relation.setId(rpt.getLong("id"));
                relation.setNumber(rpt.getString("number"));
                relation.setName(rpt.getString("name"));
                relation.setType(WorkbenchCatalogTypeEnum.FIDMReport.getType());
                relation.setTypeName(WorkbenchCatalogTypeEnum.FIDMReport.getName());
                relation.setCatelogName("");
                relationList.add(relation);
            }
            addRows(plugin, relationList);
        }
    }

    public static void closedCallBack(EMRWorkbenchCatalogEditPlugin plugin, ClosedCallBackEvent evt) {
    }

    //添加行到FIDM报表录入页签中
    public static void addRows(EMRWorkbenchCatalogEditPlugin plugin, List<WorkbenchCatelogReportRelation>  relationList) {
        // The existing rows are fetched and the grid is cleared. New rows are then created in one
        // batch between beginInit and endInit, and the view is refreshed so the client shows them.
        DynamicObjectCollection entryEntity = plugin.getView().getModel().getEntryEntity(FIDMREPORTENTITY);
        plugin.getView().getModel().deleteEntryData(FIDMREPORTENTITY);
        plugin.getView().getModel().beginInit();
        TableValueSetter vs = new TableValueSetter();

        vs.addField("fidmreportid");
        vs.addField("fidmreportnumber");
        vs.addField("fidmreportname");
        vs.addField("fidmreportcatename");
        vs.addField("fidmreporttype");
        vs.addField("fidmreporttypename");

        for (WorkbenchCatelogReportRelation relation :
                relationList) {
            // A relation gets a row only if no row in entryEntity already holds its id in
            // fidmreportid; each relation scans those rows once.
            DynamicObject find = entryEntity.stream().filter(m -> m.getLong("fidmreportid") == relation.getId()).findFirst().orElse(null);
            if (find == null) {
                vs.addRow(relation.getId(), relation.getNumber(), relation.getName(), relation.getCatelogName(),
                        relation.getType(), relation.getTypeName());
            }
        }
        ((AbstractFormDataModel) plugin.getView().getModel()).batchCreateNewEntryRow(FIDMREPORTENTITY, vs);
        plugin.getView().getModel().endInit();
        plugin.getView().updateView(FIDMREPORTENTITY);
    }


    /**
     * FIDM报表模板录入
     *
     * @param plugin
     */
    private static void reportSelect(EMRWorkbenchCatalogEditPlugin plugin) {

        // The model id comes from the form input, so the picker lists only templates whose model
        // equals the catalog's model.
        WorkbenchCatelogFormInput formInput = plugin.getFormInputParam();
        Long modelId = formInput.getModelId();

        MulBasedataEdit fidmTemplateF7 = (MulBasedataEdit) plugin.getControl("multifidmtempalte");
        fidmTemplateF7.setQFilter(new QFilter("model", "=", modelId));

        // 将已录入的报表回填为F7的已选值
        List<WorkbenchCatelogReportRelation> templateList = getReportRelation(plugin);
        // With an empty grid nothing is pre-filled and the picker opens on the field's current
        // value.
        if (CollectionUtils.isNotEmpty(templateList)) {
            DynamicObjectCollection selectedFIDMReport = new DynamicObjectCollection();
            for (WorkbenchCatelogReportRelation rptRelation : templateList) {
                // Only id, name and number are copied from each grid row into a new template
                // object.
                DynamicObject dyoFIDMReport = BusinessDataServiceHelper.newDynamicObject(FORM_FIDM_TEMPLATE);
                dyoFIDMReport.set("id", rptRelation.getId());
                dyoFIDMReport.set("name", rptRelation.getName());
                dyoFIDMReport.set("number", rptRelation.getNumber());
                selectedFIDMReport.add(dyoFIDMReport);
            }
            // The pre-fill is written in init mode so that it does not go through propertyChanged,
            // which would rebuild the grid from the same values.
            plugin.getView().getModel().beginInit();
            plugin.setValue("multifidmtempalte",selectedFIDMReport);
            plugin.getView().getModel().endInit();
        }

        // Opens the picker; the user's choice comes back through propertyChanged when the field
        // value changes.
        fidmTemplateF7.click();
    }

    public static List<WorkbenchCatelogReportRelation> getReportRelation(EMRWorkbenchCatalogEditPlugin plugin) {
        // Rows are read back in order, and an empty grid gives an empty list. Type and type name
        // come from the stored row, while the catalog name is always blank.
        DynamicObjectCollection entryEntityList = plugin.getView().getModel().getEntryEntity(FIDMREPORTENTITY);
        List<WorkbenchCatelogReportRelation> relationList = new ArrayList<>(entryEntityList.size());
        for (DynamicObject dy : entryEntityList) {
            WorkbenchCatelogReportRelation relation = new WorkbenchCatelogReportRelation();
            relation.setId(dy.getLong("fidmreportid"));
            relation.setNumber(dy.getString("fidmreportnumber"));
            relation.setName(dy.getString("fidmreportname"));
            relation.setType(dy.getString("fidmreporttype"));
            relation.setTypeName(dy.getString("fidmreporttypename"));
            relation.setCatelogName("");

            relationList.add(relation);
        }
        return relationList;
    }
}
