/*
 * Backs a calculation-rule configuration form whose editor is a Vue custom control. It loads the
 * rule's UiData and rebuilds each flow node's table fields from the epdm MainModelService field
 * list. It adds a virtual inter-period column and one variable filter per domain dimension, then
 * pushes the result to the control. Member F7 and range F8 dialogs are opened with values from the
 * current form, and their callback results are turned into RuleScopeDim/ConfigRuleF8 payloads sent
 * back to the control. Saving stores the serialized UiData in epdm_dm_cps_model, keyed by rule id,
 * in a new transaction and writes an operation log.
 */
package kd.epm.emr.formplugin.rules.base;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.emr.business.model.f7.EmrMemberF7Parameter;
import kd.epm.emr.business.rules.calcconfigrule.service.EmrConfigRuleService;
import kd.epm.emr.common.model.cache.EmrModelCache;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.emr.common.tree.EmrConfigRuleBizModelTreeBuilder;
import kd.epm.epbs.business.datamodel.DataModelHelper;
import kd.epm.epbs.business.integratedmode.EpbsIntegratedModelHelper;
import kd.epm.epbs.business.integratedmode.IntegratedModeUtils;
import kd.epm.epbs.business.integratedmode.mdModelExt;
import kd.epm.epbs.business.model.bizmodel.er.BizModelErInitHelper;
import kd.epm.epbs.business.model.f7.MemberF7Parameter;
import kd.epm.epbs.business.model.memberf7.MemberF7Utils;
import kd.epm.epbs.business.model.memberf7.NewMemberF7Utils;
import kd.epm.epbs.business.mservice.EPDMDataResponse;
import kd.epm.epbs.business.rules.models.ConfigRuleF8;
import kd.epm.epbs.business.rules.models.RuleMember;
import kd.epm.epbs.business.rules.models.RuleScopeDim;
import kd.epm.epbs.business.rules.support.vo.VirtualInterPeriod;
import kd.epm.epbs.common.cache.model.ModelCache;
import kd.epm.epbs.common.cache.model.ModelCacheHelper;
import kd.epm.epbs.common.constant.IntegratedModeConstants;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.DbFieldDateTypeEnum;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.enums.RangeEnum;
import kd.epm.epbs.common.enums.ShowTypeEnum;
import kd.epm.epbs.common.enums.epdm.ResourceTypeEnum;
import kd.epm.epbs.common.enums.model.MDDimTypeEnum;
import kd.epm.epbs.common.enums.rules.RuleConfigFieldTypeEnum;
import kd.epm.epbs.common.enums.status.StatusEnum;
import kd.epm.epbs.common.form.FormOpener;
import kd.epm.epbs.common.integratedmode.FlowNode;
import kd.epm.epbs.common.integratedmode.FlowNodeBase;
import kd.epm.epbs.common.integratedmode.FlowNodeSerialize;
import kd.epm.epbs.common.integratedmode.IMColumn;
import kd.epm.epbs.common.integratedmode.PluginCallbackEvent;
import kd.epm.epbs.common.integratedmode.SolutionFilterProps;
import kd.epm.epbs.common.integratedmode.TableField;
import kd.epm.epbs.common.integratedmode.TableNodeConfig;
import kd.epm.epbs.common.integratedmode.UiData;
import kd.epm.epbs.common.integratedmode.UiDataModeEnum;
import kd.epm.epbs.common.model.bean.AbstractBizModelBean;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelDomainBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.IBaseBizModelDim;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import kd.epm.epbs.common.tree.DynamicTreeContext;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.MapInitHelper;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.epm.epbs.common.util.OperationMsgUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.TXUtils;
import kd.epm.epbs.formplugin.model.memberf7.bean.EpbsSelectedMember;
import kd.epm.epbs.formplugin.model.memberf7.bean.MultiF7Result;
import kd.sdk.epm.epbs.f7.member.SdkMemberF7Parameter;

/**
 * The class has no instance fields, so every per-form value comes from the IFormView or the JSON
 * passed in. This is why one shared instance can serve all forms.
 */
public class EmrConfigRulePluginHelper extends EpbsIntegratedModelHelper {

    /**
     * Key of the custom form parameter that initialize reads. Despite the key's name, initialize
     * passes its value to IntegratedModeUtils.getUiData as the rule id.
     */
    public static final String DATAMODEL = "datamodel";

