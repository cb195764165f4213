/*
 * Before a save or save-and-enable event on an integrated model, rebuilds the field rows of the
 * matching union biz model and saves them. It parses the UiData page model from the event payload,
 * finds the last flow node and takes that node's checked output fields. Each checked field becomes
 * a UnionBizModelField with a display sequence. UnionBizModelFormUtil expands these into the full
 * field list, and each entry is turned into a DynamicObject row. The rows are merged with those
 * already stored in "emr_relationmodelentity" and passed to EmrBizModelModelSaveAction. actionOp
 * does nothing.
 */
package kd.epm.emr.formplugin.bizmodel.unionmodel;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.emr.business.model.bizmodel.action.EmrBizModelModelSaveAction;
import kd.epm.epbs.business.integratedmode.IntegratedModeConverter;
import kd.epm.epbs.business.integratedmode.IntegratedModeUtils;
import kd.epm.epbs.business.model.action.EpbsOperationResult;
import kd.epm.epbs.business.model.bizmodel.combination.UnionBizModelField;
import kd.epm.epbs.business.model.bizmodel.combination.UnionBizModelFormUtil;
import kd.epm.epbs.business.model.bizmodel.combination.UnionModelBean;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.DataSourceTypeEnum;
import kd.epm.epbs.common.integratedmode.FlowNodeSerialize;
import kd.epm.epbs.common.integratedmode.FlowNodeTypeEnum;
import kd.epm.epbs.common.integratedmode.TableField;
import kd.epm.epbs.common.integratedmode.UiData;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.BizModelFieldInfoBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epdm.business.datamodel.oplistener.IIntegratedModelOpListener;
import kd.epm.epdm.business.datamodel.oplistener.IntegratedModelContext;
import kd.epm.epdm.business.datamodel.oplistener.IntegratedModelOpEnum;

public class EmrIntegratedModelSaveOpListener implements IIntegratedModelOpListener {

    /**
     * Page model parsed from the event payload; it and the fields below are filled during beforeOp
     * and used within that same call.
     */
    private UiData data;

    private List<DynamicObject> saveFieldList;

    private UnionModelBean unionModelBean;

    private Long modelId;

    DynamicObject bizModelDy;

    private Long integratedModelId;

    private String catalogId;

    @Override
    public List<IntegratedModelOpEnum> getSupportedOps() {
        return Arrays.asList(
                IntegratedModelOpEnum.EVENT_SAVE,
                IntegratedModelOpEnum.EVENT_OP
        );
    }


