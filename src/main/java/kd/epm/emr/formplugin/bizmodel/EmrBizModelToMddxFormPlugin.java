/*
 * Lists the EMR business models the current user may see, each with its latest MDDX conversion
 * record. For the selected rows it starts an upgrade to MDDX in the background or reverses one
 * synchronously. Opening the form and the refresh toolbar item call initList, which rebuilds the
 * "entryentity" grid. The conversion toolbar items call upgrade, which reads the modelid and
 * bizmodelid columns that initList wrote into each selected row. upgrade blocks models referenced
 * by permission settings and skips those still being processed before it hands the rest to
 * BizModeltoMDDXService.
 */
package kd.epm.emr.formplugin.bizmodel;

import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.model.bizmodel.BizModeltoMDDXService;
import kd.epm.emr.business.model.bizmodel.enums.BizModelToMddxStatusEnum;
import kd.epm.epbs.business.permission.model.ModelPermHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.DataSourceTypeEnum;
import kd.epm.epbs.common.enums.model.BizModelSourceEnum;
import kd.epm.epbs.common.enums.model.BizModelTypeEnum;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.thread.EpbsThreadPools;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;
import kd.epm.epbs.formplugin.model.bizmodel.BizModelDomainFormPlugin;

public class EmrBizModelToMddxFormPlugin extends AbstractBaseFormPlugin {

    /**
     * Shared by all instances of the plugin; in this class it is written only when the background
     * upgrade fails.
     */
    protected static final WatchLogger logger = EpbsLogFactory.getWatchLogInstance(BizModelDomainFormPlugin.class);