    /**
     * Shared instance returned by get(). It carries no state, so sharing it keeps nothing between
     * forms.
     */
    private static final EmrConfigRulePluginHelper current = new EmrConfigRulePluginHelper();

    public static EmrConfigRulePluginHelper get() {
        return current;
    }

    /**
     * The parameter is cast to Long, so a missing key gives null and a value of another type
     * throws ClassCastException. Fields are refreshed before DATA_INIT is sent, so the control
     * never receives a stored table layout that no longer matches the current model.
     */
    public void initialize(IFormView view) {
        Long ruleId = (Long) view.getFormShowParameter().getCustomParams().get(DATAMODEL);

        UiData data = IntegratedModeUtils.getUiData(ruleId);
        data.setApp("rule");

        refreshAllModelCache(data);

        SendToVue(view, new PluginCallbackEvent<UiData>(IntegratedModeConstants.ResponseType.DATA_INIT.name(), data));
    }

    @Override
    protected void afterSetTableFields(IFormView view, TableNodeConfig config, FlowNode node) {
        super.afterSetTableFields(view, config, node);

        addInterPeriodField(config, node);

        long emrModelId = LongUtil.toLong(view.getModel().getValue("modelid_id"));
        long emrDomainId = LongUtil.toLong(view.getModel().getValue("domainid_id"));

        EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(emrModelId);
        Set<Long> domainDimensions = epbsModelCache.getBizModelDomainById(emrDomainId).getDimensions(true);

        List<SolutionFilterProps> filters = new ArrayList<>();
        domainDimensions.forEach(x -> {
            DimensionBean dimensionBean = epbsModelCache.getDimensionById(x);
            SolutionFilterProps e = new SolutionFilterProps();
            e.setBracesLeft("");
            // Data-table nodes name their columns through BizModelErInitHelper.convertFieldName,
            // so the filter field number is converted for them. Other node types use the dimension
            // number as it is.
            if (ResourceTypeEnum.DataTable.getNumber().equals(node.getModelType())){
                e.setFieldNumber(BizModelErInitHelper.convertFieldName(dimensionBean.getNumber()));
            }else{
                e.setFieldNumber(dimensionBean.getNumber());
            }
            e.setFieldName(dimensionBean.getNameString());
            e.setCondition("variable");
            e.setValue(dimensionBean.getNumber());
            e.setLogic("and");
            e.setBracesRight("");
            e.setDataType(BizModelErDataTypeEnum.STRING.getDbFieldDateTypeNumber());
            e.setOwnerTableId(node.getNumber());
            filters.add(e);
        });

        config.setFilters(filters);
    }

    /**
     * 向表结构中增加跨期字段
     */
    private static void addInterPeriodField(TableNodeConfig config, FlowNode node) {
        List<TableField> tableFields = config.getTableFields();
        if (tableFields == null) {
            tableFields = new ArrayList<>(16);
            config.setTableFields(tableFields);
        }
        TableField interPeriod = getVirtualInterPeriodTableField(node);
        tableFields.add(interPeriod);
    }

    /**
     * 获取虚拟跨期字段
     */
    private static TableField getVirtualInterPeriodTableField(FlowNodeBase node) {
        String interPeriodNumber = VirtualInterPeriod.getInterPeriodNumber(node.getModelType());
        TableField interPeriod = new TableField();
        interPeriod.setId(node.getFromModelId() + "--" + interPeriodNumber);
        interPeriod.setNumber(interPeriodNumber);
        interPeriod.setName(ResManager.loadKDString("跨期字段（虚拟）", "EmrConfigRulePluginHelper_2",
                "epm-emr-formplugin", new Object[0]));
        interPeriod.setNodeId(node.getId());
        interPeriod.setDataType(DbFieldDateTypeEnum.VARCHAR.getNumber());
        interPeriod.setNodeName(node.getName());
        interPeriod.setRequired(false);
        interPeriod.setChecked(true);
        interPeriod.setFromTable(node.getNumber());
        interPeriod.setMemo(MapInitHelper.ofMap("isPreset", true, "srcfield", interPeriodNumber, "dataLen", 20,
                "field_type", RuleConfigFieldTypeEnum.VIRTUAL.getCode()));
        return interPeriod;
    }

