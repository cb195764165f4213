/*
 * Drives a form that turns a selected template area into a module repository record. init attaches
 * filters to the catalog and report-scheme lookups. initData fills and locks the template and area
 * fields from form parameters. On confirm, saveComponentInfo checks, in order, the model, the
 * required fields, the number format and duplicates, and stops at the first failure with a
 * notification. Otherwise it builds the record, derives its properties JSON from a
 * ComponentSaveDTO and the serialized area settings, and saves it. Every method is static and
 * works only through the passed plugin.
 */
package kd.epm.emr.formplugin.template.helper;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.emr.business.fidm.FIDMReportSectionHelper;
import kd.epm.emr.business.fidm.dto.RptSchemeDisplayInfo;
import kd.epm.emr.business.fidm.dto.TemplateDisplayInfo;
import kd.epm.emr.business.report.helper.ReportSchemeHelper;
import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.business.template.componentedit.ComponentSaveDTO;
import kd.epm.emr.common.template.ITemplateConstant;
import kd.epm.emr.formplugin.template.ComponentEditPlugin;
import kd.epm.epbs.common.enums.DataPermTypeEnum;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.NumberRuleUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;

public class ComponentEditHelper implements ITemplateConstant {

    public static void init(ComponentEditPlugin plugin) {
        addCatalogF7SelectListener(plugin);
        addRptSchemeF7SelectListener(plugin);
    }

    protected static void addCatalogF7SelectListener(ComponentEditPlugin plugin) {
        BasedataEdit catalog = plugin.getControl("catalog");
        catalog.addBeforeF7SelectListener(e -> {
            // The filter keeps catalogs of the current model with type "1" or "2", except those
            // that are both type "2" and numbered "root". For example, type "2" with "root" is
            // dropped, type "2" with "abc" is kept, and type "1" with "root" is kept.
            QFilter qf = new QFilter("model.model", "=", plugin.getCurrModelId());
            qf.and("catalogtype", "in", Arrays.asList("1", "2"));
            QFilter qFilter2 = new QFilter("catalogtype","!=","2");
            qFilter2.or(new QFilter("number","!=","root"));
            qf.and(qFilter2);
            e.addCustomQFilter(qf);
            ((ListShowParameter) e.getFormShowParameter()).getTreeFilterParameter().setQFilters(Collections.singletonList(qf));//树的过滤
        });

    }

    protected static void addRptSchemeF7SelectListener(ComponentEditPlugin plugin) {
        BasedataEdit catalog = plugin.getControl("rptscheme");
        catalog.addBeforeF7SelectListener(e -> {
            // The report schemes shown are limited by the read-write permission filter for the
            // current model.
            QFilter qfPerm = ReportSchemeHelper.getRptSchemeQFilter(plugin.getCurrModelId(), DataPermTypeEnum.READ_WRITE);
            Long groupId = (Long) plugin.getFormCustomParam("group");
            // A group condition is added in both branches; without a group parameter, tempgroup is
            // compared with "-1".
            if (IDUtils.isNotNull(groupId)) {
                QFilter qfRptScheme = new QFilter("temps_entryentiry.tempgroup", "=", groupId);
                qfPerm.and(qfRptScheme);
            }else {
                QFilter qfRptScheme = new QFilter("temps_entryentiry.tempgroup", "=", "-1");
                qfPerm.and(qfRptScheme);
            }
            e.addCustomQFilter(qfPerm);
        });

    }

    public static void registerListener(ComponentEditPlugin plugin) {
        // Only btn_confirm is acted on in clickEvent; clicks on the other two buttons fall through
        // without effect.
        plugin.addClickListeners("btn_cancel", "btn_confirm", "btn_export");
    }