    @Override
    public void beforeOp(IntegratedModelContext ctx) {
        // Runs for the "saveAndEnable" event name and for the EVENT_SAVE key; any other event
        // leaves the listener untouched.
        if ("saveAndEnable".equals(ctx.getEventName()) || IntegratedModelOpEnum.EVENT_SAVE.getKey().equals(ctx.getEventName())) {
            JSONObject obj = (JSONObject) ctx.getData();
            data = JSONUtils.parse(obj.getString("data"), UiData.class);
            if (Objects.isNull(data)) {
                stopOp();
            }
            modelId = IDUtils.toLong(data.getModelId());
            // The integrated model id and catalog come from the form's custom parameters, each
            // falling back to "0" when absent.
            integratedModelId = IDUtils.toLong(ctx.getView().getFormShowParameter().getCustomParams().getOrDefault("datamodel", "0").toString());
            catalogId = ctx.getView().getFormShowParameter().getCustomParams().getOrDefault("catalog", "0").toString();
            UiData dataInDB = IntegratedModeUtils.getUiData(integratedModelId);
            // With no stored UiData for this integrated model, nothing is rebuilt and biz model
            // fields are left untouched.
            if (dataInDB == null) {
                return;
            }
            // Looks up the union biz model by analysis model id, the page's number and isunion =
            // true; a missing row means it was deleted and the save is refused.
            QFilter[] qFilters = new QFilter("model_id", "=", modelId)
                    .and("number", "=", data.getNumber())
                    .and("isunion", "=", true).toArray();
            bizModelDy = BusinessDataServiceHelper.loadSingle("emr_bizmodel", qFilters);
            if (bizModelDy == null) {
                throw new KDBizException(ResManager.loadKDString("组合模型编码“%s”不存在，已被删除。", "EmrIntegratedModelSaveOpListener_1", "epm-emr-formplugin", data.getNumber()));
            }
            if (bizModelDy.getBoolean("enable")) {
                stopOp(ResManager.loadKDString("已启用的模型不允许保存。", "IntegratedModelSaveOpListener_1", "epm-emr-formplugin"));
            }
            unionModelBean = new UnionModelBean(integratedModelId, IDUtils.toLong(catalogId), data.getNumber(), new LocaleString(data.getName()));
            List<UnionBizModelField> fields = new ArrayList<>(0);
            // Fields are taken from the last flow node; when there is none, the method returns
            // before anything is saved.
            FlowNodeSerialize lastNode = IntegratedModeConverter.getLastNode(data);
            if (lastNode == null) {
                return;
            }
            List<TableField> tableFields = IntegratedModeUtils.getFields(lastNode, data.getFlowNodes(), data.getFlowEdges());
            Map<String, Long> map = new HashMap<>(0);
            // Maps each table node's alias number to its source model id, so each output field can
            // carry the model it came from.
            for (FlowNodeSerialize node : data.getFlowNodes().stream().filter(x -> x.getType() == FlowNodeTypeEnum.Table).collect(Collectors.toList())) {
                map.put(node.getAliasNumber(), IDUtils.toLong(node.getFromModelId()));
            }
            //取选中项
            List<TableField> checked = tableFields.stream().filter(TableField::getChecked).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(checked)) {
                stopOp(ResManager.loadKDString("组合模型无配置节点字段，不允许保存。", "EmrIntegratedModelSaveOpListener_3", "epm-emr-formplugin"));
                return;
            }

            // Keeps each output number's position among the checked fields, starting at 1, for use
            // as the row's dseq; a repeated number keeps the later position.
            Map<String, Integer> numField2SeqMap = new HashMap<>(checked.size() + 1);
            int i = 1;
            for (TableField tableField : checked) {
                // A field whose source table is not among the table nodes gets model id 0.
                Long dataModelId = map.getOrDefault(tableField.getFromTable(), 0L);
                // The output number is the rename when one is set, otherwise the field number, and
                // is then resolved against the last node's field renames.
                String number = IntegratedModeConverter.getRenameMapOutputNumber(tableField, StringUtils.isEmpty(tableField.getRename()) ? tableField.getNumber() : tableField.getRename(), lastNode.getFieldRenames());
                UnionBizModelField field = new UnionBizModelField(dataModelId,
                        number,
                        new LocaleString(tableField.getName()));
                field.setDbDataType(tableField.getDataType());
                if (tableField.getMemo() != null) {
                    // Field size is the memo's "dataLen", 50 when that key is missing; a
                    // non-numeric value makes parseInt throw.
                    field.setFieldSize(Integer.parseInt(tableField.getMemo().getOrDefault("dataLen", "50").toString()));
                }
                field.setMustInput(tableField.getRequired());
                field.setUnique(false);
                // Null flags count as false.
                field.setDynamicCal(tableField.getDynamicCal() != null && tableField.getDynamicCal());
                field.setMetric(tableField.getMetric() != null && tableField.getMetric());
                fields.add(field);
                numField2SeqMap.put(field.getNumber(), i++);
            }

            EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
            Long domainId = IDUtils.toLong(data.getDomainId());
            // Expands the checked fields into the full union field list using the analysis model
            // cache and the page's domain id.
            Collection<UnionBizModelField> unionBizModelFieldList = UnionBizModelFormUtil.getUnionBizModelFieldList(unionModelBean, modelCache, domainId, fields);
            saveFieldList = new ArrayList<>(unionBizModelFieldList.size());
            // Existing field rows of this biz model keyed by number; when two rows share a number,
            // the first one loaded is kept.
            Map<String, DynamicObject> fieldNumberMap = BusinessDataServiceHelper.loadFromCache("emr_relationmodelentity",
                            new QFilter("bizmodel", "=", bizModelDy.getLong("id")).toArray())
                    .values()
                    .stream()
                    .collect(Collectors.toMap(x -> x.getString("number"), x -> x, (v1, v2) -> v1));
            // Rows with a business domain id above 0 are kept with a fresh dseq; one whose number
            // is not among the checked fields gets 999, so it sorts after checked fields 1 to n.
            for (DynamicObject oldDy : fieldNumberMap.values()) {
                if (IDUtils.toLong2(oldDy.get("businessdomainid")) > 0) {
                    oldDy.set("dseq", numField2SeqMap.getOrDefault(oldDy.getString("number"), 999));
                    saveFieldList.add(oldDy);
                }
            }
            DynamicObject dy = null;
            DataSourceTypeEnum dataSourceTypeEnum = DataSourceTypeEnum.getDataSourceType(bizModelDy.getString("storagedbtype"));
            // A field linked to a biz model field copies that field's definition; any other field
            // is built from the union field itself.
            for (UnionBizModelField unionBizModelField : unionBizModelFieldList) {
                BizModelFieldInfoBean bizModelFieldInfo = unionBizModelField.getBizModelFieldInfo();
                if (bizModelFieldInfo != null) {
                    BizModelFieldBean bizModelFieldBean = (BizModelFieldBean) EpbsModelCacheHelper.get(bizModelFieldInfo.getModeId())
                            .getBizModelById(bizModelFieldInfo.getBizModelId())
                            .getBizModelDim(bizModelFieldInfo.getFieldId());
                    dy = bizModelFieldBean.beanToDynamicObject(modelCache);
                } else {
                    dy = unionBizModelField.beanToDynamicObject(modelCache);
                    BizModelErDataTypeEnum byDbFieldDateTypeEnum = BizModelErDataTypeEnum.getByDbFieldDateTypeEnum(unionBizModelField.getDbDataType());
                    // A metric stored as LONG or INTEGER on an MDDX store is saved with the NUMBER
                    // data type.
                    if (unionBizModelField.isMetric() && dataSourceTypeEnum == DataSourceTypeEnum.MDDX &&
                            (byDbFieldDateTypeEnum == BizModelErDataTypeEnum.LONG || byDbFieldDateTypeEnum == BizModelErDataTypeEnum.INTEGER)) {
                        dy.set("datatye", BizModelErDataTypeEnum.NUMBER.getCode());
                    }
                }
                // Removing the match means a later field with the same number will not pick up the
                // old row again.
                DynamicObject oldDy = fieldNumberMap.remove(dy.getString("number"));
                if (oldDy != null) {
                    // A number already taken by a business domain row, added to the list above,
                    // cannot also be used by a union field.
                    if (oldDy.getLong("businessdomainid") > 0) {
                        throw new KDBizException(ResManager.loadKDString("字段编码“%s”冲突，与业务模型维度冲突", "EmrIntegratedModelSaveOpListener_2", "epm-emr-formplugin", dy.getString("number")));
                    }
                    // When data type and type are unchanged, the old row's settings (required,
                    // size, metric, aggregation, dimension type) carry over to the rebuilt row.
                    if (dy.getString("datatye").equals(oldDy.getString("datatye"))
                            && dy.getString("type").equals(oldDy.getString("type"))) {
                        dy.set("ismustinput", oldDy.getBoolean("ismustinput"));
                        dy.set("fieldSize", oldDy.get("fieldSize"));
                        dy.set("ismetric", oldDy.getBoolean("ismetric"));
                        dy.set("aggoprttype", oldDy.get("aggoprttype"));
                        dy.set("mddimtype", oldDy.get("mddimtype"));
                    }
                }
                dy.set("bizmodel", unionModelBean.getBizModelId());
                dy.set("bizmodel_id", unionModelBean.getBizModelId());
                dy.set("model", modelId);
                // The sequence lookup uses the union field's number, not the row's number, and
                // falls back to 999.
                dy.set("dseq", numField2SeqMap.getOrDefault(unionBizModelField.getNumber(), 999));
                saveFieldList.add(dy);
            }

            // All collected rows go to one save action for the biz model; a failed result is
            // raised as a KDBizException with its message.
            EmrBizModelModelSaveAction emrBizModelModelSaveAction
                    = new EmrBizModelModelSaveAction(null, modelId, bizModelDy, saveFieldList.toArray(new DynamicObject[0]));

            EpbsOperationResult epbsOperationResult = emrBizModelModelSaveAction.doAction();
            if (!epbsOperationResult.isSuccess()) {
                throw new KDBizException(epbsOperationResult.getMessage());
            }
        }
    }

    @Override
    public void actionOp(IntegratedModelContext ctx) {
    }


}