    /**
     * For each flow node with a table, the current field list is fetched from the epdm service and
     * merged with the stored fields. Stored fields whose lowercase number still appears are kept
     * unchanged, new ones are built from the service data, and vanished ones are dropped. The
     * output follows the service's dseq order. A non-OK response or a missing data-struct
     * extension returns from the whole method, so the remaining nodes are left unrefreshed.
     */
    private void refreshAllModelCache(UiData data) {
        for (FlowNodeSerialize flowNode : data.getFlowNodes()) {
            TableNodeConfig table = flowNode.getTable();
            // A node without a table config has no fields to merge.
            if (Objects.isNull(table)) {
                continue;
            }
            // Keys use the lowercase number under Locale.ROOT so matching against service fields
            // ignores case. Collectors.toMap throws IllegalStateException if two stored fields
            // differ only in case.
            Map<String, TableField> existTableField = table.getTableFields().stream().collect(Collectors.toMap(tableField -> tableField.getNumber().toLowerCase(Locale.ROOT), tableField -> tableField));
            Long modelId = LongUtil.toLong(flowNode.getFromModelId());
            Map<String, java.lang.Object> params = new HashMap<>(16);
            // Maps the model id to its main model id, falling back to the id itself when there is
            // no entry. The service is still queried with modelId; fromModelId is only used to
            // build default field ids.
            Map<Long, Long> dataModelMainIdMap = DataModelHelper.getDataModelMainIdMap(Collections.singletonList(modelId));
            long fromModelId = dataModelMainIdMap.getOrDefault(modelId, modelId);
            params.put("model", modelId);
            params.put("compatible", true);
            params.put("cols", new ArrayList<>());
            EPDMDataResponse<List<Map<String, java.lang.Object>>> fields = (EPDMDataResponse) DispatchServiceHelper.invokeBizService("epm", "epdm", "MainModelService", "fields", new java.lang.Object[]{params});
            // This is a return, not a continue, so later flow nodes are not refreshed either.
            if (!"OK".equals(fields.getMessage())) {
                return;
            }
            List<TableField> tableFields = new ArrayList<>(0);
            List<String> dims = new ArrayList<>(0);
            Map<String, Tuple<String, Long>> transferMap = new HashMap<>(0);
            Map<String, Boolean> filterHideMap = new HashMap<>(0);
            // Only DataStruct nodes get dimension metadata. For other types, dims, transferMap and
            // filterHideMap stay empty, so their fields keep the service numbers and get no isDim,
            // fieldId or filterHide memo.
            if (ResourceTypeEnum.DataStruct.getNumber().equals(flowNode.getModelType())) {
                JSONObject mdModel = mdModelExt.get().queryDataModelBizExt(modelId);
                if (null == mdModel) {
                    return;
                }
                ModelCache modelCache = ModelCacheHelper.get(mdModel.getLong("modelId"));
                mdModel.put("showNumber", modelCache.getModel().getShowNumber());
                AbstractBizModelBean bmb = modelCache.getBizModelById(mdModel.getLong("busModelId"));
                if (null != bmb) {
                    mdModel.put("busModelNumber", bmb.getNumber());
                    Collection<IBaseBizModelDim> collection = bmb.getBizModelDimCollection();
                    // A column counts as a dimension when its type is NORMAL or it is linked to a
                    // nonzero dimension id. Numbers are lowercased so they compare against the
                    // lowercased service fields.
                    dims = collection.stream().filter(x -> x.getMdDimType() == MDDimTypeEnum.NORMAL || x.getDimensionId() != 0L).map(x -> x.getNumber().toLowerCase()).collect(Collectors.toList());
                    // Maps each lowercase dimension key to its original-case key and dimension id.
                    // Later this restores the field number's case and records fieldId.
                    for (Map.Entry<String, IBaseBizModelDim> entry : ((Map<String, IBaseBizModelDim>) bmb.getBizModelDimMap()).entrySet()) {
                        Tuple<String, Long> tuple = new Tuple<>(entry.getKey(), entry.getValue().getId());
                        transferMap.put(entry.getKey().toLowerCase(), tuple);
                    }
                }
                // Applies only to EMR-app models whose biz model is an extended multi-model and
                // not MDDX. For these, each dimension's isMetric flag is recorded, and a true flag
                // later sets filterHide on that field.
                if (Objects.equals(mdModel.getString("app"), AppTypeEnum.EMR.getAppNum())) {
                    EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(mdModel.getLong("modelId"));
                    BizModelBean bizModelById = epbsModelCache.getBizModelById(mdModel.getLong("busModelId"));
                    if (bizModelById.isExtMultiModel() && !bizModelById.isMddx()) {
                        bizModelById.getBizModelDimCollection().forEach(x -> {
                            Boolean b = filterHideMap.put(x.getNumber().toLowerCase(), x.isMetric());
                        });
                    }
                }
            }
            // Sorts the service list in place by dseq, with missing dseq placed last through
            // Integer.MAX_VALUE. For example, dseq 3, null, 1 sorts to 1, 3, null. A non-numeric
            // dseq throws NumberFormatException.
            fields.getData().sort(Comparator.comparingInt(x -> x.get("dseq") == null ? Integer.MAX_VALUE : Integer.parseInt(x.get("dseq").toString())));
            // Records the service order. This list is used both to find deleted fields and to
            // order the merged result.
            List<String> tableFieldNumbers = new ArrayList<>(fields.getData().size());
            for (Map<String, java.lang.Object> item : fields.getData()) {
                String fieldNumber = item.get("field").toString().toLowerCase(Locale.ROOT);
                tableFieldNumbers.add(fieldNumber);
                // An existing stored field is kept as it is, so its checked state and memo survive
                // the refresh.
                if (existTableField.containsKey(fieldNumber)) {
                    continue;
                }
                TableField field = new TableField();
                field.setNumber(fieldNumber);
                field.setName(item.get("content").toString());
                field.setDataType(item.get("datatype").toString());
                field.setRequired((Boolean) item.getOrDefault("required", false));
                field.setFromTable(flowNode.getAliasNumber());
                // The default id is the main model id plus the lowercase number. For example, main
                // id 100 and field "amount" give "100--amount".
                String id = item.getOrDefault("id", fromModelId + "--" + field.getNumber()).toString();
                field.setId(id);
                field.setDescription(item.getOrDefault("remark", "").toString());
                Map<String, Object> map = new HashMap<>(0);
                // Replaces the lowercase number with the original-case key from the model and
                // stores the dimension id as fieldId.
                if (transferMap.containsKey(field.getNumber().toLowerCase())) {
                    Tuple<String, Long> tuple = transferMap.get(field.getNumber().toLowerCase());
                    map.put("fieldId", tuple.item2);
                    field.setNumber(tuple.item1);
                }
                if (dims.contains(field.getNumber().toLowerCase())) {
                    map.put("isDim", true);
                }
                map.put("dataLen", item.getOrDefault("datalen", 0));
                // The label must equal the string "1" to count as preset, and a missing label
                // defaults to "0". Preset fields start unchecked because of setChecked(!isPreset)
                // below.
                boolean isPreset = "1".equals(item.getOrDefault("label", "0"));
                map.put("isPreset", isPreset);
                if (item.get("srcfield") != null) {
                    map.put("srcfield", String.valueOf(item.get("srcfield")));
                }
                if (!filterHideMap.isEmpty() && Boolean.TRUE.equals(filterHideMap.get(field.getNumber().toLowerCase()))) {
                    map.put("filterHide", true);
                }
                field.setMemo(map);
                field.setChecked(!isPreset);
                // Fields with the same id are deduplicated and the first one wins. A dropped
                // duplicate's number stays in tableFieldNumbers, but it finds no entry later and
                // the nonNull filter removes it.
                if (tableFields.stream().noneMatch(x -> x.getId().equals(field.getId()))) {
                    tableFields.add(field);
                }
            }
            // Removes stored fields the service no longer returns. For example, stored {a, b} and
            // service {b, c} delete a, keep stored b and build c new.
            Set<String> deleteNumbers = new HashSet<>(existTableField.keySet());
            tableFieldNumbers.forEach(deleteNumbers::remove);
            deleteNumbers.forEach(existTableField::remove);
            // Numbers may have regained their original case from transferMap, so they are
            // lowercased again to match tableFieldNumbers. Two new fields with the same lowercase
            // number but different ids make toMap throw IllegalStateException.
            Map<String, TableField> newTableFieldMap = tableFields.stream().collect(Collectors.toMap(tableField -> tableField.getNumber().toLowerCase(Locale.ROOT), f -> f));
            List<TableField> mergedFields = tableFieldNumbers.stream().map(f -> existTableField.containsKey(f) ? existTableField.get(f) : newTableFieldMap.get(f)).filter(Objects::nonNull).collect(Collectors.toList());
            // A stored virtual field is not in the service list, so the deletion step above drops
            // it unless the service returns that number. A fresh virtual field is then appended
            // here, which keeps exactly one per table.
            if (!mergedFields.stream().anyMatch(e -> VirtualInterPeriod.INTER_PERIOD_NUMBERS.contains(e.getNumber()))) {
                mergedFields.add(getVirtualInterPeriodTableField(flowNode));
            }
            table.setTableFields(mergedFields);
        }
    }

