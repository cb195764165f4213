/*
 * Turns raw sheet input into model objects for an adjustment operation, using the operation
 * context's model id for every cache lookup. resolveDimInputValue maps a typed value to
 * DimMemberNode items through the member cache and attaches the debit/credit direction to
 * accounts. resolveInputMoney reads the same direction from the account's member row to decide how
 * debit, credit and the summed amount are stored.
 */
package kd.epm.emr.business.adjust.input;

import java.math.BigDecimal;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.adjust.helper.AdjustCommonServiceHelper;
import kd.epm.emr.business.adjust.input.node.CurrencyMoneyNode;
import kd.epm.emr.business.adjust.input.node.DimMemberNode;
import kd.epm.emr.business.adjust.model.context.AdjustOperationContext;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.enums.model.DrCRDirectEnum;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

/** Reads what a user typed into the adjustment sheet (members, amounts) within the operation's model. */
public class AdjustInputMemberReader {
    private final AdjustOperationContext ctx;

    public AdjustInputMemberReader(AdjustOperationContext ctx) {
        this.ctx = ctx;
    }

    /**
     * The members an input names: a member id, or a number ("1001", "1001|Cash" or "1001 Cash"),
     * looked up in the views given (any view for none). An account carries its direction ("drcrdirect").
     */
    public Set<DimMemberNode> resolveDimInputValue(DimTypeEnum dimType, Long dimId, List<Long> viewIds, Object value) {
        Set<DimMemberNode> set = new LinkedHashSet<>();
        // Null or blank input yields an empty set.
        if (value == null || value.toString().trim().isEmpty()) {
            return set;
        }
        EpbsMemberCache members = EpbsMemberCacheHelper.get(ctx.getModelId(), dimId);
        // A Long is taken as a member id and the view list is ignored; any other type is read as
        // text.
        if (value instanceof Long) {
            add(set, dimType, dimId, members.getMember((Long) value));
            return set;
        }
        // Only the text before the first "|" or whitespace counts, so "1001|Cash" and "1001 Cash"
        // both look up "1001".
        String number = value.toString().trim().split("[|\\s]")[0];
        if (viewIds == null || viewIds.isEmpty()) {
            add(set, dimType, dimId, members.getMember((Long) null, number));
        } else {
            // Each view is searched in turn. A member found in several views is kept once, since
            // DimMemberNode equality is by id alone.
            viewIds.forEach(v -> add(set, dimType, dimId, members.getMember(v, number)));
        }
        return set;
    }

    private void add(Set<DimMemberNode> set, DimTypeEnum dimType, Long dimId, MemberBean member) {
        // An unknown number or id is skipped silently, so the caller sees an empty set rather than
        // an error.
        if (member == null) {
            return;
        }
        DimMemberNode node = AdjustCommonServiceHelper.convertDimMemberNode(dimType, member);
        if (dimType == DimTypeEnum.Account) {
            // Only account nodes carry the direction, and it is read from storage for each account
            // added.
            node.setProperty("drcrdirect", drcrDirect(dimId, member.getId()));
        }
        set.add(node);
    }

    /** The account's direction from its member row (debit-plus when not kept). */
    private String drcrDirect(Long dimId, Long memberId) {
        DimensionBean dim = EpbsModelCacheHelper.get(ctx.getModelId()).getDimensionById(dimId);
        // The row is queried from the member tree entity of the dimension's type, one query per
        // call.
        DynamicObject row = QueryServiceHelper.queryOne(dim.getDimType().getMemberTreemodel(), "id,drcrdirect",
                new QFilter[]{new QFilter("id", "=", memberId)});
        String v = row == null ? null : row.getString("drcrdirect");
        // A missing row or an empty value counts as debit-plus.
        return v == null || v.isEmpty() ? DrCRDirectEnum.BORROW_PLUS_lOAN_MINUS.getIndex() : v;
    }

    /**
     * Works out the amounts of a row: a typed sum goes to debit for a debit-plus account (or no
     * account) and to credit otherwise; else the sum is debit less credit for a debit-plus account,
     * credit less debit otherwise.
     */
    public CurrencyMoneyNode resolveInputMoney(CurrencyMoneyNode node) {
        boolean debitPlus = true;
        // A null account id or an id of 0 keeps debit-plus.
        if (node.getAccId() != null && node.getAccId() != 0L) {
            DimensionBean acc = null;
            // The last Account dimension in the model's list is used; if the model has none, the
            // row counts as debit-plus.
            for (DimensionBean d : EpbsModelCacheHelper.get(ctx.getModelId()).getDimensionCollection()) {
                if (d.getDimType().getDimTypeEnum() == DimTypeEnum.Account) {
                    acc = d;
                }
            }
            debitPlus = acc == null || DrCRDirectEnum.BORROW_PLUS_lOAN_MINUS.getIndex().equals(drcrDirect(acc.getId(), node.getAccId()));
        }
        if (node.getSummary() != null) {
            // Example: a summary of 100 on a credit-plus account stores debit null, credit 100 and
            // sum 100; on a debit-plus account it stores debit 100, credit null and sum 100.
            node.setReal(debitPlus ? node.getSummary() : null, debitPlus ? null : node.getSummary(), node.getSummary());
        } else {
            BigDecimal d = node.getDebit() == null ? BigDecimal.ZERO : node.getDebit();
            BigDecimal c = node.getCredit() == null ? BigDecimal.ZERO : node.getCredit();
            // A missing side counts as zero in the sum but stays null as a stored value. Example:
            // debit 30 and credit 50 give -20 for debit-plus and 20 otherwise.
            node.setReal(node.getDebit(), node.getCredit(), debitPlus ? d.subtract(c) : c.subtract(d));
        }
        return node;
    }
}
