/*
 * Regenerates the link entries of each given adjustment. For each adjustment it loads the head,
 * deletes the existing link entries, then tests every ordinary entry against each mapping that
 * applies to the head's scenario and process. Whenever a source item matches the entry's member
 * numbers, every non-source item with the same group number yields a copied entry. All copies for
 * the adjustment are then saved together.
 */
package kd.epm.emr.business.adjust.link;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.emr.business.adjust.helper.AdjustDDLServiceHelper;
import kd.epm.emr.business.adjust.helper.AdjustLinkMappingHelper;
import kd.epm.emr.business.adjust.model.AdjustManualModel;
import kd.epm.emr.business.adjust.model.context.AdjustOperationContext;
import kd.epm.emr.business.adjust.model.scope.DimensionVersionScope;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;

/**
 * Builds the link entries (islink "1") of adjustments from the link mappings: an entry matching a
 * mapping's source row gets one linked entry per target row of the same group, with the target
 * row's members and its amounts (times the weight of a weighted row).
 */
public class LinkAdjustCreateService {
    private final AdjustOperationContext ctx;
    /**
     * When null, every createLinkAdjust call queries all mappings again.
     */
    private final Map<Long, LinkageConfiguration> configs;

    /** configs: the mappings to use; null for all of the business model's mappings. */
    public LinkAdjustCreateService(AdjustOperationContext ctx, Map<Long, LinkageConfiguration> configs) {
        this.ctx = ctx;
        this.configs = configs;
    }

    public void createLinkAdjust(Collection<Long> adjustIds) {
        Long modelId = ctx.getModelId();
        Long bizModelId = ctx.getBizModelId();
        String headForm = AdjustDDLServiceHelper.queryHeadFormNum(modelId, bizModelId);
        String entryForm = AdjustDDLServiceHelper.queryEntryFormNum(modelId, bizModelId);
        Map<Long, LinkageConfiguration> confs = configs != null ? configs
                : AdjustLinkMappingHelper.queryLinkMappingConfigByQFBuilder(modelId, bizModelId, null);
        // The dimensions to compare are fetched once and shared by every adjustment in the call.
        List<IBizModelDim> dims = AdjustLinkMappingHelper.findToCheckDimList(modelId, bizModelId);
        for (Long adjustId : adjustIds) {
            DynamicObject headRow = BusinessDataServiceHelper.loadSingle(adjustId, headForm);
            // An id whose head row no longer exists is skipped without deleting anything.
            if (headRow == null) {
                continue;
            }
            AdjustManualModel head = new AdjustManualModel();
            head.loadDynaObj2Model(headRow);
            // Old links are deleted before new ones are built, so a rerun replaces them rather
            // than duplicating them. The deletion stands even when no new links result.
            DeleteServiceHelper.delete(entryForm, new QFilter[]{new QFilter("adjust", "=", adjustId), new QFilter("islink", "=", "1")});
            List<DynamicObject> links = new ArrayList<>();
            // Only original entries ("islink" "0") act as sources, so link entries never produce
            // further links.
            for (DynamicObject entry : BusinessDataServiceHelper.load(entryForm, "", new QFilter[]{new QFilter("adjust", "=", adjustId), new QFilter("islink", "=", "0")})) {
                for (LinkageConfiguration conf : confs.values()) {
                    if (!conf.getBaseInfo().isApplyScene(head.getScenarioId()) || !conf.getBaseInfo().isApplyProcess(head.getProcessId())) {
                        continue;
                    }
                    for (LinkageItem source : conf.getItemList()) {
                        if (source.getLinkageType() != LinkageItem.LinkageTypeEnum.SOURCE
                                || !AdjustLinkMappingHelper.checkIsMatch(null, source, dims, dim -> memberNumber(entry, dim))) {
                            continue;
                        }
                        for (LinkageItem target : conf.getItemList()) {
                            // Group numbers are compared through their text form. Every item that
                            // is not a source counts as a target, weighted or not.
                            if (target.getLinkageType() != LinkageItem.LinkageTypeEnum.SOURCE && String.valueOf(target.getGroupNum()).equals(String.valueOf(source.getGroupNum()))) {
                                links.add(createLink(entryForm, entry, target));
                            }
                        }
                    }
                }
            }
            if (!links.isEmpty()) {
                // All links of one adjustment are saved in a single call, and only when there are
                // any.
                SaveServiceHelper.save(links.toArray(new DynamicObject[0]));
            }
        }
    }

    private String memberNumber(DynamicObject entry, IBizModelDim dim) {
        String field = AdjustDDLServiceHelper.convertFormName(dim.getDimensionBean().getNumber());
        if (!entry.getDataEntityType().getProperties().containsKey(field)) {
            return null;
        }
        Object v = entry.get(field);
        // A reference gives its "id" and an empty cell gives 0. An id of 0, or one not in the
        // cache, finds no member and yields null.
        Long id = v instanceof DynamicObject ? ((DynamicObject) v).getLong("id") : v == null || v.toString().isEmpty() ? 0L : Long.valueOf(v.toString());
        MemberBean m = EpbsMemberCacheHelper.get(ctx.getModelId(), dim.getDimensionBean().getId()).getMember(id);
        return m == null ? null : m.getNumber();
    }

    private DynamicObject createLink(String entryForm, DynamicObject entry, LinkageItem target) {
        DynamicObject link = BusinessDataServiceHelper.newDynamicObject(entryForm);
        for (IDataEntityProperty p : entry.getDataEntityType().getProperties()) {
            // Every property except "id" is copied, so the new object keeps its own id. The copy
            // includes "islink" and the amounts, which are overwritten below.
            if (!"id".equals(p.getName())) {
                link.set(p.getName(), entry.get(p.getName()));
            }
        }
        link.set("islink", "1");
        link.set("linksource", entry.getLong("id"));
        // Both fields point back to the source entry's id.
        link.set("mainentry", entry.getLong("id"));
        for (DimensionVersionScope scope : target.getDimMemSelectRangeMap().values()) {
            // Only a range of exactly one member sets that dimension. A range of several members,
            // or a member not in the cache, leaves the source entry's member in place.
            if (scope.getSelectRangeList().size() == 1) {
                MemberBean m = EpbsMemberCacheHelper.get(scope.getModelId(), scope.getDimId()).getMember(scope.getSelectRangeList().get(0).getId());
                if (m != null) {
                    link.set(AdjustDDLServiceHelper.convertFormName(
                            kd.epm.epbs.common.model.cache.EpbsModelCacheHelper.get(ctx.getModelId()).getDimensionById(scope.getDimId()).getNumber()), m.getId());
                }
            }
        }
        // Example: a weight of 0.5 on an entry with debit 200 and summoney 200 gives 100 for both,
        // and a null amount stays null. Targets that are not weighted keep the source amounts
        // unchanged.
        if (target.getLinkageType() == LinkageItem.LinkageTypeEnum.WEIGHT && target.getWeight() != null) {
            // Going through text keeps the weight's printed digits exact in the BigDecimal.
            BigDecimal w = new BigDecimal(target.getWeight().toString());
            for (String key : new String[]{"debit", "credit", "summoney"}) {
                Object v = link.get(key);
                if (v != null) {
                    link.set(key, new BigDecimal(v.toString()).multiply(w));
                }
            }
        }
        return link;
    }
}