    /**
     * Lists the biz models of the form's domain that are enabled and not unions, newest first,
     * with ties broken by id. Node ids are the data model ids, and the root is the domain itself
     * with an empty parent id. The built tree is cached on the view through cacheNode.
     */
    public void initDataModelTree(TreeView treeView, String focusNodeId) {
        DynamicTreeContext context = new DynamicTreeContext("emr_bizmodel");
        IDataModel dataModel = treeView.getView().getModel();
        QFilter filter = new QFilter("businessdomainid", "=", dataModel.getValue("domainid_id"))
                .and("enable", "=", StatusEnum.ENABLE.getCode())
                .and("isunion", "=", Boolean.FALSE);
        context.setqFilters(filter.toArray());
        context.setSelectFields("datamodelid as id,number,name,type,cubenumber");
        context.setOrderby("createtime desc,id asc");
        context.setShowTypeEnum(ShowTypeEnum.NAME);

        BizModelDomainBean bizModelDomainBean = EpbsModelCacheHelper.get(LongUtil.toLong(dataModel.getValue("modelid_id")))
                .getBizModelDomainById(LongUtil.toLong(dataModel.getValue("domainid_id")));
        AbstractTreeBuilder treeBuilder = new EmrConfigRuleBizModelTreeBuilder(context);
        treeBuilder.setContext(context);
        treeBuilder.setRoot(new TreeNode("", bizModelDomainBean.getId() + "", bizModelDomainBean.getNameString()));
        treeBuilder.buildTree(treeView);
        AbstractTreeBuilder.cacheNode(treeView, treeBuilder.getRoot());
    }

