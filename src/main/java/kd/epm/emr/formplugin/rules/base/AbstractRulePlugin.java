/*
 * Base list plugin for rule pages that exchange data with a front end through the custom control
 * customcontrolap. During listener registration it hooks the toolbar and adds F7 selection
 * listeners to whichever of the bizmodel, templates and formula basedata fields exist on the form.
 * New data triggers a DATA_INIT payload to the front end, and a business-model pick is sent back
 * as DATA_DIM_F7_RESULT, tagged with the primary key held in the page cache. Domain and model ids
 * come from the form's own fields and fall back to 0.
 */
package kd.epm.emr.formplugin.rules.base;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.AppMetadataCache;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.epm.emr.formplugin.AbstractEmrBaseListPlugin;
import kd.epm.epbs.business.rules.models.Constants;
import kd.epm.epbs.business.rules.models.RuleOptionProps;
import kd.epm.epbs.common.integratedmode.PluginCallbackEvent;
import kd.epm.epbs.common.util.LongUtil;

public class AbstractRulePlugin extends AbstractEmrBaseListPlugin implements UploadListener, BeforeF7SelectListener, AfterF7SelectListener {

    protected static final String KEY_DESIGN_TEMPLATE_ID = "KEY_DESIGN_TEMPLATE_ID";

    protected static final String CTL_TOOLBAR_AP = "toolbarap";       // 工具栏
    protected static final String CTL_CUSTOMCONTROLAP = "customcontrolap";      // 自定义控件，用来通讯的

    protected static final String DATASET_BASEDATA_FORMULA = "dataset_basedata_formula";
    protected static final String BTN_COMMIT_ITEM = "btn_commit_item"; // 提交
    protected static final String BTN_SENDBACK_ITEM = "btn_sendback_item"; // 打回
    protected static final String BTN_ENABLE_ITEM = "btn_enable_item";// 启用
    protected static final String BTN_DISABLE_ITEM = "btn_disable_item";// 禁用
    /**
     * Instance field rather than static, so each plugin instance gets its own mutable copy of the
     * four button keys.
     */
    protected Set<String> PERMCHECKBUTTON = new HashSet<>(
            Arrays.asList(BTN_COMMIT_ITEM, BTN_SENDBACK_ITEM, BTN_ENABLE_ITEM, BTN_DISABLE_ITEM
            )
    );
    protected static final String BIZ_MODEL = "bizmodel";   // 业务模型
    protected static final String KEY_MODEL_ID = "modelid";

    protected static final String PRIMARY_KEY = "PRIMARY_KEY";

    protected static final String TEMPLATES = "templates";

    public static final String PROJECT_ID = "emp-epbs-formplugin";

