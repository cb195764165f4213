/*
 * Lists the adjustment mutex locks that are currently held and lets the user release selected
 * ones. When the form opens, and when the query button is pressed, doQuery asks the locker for
 * each LockOperTypeEnum value. It keeps only AdjustRedisOperLocker instances and rebuilds the
 * "entryentity" grid from their lock infos. The delete button reads the key columns of the
 * selected rows back out of the model, releases those locks as one batch through the redis locker,
 * and then reruns doQuery. The grid columns therefore both display each lock and hold the keys
 * needed to release it.
 */
package kd.epm.emr.formplugin.adjust;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.epm.emr.business.adjust.lock.AdjustLockOperFactory;
import kd.epm.emr.business.adjust.lock.AdjustRedisOperLocker;
import kd.epm.emr.business.adjust.lock.ApplicationLocker;
import kd.epm.emr.business.adjust.lock.EmrMutexLockDataInfo;
import kd.epm.emr.business.adjust.lock.IOperLocker;
import kd.epm.emr.common.adjust.enums.LockOperTypeEnum;
import kd.epm.emr.formplugin.AbstractEmrBaseListPlugin;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.MapInitHelper;

public class AdjustMutexLockQueryPlugin extends AbstractEmrBaseListPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Item clicks from the "toolbarap" toolbar reach itemClick only after this registration.
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Fills the grid as soon as the form opens, so current locks show without pressing query.
        doQuery();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "btn_query":
                this.doQuery();
                break;
            case "btn_deletelock":
                EntryGrid entryGrid = this.getControl("entryentity");
                int[] selectRows = entryGrid.getSelectRows();
                // With no rows selected, this shows a tip and returns before any locker is created
                // or any lock is released.
                if (null == selectRows || selectRows.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择要操作的数据。", "AdjustMutexLockQueryPlugin_2", "epm-emr-formplugin", new Object[0]));
                    return;
                }
                // Release goes through the LOCK_ADJUSTREDIS locker, which matches doQuery showing
                // only locks from AdjustRedisOperLocker instances.
                IOperLocker locker = AdjustLockOperFactory.getLockerInstance(LockOperTypeEnum.LOCKTYPE.LOCK_ADJUSTREDIS);
                List<Map<String, Object>> lockers = new ArrayList<>(selectRows.length);
                for (int row : selectRows) {
                    // Each map carries the keys used to identify one lock, read from the columns
                    // doQuery filled for that row; isStrict is true for every row.
                    lockers.add(MapInitHelper.ofMap("dataObjId", this.getModel().getValue("dataobjid", row),
                            "groupId", this.getModel().getValue("groupid", row),
                            "entityKey", this.getModel().getValue("entitykey", row),
                            "isStrict", true,
                            "operationKey", this.getModel().getValue("operationkey", row)

                    ));

                }
                locker.batchRelease(lockers);
                // Requeries before the success tip so that released locks drop out of the grid.
                this.doQuery();
                this.getView().showSuccessNotification(ResManager.loadKDString("锁释放成功。", "AdjustMutexLockQueryPlugin_1", "epm-emr-formplugin", new Object[0]));
                break;
            default:
                break;
        }
    }


    private void doQuery() {
        List<EmrMutexLockDataInfo> lockDataInfoList = new ArrayList<>(16);
        for (LockOperTypeEnum lockOperType : LockOperTypeEnum.values()) {
            IOperLocker locker = AdjustLockOperFactory.getLockerInstance(ApplicationLocker.getLockType(lockOperType));
            // Lockers of any other type are skipped, so only redis-backed locks appear in the
            // grid.
            if ((locker instanceof AdjustRedisOperLocker)) {
                lockDataInfoList.addAll(locker.getAllLockInfos(lockOperType.entityKey()).values());
            }
        }
        // Deletes every existing row, indices 0 to count-1, so repeated queries don't stack old
        // rows; with zero rows the index array is empty.
        this.getModel().deleteEntryRows("entryentity", IntStream.range(0, this.getModel().getEntryRowCount("entryentity")).toArray());
        if (CollectionUtils.isNotEmpty(lockDataInfoList)) {
            int row = 0;
            // Rows are created in one batch first and then filled by index, with row tracking the
            // position in the list.
            this.getModel().batchCreateNewEntryRow("entryentity", lockDataInfoList.size());
            // The setValue calls run between beginInit and endInit, so the values load as initial
            // data rather than as user edits.
            this.getModel().beginInit();
            for (EmrMutexLockDataInfo lockDataInfo : lockDataInfoList) {
                this.getModel().setValue("operationkey", lockDataInfo.getOperationKey(), row);
                this.getModel().setValue("entitykey", lockDataInfo.getEntityNumber(), row);
                this.getModel().setValue("groupid", lockDataInfo.getGroupId(), row);
                this.getModel().setValue("dataobjid", lockDataInfo.getDataObjId(), row);
                this.getModel().setValue("user", LongUtil.toLong(lockDataInfo.getUserId()), row);
                // The locked time is converted with LongUtil.toLong and used as epoch milliseconds
                // for the Date.
                this.getModel().setValue("locketime", new Date(LongUtil.toLong(lockDataInfo.getLockedTime()).longValue()), row);
                this.getModel().setValue("client", lockDataInfo.getClient(), row);
                row++;
            }
            this.getModel().endInit();
        }
        // Also runs when no locks were found, so the cleared grid is shown.
        this.getView().updateView("entryentity");
    }
}