    /**
     * The payload reaches the Vue side through the data of the custom control "customcontrolap".
     * Every push from this class goes through this method.
     */
    public <T> void SendToVue(IFormView view, PluginCallbackEvent<T> data) {
        CustomControl custom = view.getControl("customcontrolap");
        custom.setData(data);
    }

    /**
     * Returns the where clause unchanged, adding no condition for the data model.
     */
    protected String DataModelPermHelperFilterRecords(Long dataModelId, String where) {
        return where;
    }

    /**
     * Always throws a KDBizException with a localized message that calculation rule configuration
     * does not support the operation. editBasicInfo, deploy and doDeleteTable below do the same.
     */
    public DynamicObject EpdmAnalysisEnumGetLoadSingle(java.lang.Object pkId, boolean cache) {
        throw new KDBizException(ResManager.loadKDString("计算规则配置暂不支持当前操作", "EmrIntegratedModeHelper_1", "epm-emr-business", new java.lang.Object[0]));
    }

    public void editBasicInfo(Long dataModel, String name, Long catalogId) {
        throw new KDBizException(ResManager.loadKDString("计算规则配置暂不支持当前操作", "EmrIntegratedModeHelper_1", "epm-emr-business", new java.lang.Object[0]));
    }

    /**
     * Opens a single-select member F7 for the biz-model dimension named by dimNumber, with the
     * result returned under the action "memberf7_callback". It returns silently when the model id
     * parses to 0 or the biz model is unknown, and throws for models outside the EMR app.
     */
    public void f7Click(AbstractFormPlugin plugin, JSONObject obj) {
        JSONObject data = obj.getJSONObject("data");
        String fieldNumber = data.getString("dimNumber");
        Long modelId = IDUtils.toLong(data.getString("modelId"));
        Long bizModelId = IDUtils.toLong(data.getString("bizModelId"));
        if (modelId == 0) return;
        EmrModelCache modelCache = EmrModelCacheHelper.get(modelId);
        BizModelBean bmb = modelCache.getBizModelById(bizModelId);
        if (bmb == null) return;
        IBizModelDim bizModelDim = bmb.getBizModelDim(fieldNumber);
        if (modelCache.getModel().getAppTypeEnum() == AppTypeEnum.EMR) {
            SdkMemberF7Parameter parmater = NewMemberF7Utils.createParmater(modelId, bmb.getId(), bizModelDim.getId());
            parmater.setMultiSelect(false);
            NewMemberF7Utils.openF7(plugin.getView(), parmater, new CloseCallBack(plugin, "memberf7_callback"));
        } else {
            throw new KDBizException(ResManager.loadKDString("仅支持管理报告应用的模型", "EmrConfigRulePluginHelper_1", "epm-emr-formplugin", new java.lang.Object[0]));
        }
    }

