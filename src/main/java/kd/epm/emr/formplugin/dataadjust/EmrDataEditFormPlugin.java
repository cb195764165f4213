/*
 * Adds new rows to the entryentity grid of a data-edit page and saves them as new data-adjust
 * records. addEntry fills each row from the default scheme for empty values, stamps it with the
 * getMarkEnum value, then applies the current scheme. receiveMessage is how the host page drives
 * it: bar_save runs checkSave, doSave and afterSave in turn, and get_data_status reports unsaved
 * rows. The mark column is the shared state: doSave writes only rows with the current mark, and
 * afterSave blanks every mark.
 */
package kd.epm.emr.formplugin.dataadjust;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.epm.emr.business.dataadjust.DataAdjustHelper;
import kd.epm.emr.business.dataadjust.FieldInfo;
import kd.epm.emr.business.datalock.DataLockResult;
import kd.epm.emr.common.dataadjust.model.DataSchemeDimFieldConfig;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.epbs.business.datatrace.model.TraceInfoParam;
import kd.epm.epbs.common.bean.IContext;
import kd.epm.epbs.common.enums.EventTypeEnum;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.OperationMsgUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.Tuple;

public class EmrDataEditFormPlugin  extends EmrDataEditPlugin {

    @Override
    public void addEntry () {
        Map<String, DataSchemeDimFieldConfig> schemeConfig = getCacheSchemeConfig();
        Map<String, DataSchemeDimFieldConfig> defaultConfig = getCacheDefaultSchemeConfig();
        // Keyed by lower-case field number; if two fields share a key, the merge function keeps
        // the later one.
        Map<String, FieldInfo> fieldInfoMap = getFields().stream().collect(Collectors.toMap(FieldInfo::getLowerCaseNumber, v -> v, (e1, e2) -> e2));

        createNewRow("entryentity", row -> {
            DynamicObject rowObject = (DynamicObject) row;

            // 先按默认方案配置填充为空的字段
            fillNewRowDefaultValueBySchemeConfig(fieldInfoMap, defaultConfig, rowObject, value ->
                    // 数据为空
                    value == null || StringUtils.isBlank(value.toString())
                            // 数据为数值型且值为'0'
                            || value instanceof BigDecimal && "0".equals(value.toString())
            );

            // The mark lets doSave pick this row and makes getDataStatus report that unsaved rows
            // exist.
            rowObject.set("ctrl_field_col_mark", getMarkEnum().getValue());

            // 再按当前方案配置赋值
            fillNewRowDefaultValueBySchemeConfig(fieldInfoMap, schemeConfig, rowObject, null);
        });
    }

    @Override
    public EpbsOperationResult<Object> receiveMessage(IContext context) {
        EpbsOperationResult<Object> result = new EpbsOperationResult<>();
        // Saving happens only when checkSave passes, and marks are cleared only when doSave wrote. Any other op key gets an empty result.
        if ("bar_save".equals(context.getOpKey())){
            if(checkSave() && doSave()){
                afterSave();
            }
        } else if ("get_data_status".equals(context.getOpKey())){
            result.setData(getDataStatus());
        }
        return result;
    }

    @Override
    protected boolean getDataStatus() {
        DynamicObjectCollection doc = getModel().getEntryEntity("entryentity");
        // True when at least one row has a non-blank mark; an empty grid gives false.
        return doc.stream().anyMatch(e-> StringUtils.isNotBlank(e.getString("ctrl_field_col_mark")));
    }


    protected boolean doSave() {
        long modelId = getModelId();
        long bizModelId=getBizModelId();
        // Each pair holds a row's mark in p1 and its field values in p2, as read below and in
        // checkDataLock.
        List<Pair<String, Map<String, Object>>> adjustDataList = collectAdjustDataList(true);
        // A locked entity, year or period stops the save before anything is written; checkDataLock
        // has already shown the tip.
        if(checkDataLock(modelId,bizModelId,adjustDataList)){
            return false;
        }
        List<Map<String, Object>> addDataList = new ArrayList<>(16);
        for (Pair<String, Map<String, Object>> pair : adjustDataList) {
            // Only rows carrying the current mark value are written, while the lock check above
            // covers every row with any non-empty mark.
            if (getMarkEnum().getValue().equals(pair.p1)) {
                addDataList.add(pair.p2);
            }
        }

        // The rows are passed only as additions and are traced under event type M3.
        DataAdjustHelper.operateData(modelId, bizModelId, addDataList, null, null, new TraceInfoParam(EventTypeEnum.M3, ResManager.loadKDString("新增", "EmrDataEditFormPlugin_2", "epm-emr-formplugin")));
        writeLog(OperationTypeEnum.SAVE, OperationMsgUtil.getSaveSucTipWithNumber(EmrModelCacheHelper.get(modelId).getBizModelById(bizModelId).getNumber()));
        getView().showSuccessNotification(ResManager.loadKDString("保存成功。","EmrDataEditFormPlugin_1", "epm-emr-formplugin"));
        return true;
    }

    /**
     * 保存完，清空标记，默认数据 和 默认数据可编辑
     */
    private void afterSave() {
        DynamicObjectCollection doc = getModel().getEntryEntity("entryentity");
        // Blanking every row's mark turns getDataStatus false, and the next doSave skips these
        // rows because their mark no longer matches.
        for (int i = 0; i < doc.size(); i++) {
            getModel().setValue("ctrl_field_col_mark","",i);
        }

        setEntryDataVisibleEnable();
    }

    //校验数据锁定
    private boolean checkDataLock(long modelId,long bizModelId,List<Pair<String, Map<String, Object>>> adjustDataList){
        Long domainId = EmrModelCacheHelper.get(modelId).getBizModelById(bizModelId).getBizModelDomainId();
        // Rows without a mark are dropped, so only marked rows are checked for locks.
        List<Map<String, Object>> allAdjustDataList = adjustDataList.stream().filter(e-> StringUtils.isNotEmpty(e.p1)).map(e-> e.p2).collect(Collectors.toList());
        //获取实体和年期间
        List<Tuple<MemberBean, MemberBean, MemberBean>> entityYearPeriodTupleList = DataAdjustHelper.getEntityYearPeriodTupleList(modelId,domainId,allAdjustDataList);
        //获取当前数据调整数据的数据锁定
        DataLockResult dataLockResult = DataAdjustHelper.getDataLockResult(modelId,domainId,entityYearPeriodTupleList);
        //尝试校验数据调整数据是否锁定
        String checkInfo = DataAdjustHelper.checkAdjustDataList(entityYearPeriodTupleList,dataLockResult);
        // A non-null message means some entity, year and period combination is locked; returning
        // true makes doSave abort.
        if(checkInfo!=null){
            getView().showTipNotification(checkInfo);
            return true;
        }
        return false;
    }

}
