/*
 * Backs the grid of source ("before") rows. The "selectdata" toolbar button opens a modal list.
 * Rows returned from it are dropped if their unique key already exists in the grid, and the rest
 * are appended. The "copytoafter" button turns the selected rows into property maps and sends them
 * as "msg_COPY_NOTICE" for the after-adjustment grid to append. Before saving a relation model,
 * doCheckSave rejects unique-key clashes, first among the grid rows and then against keys already
 * stored.
 */
package kd.epm.emr.formplugin.dataadjust;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.epm.emr.business.dataadjust.DataAdjustHelper;
import kd.epm.emr.business.dataadjust.FieldInfo;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.emr.common.util.IEntryDataOperator;
import kd.epm.epbs.common.bean.EpbsContext;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.Pair;

/**
 * 调整前的单据插件
 */
public class EmrDataEditBeforeBillPlugin extends EmrDataEditBillPlugin {

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        switch (evt.getItemKey()) {
            case "selectdata":
                showDataSelect();
                break;
            case "copytoafter":
                copyToAfter();
                break;
        }
    }

    /**
     * Leaves this grid unchanged, which is why it sends only the copy notice and no change
     * message.
     */
    private void copyToAfter() {
        List<DynamicObject> selectRowCollection = this.getSelectRowCollection(null, null);
        // Each selected row becomes a map from every property name of its entity type to its
        // value. The map is sized to the property count.
        List<Map<String, Object>> mapList = selectRowCollection.stream().map(e -> {
            DataEntityPropertyCollection properties = e.getDataEntityType().getProperties();
            Map<String, Object> item = new HashMap<>(properties.size());
            properties.forEach(k -> {
                item.put(k.getName(), e.get(k.getName()));
            });
            return item;
        }).collect(Collectors.toList());
        this.sendMessage("emr_datadbill", new EpbsContext("msg_COPY_NOTICE", mapList));
    }

    @Override
    public void deleteEntry() {
        List<DynamicObject> selectRowObjects = this.getSelectRowCollection(null, null);
        // With nothing selected, nothing is deleted and no message is sent.
        if (CollectionUtils.isEmpty(selectRowObjects)) {
            return;
        }
        // seq is 1-based and deleteEntryRows takes 0-based indexes, so rows with seq 1 and 3 give
        // [0, 2].
        int[] deleteRows = selectRowObjects.stream().map(e -> e.getInt("seq") - 1).mapToInt(Integer::intValue).toArray();
        // All selected rows are passed in one call.
        this.getModel().deleteEntryRows("entryentity", deleteRows);
        // 更改数据后通知单据数据已变更
        this.sendMessage("emr_datadbill", new EpbsContext("msg_data_change", null));
    }

    /**
     * 展示源数据列表的选择界面
     */
    private void showDataSelect() {
        ListShowParameter lsp = new ListShowParameter();
        lsp.setFormId("emr_dataselectpop");
        // The popup caption is the name of the current business model.
        lsp.setCaption(EmrModelCacheHelper.get(this.getModelId())
                .getBizModelById(this.getBizModelId())
                .getNameString());
        lsp.setCustomParam("modelId", this.getModelId());
        lsp.setCustomParam("bizModelId", this.getBizModelId());
        lsp.getOpenStyle().setShowType(ShowType.Modal);
        // The SELECT_DATA action id routes the popup's result back to closedCallBack below.
        lsp.setCloseCallBack(new CloseCallBack(this, SELECT_DATA));
        this.getView().showForm(lsp);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        Object returnData = event.getReturnData();
        // Closing without return data does nothing, for every action id, because super is not
        // reached.
        if (returnData == null) {
            return;
        }
        if (SELECT_DATA.equals(event.getActionId())) {
            this.addSelectData((List<Map<String, Object>>) returnData);
            // 更改数据后通知单据数据已变更
            this.sendMessage("emr_datadbill", new EpbsContext("msg_data_change", null));
        } else {
            // Other action ids, such as "importentry", go to the base handler.
            super.closedCallBack(event);
        }
    }

    /**
     * 给分录添加源数据
     */
    private void addSelectData(List<Map<String, Object>> datas) {
        // Null or empty input adds nothing. The caller still sends the change message.
        if (CollectionUtils.isEmpty(datas)) {
            return;
        }
        // 检查选择的数据中 的唯一键跟已有数据的是否重复。
        boolean isMultiModel = EmrModelCacheHelper.get(this.getModelId())
                .getBizModelById(this.getBizModelId())
                .isMultiModel();
        List<FieldInfo> fields = getFields();
        List<FieldInfo> uniqueFields = fields.stream().filter(FieldInfo::isUnique).collect(Collectors.toList());
        DynamicObjectCollection doc = this.getModel().getEntryEntity("entryentity");
        // Existing rows are keyed with getPluginDataKey and incoming maps with getDbDataKey. The
        // filter only matches when both builders give the same string for the same record.
        Set<String> uniqueKey = doc.stream().map(e -> DataAdjustHelper.getPluginDataKey(isMultiModel, convertToMap(e, fields), uniqueFields)).collect(Collectors.toSet());
        // 过滤掉已经存在的数据
        datas.removeIf(e -> uniqueKey.contains(DataAdjustHelper.getDbDataKey(uniqueFields, e)));
        // removeIf has already changed the popup's list, so the row count is the filtered size,
        // and zero if everything clashed. Clashes among the incoming rows themselves are not
        // removed here; the save check reports them.
        this.batchCreateEntryData("entryentity", datas.size(), (dataOperator) -> {
            IEntryDataOperator.ForObject forObject = (IEntryDataOperator.ForObject) dataOperator;
            // Unlike the import and copy paths, no mark or scheme defaults are set on these rows.
            DynamicObject rowEntity = getDynamicObject(fields, forObject.getForRowObjet(), datas.get(forObject.getForIndex()));
            // Clears the id that the source record may have carried, so each appended row starts
            // without one.
            rowEntity.set(DataAdjustHelper.getCtrlFieldNumber("pkid"), null);
        });
    }

    /**
     * 调整前不显示字段操作差异列
     */
    @Override
    public boolean isMarkColumnVisible() {
        return false;
    }

    @Override
    public boolean doCheckSave() {
        // 需要校验唯一键时
        if (this.isCheckUniqueKey()) {
            // Only fields flagged unique make up the key.
            List<FieldInfo> uniqueFields = this.getFields().stream().filter(FieldInfo::isUnique).collect(Collectors.toList());
            long modelId = this.getModelId();
            long bizModelId = this.getBizModelId();
            boolean isMultiModel = EmrModelCacheHelper.get(modelId)
                    .getBizModelById(bizModelId)
                    .isMultiModel();
            // These are the same collected rows that save turns into objects, so the check covers
            // exactly what will be written.
            List<Pair<String, Map<String, Object>>> pairList = this.collectAdjustDataList(false);
            // Row numbers in messages count from 1 in collection order.
            int rowIndex = 1;
            List<Map<String, Object>> wfDataList = new ArrayList<>(pairList.size());
            // Maps each key to the first row that produced it.
            Map<String, Integer> wfUniqueKey = new HashMap<>(pairList.size());
            // 校验前端组装的数据中是否有重复的
            for (Pair<String, Map<String, Object>> item : pairList) {
                Map<String, Object> data = item.p2;
                wfDataList.add(data);
                String pluginDataKey = DataAdjustHelper.getPluginDataKey(isMultiModel, data, uniqueFields);
                // For example, if rows 2 and 5 give the same key, then at row 5 the key already
                // maps to 2. The message names rows 2 and 5 and the save stops.
                if (wfUniqueKey.containsKey(pluginDataKey)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("%1$s\u7b2c%2$s\u884c\u4e0e\u7b2c%3$s\u884c\u751f\u6210\u51b2\u9500\u6570\u636e\u552f\u4e00\u952e\u51b2\u7a81\uff0c\u552f\u4e00\u952e\u4e3a\u201c%4$s\u201d\uff0c\u8bf7\u68c0\u67e5\u6570\u636e\u3002", "EmrDataEditBeforeBillPlugin_3", "epm-emr-formplugin", new Object[]{getFlexName(), wfUniqueKey.get(pluginDataKey), rowIndex, pluginDataKey}));
                    return false;
                }
                // Reached only for a new key, because a repeat returns above, so every stored
                // index is the key's first row.
                wfUniqueKey.put(pluginDataKey, rowIndex);
                rowIndex++;
            }
            // 校验加载进系统中的数据是否与该数据冲突
            Set<String> dbUniqueKeys = DataAdjustHelper.getUniqueDbDataKeys(modelId, bizModelId, uniqueFields, wfDataList).keySet();
            // If no stored record shares any key, the save may go ahead.
            if (CollectionUtils.isEmpty(dbUniqueKeys)) {
                return true;
            }
            // The map is iterated, not the row list, so when several rows clash with stored data,
            // which one is reported depends on HashMap order.
            for (Map.Entry<String, Integer> kv : wfUniqueKey.entrySet()) {
                if (dbUniqueKeys.contains(kv.getKey())) {
                    this.getView().showErrorNotification(ResManager.loadKDString("%1$s\u7b2c%2$s\u884c\u751f\u6210\u51b2\u9500\u6570\u636e\u4e0e\u6570\u636e\u5e93\u4e2d\u7684\u552f\u4e00\u952e\u51b2\u7a81\uff0c\u552f\u4e00\u952e\u4e3a\u201c%3$s\u201d\uff0c\u8bf7\u68c0\u67e5\u6570\u636e\u3002", "EmrDataEditBeforeBillPlugin_2", "epm-emr-formplugin", new Object[]{getFlexName(), kv.getValue(), kv.getKey()}));
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public String getFlexName() {
        // The label is used as the grid name in this class's messages.
        return ResManager.loadKDString("\u8c03\u6574\u524d", "EmrDataEditBeforeBillPlugin_1", "epm-emr-formplugin", new Object[0]);
    }
}
