/*
 * Rewrites report dimension members that stand for other members, working on maps and a context
 * built elsewhere. handleECLogicWithoutBizModel swaps an "EC" currency member in a member map for
 * the main entity member's default currency. updateReportContext copies single-member page
 * dimensions of a data area into the context's main-dimension member map. Both methods change the
 * objects passed in, return nothing, and look members up through EpbsThreadCache by the context's
 * model id.
 */
package kd.epm.emr.business.report.helper;

import java.util.Map;

import kd.epm.emr.business.template.ISheetManager;
import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.business.template.model.ReportContext;
import kd.epm.emr.business.template.pagedim.IPageDimensionEntry;
import kd.epm.emr.common.template.ReportRecordDimMember;
import kd.epm.epbs.common.cache.EpbsThreadCache;
import kd.epm.epbs.common.model.IDimensionMember;
import kd.epm.epbs.common.model.bean.MemberBean;

/** Member numbers that stand for another member: the entity currency "EC" is the report entity's default currency. */
public class TranNumberHelper {
    public static final String EC = "EC";

    /** Replaces an "EC" currency member by the main entity's default currency (keeping "EC" as its original number). */
    public static void handleECLogicWithoutBizModel(Map<String, ReportRecordDimMember> members, ReportContext ctx) {
        if (members == null || ctx == null) {
            return;
        }
        String currencyDim = ctx.getCurrencyDim();
        ReportRecordDimMember cur = currencyDim == null ? null : members.get(currencyDim);
        ReportRecordDimMember entity = ctx.getMainDimNum() == null ? null : members.get(ctx.getMainDimNum());
        // Only an "EC" currency member sitting next to an entity member is rewritten; a currency
        // dimension missing from the map, or any other currency number, leaves the map unchanged.
        if (cur == null || entity == null || !EC.equals(cur.getNumber())) {
            return;
        }
        MemberBean e = EpbsThreadCache.findMemberBeanById(ctx.getModelId(), ctx.getMainDimNum(), entity.getId());
        MemberBean def = e == null ? null : e.getDefCurrencyBean();
        // An entity with no default currency, or one the cache cannot find by id, keeps "EC" in
        // the map.
        if (def != null) {
            ReportRecordDimMember m = ReportRecordDimMember.loadReportRecordDimMember(def, ctx.getModelId());
            // The replacement member carries "EC" as its original number, so the substitution
            // stays visible on the member.
            m.setOriNum(EC);
            members.put(currencyDim, m);
        }
    }

    /** The single member of each page dimension of the area becomes the report's member of that dimension when it has none. */
    public static void updateReportContext(ISheetManager sm, IDataAreaSetting area, ReportContext ctx) {
        if (area == null || ctx == null) {
            return;
        }
        for (IPageDimensionEntry p : area.getPagemembentry()) {
            // Page dimensions with several members are skipped, and so are dimensions the context
            // already has a member for; existing entries are never overwritten.
            if (p.getMembers().size() == 1 && !ctx.getMainDimMemMap().containsKey(p.getNumber())) {
                IDimensionMember m = p.getMembers().get(0);
                // A member without an id is looked up by its number instead.
                MemberBean mb = m.getId() == null ? EpbsThreadCache.findMemberBeanByNum(ctx.getModelId(), p.getNumber(), null, m.getNumber())
                        : EpbsThreadCache.findMemberBeanById(ctx.getModelId(), p.getNumber(), m.getId());
                // A member the cache cannot find adds nothing to the map.
                if (mb != null) {
                    ctx.getMainDimMemMap().put(p.getNumber(), ReportRecordDimMember.loadReportRecordDimMember(mb, ctx.getModelId()));
                }
            }
        }
    }
}
