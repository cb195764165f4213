/*
 * Helpers for an entity member's change records (bizchangerds): one seeds the first record, the
 * other checks the direction of a sequence of records. Both only change or read the objects passed
 * in and save nothing themselves.
 */
package kd.epm.emr.business.model.member;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.emr.common.invest.ChangeEnum;
import kd.epm.emr.common.invest.InvChangeTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.cache.EpbsModelCache;

/** The change records (bizchangerds) of an entity member: its default first record and their order. */
public class EntityChangeRdUtil {

    private EntityChangeRdUtil() {
    }

    /** Gives an entity member with no change record the model's initial-add record, in force since its creation. */
    public static void addDefaultChangeType(EpbsModelCache modelCache, DimTypeEnum dimTypeEnum, DynamicObject entityMember) {
        // Only members of the entity dimension get a record; other members, and members that
        // already have any record, are left as they are.
        if (dimTypeEnum != DimTypeEnum.Entity) {
            return;
        }
        DynamicObjectCollection records = entityMember.getDynamicObjectCollection("bizchangerds");
        if (!records.isEmpty()) {
            return;
        }
        // The change type is found by both the model and the initial-add number, so each model
        // supplies its own row.
        DynamicObject changeType = BusinessDataServiceHelper.loadSingle("emr_invchangetype", "id,number,change",
                new QFilter[]{new QFilter("model", "=", modelCache.getModelId()),
                        new QFilter("number", "=", InvChangeTypeEnum.initNewlyAdded.getValue())});
        DynamicObject record = records.addNew();
        record.set("changetype", changeType);
        Date created = entityMember.getDate("createtime");
        // Effective from the member's creation time, or from now when no creation time is set.
        record.set("bizeffdate", created == null ? new Date() : created);
        record.set("bizmodifytime", new Date());
    }

    /**
     * Holdings alternate: a record may not increase (or decrease) the holding right after a record
     * that already did the same.
     */
    public static void checkChangeType(Long modelId, DynamicObjectCollection records) {
        // Holds the direction of the last record that had one; records with no change type, a null
        // change or no change are skipped and leave it as it is. For the changes A, none, A, the
        // third record throws and is reported as row 3, since i+1 counts from 1.
        String last = null;
        for (int i = 0; i < records.size(); i++) {
            DynamicObject changeType = records.get(i).getDynamicObject("changetype");
            if (changeType == null) {
                continue;
            }
            String change = changeType.getString("change");
            if (change == null || ChangeEnum.NoChange.index.equals(change)) {
                continue;
            }
            if (change.equals(last)) {
                throw new KDBizException(ResManager.loadKDString("第%s行变更类型与上一条变更记录的变更方向相同。",
                        "EntityChangeRdUtil_0", "epm-emr-business", i + 1));
            }
            last = change;
        }
    }
}
