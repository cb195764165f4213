/*
 * Reads and writes the merge flow status rows. The query side builds McFlow trees recursively: it
 * loads each member's rows once for the domain and once per business model, then sorts them into
 * McFlowDetail by currency. The write side finds or makes a domain row for one organisation and
 * currency, and saveStatus sets one status column, stamps the user and time, and saves. Every
 * query goes through filter, so scenario, year, period and org always take part.
 */
package kd.epm.emr.business.allinone.flow;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.emr.common.model.cache.EmrMemberCacheHelper;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.util.Pair;

/**
 * Merge flow statuses. Each organisation has rows in emr_mcflowstatus per model, domain, business model
 * (0 for the domain itself), scenario, year, period and currency ("EC" entity currency, "PC" parent currency).
 */
public class McFlowServiceHelper {
    public static final String ENTITY = "emr_mcflowstatus";
    public static final String EC = "EC";
    public static final String PC = "PC";

    private McFlowServiceHelper() {
    }

    /** The merge tree under the context's merge entity, with the statuses of every node. */
    public static McFlow queryMergeFlowTree(McFlowContext ctx) {
        // Throws if the context has no entity dimension or no member selected, since p1 is read
        // from both pairs.
        MemberBean root = EmrMemberCacheHelper.get(ctx.getModelId(), ctx.getEntityDim().p1).getMember(ctx.getEntityMember().p1);
        return build(ctx, root, true);
    }

    /** The flows of the context's entities, each with its children. */
    public static List<McFlow> queryMergeFlowData(McFlowContext ctx) {
        List<McFlow> flows = new ArrayList<>();
        // Ids missing from the member cache are dropped, so the list can be shorter than the set;
        // its order follows the set's iteration.
        for (Long id : ctx.getEntityIds()) {
            MemberBean member = EmrMemberCacheHelper.get(ctx.getModelId(), ctx.getEntityDim().p1).getMember(id);
            if (member != null) {
                flows.add(build(ctx, member, true));
            }
        }
        return flows;
    }

    /**
     * Each node costs 1 plus the number of business models in loads, so a tree of 3 members with 2
     * business models issues 9. withChildren is true in every call shown, so the whole subtree is
     * built.
     */
    private static McFlow build(McFlowContext ctx, MemberBean member, boolean withChildren) {
        McFlow flow = new McFlow(member);
        flow.setDomainFlowDetail(detail(ctx, member, 0L));
        for (Pair<Long, String> bizModel : ctx.getBizModelList()) {
            flow.getBizModelFlowDetails().add(detail(ctx, member, bizModel.p1));
        }
        if (withChildren) {
            for (MemberBean child : member.getChildren()) {
                flow.getChildren().add(build(ctx, child, true));
            }
        }
        return flow;
    }

    private static McFlowDetail detail(McFlowContext ctx, MemberBean member, Long bizModelId) {
        MemberBean currency = member.getDefCurrencyBean();
        McFlowDetail detail = new McFlowDetail(bizModelId,
                currency == null ? Pair.onePair(0L, "") : Pair.onePair(currency.getId(), currency.getNumber()));
        // Loads every currency row of the member in one query; year and period ids are read from
        // the context, so both must be set.
        for (DynamicObject row : BusinessDataServiceHelper.load(ENTITY, "*", filter(ctx.getModelId(), ctx.getDomainId(), bizModelId,
                sceneId(ctx), ctx.getYear().p1, ctx.getPeriod().p1, member.getId()).toArray())) {
            String cur = row.getString("currencynumber");
            // Only "EC" goes to ecData; every other currency, "PC" included, goes to
            // allConvertData. If several rows share a currency, the last one loaded wins.
            if (EC.equals(cur)) {
                detail.setEcData(row);
            } else {
                if (PC.equals(cur)) {
                    detail.setPcData(row);
                }
                detail.getAllConvertData().add(row);
            }
        }
        return detail;
    }

    private static Long sceneId(McFlowContext ctx) {
        return ctx.getScene() == null ? 0L : ctx.getScene().p1;
    }

    static QFilter filter(Long modelId, Long domainId, Long bizModelId, Long sceneId, Long yearId, Long periodId, Long orgId) {
        // A null scenario is matched as 0, the same value new rows get in getOrNewDomainRow.
        QFilter f = new QFilter("model", "=", modelId).and("domain", "=", domainId).and("scenario", "=", sceneId == null ? 0L : sceneId)
                .and("year", "=", yearId).and("period", "=", periodId).and("org", "=", orgId);
        // A null business model adds no bizmodel condition, so rows of every business model match;
        // the callers shown always pass a value.
        return bizModelId == null ? f : f.and("bizmodel", "=", bizModelId);
    }

    /** The domain status row of an organisation in one currency, made (all statuses "A") when there is none yet. */
    public static DynamicObject getOrNewDomainRow(Long modelId, Long domainId, Long sceneId, Long yearId, Long periodId,
                                                  MemberBean org, String currency) {
        // Always loads the domain row (business model 0), whatever business model the caller works
        // on.
        DynamicObject row = BusinessDataServiceHelper.loadSingle(ENTITY, "*", new QFilter[]{
                filter(modelId, domainId, 0L, sceneId, yearId, periodId, org.getId()).and("currencynumber", "=", currency)});
        // The new row is not saved here; it is stored only if a caller passes it to saveStatus.
        if (row == null) {
            row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            row.set("model", modelId);
            row.set("domain", domainId);
            row.set("bizmodel", 0L);
            row.set("scenario", sceneId == null ? 0L : sceneId);
            row.set("year", yearId);
            row.set("period", periodId);
            row.set("org", org.getId());
            row.set("orgnumber", org.getNumber());
            row.set("currencynumber", currency);
            row.set("mergestatus", McFlow.STATUS_NONE);
            row.set("calculatestatus", McFlow.STATUS_NONE);
            row.set("flowstatus", McFlow.STATUS_NONE);
        }
        return row;
    }

    /** Sets a status of the rows and saves them, stamping who changed it and when. */
    public static void saveStatus(Collection<DynamicObject> rows, String key, String status) {
        Date now = new Date();
        // With no request context, the modifier is stored as null.
        String user = RequestContext.get() == null ? null : RequestContext.get().getUserName();
        for (DynamicObject row : rows) {
            row.set(key, status);
            // Flow changes stamp their own modifier and time, so they stay separate from merge and
            // calculation changes.
            if ("flowstatus".equals(key)) {
                row.set("flowmodifier", user);
                row.set("flowmodifytime", now);
            } else {
                row.set("modifier", user);
                row.set("modifytime", now);
            }
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }

    /** The entity currency flow status of each organisation ("A" when it has no row). */
    public static Map<Long, String> getFlowStatus(Long modelId, Long domainId, Long sceneId, Long yearId, Long periodId, Collection<Long> orgIds) {
        Map<Long, String> result = new HashMap<>();
        for (Long orgId : orgIds) {
            // Runs one query per organisation; missing rows and null values map to "A", and every
            // id given gets an entry.
            DynamicObject row = BusinessDataServiceHelper.loadSingle(ENTITY, "flowstatus", new QFilter[]{
                    filter(modelId, domainId, 0L, sceneId, yearId, periodId, orgId).and("currencynumber", "=", EC)});
            String status = row == null ? null : row.getString("flowstatus");
            result.put(orgId, status == null ? McFlow.STATUS_NONE : status);
        }
        return result;
    }
}