    /**
     * The current member JSON is parsed so the F8 opens pre-filled with the existing scope; a null
     * parse gives no scope. The callback action packs the field number and biz model id after "#",
     * for example "EVENT_F8#entity#123", so the close handler can recover them for
     * f8ClickCallback.
     */
    public void f8Click(AbstractFormPlugin plugin, long modelId, JSONObject obj) {
        JSONObject data = obj.getJSONObject("data");
        String fieldNumber = data.getString("dimNumber");
        String bizModelId = data.getString("bizModelId");
        String member = data.getString("member");
        ConfigRuleF8 configRuleF8 = JSONUtils.parse(member, ConfigRuleF8.class);
        RuleScopeDim ruleScopeDim = Objects.isNull(configRuleF8) ? null : configRuleF8.getRuleScopeDim();
        openF8(plugin.getView(), modelId, bizModelId, fieldNumber, ruleScopeDim, new CloseCallBack(plugin, IntegratedModeConstants.RequestType.EVENT_F8.name() + "#" + fieldNumber + "#" + bizModelId));
    }

    public void deploy(AbstractFormPlugin plugin, UiData data) {
        throw new KDBizException(ResManager.loadKDString("计算规则配置暂不支持当前操作", "EmrIntegratedModeHelper_1", "epm-emr-business", new java.lang.Object[0]));
    }

    public void doDeleteTable(AbstractFormPlugin plugin) {
        throw new KDBizException(ResManager.loadKDString("计算规则配置暂不支持当前操作", "EmrIntegratedModeHelper_1", "epm-emr-business", new java.lang.Object[0]));
    }

    public void save(AbstractFormPlugin plugin, JSONObject obj) {
        // The data is parsed and serialized again, so the stored content is UiData's serialization
        // rather than the raw string. Data that parses to null saves nothing.
        UiData data = JSONUtils.parse(obj.getString("data"), UiData.class);
        if (Objects.isNull(data)) {
            return;
        }
        saveConfig(plugin.getView(), JSONUtils.toString(data));
    }

    public void openTargetForm(AbstractFormPlugin plugin, JSONObject obj) {
        String nodeInfo = obj.getString("data");
        Map<String, java.lang.Object> paramMap = new HashMap<>();
        paramMap.put("nodeInfo", nodeInfo);
        paramMap.put("KEY_MODEL_ID", plugin.getView().getModel().getValue("modelid_id"));
        paramMap.put("domain", plugin.getView().getModel().getValue("domainid_id"));
        // Opens the target form as a modal, passing the node JSON string and the form's model and
        // domain ids. It closes back with the action EVENT_WRITE_TARGET.
        FormOpener.showForm(plugin, "emr_configrule_target", ResManager.loadKDString("写入目标", "EmrIntegratedModeHelper_2", "epm-emr-business", new java.lang.Object[0]), paramMap, IntegratedModeConstants.RequestType.EVENT_WRITE_TARGET.name(), ShowType.Modal);
    }

