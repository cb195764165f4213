/*
 * Shared base for the before and after adjustment grids. A host page drives it through
 * receiveMessage: it saves, reports whether data changed, toggles editability, runs the save
 * check, and sums a field. Import opens a modal form, and closedCallBack appends the returned rows
 * with mark, cleared id and scheme defaults. It then calls the afterImportAdjData hook, which is
 * empty here and sends a change message in the after plugin. save gathers the grid rows, builds
 * the bill's objects, optionally deletes the bill's old records, saves inside executeWithTX, then
 * clears the model's changed flag.
 */
package kd.epm.emr.formplugin.dataadjust;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.emr.business.dataadjust.DataAdjustHelper;
import kd.epm.emr.business.dataadjust.FieldInfo;
import kd.epm.emr.business.dataadjust.helper.DataAdjustBillHelper;
import kd.epm.emr.business.dataadjust.helper.DataAdjustCustomFormHelper;
import kd.epm.emr.common.adjust.util.PlatUtil;
import kd.epm.emr.common.dataadjust.enums.DataAdjustMarkEnum;
import kd.epm.emr.common.dataadjust.model.DataSchemeDimFieldConfig;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.emr.common.util.IEntryDataOperator;
import kd.epm.epbs.business.spi.IPluginProviderService;
import kd.epm.epbs.common.bean.IContext;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.Pair;

/**
 * 调账数据明细上一层的单据插件
 */
public class EmrDataEditBillPlugin extends EmrDataEditPlugin implements IPluginProviderService {

