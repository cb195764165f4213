/*
 * upgrade replaces a business model's upgrade record with a new one saved as processing, switches
 * the model's storage type to MDDX, and closes the record as success or failure through finish.
 * reverseUpgrade reads those records back to restore each model's recorded storage, then deletes
 * them. The record is therefore where the storage type from before the upgrade is kept.
 */
package kd.epm.emr.business.model.bizmodel;

import java.util.Collection;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.emr.business.model.bizmodel.enums.BizModelToMddxStatusEnum;
import kd.epm.epbs.common.enums.DataSourceTypeEnum;
import kd.epm.epbs.common.util.LongUtil;

/**
 * Moves a business model's storage to MDDX and back. Each upgrade leaves a record in
 * emr_bizmodel_mddx_rd (status, message, user, start and end time, the storage it came from).
 */
public class BizModeltoMDDXService {

    public static final String RECORD = "emr_bizmodel_mddx_rd";
    private static final String BIZMODEL = "emr_bizmodel";

    public void upgrade(Long modelId, Long bizModelId) {
        String oldSrc = null;
        // Keeps the last non-empty source among the records about to be deleted, so a repeated
        // upgrade still knows the storage from before the first one.
        for (DynamicObject old : BusinessDataServiceHelper.load(RECORD, "id,srcstoragetype",
                new QFilter("bizmodel", "=", bizModelId).toArray())) {
            String src = old.getString("srcstoragetype");
            if (src != null && !src.isEmpty()) {
                oldSrc = src;
            }
        }
        // Keeps one record per business model: the old ones are removed before the new one is
        // saved.
        DeleteServiceHelper.delete(RECORD, new QFilter("bizmodel", "=", bizModelId).toArray());
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(RECORD);
        record.set("model", modelId);
        record.set("bizmodel", bizModelId);
        record.set("status", BizModelToMddxStatusEnum.PROCESSING.getValue());
        record.set("modifier", RequestContext.get().getCurrUserId());
        record.set("starttime", new Date());
        // Saved as processing before the model is read, so the start of the attempt is stored even
        // if a later step throws.
        SaveServiceHelper.save(new DynamicObject[]{record});
        DynamicObject bizModel = BusinessDataServiceHelper.loadSingle(bizModelId, BIZMODEL);
        // A missing business model ends the record as failed and changes nothing else.
        if (bizModel == null) {
            finish(record, BizModelToMddxStatusEnum.FAILED, "The business model does not exist.");
            return;
        }
        String current = bizModel.getString("storagedbtype");
        // When the model is already on MDDX, the earlier source is kept. For example, a first
        // upgrade records the old type X, and a second upgrade sees MDDX but keeps X. Otherwise
        // the current type is recorded.
        record.set("srcstoragetype", oldSrc != null && DataSourceTypeEnum.MDDX.getNumber().equals(current) ? oldSrc : current);
        bizModel.set("storagedbtype", DataSourceTypeEnum.MDDX.getNumber());
        SaveServiceHelper.save(new DynamicObject[]{bizModel});
        finish(record, BizModelToMddxStatusEnum.SUCCESS, "");
    }

    /** Puts the business models back on the storage they had before the upgrade and drops their records. */
    public void reverseUpgrade(Collection<Long> bizModelIds) {
        for (DynamicObject record : BusinessDataServiceHelper.load(RECORD, "id,bizmodel,srcstoragetype",
                new QFilter("bizmodel", "in", bizModelIds).toArray())) {
            DynamicObject bizModel = BusinessDataServiceHelper.loadSingle(LongUtil.toLong(record.get("bizmodel")), BIZMODEL);
            String src = record.getString("srcstoragetype");
            // A model that no longer exists, or a record without a source, is skipped, but its
            // record is still deleted below.
            if (bizModel != null && src != null) {
                bizModel.set("storagedbtype", src);
                SaveServiceHelper.save(new DynamicObject[]{bizModel});
            }
        }
        DeleteServiceHelper.delete(RECORD, new QFilter("bizmodel", "in", bizModelIds).toArray());
    }

    /**
     * This save also writes any field set on the record since its first save, such as
     * srcstoragetype.
     */
    private void finish(DynamicObject record, BizModelToMddxStatusEnum status, String info) {
        record.set("status", status.getValue());
        record.set("info", info);
        record.set("endtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{record});
    }
}
