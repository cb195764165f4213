/*
 * Configures a write-target node of an integrated-mode flow by mapping each field of a chosen
 * target business model to a source field or a default value, plus an optional pre-write clear
 * scope. When the form opens, it reads the node JSON passed in by the parent and fills the
 * source-field combo from the checked columns of the right upstream node. It caches those columns,
 * the node aliases and a number-to-combo-value map in the page cache, then restores any saved
 * configuration into the entry grid. Choosing another target model rebuilds the grid, after a
 * confirm prompt if a model was already set. On OK, the rows are validated, packed into a
 * WriteTargetNodeConfig and returned to the parent as JSON.
 */
package kd.epm.emr.formplugin.rules.edit;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.epm.emr.business.rules.utils.RuleHelper;
import kd.epm.emr.formplugin.AbstractEmrBaseFormPlugin;
import kd.epm.emr.formplugin.rules.base.EmrRuleHelper;
import kd.epm.epbs.business.integratedmode.IntegratedModeUtils;
import kd.epm.epbs.business.rules.models.RuleScopeDim;
import kd.epm.epbs.common.constant.DimConstant;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.integratedmode.FlowNodeBase;
import kd.epm.epbs.common.integratedmode.FlowNodeSerialize;
import kd.epm.epbs.common.integratedmode.FlowNodeTypeEnum;
import kd.epm.epbs.common.integratedmode.TableField;
import kd.epm.epbs.common.integratedmode.UiData;
import kd.epm.epbs.common.integratedmode.WriteTargetField;
import kd.epm.epbs.common.integratedmode.WriteTargetNodeConfig;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.StringUtils;

import org.jetbrains.annotations.NotNull;

/**
 * Also acts as its own F7 listener so the target business model picker can be filtered by model,
 * domain and enabled state.
 */
public class EmrConfigRuleTargetFieldFormPlugin extends AbstractEmrBaseFormPlugin implements BeforeF7SelectListener {
    public static final String TARGETBIZMODEL = "targetbizmodel";
    public static final String SOURCEFIELD = "sourcefield";
    /**
     * Page-cache key whose value "1" marks that the next change of the target model is the restore
     * after a cancelled confirm.
     */
    public static final String CANCEL_TARGETBIZMODEL = "CANCEL_TARGETBIZMODEL";