    /**
     * One key names both the grid control and its backing entry entity, so rows read from the
     * model line up with the grid's selected row indexes.
     */
    private static final String ENTRYENTITY = "entryentity";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
        this.addClickListeners("btn_refresh", "btn_upgrade");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.initList();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
    }

    /**
     * Toolbar dispatch: btn_tomddx upgrades the selected models and btn_tomdd reverses them. Both
     * go through upgrade, which differs only by its flag.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("btn_refresh".equals(itemKey)) {
            this.initList();
        } else if ("btn_tomddx".equals(itemKey)) {
            this.upgrade(true);
        } else if ("btn_tomdd".equals(itemKey)) {
            this.upgrade(false);
        }
    }

    /**
     * Nothing is submitted when no row is selected. The map is keyed by business model id and
     * holds the owning model id, in selection order, so background upgrades run in that order. A
     * business model selected twice keeps a single entry.
     */
    protected void upgrade(boolean upgrade) {
        EntryGrid entryGrid = this.getView().getControl(ENTRYENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择数据。", "EmrBizModelToMddxFormPlugin_3",
                    "epm-emr-formplugin", new Object[0]));
            return;
        }

        Map<Long, Long> bizModelMap = new LinkedHashMap<>(selectRows.length);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
        for (int selectRow : selectRows) {
            DynamicObject entryRowEntity = entryEntity.get(selectRow);
            long modelId = entryRowEntity.getLong("modelid");
            long bizModelId = entryRowEntity.getLong("bizmodelid");
            // Rows are checked in selection order, and the first one referenced by the model's
            // permission settings throws. The throw aborts the whole batch before any query or
            // upgrade runs, even if earlier rows were fine.
            if (EpbsModelCacheHelper.get(modelId).getAuthSet().checkRefModel(bizModelId)) {
                throw new KDBizException(
                        String.format(ResManager.loadKDString("关系模型“%s”被权限引用，不允许升级，如需升级，请删除权限设置。",
                                        "EmrBizModelToMddxFormPlugin_5", "epm-emr-formplugin",
                                        new Object[0]),
                                entryRowEntity.getString("bizmodelnumber")));
            }
            bizModelMap.put(bizModelId, modelId);
        }

        // Every conversion record of the selected models is read. A model is skipped if any of its
        // records is PROCESSING. For example, if rows 10 and 11 are selected and 11 has a
        // PROCESSING record, only 10 goes on.
        QFilter qFilter = new QFilter("bizmodel", QCP.in, bizModelMap.keySet());
        DynamicObjectCollection records = QueryServiceHelper.query("emr_bizmodel_mddx_rd",
                "bizmodel,status", qFilter.toArray());
        Set<Long> bizModelIdSet = new HashSet<>(records.size());
        for (DynamicObject record : records) {
            String status = record.getString("status");
            if (BizModelToMddxStatusEnum.PROCESSING.getValue().equals(status)) {
                long bizModelId = record.getLong("bizmodel");
                bizModelIdSet.add(bizModelId);
            }
        }

        // 跳过正在处理中的业务模型
        bizModelMap.entrySet().removeIf(entry -> bizModelIdSet.contains(entry.getKey()));
        // The map may be empty here if every selection was processing, yet the success
        // notification is still shown.
        if (upgrade) {
            // The loop runs one model after another on the shared pool, and the catch wraps the
            // whole loop. A failure on one model therefore stops the models after it and is only
            // logged. The notification appears at once, before any upgrade has finished.
            EpbsThreadPools.commonExecute(() -> {
                try {
                    for (Map.Entry<Long, Long> entry : bizModelMap.entrySet()) {
                        new BizModeltoMDDXService().upgrade(entry.getValue(), entry.getKey());
                    }
                } catch (Throwable throwable) {
                    logger.error("升级MDDX失败。", throwable);
                }
            });
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("已开启后台升级任务，请稍后刷新查看升级状态。", "EmrBizModelToMddxFormPlugin_2",
                            "epm-emr-formplugin", new Object[0]));
        } else {
            // Reversal runs on the request thread, so the list can be refreshed right afterwards
            // to show the new status.
            new BizModeltoMDDXService().reverseUpgrade(bizModelMap.keySet());
            this.getView().showSuccessNotification(ResManager.loadKDString("撤回成功。", "EmrBizModelToMddxFormPlugin_4",
                    "epm-emr-formplugin", new Object[0]));
            this.initList();
        }
    }

    /**
     * A null permitted-model set from the permission helper is replaced by an empty set so the IN
     * filter can still be built.
     */
    protected void initList() {
        Set<Long> modelIds = ModelPermHelper.getLimitedModelListByUser(AppTypeEnum.EMR);
        if (modelIds == null) {
            modelIds = new HashSet<>(16);
        }

        DynamicObjectCollection records = QueryServiceHelper.query("emr_bizmodel_mddx_rd",
                "bizmodel,status,info,modifier.name,starttime,endtime", null, "starttime desc");
        // Records come in descending start time. When a model has several records, the merge keeps
        // the one read first, which is the one with the latest start time.
        Map<Long, DynamicObject> recordMap = records.stream()
                .collect(Collectors.toMap(o -> o.getLong("bizmodel"), o -> o, (o1, o2) -> o1));

        // Only models the user may access and that have a show number are listed.
        QFilter modelQf =
                new QFilter("model.id", QCP.in, modelIds).and("model.shownumber", "is not null", null);
        QFilter recordQf = new QFilter("id", QCP.in, recordMap.keySet());
        QFilter relationQf =
                new QFilter("type", QCP.equals, BizModelTypeEnum.RELATION.getValue()).and("modelsource",
                        "<>", BizModelSourceEnum.EDAH.getValue());
        QFilter mddQF = new QFilter("storagedbtype", QCP.equals, DataSourceTypeEnum.MDD.getNumber()).and("isextmulti",
                QCP.equals, true);
        // A business model is kept if it belongs to a permitted model and meets any of three
        // conditions. It already has a conversion record, or it is a relation model not sourced
        // from EDAH, or it is MDD-stored with isextmulti set.
        QFilter[] qFilters = modelQf.and(recordQf.or(relationQf).or(mddQF)).toArray();
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("emr_bizmodel",
                "id,type,enable,storagedbtype,model.id,model.shownumber,businessdomainid.number,number,name",
                qFilters, "model.shownumber,businessdomainid.number,number");
        // When the query returns nothing, the grid is not cleared and keeps its previous rows.
        if (!dynamicObjects.isEmpty()) {
            this.getModel().deleteEntryData(ENTRYENTITY);
            // Rows are created in bulk and filled by index, so grid row i shows query row i in the
            // sort order of model show number, domain number and business model number.
            this.getModel().batchCreateNewEntryRow(ENTRYENTITY, dynamicObjects.size());

            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject row = entryEntity.get(i);
                DynamicObject dynamicObject = dynamicObjects.get(i);
                row.set("modelid", dynamicObject.getLong("model.id"));
                row.set("bizmodelid", dynamicObject.getLong("id"));
                row.set("model", dynamicObject.getString("model.shownumber"));
                row.set("domain", dynamicObject.getString("businessdomainid.number"));
                row.set("bizmodelid", dynamicObject.getString("id"));
                row.set("bizmodelnumber", dynamicObject.getString("number"));
                row.set("bizmodelname", dynamicObject.getString("name"));
                row.set("storagedbtype", dynamicObject.getString("storagedbtype"));
                row.set("modeltype", dynamicObject.getString("type"));
                // The enable value is read as a string and shown as checked only when it equals
                // "1".
                row.set("enable", "1".equals(dynamicObject.getString("enable")));
                // Models without a conversion record leave the status, info, time and user columns
                // empty.
                DynamicObject record = recordMap.get(dynamicObject.getLong("id"));
                if (record != null) {
                    row.set("status", record.getString("status"));
                    row.set("info", record.getString("info"));
                    row.set("starttime", record.get("starttime"));
                    row.set("endtime", record.get("endtime"));
                    row.set("user", record.getString("modifier.name"));
                }
            }
            this.getView().updateView(ENTRYENTITY);
            EntryGrid entryGrid = this.getView().getControl(ENTRYENTITY);
            // Resets paging so a refreshed list always opens on page one.
            entryGrid.setPageIndex(1);
        }
    }
}
