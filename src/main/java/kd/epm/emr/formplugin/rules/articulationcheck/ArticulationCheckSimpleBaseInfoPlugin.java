/*
 * Edits a check rule's basic information inside a dialog, working on a ChkFormulaModel that
 * arrives serialized in the "checkmodel" custom parameter. On open, the fields are prefilled from
 * that model when it carries a name, and the number is then locked. The template and data model
 * pickers are narrowed by custom parameters and the current model id. On confirm, saveBasic
 * validates every required field, copies them into the model, rejects a duplicate number and
 * builds a sorted template list. The model is then returned serialized to the parent. On close,
 * the code-rule number is recycled unless the dialog was confirmed, the model is in edit mode or
 * the parent is the main page.
 */
package kd.epm.emr.formplugin.rules.articulationcheck;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.emr.business.rules.articulationcheck.ChkFormulaModel;
import kd.epm.emr.business.rules.articulationcheck.MultiTemplateModel;
import kd.epm.emr.business.rules.articulationcheck.utils.ArticulationCheckHelper;
import kd.epm.emr.common.util.CodeRuleUtil;
import kd.epm.emr.formplugin.AbstractEmrBaseFormPlugin;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.NumberRuleUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * @Description 校验规则基本信息设置
 */
public class ArticulationCheckSimpleBaseInfoPlugin extends AbstractEmrBaseFormPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // btn_cancel is registered, but click only acts on btn_confirm, so cancel leaves
        // needRecycleNumber unset and beforeClosed recycles the number.
        this.addClickListeners("btn_cancel", "btn_confirm");
        BasedataEdit multitemplate = (BasedataEdit) this.getControl("multitemplate");
        multitemplate.addBeforeF7SelectListener(this);
        BasedataEdit dataModel = (BasedataEdit) this.getControl("datamodel");
        dataModel.addBeforeF7SelectListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("btn_confirm".equals(key)) {
            // A fresh copy of the model is deserialized from the parameter each time, so edits
            // from a failed confirm are not reused on the next attempt.
            ChkFormulaModel model = (ChkFormulaModel) deSerializedBytes((String) getFormCustomParam("checkmodel"));
            try {
                saveBasic(model);
            } catch (KDBizException e) {
                this.getView().showTipNotification(e.getMessage());
                return;
            }
            returnDataToParent(model);
            // The flag is set to "false" after the data is returned so that beforeClosed keeps the
            // number the returned model now uses.
            this.getPageCache().put("needRecycleNumber", "false");
            this.getView().close();
        }
    }


    /**
     * The fields are checked in this order: number, name, tolerance, check effect and report
     * record type. The first missing one raises "请填写%s" with its label. The number is set on the
     * model before the number-rule check, and the duplicate check runs only once the number, name
     * and model id are filled in.
     */
    private void saveBasic(ChkFormulaModel model) {
        String number = checkAndGetValue("number", ResManager.loadKDString("编码","ArticulationCheckSimpleBaseInfoPlugin_1",
                "epm-emr-formplugin",new Object[]{}))
                .toString();
        String name = checkAndGetValue("name", ResManager.loadKDString("名称","ArticulationCheckSimpleBaseInfoPlugin_2",
                "epm-emr-formplugin",new Object[]{}))
                .toString();
        String allowamount = checkAndGetValue("allowamount", ResManager.loadKDString("容差","ArticulationCheckSimpleBaseInfoPlugin_3",
                "epm-emr-formplugin",new Object[]{}))
                .toString();
        String chkeffecttype = checkAndGetValue("chkeffecttype", ResManager.loadKDString("校验影响","ArticulationCheckSimpleBaseInfoPlugin_4",
                "epm-emr-formplugin",new Object[]{}))
                .toString();
        String chkReportType = checkAndGetValue("chkreporttype", ResManager.loadKDString("校验报告记录设置","ArticulationCheckSimpleBaseInfoPlugin_5",
                "epm-emr-formplugin",new Object[]{}))
                .toString();
        model.setNumber(number);
        if (!NumberRuleUtils.checkNumber(number)) {
            throw new KDBizException(NumberRuleUtils.getMessage());
        }
        model.setName(name);
        // The tolerance is parsed from the field's string form, for example "0.01" becomes 0.01.
        model.setAllowamount(Double.parseDouble(allowamount));
        model.setChkeffecttype(chkeffecttype);
        model.setModelId(getModelId());
        model.setChkreportType(chkReportType);
        if (ArticulationCheckHelper.existsFormula(model)) {
            throw new KDBizException(String.format(ResManager.loadKDString("当前已经存在编码为“%s”的规则，请修改编码后重试。","ArticulationCheckSimpleBaseInfoPlugin_13",
                    "epm-emr-formplugin",new Object[]{})
                    ,model.getNumber()));
        }
        List<MultiTemplateModel> multitemplate = new ArrayList<>(10);
        DynamicObjectCollection template = (DynamicObjectCollection) checkAndGetValue("multitemplate",
                ResManager.loadKDString("模板","ArticulationCheckSimpleBaseInfoPlugin_6",
                "epm-emr-formplugin",new Object[]{}));
        // Each selected template's group is mapped to the last template id of that group in this
        // model. A group with no entry passes null as the second constructor argument.
        Map<Long, Long> groupId2LastTempIdMap = ArticulationCheckHelper.getGroupId2LastTempIdMap(getModelId());
        for (DynamicObject dy : template) {
            MultiTemplateModel multiTemplateModel = new MultiTemplateModel(dy.getLong("fbasedataid.id"),
                    groupId2LastTempIdMap.get(dy.getLong("fbasedataid.group")),
                    dy.getString("fbasedataid.number"), dy.getString("fbasedataid.name"));
            // Both the row type and the base data type are kept on each template model;
            // checkAndBuildEditPage later rebuilds the F7 rows from them.
            multiTemplateModel.setType(dy.getDynamicObjectType());
            multiTemplateModel.setBasetype(dy.getDynamicObject("fbasedataid").getDynamicObjectType());
            multitemplate.add(multiTemplateModel);
        }
        // Templates are ordered by number ignoring case, so "b01" and "A02" become "A02", "b01".
        multitemplate.sort((t1, t2) -> (t1.getNumber().compareToIgnoreCase(t2.getNumber())));
        model.setMultiTemplate(multitemplate);
        Object datModel = checkAndGetValue("datamodel", ResManager.loadKDString("数据模型","ArticulationCheckSimpleBaseInfoPlugin_7",
                "epm-emr-formplugin",new Object[]{}));
        model.setDataModel(((DynamicObject)datModel).getLong("id"));
        model.setDescription(this.getModel().getValue("description").toString());
    }

    /**
     * Name is a localized value, so it passes only when the map is non-empty and the
     * current-locale text is non-empty, and it is returned trimmed. Any other field fails when it
     * is null or its string form is empty. A collection also fails when it is empty, which the
     * string check does not catch. Values that pass are returned as they are.
     */
    private Object checkAndGetValue(String sign, String name) {
        if ("name".equals(sign)) {
            OrmLocaleValue nameValue = (OrmLocaleValue) this.getModel().getValue(sign);
            if (MapUtils.isNotEmpty(nameValue) && StringUtils.isNotEmpty(nameValue.getLocaleValue())) {
                return nameValue.getLocaleValue().trim();
            }
            throw new KDBizException(String.format(ResManager.loadKDString("请填写%s。","ArticulationCheckSimpleBaseInfoPlugin_8",
                            "epm-emr-formplugin",new Object[]{})
                    ,name));
        }
        if (this.getModel().getValue(sign) == null || StringUtils.isEmpty(this.getModel().getValue(sign).toString())) {
            throw new KDBizException(String.format(ResManager.loadKDString("请填写%s。","ArticulationCheckSimpleBaseInfoPlugin_8",
                            "epm-emr-formplugin",new Object[]{})
                    ,name));
        }
        if (this.getModel().getValue(sign) instanceof DynamicObjectCollection
                && ((DynamicObjectCollection)this.getModel().getValue(sign)).isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("请填写%s。","ArticulationCheckSimpleBaseInfoPlugin_8",
                            "epm-emr-formplugin",new Object[]{})
                    ,name));
        }

        return this.getModel().getValue(sign);

    }


    /**
     * Serializes through toByteSerialized so the parent receives the whole model object.
     */
    public void returnDataToParent(Object obj) {
        this.getView().returnDataToParent(toByteSerialized(obj));
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A template passed in by the caller is preselected, and edit-mode data may overwrite it
        // below.
        String template = (String) this.getView().getFormShowParameter().getCustomParam("multitemplate");
        if (template != null) {
            setValue("multitemplate", new String[]{template});
        }
        // 若是编辑, 表单赋值
        checkAndBuildEditPage();
    }


    /**
     * A null model leaves the form empty. A model that has a number but no name only sets the
     * number. A model with a name is treated as edit mode: all fields are filled and the number is
     * disabled.
     */
    private void checkAndBuildEditPage() {
        ChkFormulaModel model = (ChkFormulaModel) deSerializedBytes((String) getFormCustomParam("checkmodel"));
        if (null != model && StringUtils.isNotEmpty(model.getNumber())) {
            getModel().setValue("number", model.getNumber());
        }
        if (null != model && StringUtils.isNotEmpty(model.getName())) {
            getModel().setValue("number", model.getNumber());
            getModel().setValue("name", model.getName());
            getModel().setValue("allowamount", model.getAllowamount());
            getModel().setValue("chkeffecttype", model.getChkeffecttype());
            getModel().setValue("chkreporttype", model.getChkreportType());
            getModel().setValue("description", model.getDescription());
            getModel().setValue("datamodel", model.getDataModel());

            List<MultiTemplateModel> multiTemplate = model.getMultiTemplate();
            // 模板设置
            if (CollectionUtils.isNotEmpty(multiTemplate)) {
                DynamicObjectCollection multitemplate = new DynamicObjectCollection();
                for (MultiTemplateModel templateModel : multiTemplate) {
                    // A new emr_artcheck object is created only to read the entry type of its
                    // "multitemplate" collection. Each row gets a new global id and a base-data
                    // object built from the stored base type and template id.
                    DynamicObject chkSetting = BusinessDataServiceHelper.newDynamicObject("emr_artcheck");
                    DynamicObject dynamicObject = new DynamicObject(chkSetting.getDynamicObjectCollection("multitemplate").getDynamicObjectType(), DB.genGlobalLongId());
                    dynamicObject.set("fbasedataid",new DynamicObject(templateModel.getBasetype(), templateModel.getTempId()));
                    multitemplate.add(dynamicObject);
                }
                getModel().setValue("multitemplate", multitemplate);
            }
            // 若处于编辑态,编码不可修改
            this.getView().setEnable(false, new String[]{"number"});
        }
    }

    /**
     * The template picker lists only templates in the groups from the JSON "templatgroupids"
     * parameter and in the current model. The data model picker lists only rows of this model and
     * of the business domain in "businessmodel_id" whose enable is not "2". Both lists are ordered
     * by number.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        if ("multitemplate".equals(name)) {
            // 校验模板
            String templateGroupJson =(String) getFormCustomParam("templatgroupids");
            List<Long> templateGroupIds = JSONUtils.parseArray(templateGroupJson, Long.class);
            QFilter filter = new QFilter("group", "in", templateGroupIds)
                    .and("model", "=", getModelId());
            ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            showParameter.setListFilterParameter(new ListFilterParameter(Arrays.asList(filter.toArray()), "number"));
        } else if ("datamodel".equals(name)) {
            QFilter filter = new QFilter("model", "=", getModelId());
            filter.and("businessdomainid", "=", LongUtil.toLong(getFormCustomParam("businessmodel_id")));
            filter.and("enable", "!=", "2");
            ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            showParameter.setListFilterParameter(new ListFilterParameter(Arrays.asList(filter.toArray()), "number"));
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        ChkFormulaModel model = (ChkFormulaModel) deSerializedBytes((String) getFormCustomParam("checkmodel"));
        // Recycling applies only to new rules, which keeps the number of a rule being edited.
        if (isNeedRecycleNumber() && !model.isEdit()) {
            CodeRuleUtil.recycleCodeRuleNumber("emr_artcheck", getModel().getValue("number").toString());
        }
    }

    /**
     * Returns false when the parent view is the main page. Otherwise it returns true unless the
     * page cache holds "false", so cancel (key absent) gives true and confirm gives false.
     */
    private boolean isNeedRecycleNumber() {
        // 主表跳转过来的不回收编码
        if ("emr_artcheck_mainpage".equals(this.getView().getParentView().getEntityId())) {
            return false;
        }
        return this.getPageCache().get("needRecycleNumber") == null
                || Boolean.parseBoolean(this.getPageCache().get("needRecycleNumber"));
    }

}