    /**
     * The "nodeInfo" custom parameter is expected to be JSON with a "data" key (the whole flow)
     * and a "node" key (the node being edited); without it only the model and domain ids are
     * cached.
     */
    @Override
    public void afterCreateNewData(EventObject event) {
        super.afterCreateNewData(event);
        //初始化源表字段列表：前置节点的源表字段（包含所有后置写入节点中携带过来的字段）
        String nodeInfoJson = (String) this.getFormCustomParam("nodeInfo");
        JSONObject nodeInfo = JSON.parseObject(nodeInfoJson);
        if (Objects.nonNull(nodeInfo)) {
            UiData uiData = JSONUtils.parse(nodeInfo.getString("data"), UiData.class);
            FlowNodeSerialize node = JSONUtils.parse(nodeInfo.getString("node"), FlowNodeSerialize.class);
            if (uiData == null || node == null) {
                return;
            }
            //将所有的节点别名保存到缓存中
            Map<String, String> flowNodeAliasMap = uiData.getFlowNodes().stream().collect(Collectors.toMap(FlowNodeBase::getAliasNumber, FlowNodeBase::getAlias));
            // Must be cached before the combo items are built below, because getComboItemCaption
            // reads the aliases back from the page cache.
            this.getPageCache().put("flowNodeAliasMap", JSONUtils.toString(flowNodeAliasMap));

            FlowNodeSerialize sourceNode;
            // For a write-target node the columns come from its parent as found through the flow
            // edges; any other node type is itself the source.
            if (node.getType() != FlowNodeTypeEnum.WriteTarget) {
                //没有使用聚合节点，就直接去上一个节点的字段
                sourceNode = node;
            } else {
                //去源表中获取所有的列
                sourceNode = IntegratedModeUtils.findNodeParent(node, uiData.getFlowEdges(), uiData.getFlowNodes());
            }
            //注意，上一个节点的字段包含前面所有写入目标节点中的源表字段（这个是接口返回的，是一个已经计算过的）
            List<TableField> sourceFields = IntegratedModeUtils.getFields(sourceNode, uiData.getFlowNodes(), uiData.getFlowEdges()).stream().filter(tableField -> Boolean.TRUE.equals(tableField.getChecked())).collect(Collectors.toList());
            // Keys are field numbers (the original source number for aggregated fields) and values
            // are combo values; the auto-reference toolbar item uses it to match target numbers.
            Map<String, String> sourceFieldMap = new HashMap<>();
            List<ComboItem> comboItems = sourceFields.stream().map(f -> {
                ComboItem comboItem = new ComboItem();
                comboItem.setCaption(this.getComboItemCaption(f));
                comboItem.setValue(this.getComboItemValue(f));
                // putIfAbsent keeps the first field for a number, so if "amount" exists in tables
                // t1 and t2 the key "amount" maps to "t1#amount" when t1 comes first.
                sourceFieldMap.putIfAbsent(getFieldNumber(f), comboItem.getValue());
                return comboItem;
            }).collect(Collectors.toList());
            ComboEdit comboEdit = this.getControl(SOURCEFIELD);
            comboEdit.setComboItems(comboItems);
            this.getPageCache().put("sourcefieldmap", JSONUtils.toString(sourceFieldMap));
            // The full field list is kept so that getTableFieldByValue can turn a selected combo
            // value back into its TableField on OK.
            this.getPageCache().put(SOURCEFIELD, JSONUtils.toString(sourceFields));
            // 1. 赋值目标数据模型，预清理范围
            WriteTargetNodeConfig writeTargetNodeConfig = node.getWriteTarget();
            if (Objects.nonNull(writeTargetNodeConfig)) {
                this.getModel().setValue(TARGETBIZMODEL, writeTargetNodeConfig.getTargetBizModelId());
                this.getModel().setValue("targetwrittenmode", writeTargetNodeConfig.getTargetWrittenMode());
                this.getModel().setValue("clearbeforewrite", writeTargetNodeConfig.isClearBeforeWrite());
                this.getModel().setValue("clearscope_value", writeTargetNodeConfig.getClearScopeJson());
                this.getModel().setValue("clearscope", writeTargetNodeConfig.getClearScope());
                // 2. 赋值字段配置
                if (CollectionUtils.isNotEmpty(writeTargetNodeConfig.getTargetFields())) {
                    List<WriteTargetField> targetFields = writeTargetNodeConfig.getTargetFields();
                    // Clearing and then creating exactly targetFields.size() rows makes row index
                    // i line up with the i-th saved field in the loop.
                    this.getModel().deleteEntryData("entryentity");
                    this.getModel().batchCreateNewEntryRow("entryentity", targetFields.size());
                    for (int i = 0; i < targetFields.size(); i++) {
                        WriteTargetField writeTargetField = targetFields.get(i);
                        this.getModel().setValue("fieldid", writeTargetField.getId(), i);
                        this.getModel().setValue("targetfieldnumber", writeTargetField.getNumber(), i);
                        this.getModel().setValue("targetfieldname", writeTargetField.getName(), i);
                        this.getModel().setValue("datatype", writeTargetField.getBizModelErDataTypeEnumCode(), i);
                        this.getModel().setValue("mustinput", writeTargetField.getRequired(), i);
                        // 设置来源字段对应的comboItem的默认值
                        this.getModel().setValue(SOURCEFIELD, this.getComboItemValue(writeTargetField), i);
                        this.getModel().setValue("defvalue", writeTargetField.getDefaultValue(), i);
                    }
                }
            }
        }
        // String concatenation turns an absent parameter into the text "null" rather than null.
        String modelId = "" + this.getFormCustomParam("KEY_MODEL_ID");
        String domainId = "" + this.getFormCustomParam("domain");
        this.getPageCache().put("KEY_MODEL_ID", modelId);
        this.getPageCache().put("domain", domainId);
    }

