/*
 * Keeps one registry row per model and business model that names the head form and the entry form
 * of its adjustments. initCustomizedFormAndTable writes the row once with the fixed form numbers.
 * The two query methods read that row and fall back to the same fixed numbers when it is missing,
 * so callers get a form number even before registration. Helpers also turn dimension numbers and
 * field keys into entry field names, and walk the dimension fields of the business model.
 */
package kd.epm.emr.business.adjust.helper;

import java.util.function.BiConsumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.emr.common.adjust.util.AdjustCommonUtil;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

/**
 * The forms adjustments of a business model are stored in: one head form and one entry form per
 * business model, registered (entity emr_adjustddl: model, bizmodel, headform, entryform) the first
 * time the business model's adjustments are opened.
 */
public class AdjustDDLServiceHelper {
    public static final String DDL_ENTITY = "emr_adjustddl";
    public static final String HEAD_FORM = "emr_rptadjust";
    public static final String ENTRY_FORM = "emr_rptadjustentry";

    /**
     * Only headform and entryform are loaded, from the single row of the pair.
     */
    private static DynamicObject ddl(Long modelId, Long bizModelId) {
        return BusinessDataServiceHelper.loadSingle(DDL_ENTITY, "headform,entryform",
                new QFilter[]{new QFilter("model", "=", modelId).and("bizmodel", "=", bizModelId)});
    }

    /** Registers the business model's adjustment forms, once. */
    public static void initCustomizedFormAndTable(Long modelId, Long bizModelId) {
        // A null or 0 business model writes nothing, and an existing row makes the call do
        // nothing.
        if (bizModelId == null || bizModelId == 0L || ddl(modelId, bizModelId) != null) {
            return;
        }
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(DDL_ENTITY);
        row.set("model", modelId);
        row.set("bizmodel", bizModelId);
        row.set("headform", HEAD_FORM);
        row.set("entryform", ENTRY_FORM);
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    public static String queryHeadFormNum(Long modelId, Long bizModelId) {
        DynamicObject row = ddl(modelId, bizModelId);
        return row == null ? HEAD_FORM : row.getString("headform");
    }

    public static String queryEntryFormNum(Long modelId, Long bizModelId) {
        DynamicObject row = ddl(modelId, bizModelId);
        return row == null ? ENTRY_FORM : row.getString("entryform");
    }

    /** Calls the consumer with (field id, field) for every dimension field of the entries. */
    public static void forEachAllEntryMutiDimField(Long modelId, Long bizModelId, BiConsumer<Long, IBizModelDim> consumer) {
        // A business model missing from the model cache means the consumer is never called.
        BizModelBean bizModel = EpbsModelCacheHelper.get(modelId).getBizModelById(bizModelId);
        if (bizModel == null) {
            return;
        }
        for (IBizModelDim dim : bizModel.getBizModelDimCollection(true)) {
            // Fields without a dimension bean are skipped. The consumer gets the field's own id,
            // not the dimension's id.
            if (dim.getDimensionBean() != null) {
                consumer.accept(dim.getId(), dim);
            }
        }
    }

    /** The entry field key of a dimension number ("Entity" -> "emr_entity"). */
    public static String convertFormName(String number) {
        // The whole name is lowercased, prefix included. A null number gives null.
        return number == null ? null : (AdjustCommonUtil.DIM_FIELD_PREFIX + number).toLowerCase();
    }

    /** The detail-list property of an entry field ("debit" -> "d_debit", shown as "detail.d_debit"). */
    public static String convertEntryFormName(String fieldKey) {
        // A null key gives null.
        return fieldKey == null ? null : "d_" + fieldKey.toLowerCase();
    }
}
