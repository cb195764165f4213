/*
 * Fills a read-only grid with report-section modules from the module repository for the model
 * chosen on this form. The model id comes from the dmmodelid form parameter when the form is
 * created. initEntryRows rebuilds the grid from scratch, and it runs again when the dmmodel field
 * changes or the refresh button is clicked. Each rebuild queries the modules, batch-loads the
 * templates they point to, and writes module, catalog, creator and template details into a
 * TableValueSetter that replaces all existing rows.
 */
package kd.epm.emr.formplugin.template;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.common.template.ITemplateConstant;
import kd.epm.emr.formplugin.AbstractEmrBaseFormPlugin;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.StringUtils;

public class FIDMSectionPlugin extends AbstractEmrBaseFormPlugin implements ITemplateConstant {
    /**
     * Used only to log failures when parsing a module's properties JSON.
     */
    private static WatchLogger logger = EpbsLogFactory.getWatchLogInstance(true, FIDMSectionPlugin.class);
    private static final String DMMODEL = "dmmodel";
    private static final String FIDM_MODULEREPOSITORY = "fidm_modulerepository";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The custom parameter is read as a String; when it is absent or empty, nothing is loaded
        // and dmmodel stays unset.
        if (StringUtils.isNotEmpty((String) this.getFormCustomParam("dmmodelid"))){
            Long fidmModelId =LongUtil.toLong(this.getFormCustomParam("dmmodelid"));
            // Rows are loaded from the parameter value directly, before the dmmodel field is set.
            initEntryRows(fidmModelId);
            this.setValue(DMMODEL, fidmModelId);
        }
    }

    private void initEntryRows(Long modelId) {
        // An id that LongUtil rejects returns before the grid is touched, so the rows already
        // shown stay in place.
        if (!LongUtil.isvalidLong(modelId)) {
            return;
        }
        TableValueSetter ts = null;
        // Only modules of this model with type "18" and a non-zero catalog are read; the
        // properties column holds the JSON that getPropertyFromModules parses.
        DynamicObjectCollection modules = QueryServiceHelper.query(FIDM_MODULEREPOSITORY,
                "id,number,name,type,template.id,catalog.id,catalog.name,description,creator,creator.name,createtime,properties",
                new QFilter[]{
                        new QFilter("model", "=", modelId),
                  new QFilter("type", "=", "18"),
                        new QFilter("catalog", "!=", 0L)
                }
        );
        if (modules.size() > 0) {
            Map<Long, DynamicObject> moduleTemplateMap = new HashMap<>(2);
            // Collects the template.id of each module so that all referenced templates can be
            // loaded in one call instead of one query per module.
            List<Long> templateIds = modules.stream().map(m->(Long)m.getLong("template.id")).collect(Collectors.toList());

            // Because 0L boxes to a Long, this calls remove(Object) and drops one entry equal to 0
            // (a module with no template), not the element at index 0.
            templateIds.remove(0L);
            QFilter filter = new QFilter("id", "in", templateIds);
            // Templates are keyed by id for the lookup below; that lookup uses the template id
            // stored in the properties JSON, not the template.id column queried here.
            DynamicObject[] templates = BusinessDataServiceHelper.load("emr_templateentity", "id,name,number", filter.toArray());
            for (DynamicObject tmp : templates) {
                moduleTemplateMap.put(tmp.getLong("id"),tmp);
            }
            // The setter starts with no field list and receives fields through each set call;
            // index is the target row and grows only when a row is written, so rows stay
            // contiguous.
            ts = new TableValueSetter(new String[0]);
            int index = 0;

            for (DynamicObject module :modules){
                JSONObject property;
                JSONObject templateObj;
                // On a parse failure getPropertyFromModules returns its empty object, so the
                // module still gets a row, with blank number and name.
                if ( modules != null && (property = getPropertyFromModules(module)) != null ) {
                    ts.set("modulenumber", property.getString("number"), index);
                    ts.set("modulename", property.getString("name"), index);
                    ts.set("modulecatename", module.getString("catalog.name"), index);
                    ts.set("description", module.getString("description"), index);
                    ts.set("creator", module.getString("creator.name"), index);
                    ts.set("createtime", module.getDate("createtime"), index);
                    // Template number, template name and selected area are filled only when the
                    // properties contain emrReportSection.template.
                    if (property.getJSONObject("emrReportSection") != null
                            && (templateObj = property.getJSONObject("emrReportSection").getJSONObject("template")) != null)
                     {
                        DynamicObject tmpDyo = moduleTemplateMap.get(templateObj.getLong("id"));
                        if(tmpDyo != null){
                            ts.set("templatenumber", tmpDyo.getString("number"), index);
                            ts.set("templatename",tmpDyo.getString("name") , index);

                        }else{
                            // When the referenced template was not among those loaded, the
                            // module's description in this row is overwritten with a message
                            // saying the linked template was deleted.
                            ts.set("description", ResManager.loadKDString("该组件关联的报表模板已被删除。",
                                    "FIDMSectionPlugin_1","epm-emr-formplugin",
                                    new Object[0] ),index);
                        }
                        ts.set("selectedarea", templateObj.getString("range"), index);
                    }
                    index++;
                }
            }
        }
        else{
            // With no matching modules, ts stays null, so the code below only clears the grid
            // after this tip.
            this.getView().showTipNotification(ResManager.loadKDString("当前体系无报表切片数据。",
                    "FIDMSectionPlugin_0", "epm-emr-formplugin",
                    new Object[0]));

        }
        AbstractFormDataModel model = (AbstractFormDataModel)this.getView().getModel();
        // Old rows are removed first, so a refresh replaces the list instead of appending to it.
        model.deleteEntryData("entryentity");
        if (ts != null) {
            model.batchCreateNewEntryRow("entryentity", ts);
        }

        // Rebuilding the rows must not leave the form marked as modified.
        model.setDataChanged(false);
        EntryGrid entryGrid = (EntryGrid)this.getView().getControl("entryentity");
        // Returns to the first page and clears row state, then disables the grid so that it is
        // view-only.
        entryGrid.setPageIndex(1);
        entryGrid.clearEntryState();
        this.getView().setEnable(false, new String[]{"entryentity"});
    }


        /**
         * Parses the module's properties text as JSON; when the text is empty or parsing throws,
         * the error is logged and an empty object is returned instead.
         */
        private JSONObject getPropertyFromModules(DynamicObject dyo) {
        JSONObject jsonObject = new JSONObject();
        String properties = dyo.getString("properties");
        if (dyo != null && StringUtils.isNotEmpty(properties)) {
            try {
                jsonObject = JSON.parseObject(properties);
            } catch (Throwable e) {
                logger.error("FIDMSectionPlugin getPropertyFromModules() fail, cause by :" + e.getMessage());
            }
        }
        return jsonObject;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "btn_refresh":
                // Refresh reloads for the model currently held by the form, not the original form
                // parameter.
                initEntryRows(this.getModelId());
                break;
            case "btn_close":
                this.getView().close();
            default:
                break;
        }
    }
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Choosing another model reloads the grid for it.
        if (DMMODEL.equals(key)){
            initEntryRows(this.getModelId());
        }

    }

    /**
     * Reports the dmmodel field key as this form's model sign.
     */
    @Override
    public String getModelSign() {
        return DMMODEL;
    }



}