    /**
     * Aggregated fields carry their original column number in memo key "srcfield", so
     * auto-reference matches target fields against that number instead of the aggregate's own
     * number.
     */
    private String getFieldNumber(TableField f) {
        //如果是聚合节点，需要使用源字段
        if (Objects.nonNull(f.getMemo()) && f.getMemo().containsKey("srcfield")) {
            return f.getMemo().get("srcfield").toString();
        }
        return f.getNumber();
    }

    @NotNull
    private LocaleString getComboItemCaption(TableField f) {
        // Caption is the field name plus the alias of its source node, e.g. name "Amount" from a
        // table whose alias is "Sales" gives "Amount(Sales)"; with no alias found it is just the
        // name.
        Map<String, String> flowNodeAliasMap = JSONUtils.parse(this.getPageCache().get("flowNodeAliasMap"), Map.class);
        if (Objects.nonNull(flowNodeAliasMap) && flowNodeAliasMap.containsKey(f.getFromTable())) {
            return new LocaleString(f.getName() + "(" + flowNodeAliasMap.get(f.getFromTable()) + ")");
        }
        return new LocaleString(f.getName());
    }

    @NotNull
    private String getComboItemValue(TableField f) {
        if (f instanceof WriteTargetField) {
            if (StringUtils.isEmpty(((WriteTargetField) f).getSourceFieldNumber())) {
                return "";
            }
            return ((WriteTargetField) f).getSourceFieldFromTable() + "#" + ((WriteTargetField) f).getSourceFieldNumber();
        } else {
            return f.getFromTable() + "#" + f.getNumber();
        }
    }

    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        this.addF7SelectListener(this, TARGETBIZMODEL);
        // Click handling is routed by control key in click; "clearscope" is a text field that
        // opens the scope form when clicked.
        this.addClickListeners(new String[]{"clearscope", "btnok", "btncancel"});
        this.addItemClickListeners(new String[]{"advcontoolbarap"});
    }

    @Override
    public void propertyChanged(PropertyChangedArgs event) {
        super.propertyChanged(event);
        String name = event.getProperty().getName();
        if (TARGETBIZMODEL.equals(name)) {
            //先看是否是点击了取消，如果是取消，就直接退出
            if ("1".equals(this.getPageCache().get(CANCEL_TARGETBIZMODEL))) {
                this.getPageCache().remove(CANCEL_TARGETBIZMODEL);
                return;
            }
            // A null old value means the first selection, so the grid is rebuilt at once;
            // otherwise the old model id is passed as the confirm's custom value so it can be put
            // back on cancel.
            DynamicObject oldValue = (DynamicObject) event.getChangeSet()[0].getOldValue();
            if (oldValue == null) {
                this.refreshEntry();
            } else {
                // The callback id is the property name, which confirmCallBack matches to decide
                // between rebuilding and restoring.
                this.getView().showConfirm("", ResManager.loadKDString("是否确认修改？", "EmrConfigRuleTargetFieldFormPlugin_7", "epm-emr-formplugin", new Object[0]), ResManager.loadKDString("修改“目标数据模型”会清空所有字段映射内容。", "EmrConfigRuleTargetFieldFormPlugin_2", "epm-emr-formplugin", new Object[0]), MessageBoxOptions.OKCancel, null, new ConfirmCallBackListener(name, this),
                        null, oldValue.getString("id"));
            }
        }
    }

    /**
     * Rebuilds the grid with one row per dimension of the selected business model read from the
     * model cache; deleting all rows first discards any source field and default value mappings
     * already entered.
     */
    private void refreshEntry() {
        BizModelBean bizModelBean = EpbsModelCacheHelper.get(this.getModelId()).getBizModelById(LongUtil.toLong(this.getValue("targetbizmodel_id")));
        Collection<IBizModelDim> bizModelDims = bizModelBean.getBizModelDimCollection();
        this.getModel().deleteEntryData("entryentity");
        this.getModel().batchCreateNewEntryRow("entryentity", bizModelDims.size());
        int index = 0;
        for (IBizModelDim bizModelDim : bizModelDims) {
            this.getModel().setValue("fieldid", bizModelDim.getId(), index);
            this.getModel().setValue("targetfieldnumber", bizModelDim.getNumber(), index);
            this.getModel().setValue("targetfieldname", bizModelDim.getNameString(), index);
            this.getModel().setValue("datatype", bizModelDim.getDataType().getCode(), index);
            this.getModel().setValue("mustinput", bizModelDim.getMustInput(), index);
            index++;
        }
        // Multi-type models that are not extension models get an extra mandatory measure row with
        // field id -1 and no data type set.
        if (bizModelBean.isMultiAndNotExtModel()) {
            // After the loop index equals the dimension count, so the extra row is written at the
            // new last position.
            this.getModel().batchCreateNewEntryRow("entryentity", 1);
            this.getModel().setValue("fieldid", -1L, index);
            this.getModel().setValue("targetfieldnumber", DimConstant.MEASURE_KEY, index);
            this.getModel().setValue("targetfieldname", ResManager.loadKDString("度量", "EmrConfigRuleTargetFieldFormPlugin_11", "epm-emr-formplugin", new Object[0]), index);
            this.getModel().setValue("mustinput", true, index);
        }
    }

    @Override
    public void afterBindData(EventObject event) {
        super.afterBindData(event);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Rows whose target field number is a key of the source-field map get that combo value;
        // rows without a match keep what they had.
        if ("autoref".equals(itemKey)) {
            Map<String, String> sourceFieldMap = this.getSourceFieldMap();
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject dynamicObject = entryEntity.get(i);
                String targetfieldnumber = dynamicObject.getString("targetfieldnumber");
                if (sourceFieldMap.containsKey(targetfieldnumber)) {
                    this.getModel().setValue("sourcefield", sourceFieldMap.get(targetfieldnumber), i);
                }
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "clearscope":
                TextEdit control = this.getControl(key);
                // The scope form needs a valid target model id, so the user is told to pick one
                // first.
                Long bizModelId = LongUtil.toLong(this.getValue("targetbizmodel_id"));
                if (!LongUtil.isvalidLong(bizModelId)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择“目标数据模型”", "EmrConfigRuleTargetFieldFormPlugin_6", "epm-emr-formplugin", new Object[0]));
                    return;
                }
                Map<String, Object> customParamMap = new HashMap<>();
                customParamMap.put("primaryKey", "ScopedF7");
                customParamMap.put("isFieldFillIn", true);
                customParamMap.put("isLockRange", "false");
                customParamMap.put("nullable", "true");
                customParamMap.put("isOpenF7", "false");
                customParamMap.put("dimMultiSelect", true);
                // The current "clearscope_value" JSON is passed so the form opens with the saved
                // scope; the action id "clearscope" routes its result to closedCallBack.
                RuleHelper.openFieldScopeForm(this, control.getDisplayName().getLocaleValue(), this.getModelId(), bizModelId, this.getValue(key + "_value") + "", key, customParamMap);
                break;
            case "btnok":
                // Nothing is returned and the form stays open if any validation fails.
                if (this.checkBeforeReturn()) {
                    WriteTargetNodeConfig writeTargetNodeConfig = new WriteTargetNodeConfig();
                    writeTargetNodeConfig.setModelId(this.getModelId());
                    writeTargetNodeConfig.setTargetBizModelId(LongUtil.toLong(this.getValue("targetbizmodel_id")));
                    writeTargetNodeConfig.setTargetBizModelName(((DynamicObject) this.getValue(TARGETBIZMODEL)).getString("name"));
                    writeTargetNodeConfig.setTargetBizModelNumber(((DynamicObject) this.getValue(TARGETBIZMODEL)).getString("number"));
                    // Concatenation with "" stores the text "null" when the scope fields were
                    // never set.
                    writeTargetNodeConfig.setClearScopeJson(this.getValue("clearscope_value") + "");
                    writeTargetNodeConfig.setClearScope(this.getValue("clearscope") + "");
                    writeTargetNodeConfig.setTargetWrittenMode(this.getValue("targetwrittenmode") + "");
                    writeTargetNodeConfig.setClearBeforeWrite((Boolean) this.getValue("clearbeforewrite"));
                    writeTargetNodeConfig.setTargetFields(this.getWriteTargetFields());
                    // The parent receives the configuration as a JSON string and the dialog closes
                    // right after.
                    this.getView().returnDataToParent(JSONUtils.toString(writeTargetNodeConfig));
                    this.getView().close();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Turns each grid row into a WriteTargetField marked checked, normalizing the stored data-type
     * code through BizModelErDataTypeEnum and deriving the matching algo data-type name from it.
     */
    private List<WriteTargetField> getWriteTargetFields() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        List<WriteTargetField> writeTargetFields = new ArrayList<>();
        for (DynamicObject dynamicObject : entryEntity) {
            WriteTargetField writeTargetField = new WriteTargetField();
            writeTargetField.setId(dynamicObject.getString("fieldid"));
            writeTargetField.setNumber(dynamicObject.getString("targetfieldnumber"));
            writeTargetField.setName(dynamicObject.getString("targetfieldname"));
            writeTargetField.setDefaultValue(dynamicObject.getString("defvalue"));
            writeTargetField.setRequired(dynamicObject.getBoolean("mustinput"));
            writeTargetField.setChecked(true);
            BizModelErDataTypeEnum bizModelErTypeEnum = BizModelErDataTypeEnum.getBizModelErTypeEnum(dynamicObject.getString("datatype"));
            writeTargetField.setBizModelErDataTypeEnumCode(bizModelErTypeEnum.getCode());
            writeTargetField.setDataType(IntegratedModeUtils.convertBizModelErDataTypeEnum2DataType(bizModelErTypeEnum).getName());

            // The combo value is matched against the cached source fields; an empty or unmatched
            // value leaves the source name, number and table unset on the field.
            TableField tableField = getTableFieldByValue(dynamicObject.getString(SOURCEFIELD), SOURCEFIELD);
            if (tableField != null) {
                writeTargetField.setSourceFieldName(getComboItemCaption(tableField).getLocaleValue());
                writeTargetField.setSourceFieldNumber(tableField.getNumber());
                writeTargetField.setSourceFieldFromTable(tableField.getFromTable());
            }
            writeTargetFields.add(writeTargetField);
        }
        return writeTargetFields;
    }

    /**
     * Checks in order, stopping at the first failure with a tip: a clear scope when
     * clear-before-write is on, a non-empty grid, a source or default for every mandatory row, and
     * that each non-blank default converts to the row's data type.
     */
    private boolean checkBeforeReturn() {
        if (this.getValue("clearbeforewrite") != null && (Boolean) this.getValue("clearbeforewrite")) {
            // Because of the "" concatenation an unset scope becomes "null" and passes the empty
            // check, so the separate null check is what catches it.
            if (StringUtils.isEmpty(this.getValue("clearscope") + "") || Objects.isNull(this.getValue("clearscope"))) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择“清数范围”", "EmrConfigRuleTargetFieldFormPlugin_10", "epm-emr-formplugin", new Object[0]));
                return false;
            }
        }
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        // The grid is only filled by choosing a target model, so an empty grid is reported as a
        // missing target model.
        if (entryEntity == null || entryEntity.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择“目标数据模型”。", "EmrConfigRuleTargetFieldFormPlugin_3", "epm-emr-formplugin", new Object[0]));
            return false;
        }
        for (DynamicObject dynamicObject : entryEntity) {
            if (dynamicObject.getBoolean("mustinput") && StringUtils.isEmpty(dynamicObject.getString(SOURCEFIELD)) && StringUtils.isEmpty(dynamicObject.getString("defvalue"))) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择目标字段“%s”的来源字段或者默认值填充。", "EmrConfigRuleTargetFieldFormPlugin_9", "epm-emr-formplugin",
                        new Object[]{dynamicObject.getString("targetfieldname")}));
                return false;
            }
            //检查默认值跟数据类型直接是否可以匹配
            Object defaultvalue = dynamicObject.get("defvalue");
            if (Objects.nonNull(defaultvalue) && StringUtils.isNotBlank(defaultvalue.toString())) {
                String datatype = dynamicObject.getString("datatype");
                BizModelErDataTypeEnum bizModelErTypeEnum = BizModelErDataTypeEnum.getBizModelErTypeEnum(datatype);
                DataType dataType = IntegratedModeUtils.convertBizModelErDataTypeEnum2DataType(bizModelErTypeEnum);
                try {
                    // DataType.convertValue raising AlgoException counts as a mismatch, e.g. a
                    // numeric target field with default text "abc" is rejected.
                    dataType.convertValue(defaultvalue);
                } catch (AlgoException ex) {
                    this.getView().showTipNotification(ResManager.loadKDString("目标字段“%1$s”的类型和默认值内容“%2$s”不匹配。", "EmrConfigRuleTargetFieldFormPlugin_8", "epm-emr-formplugin",
                            new Object[]{dynamicObject.getString("targetfieldname"), defaultvalue}));
                    return false;
                }
            }
        }
        return true;
    }

    private Map<String, String> getSourceFieldMap() {
        // An absent cache entry yields an empty map, so auto-reference then changes nothing.
        Map<String, String> fieldMap = JSONUtils.parse(this.getPageCache().get("sourcefieldmap"), Map.class);
        if (Objects.isNull(fieldMap)) {
            return new HashMap<>(0);
        }
        return fieldMap;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        if (TARGETBIZMODEL.equals(name)) {
            // Limits the picker to business models of the current model, in the domain cached at
            // creation, whose enable flag is "1".
            QFilter customQFilter = new QFilter("model", "=", this.getModelId())
                    .and(new QFilter("businessdomainid", "=", LongUtil.toLong(this.getPageCache().get("domain"))))
                    .and(new QFilter("enable", "=", "1"));
            beforeF7SelectEvent.addCustomQFilter(customQFilter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // The scope form returns a JSONObject holding the selected dimensions under "collection";
        // display text goes to "clearscope" and the serialized RuleScopeDim list to
        // "clearscope_value", the two values saved on OK and reloaded at creation.
        if ("clearscope".equals(actionId)) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData instanceof JSONObject) {
                DynamicObjectCollection collection = (DynamicObjectCollection) ((JSONObject) returnData).get("collection");
                List<RuleScopeDim> ruleScopeDims = EmrRuleHelper.createFromDoc(collection);
                setValue(actionId, EmrRuleHelper.convertRuleScopeDimToShowValue(ruleScopeDims));
                setValue(actionId + "_value", JSONUtils.toString(ruleScopeDims));
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (TARGETBIZMODEL.equals(callBackId)) {
            // Yes rebuilds the grid for the new model; any other result puts the previous model
            // back.
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                this.refreshEntry();
            } else {
                //如果点击的是取消就执行设置值的操作
                this.getPageCache().put(CANCEL_TARGETBIZMODEL, "1");
                this.setValue(TARGETBIZMODEL, LongUtil.toLong(messageBoxClosedEvent.getCustomVaule()));
            }
        }
    }

    /**
     * Returns the first cached field whose encoded combo value equals the given value, or null
     * when none matches or nothing is cached under controlKey.
     */
    private TableField getTableFieldByValue(String number, String controlKey) {
        List<TableField> tableFields = JSONUtils.parseArray(this.getPageCache().get(controlKey), TableField.class);
        if (tableFields == null) {
            return null;
        }
        return tableFields.stream().filter(field -> this.getComboItemValue(field).equals(number)).findFirst().orElse(null);
    }

    @Override
    protected IDataModel getModel() {
        return super.getModel();
    }
}