    /**
     * Upserts the config in epdm_dm_cps_model, matched on linkrowid = rule id. With no row it
     * inserts one with a new global id; otherwise it updates that row's content. Each write runs
     * in its own new transaction through TXUtils.requiresNew. The log uses SAVE or UPDATE and
     * names the UiData number, or the record id when the config does not parse.
     */
    public static void saveConfig(IFormView view, String config) {
        Long modelId = LongUtil.toLong(view.getModel().getValue("modelid_id"));
        Long ruleId = LongUtil.toLong(view.getModel().getValue("ruleid"));
        UiData data = JSONUtils.parse(config, UiData.class);
        QFilter filter = new QFilter("linkrowid", "=", ruleId);
        DynamicObject result = QueryServiceHelper.queryOne("epdm_dm_cps_model", "id,linkrowid,content", new QFilter[]{filter});
        if (Objects.isNull(result)) {
            DynamicObject cfg = BusinessDataServiceHelper.newDynamicObject("epdm_dm_cps_model");
            Long id = DB.genGlobalLongId();
            cfg.set("id", id);
            cfg.set("linkrowid", ruleId);
            cfg.set("content", config);
            TXUtils.requiresNew(tx -> SaveServiceHelper.save(new DynamicObject[]{cfg}));
            String number = Objects.isNull(data) ? id.toString() : data.getNumber();
            OperationLogUtil.writeLog(AppTypeEnum.EMR.getAppId(), "emr_configrule_edit", OperationTypeEnum.SAVE, OperationMsgUtil.getSaveSucTipWithNumber(number), modelId);
        } else {

            TXUtils.requiresNew(tx -> {
                // queryOne only returns the selected columns, so the full entity is loaded by id
                // inside the transaction before the update.
                DynamicObject task = BusinessDataServiceHelper.loadSingle(Long.valueOf(result.getLong("id")), "epdm_dm_cps_model");
                task.set("content", config);
                SaveServiceHelper.update(task);
            });
            String number = Objects.isNull(data) ? result.getString("id") : data.getNumber();
            OperationLogUtil.writeLog(AppTypeEnum.EMR.getAppId(), "emr_configrule_edit", OperationTypeEnum.UPDATE, OperationMsgUtil.getSaveSucTipWithNumber(number), modelId);
        }

    }

    public EPDMDataResponse<Tuple<List<IMColumn>, List<JSONObject>>> query(long modelId, long domainId, long ruleId, String content, UiDataModeEnum uiDataModeEnum, Map<String, Pair<Long, String>> filter, Map<String, java.lang.Object> variableNumberValueMap) {
        // Delegates to the rule service scoped to the model and domain.
        return EmrConfigRuleService.of(modelId, domainId).query(ruleId, content, uiDataModeEnum, filter, variableNumberValueMap);
    }


    /**
     * Opens a multi-select member range dialog on the underlying dimension of the biz-model field.
     * Nothing opens when the field is unknown or has no dimension id. The choice is limited to
     * five range options, and exclusions are shown.
     */
    public static void openF8(IFormView view, Long modelId, String bizModelId, String fieldNumber, RuleScopeDim scopeDim, CloseCallBack callBack) {
        BizModelBean bizModelBean = EmrModelCacheHelper.get(modelId).getBizModelById(LongUtil.toLong(bizModelId));
        IBizModelDim bizModelDim = bizModelBean.getBizModelDim(fieldNumber);
        if (bizModelDim != null) {
            Long dimId = bizModelDim.getDimensionId();
            if (IDUtils.isNotNull(dimId)) {
                MemberF7Parameter f7Param = new EmrMemberF7Parameter(modelId, dimId);

                Map<Long, Integer> selectedIdRange = new HashMap<>();
                Set<Long> excludeIds = new HashSet<>(16);

                if (scopeDim != null) {
                    List<RuleMember> m = scopeDim.getMembers();
                    if (m == null || m.isEmpty()) {
                        m = scopeDim.getExcepts();
                    }
                    // The view number comes from the first member, or from the first exception
                    // when there are no members. For example, no members and exceptions [x with
                    // view V] give view V.
                    if (m != null && !m.isEmpty() && StringUtils.isNotBlank(m.get(0).getViewNumber())) {
                        f7Param.setViewNumber(m.get(0).getViewNumber());
                    }
                    if (scopeDim.getMembers() != null) {
                        // Both members and exceptions with a non-blank id are pre-selected with
                        // their range, and a non-numeric range throws NumberFormatException. When
                        // an id appears in both lists, the exception's range wins because it is
                        // put later.
                        scopeDim.getMembers().stream().filter(v -> StringUtils.isNotBlank(v.getId())).forEach(x ->
                                selectedIdRange.put(Long.parseLong(x.getId()), Integer.parseInt(x.getRange())));
                    }
                    if (scopeDim.getExcepts() != null) {
                        scopeDim.getExcepts().stream().filter(v -> StringUtils.isNotBlank(v.getId())).forEach(x ->
                                selectedIdRange.put(Long.parseLong(x.getId()), Integer.parseInt(x.getRange())));
                        // Exceptions are also passed as exclude ids, so the dialog shows them as
                        // excluded and not only as selected.
                        scopeDim.getExcepts().stream().filter(v -> StringUtils.isNotBlank(v.getId())).forEach(x ->
                                excludeIds.add(Long.parseLong(x.getId())));
                    }
                }

                // When the biz-model field has views, the dialog is restricted to them.
                Set<Long> viewIds = new HashSet<>(bizModelDim.getViewIds());
                if (CollectionUtils.isNotEmpty(viewIds)) {
                    f7Param.setViewFilterList(new ArrayList<>(viewIds));
                }

                if (!selectedIdRange.isEmpty()) {
                    f7Param.setSelectIds(selectedIdRange);
                }
                if (!excludeIds.isEmpty()) {
                    f7Param.setExcludeMemberIds(excludeIds);
                }
                f7Param.setLockRangeSelect(false);
                f7Param.setShowExclude(true);
                f7Param.setMultiSelect(true);
                f7Param.setCustRangItems(Lists.newArrayList(RangeEnum.ONLY, RangeEnum.DIRECTSUB_EXCLUDE, RangeEnum.ALL_EXCLUDE, RangeEnum.ALL, RangeEnum.ALL_DETAIL));
                f7Param.setBizModelId(bizModelBean.getId());
                f7Param.setShowCustomProperty(false);
                f7Param.setEnableView(true); //视图
                f7Param.setCanSelectRoot(true);

                MemberF7Utils.openF8(view, f7Param, callBack);
            }
        }
    }
    
