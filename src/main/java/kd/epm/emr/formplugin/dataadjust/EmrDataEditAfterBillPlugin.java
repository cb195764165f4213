/*
 * Backs the grid of adjusted ("after") rows. It reuses the shared bill plugin and changes three
 * things: saving skips the delete step, the mark column is hidden, and every edit to its rows is
 * reported. Deleting, copying, importing, editing a property or receiving rows copied from the
 * before-adjustment grid all end by sending "msg_data_change" to "emr_datadbill". Copied rows
 * arrive as a "msg_COPY_NOTICE" message and are appended as new rows.
 */
package kd.epm.emr.formplugin.dataadjust;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.epm.emr.business.dataadjust.DataAdjustHelper;
import kd.epm.emr.business.dataadjust.FieldInfo;
import kd.epm.emr.common.dataadjust.model.DataSchemeDimFieldConfig;
import kd.epm.emr.common.util.IEntryDataOperator;
import kd.epm.epbs.common.bean.EpbsContext;
import kd.epm.epbs.common.bean.IContext;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.EpbsOperationResult;

/**
 * 调整后的单据插件
 */
public class EmrDataEditAfterBillPlugin extends EmrDataEditBillPlugin {

    @Override
    public void saveData() {
        // Passing false skips the delete in save, so the built objects are saved without first
        // removing the bill's existing records.
        this.save(false);
    }

    @Override
    public String getFlexName() {
        return ResManager.loadKDString("\u8c03\u6574\u540e", "EmrDataEditAfterBillPlugin_1", "epm-emr-formplugin", new Object[0]);
    }

    /**
     * 调整后不显示字段操作差异列
     */
    @Override
    public boolean isMarkColumnVisible() {
        return false;
    }

    @Override
    public void deleteEntry() {
        super.deleteEntry();
        this.sendMessage("emr_datadbill", new EpbsContext("msg_data_change", null));
    }

    @Override
    public void copyEntry() {
        super.copyEntry();
        this.sendMessage("emr_datadbill", new EpbsContext("msg_data_change", null));
    }

    @Override
    public void afterImportAdjData() {
        super.afterImportAdjData();
        this.sendMessage("emr_datadbill", new EpbsContext("msg_data_change", null));
    }

    @Override
    public EpbsOperationResult<Object> receiveMessage(IContext context) {
        // The base handles the save, status, enable, check and count keys and returns the result.
        // The copy notice is handled on top of that, and the base result is returned unchanged.
        EpbsOperationResult<Object> result = super.receiveMessage(context);
        String opKey = context.getOpKey();
        switch (opKey) {
            case "msg_COPY_NOTICE":
                copyToAfter((List<Map<String, Object>>) context.getData());
                break;
        }
        return result;
    }

    private void copyToAfter(List<Map<String, Object>> mapList) {
        // A null or empty list adds no rows and sends no change message.
        if (CollectionUtils.isEmpty(mapList)) {
            return;
        }
        Map<String, DataSchemeDimFieldConfig> schemeConfig = this.getCacheSchemeConfig();
        // The merge function keeps the last FieldInfo when two fields share a lower-case number,
        // so a clash does not throw from toMap.
        Map<String, FieldInfo> fieldInfoMap = this.getFields().stream().collect(Collectors.toMap(FieldInfo::getLowerCaseNumber, v -> v, (e1, e2) -> e2));
        // Creates mapList.size() rows. The callback runs once per new row, and its index picks the
        // matching map.
        this.batchCreateEntryData("entryentity", mapList.size(), (dataOperator) -> {
            IEntryDataOperator.ForObject forObject = (IEntryDataOperator.ForObject) dataOperator;
            DynamicObject rowEntity = forObject.getForRowObjet();
            for (Map.Entry<String, Object> kv : mapList.get(forObject.getForIndex()).entrySet()) {
                // Keys are set as property names unchanged. The maps built by the
                // before-adjustment plugin hold every property of its rows, including id and mark.
                rowEntity.set(kv.getKey(), kv.getValue());
            }
            // Overwrites the mark copied from the source row with this grid's mark value.
            rowEntity.set("ctrl_field_col_mark", getMarkEnum().getValue());
            // Clears the copied primary key so the new row does not carry the source row's id.
            rowEntity.set(DataAdjustHelper.getCtrlFieldNumber("pkid"), null);
            this.fillNewRowDefaultValueBySchemeConfig(fieldInfoMap, schemeConfig, rowEntity, null);
        });
        // 更改数据后通知单据数据已变更
        this.sendMessage("emr_datadbill", new EpbsContext("msg_data_change", null));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Sends the field number taken from the changed property's name, so the receiver knows
        // which field changed.
        this.sendMessage("emr_datadbill", new EpbsContext("msg_data_change", DataAdjustHelper.getNumberFromCrtlKey(e.getProperty().getName())));
    }
}