    protected static final String IS_MODEL_CHANGE = "is_model_change";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);


        // 注册工具栏事件
        this.addItemClickListeners(new String[]{CTL_TOOLBAR_AP});

        // Each field is checked first because subclass forms need not contain all three controls,
        // and casting a missing control would fail.
        if (getControl(BIZ_MODEL) != null) {
            BasedataEdit datasetBasedata = (BasedataEdit) this.getControl(BIZ_MODEL);
            datasetBasedata.addBeforeF7SelectListener(this);
            datasetBasedata.addAfterF7SelectListener(this);
        }
        if (getControl(TEMPLATES) != null) {
            BasedataEdit basedataEdit = (BasedataEdit) this.getControl(TEMPLATES);
            // Templates get only the before-select hook, so a template pick sends nothing to the
            // front end.
            basedataEdit.addBeforeF7SelectListener(this);
        }

        if (getControl(DATASET_BASEDATA_FORMULA) != null) {
            BasedataEdit datasetBasedata = (BasedataEdit) this.getControl(DATASET_BASEDATA_FORMULA);
            datasetBasedata.addBeforeF7SelectListener(this);
            datasetBasedata.addAfterF7SelectListener(this);
        }


    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Runs after the parent's new-data handling, so each freshly created page pushes the
        // default DATA_INIT payload.
        dataInit();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();
        Long domainId = this.getDomainId();
        Long modelId = this.getModelId();
        // Only the business-model lookup is filtered; other F7 fields open unfiltered.
        switch (key) {
            case BIZ_MODEL:     // 业务模型

                ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
                // Restricts the list to the current domain and model; when either field is absent
                // the value is 0, so the filter compares against 0.
                QFilter filter = new QFilter("businessdomainid", "=", domainId);
                filter.and("model", "=", modelId);
                formShowParameter.getListFilterParameter().setFilter(filter);
                break;
            default:
                break;
        }
    }


    Long getDomainId() {
        // Checks the entity type first because the form may not define domainid; a missing or
        // non-basedata value yields 0.
        if (this.getView().getModel().getDataEntityType().getProperties().containsKey("domainid")) {
            Object model = this.getView().getModel().getValue("domainid");
            if (model instanceof DynamicObject) {
                DynamicObject modelDy = (DynamicObject) model;
                return modelDy.getLong("id");
            }
        }

        return 0L;
    }

    @Override
    public String getBizAppId() {
        // Resolves the app info from the parent's app identifier and returns its id.
        return AppMetadataCache.getAppInfo(super.getBizAppId()).getId();
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent afevt) {
        String key = ((BasedataEdit) afevt.getSource()).getKey();
        if (BIZ_MODEL.equalsIgnoreCase(key)) {
            // Reads the committed field value rather than the event data, so this relies on the
            // selection already having been written to the model.
            Object newVaule = this.getModel().getValue(BIZ_MODEL);
            if (Objects.nonNull(newVaule)) {
                DynamicObject data = (DynamicObject) newVaule;
                RuleOptionProps props = new RuleOptionProps();
                props.setLabel(data.getString("name"));
                props.setValue(data.getString("id"));
                props.setNumber(data.getString("number"));

                PluginCallbackEvent<Object> result = new PluginCallbackEvent(Constants.ResponseType.DATA_DIM_F7_RESULT.name(), props);
                // The primary key cached on the page tells the front end which request this reply
                // belongs to.
                result.primaryKey = getPageCache().get(PRIMARY_KEY);

                // The model-change flag is consumed once: for primary key "k1" the reply carries
                // "k1|changeModel", and the flag is removed so the next pick sends plain "k1".
                if (Boolean.parseBoolean(getPageCache().get(IS_MODEL_CHANGE))) {
                    result.primaryKey += "|changeModel";
                    getPageCache().remove(IS_MODEL_CHANGE);
                }
                SendToVue(result);
            }
        }

    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
    }

    public void customEvent(CustomEventArgs evt){

    }

    /**
     * 清理缓存数据
     */
    protected void cleanPageCache() {
        this.getPageCache().remove(KEY_DESIGN_TEMPLATE_ID);
    }


    protected <T> void SendToVue(PluginCallbackEvent<T> data) {
        // Assumes customcontrolap exists on the form; setData hands the event object to that
        // control for the front end to receive.
        CustomControl custom = (CustomControl) this.getView().getControl(CTL_CUSTOMCONTROLAP);
        custom.setData(data);
    }

    protected void initDimF7() {
    }

    protected void dataInit() {
        PluginCallbackEvent<JSONObject> result = createPluginCallEvent();


        SendToVue(result);
    }

    /**
     * Builds the default payload: a Custom rule category with empty RuleLogics and funcLibs lists
     * and an empty primary key; subclasses can override it to fill real data.
     */
    protected PluginCallbackEvent<JSONObject> createPluginCallEvent() {
        PluginCallbackEvent<JSONObject> result = new PluginCallbackEvent<>();
        result.dataType = "DATA_INIT";
        result.primaryKey = "";
        JSONObject data = new JSONObject();
        data.put("RuleCategory", "Custom");
        data.put("RuleLogics", Collections.emptyList());
        data.put("funcLibs", Collections.emptyList());
        result.data = data;

        return result;
    }


    @Override
    public long getModelId() {
        // Same lookup as getDomainId but on the modelid field, returning 0 when the field is
        // missing or not a basedata object.
        if (this.getView().getModel().getDataEntityType().getProperties().containsKey(KEY_MODEL_ID)) {
            Object model = this.getView().getModel().getValue(KEY_MODEL_ID);
            if (model instanceof DynamicObject) {
                DynamicObject modelDy = (DynamicObject) model;
                return modelDy.getLong("id");
            }
        }

        return 0L;
    }

    protected Boolean checkPerm() {


        return true;
    }

    /**
     * 业务模型
     */
    protected void bizModelF7() {
        BasedataEdit datasetBasedata = (BasedataEdit) this.getControl(BIZ_MODEL);
        datasetBasedata.addBeforeF7SelectListener(this);
        // Opens the business-model lookup from code, so beforeF7Select applies the domain/model
        // filter just as it does for a user click.
        datasetBasedata.click();
    }


    protected long getLongParamFromView(String paramName) {
        // LongUtil converts the custom parameter passed in when the view was opened into a long.
        return LongUtil.toLong(this.getView().getFormShowParameter().getCustomParam(paramName));
    }
}