    public static void initData(ComponentEditPlugin plugin){
        Long templateId = (Long) plugin.getFormCustomParam("template");
        String selectedArea = (String) plugin.getFormCustomParam("selectedarea");
        // An area written "X:X", whose first two parts are equal, becomes "ALL". For example,
        // "A1:A1" becomes "ALL", while "A1:B5" stays as it is. The selectedarea parameter must be
        // present, because any value other than "ALL" is split.
        if (!"ALL".equals(selectedArea)) {
            String[] split = selectedArea.split(":");
            if (split.length > 1 && split[0].equals(split[1])) {
                selectedArea = "ALL";
            }
        }

        plugin.setValue("selectedarea",selectedArea);
        plugin.setValue("template",templateId);
        plugin.getView().setEnable(false,"template");
        plugin.getView().setEnable(false,"selectedarea");
        // The catalog stays editable only when a model exists, which matches checkNullParams
        // requiring a catalog only in that case.
        if (IDUtils.isNull(plugin.getCurrModelId())) {
            plugin.getView().setEnable(false, "catalog");
        }
    }

    public static void clickEvent(ComponentEditPlugin plugin, EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if ("btn_confirm".equals(key)) {
            // The parent receives "success" and the form closes only when the save path returns
            // true; on any failure the form stays open with its notification.
            if (saveComponentInfo(plugin)) {
                plugin.getView().returnDataToParent("success");
                plugin.getView().close();
            }
        }
    }