    /**
     * Action id of the source-data popup, used by the before-adjustment subclass.
     */
    public static final String SELECT_DATA = "selectData";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        // Editability is then set from the "billstatus" form parameter; see setPageEnable.
        super.afterBindData(e);
        // 设置页面状态
        this.setPageEnable((String) this.getFormCustomParam("billstatus"));
    }

    @Override
    protected boolean isCheckUniqueKey() {
        // 关联模型需要校验唯一键
        return EmrModelCacheHelper.get(this.getModelId())
                .getBizModelById(this.getBizModelId())
                .isRelationModel();
    }

    @Override
    public boolean checkDataCount() {
        // 判断数据是否超过了10000条
        DynamicObjectCollection doc = this.getModel().getEntryEntity("entryentity");
        // The limit is inclusive: 10000 rows pass and 10001 are refused.
        if (doc.size() > 10000) {
            this.getView().showTipNotification(ResManager.loadKDString("%1$s\u6700\u591a\u53ea\u5141\u8bb8\u8c03\u6574%2$s\u6761\u6570\u636e\u3002", "EmrDataEditBillPlugin_4", "epm-emr-formplugin", new Object[]{this.getFlexName(), 10000}));
            return false;
        }
        // 判断数据是否为空
        if (doc.size() <= 0) {
            // An empty grid is also refused, so a save needs 1 to 10000 rows.
            this.getView().showTipNotification(ResManager.loadKDString("%1$s\u6ca1\u6709\u8c03\u6574\u7684\u6570\u636e\uff0c\u65e0\u9700\u4fdd\u5b58\u3002", "EmrDataEditBillPlugin_5", "epm-emr-formplugin", new Object[]{this.getFlexName()}));
            return false;
        }
        return true;
    }

    /**
     * 接收消息
     */
    @Override
    public EpbsOperationResult<Object> receiveMessage(IContext context) {
        // Unknown keys return this default result untouched. "msg_COPY_NOTICE" is handled only by
        // the after-adjustment subclass.
        EpbsOperationResult<Object> result = new EpbsOperationResult<>();
        String opKey = context.getOpKey();
        switch (opKey) {
            case "msg_save":
                // Dispatches to saveData, which calls save(true) here. The after subclass
                // overrides it to save(false); the before subclass inherits true.
                this.saveData();
                break;
            case "get_data_status":
                result.setData(this.getDataStatus());
                break;
            case "msg_setDataEditEnable":
                this.setPageEnable((String) context.getData());
                break;
            case "msg_checkBeforeSave":
                result.setSuccess(this.checkSave());
                break;
            case "get_data_count":
                // The message data is the field number to total.
                result.setData(this.getDataCount(context.getData()));
                break;
        }
        return result;
    }

    /**
     * 获取字段的合计
     */
    private Object getDataCount(Object fieldNumber) {
        BigDecimal result = BigDecimal.ZERO;
        // A null field number gives zero.
        if (fieldNumber == null) {
            return result;
        }
        Optional<FieldInfo> fieldInfo = this.getFields()
                .stream()
                .filter(e -> e.getNumber().equals(fieldNumber))
                .findFirst();
        if (fieldInfo.isPresent()) {
            DynamicObjectCollection doc = this.getModel()
                    .getEntryEntity("entryentity");
            String propertyName = getPropertyName(fieldInfo.get());
            for (DynamicObject dyn : doc) {
                // Adds each row's value. For example, rows holding 1.5, 2 and 0.5 sum to 4.0.
                result = result.add(dyn.getBigDecimal(propertyName));
            }
        }
        return result;
    }

    public void saveData() {
        this.save(true);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        switch (evt.getItemKey()) {
            case "importentry":
                this.importEntry();
                break;
        }
    }

    /**
     * 导入
     */
    private void importEntry() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(getMetaDataEntity(this.getView(), "emr_dataadj_import"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("modelId", this.getModelId());
        showParameter.setCustomParam("bizModelId", this.getBizModelId());
        showParameter.setCustomParam("schemeId", this.getSchemeId());
        showParameter.setCaption(ResManager.loadKDString("\u6570\u636e\u5bfc\u5165", "EmrDataAdjustPlugin_9", "epm-emr-formplugin", new Object[0]));
        // The "importentry" action id is what closedCallBack checks to append the imported rows.
        CloseCallBack callBack = new CloseCallBack(this.getPlugin(), "importentry");
        showParameter.setCloseCallBack(callBack);
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        Object returnData = event.getReturnData();
        if (returnData == null) {
            return;
        }
        if ("importentry".equals(event.getActionId())) {
            List<Map<String, Object>> datas = (List<Map<String, Object>>) returnData;
            List<FieldInfo> fields = this.getFields();
            // Keyed by lower-case field number. Duplicates keep the last FieldInfo instead of
            // throwing.
            Map<String, FieldInfo> fieldInfoMap = fields.stream().collect(Collectors.toMap(FieldInfo::getLowerCaseNumber, v -> v, (e1, e2) -> e2));
            Map<String, DataSchemeDimFieldConfig> schemeConfig = this.getCacheSchemeConfig();
            // One new row per imported map, picked by the callback's index.
            this.batchCreateEntryData("entryentity", datas.size(), (dataOperator) -> {
                IEntryDataOperator.ForObject forObject = (IEntryDataOperator.ForObject) dataOperator;
                DynamicObject rowEntity = this.getDynamicObject(fields, forObject.getForRowObjet(), datas.get(forObject.getForIndex()));
                // The mark comes from getMarkEnum, which is ADJUST for both subclasses.
                rowEntity.set("ctrl_field_col_mark", this.getMarkEnum().getValue());
                // Clears the id so imported rows start without one.
                rowEntity.set(DataAdjustHelper.getCtrlFieldNumber("pkid"), null);
                this.fillNewRowDefaultValueBySchemeConfig(fieldInfoMap, schemeConfig, rowEntity, null);
            });
            // 导入完成后通知其他的流程进行刷新数据
            this.afterImportAdjData();
        } else {
            // Other action ids go up to the parent plugin.
            super.closedCallBack(event);
        }
    }

    /**
     * 导入完调整数据会触发的方法
     */
    public void afterImportAdjData() {
    }

    @Override
    protected void fillOtherData(DynamicObject rowObjet, Map<String, Object> data) {
        super.fillOtherData(rowObjet, data);
        // Copies the data map's "mark" value into the mark column; a map without that key sets
        // null.
        rowObjet.set("ctrl_field_col_mark", data.get("mark"));
    }

    @Override
    protected boolean getDataStatus() {
        // The flag is reset to false at the end of save, so this reports unsaved edits since the
        // last save.
        return this.getModel().getDataChanged();
    }

    /**
     * 保存数据
     */
    protected void save(boolean isDeleteBeforeInsert) {
        // 获取单据id
        Long billId = getBillId();
        // Objects are built before the transaction, so only the delete and the save run inside it.
        long modelId = this.getModelId();
        Long bizModelId = this.getBizModelId();
        // 收集调整数据
        List<Pair<String, Map<String, Object>>> adjustDataList = this.collectAdjustDataList(false);
        // Conversion of the collected rows into the bill's records is left to
        // DataAdjustBillHelper.
        List<DynamicObject> adjustDataObjects = DataAdjustBillHelper.getAdjustDataObjects(modelId, bizModelId, billId, adjustDataList);
        String entryFormNum = DataAdjustCustomFormHelper.getEntryFormNum(modelId, bizModelId);
        PlatUtil.executeWithTX(tx -> {
            // With true, every record of entryFormNum whose dataadjustbill equals billId is
            // deleted first, so the saved objects replace the bill's earlier set. With false, they
            // are only added.
            if (isDeleteBeforeInsert) {
                DeleteServiceHelper.delete(entryFormNum, new QFilter("dataadjustbill", "=", billId).toArray());
            }
            SaveServiceHelper.save(adjustDataObjects.toArray(new DynamicObject[0]));
        });
        // 保存数据后，页面数据是最新的，可以将dataChanged从true置为false，这样再次关闭页面时就不会再提示数据变更了
        this.getModel().setDataChanged(false);
    }

    /**
     * 从页面中获取单据id
     */
    private Long getBillId() {
        // The form parameter must hold a Long or null, or the cast throws.
        return (Long) this.getFormCustomParam("billId");
    }

    /**
     * 设置页面状态
     */
    private void setPageEnable(String billStatus) {
        // Only status "A" enables editing. Null or any other status disables the operation buttons
        // and the grid.
        boolean enable = "A".equals(billStatus);
        this.getView().setEnable(enable, OPERATION_TYPE_ARRAY);
        this.getView().setEnable(enable, new String[]{"entryentity"});
        this.setEntryDataVisibleEnable();
    }

    @Override
    protected DataAdjustMarkEnum getMarkEnum() {
        // Neither subclass overrides this, so rows they create are marked ADJUST.
        return DataAdjustMarkEnum.ADJUST;
    }

}