    /**
     * Nothing is sent when the dialog was cancelled or returned no usable selection. Otherwise the
     * scope is wrapped with the model id, its JSON value, a display string and the biz model id,
     * then pushed to the control as EVENT_F8.
     */
    public void f8ClickCallback(AbstractFormPlugin plugin, long modelId, String fieldNumber, String bizModelId, ClosedCallBackEvent closedCallBackEvent) {
        RuleScopeDim ruleScopeDim = getScopeDim(closedCallBackEvent.getReturnData(), modelId, fieldNumber);
        if (Objects.isNull(ruleScopeDim)) {
            return;
        }
        ConfigRuleF8 configRuleF8 = new ConfigRuleF8();
        configRuleF8.setModelId(modelId + "");
        configRuleF8.setValue(JSONUtils.toString(ruleScopeDim));
        configRuleF8.setDisplay(EmrRuleHelper.convertRuleScopeDimToShowValue(Collections.singletonList(ruleScopeDim)));
        configRuleF8.setBizModelId(bizModelId);
        SendToVue(plugin.getView(), new PluginCallbackEvent<ConfigRuleF8>(IntegratedModeConstants.RequestType.EVENT_F8.name(), configRuleF8));
    }

    /**
     * Only a MultiF7Result is converted; any other return type, or an empty selection, gives null.
     * The dimension id, name and number come from the first selected member, with an empty number
     * when the model cache lacks that dimension.
     */
    private RuleScopeDim getScopeDim(Object returnData, long modelId, String fieldNumber) {
        if (returnData == null) {
            return null;
        }
        RuleScopeDim scopeDim = null;
        if (returnData instanceof MultiF7Result) {
            MultiF7Result result = ((MultiF7Result) returnData);
            EmrModelCache emrModelCache = EmrModelCacheHelper.get(modelId);
            for (EpbsSelectedMember obj : result.getSelectedMemberList()) {
                if (scopeDim == null) {
                    DimensionBean dimensionById = emrModelCache.getDimensionById(obj.getDimId());
                    scopeDim = new RuleScopeDim();
                    scopeDim.setId(Long.toString(obj.getDimId()));
                    scopeDim.setName(obj.getDimName());
                    scopeDim.setNumber(dimensionById == null ? "" : dimensionById.getNumber());
                    scopeDim.setFieldNumber(fieldNumber);
                }
                RuleMember member = new RuleMember();
                member.setName(obj.getName());
                member.setNumber(obj.getNumber());
                member.setId(obj.getId().toString());
                member.setViewNumber(obj.getViewNumber());
                // The member's scope value is stored as a string range and also resolved to its
                // display name through RangeEnum.
                member.setRange(obj.getScope() + "");
                member.setRangeName(RangeEnum.getRangeByVal(obj.getScope()).getName());
                member.setType(obj.getType());
                // Excluded members go to the exception list and all others to the member list.
                // openF8 reads these same two lists back when the dialog is reopened.
                if (obj.isExclude()) {
                    scopeDim.getExcepts().add(member);
                } else {
                    scopeDim.getMembers().add(member);
                }
            }
        }
        return scopeDim;
    }
}