    /**
     * Each check that fails shows its own message and returns false, so later checks and the save
     * run only when all earlier ones pass.
     */
    private static Boolean saveComponentInfo(ComponentEditPlugin plugin) {
        Long fidmModelId = plugin.getCurrModelId();
        if (Objects.isNull(fidmModelId)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("对应披露体系不存在，请先创建披露体系。","ComponentEditPlugin_1", "epm-emr-formplugin", new Object[0]));
            return false;
        }
        //校验必填项
        if (checkNullParams(plugin)){
            plugin.getView().showTipNotification(ResManager.loadKDString("请填写必填项。","ComponentEditPlugin_2", "epm-emr-formplugin", new Object[0]));
            return false;
        }
        //校验编码合法性
        if(!checkFIDMNumber(plugin.getView(), ((String) plugin.getValue("number")))) {
            return false;
        }
        //校验编码重复
        if(checkFidmModuleNumber(plugin.getCurrModelId(), (String) plugin.getValue("number"))){
            plugin.getView().showErrorNotification(ResManager.loadKDString("编码重复。","ComponentEditPlugin_3", "epm-emr-formplugin", new Object[0]));
            return false;
        }
        //保存到组件列表
        return saveModuleToRepositoryList(plugin);
    }

    private static Boolean saveModuleToRepositoryList(ComponentEditPlugin plugin) {
        DynamicObject info = BusinessDataServiceHelper.newDynamicObject("fidm_modulerepository");
        // The id is assigned before saving, because getModuleSaveParams copies it into the DTO
        // that feeds the properties JSON.
        Long moduleId = GlobalIdUtil.genGlobalLongId();
        info.set("id", moduleId);
        info.set("model", plugin.getCurrModelId());
        info.set("number", plugin.getValue("number"));
        info.set("name", plugin.getValue("name"));
        info.set("description", plugin.getValue("description"));
        info.set("catalog", LongUtil.toLong(plugin.getValue("catalog_id")));
        info.set("modifier", RequestContext.get().getCurrUserId());
        info.set("creator", RequestContext.get().getCurrUserId());
        info.set("scope", "1");
        info.set("status", "1");
        info.set("type", "18");
        info.set("comefrom", "6");
        info.set("datasetid",0);
        info.set("permclass", 0L);
        info.set("applytype", "1");
        // The DTO reads id, name, number, model and type back from info, so those values must be
        // set before this call.
        ComponentSaveDTO saveParams = getModuleSaveParams(plugin, info);
        // When there is no areaSetting parameter, the list is empty; otherwise the list is rebuilt
        // from the serialized string.
        List<IDataAreaSetting> areaSettings = plugin.getFormCustomParam("areaSetting") == null ? new ArrayList<>(1) :
                (List<IDataAreaSetting>) ObjectSerialUtil.deSerializedBytes((String) plugin.getFormCustomParam("areaSetting"));
        JSONObject properties = FIDMReportSectionHelper.genProperties(saveParams, areaSettings);
        info.set("properties", properties.toJSONString());

        SaveServiceHelper.save(new DynamicObject[]{info});

        return Objects.nonNull(info.getLong("id"));
    }

    /**
     * Report-scheme details are included only when a scheme is selected. The templatename
     * parameter must be non-null, because toString is called on it.
     */
    private static ComponentSaveDTO getModuleSaveParams(ComponentEditPlugin plugin, DynamicObject info) {
        DynamicObject rptSchemeDyo = (DynamicObject) plugin.getValue("rptscheme");
        ComponentSaveDTO componentSaveDTO = new ComponentSaveDTO();
        componentSaveDTO.setId(info.getLong("id"));
        componentSaveDTO.setName(info.getString("name"));
        componentSaveDTO.setNumber(info.getString("number"));
        componentSaveDTO.setModelId(info.getLong("model"));
        componentSaveDTO.setType(info.getString("type"));
        if(rptSchemeDyo != null){
            RptSchemeDisplayInfo rptSchemeInfo = new RptSchemeDisplayInfo();
            rptSchemeInfo.setId(rptSchemeDyo.getLong("id"));
            rptSchemeInfo.setName(rptSchemeDyo.getString("name"));
            rptSchemeInfo.setNumber(rptSchemeDyo.getString("number"));
            componentSaveDTO.setRptSchemeInfo(rptSchemeInfo);
        }
        TemplateDisplayInfo templateInfo = new TemplateDisplayInfo();
        templateInfo.setId((Long) plugin.getFormCustomParam("template"));
        templateInfo.setName(plugin.getFormCustomParam("templatename").toString());
        templateInfo.setGroupId((Long) plugin.getFormCustomParam("group"));
        componentSaveDTO.setTemplateInfo(templateInfo);
        componentSaveDTO.setRange(plugin.getValue("selectedarea").toString());
        return componentSaveDTO;
    }

    private static boolean checkNullParams(ComponentEditPlugin plugin){
        // Returns true when any required value is missing; the catalog counts as required only
        // when a current model exists.
        return plugin.getValue("number") == null ||
                plugin.getValue("name") == null ||
                (IDUtils.isNotNull(plugin.getCurrModelId()) && plugin.getValue("catalog") == null)||
                plugin.getValue("rptscheme") == null;
    }

    private static boolean checkFidmModuleNumber(Long fidmmodelId, String number) {
        // A number is a duplicate only against records with the same model and number, scope "1"
        // and template id 0.
        QFilter filter = new QFilter("model", "=", fidmmodelId).and("number", "=", number)
                .and("scope", "=", "1").and("template.id", "=", 0L);
        return QueryServiceHelper.exists("fidm_modulerepository", filter.toArray());
    }

    private static boolean checkFIDMNumber(IFormView formView, String val) {
        // An empty number is rejected with its own message before the pattern check runs.
        if (StringUtils.isEmpty(val)) {
            formView.showTipNotification(ResManager.loadKDString("编码不能为空。","ComponentEditPlugin_4", "epm-emr-formplugin", new Object[0]));
            return false;
        }

        if (!checkNumber(val)) {
            formView.showTipNotification(ResManager.loadKDString("“组件编码”编码只可包含半角数字、半角字母、半角小数点、半角横线，不可以小数点、半角横线开头，小数点不可连续。","ComponentEditPlugin_5", "epm-emr-formplugin", new Object[0]));
            return false;
        }

        return true;
    }

    public static boolean checkNumber(String number) {
        // The pattern passed to NumberRuleUtils allows one or more hyphens, ASCII letters, digits
        // or dots, and its lookahead refuses a leading underscore. For example, "AB-1.2" matches,
        // and "a b" fails because of the space.
        String regEx = "^(?!_)[-a-zA-Z0-9.]+$";
        return NumberRuleUtils.checkNumber(number, regEx);
    }
}
