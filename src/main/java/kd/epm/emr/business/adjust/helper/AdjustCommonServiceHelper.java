/*
 * Shared helpers of the adjustment pages. They check code numbers and the business model's status,
 * hand out new head numbers, format padded sequence numbers, turn exceptions into text, build
 * money and member nodes, and build the entry objects of an adjustment head from plain maps. The
 * entry builder reads the business model's entry form number and field names from
 * AdjustDDLServiceHelper. The entries it returns are not saved here.
 */
package kd.epm.emr.business.adjust.helper;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.adjust.input.node.CurrencyMoneyNode;
import kd.epm.emr.business.adjust.input.node.DimMemberNode;
import kd.epm.emr.business.adjust.model.context.AdjustOperationContext;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

/** Common checks and builders of the adjustment pages. */
public class AdjustCommonServiceHelper {
    /** Letters, digits, '.', '-' and '_'; not starting with '.', '-' or '_'; no empty part between dots. */
    private static final Pattern NUMBER = Pattern.compile("^[A-Za-z0-9][A-Za-z0-9_-]*(\\.[A-Za-z0-9_-]+)*$");

    /**
     * For example, "A1.b-2" matches, while "_A", "A..B" and "A." do not. Null is always false.
     */
    public static boolean checkNumber(String number) {
        return number != null && NUMBER.matcher(number).matches();
    }

    /** The exception's message with its stack, as shown to the user on a failed request. */
    public static String toString(Throwable t) {
        StringWriter w = new StringWriter();
        t.printStackTrace(new PrintWriter(w));
        // A null message is replaced by the class name, and the full stack trace always follows on
        // the next line.
        String msg = t.getMessage() == null ? t.getClass().getName() : t.getMessage();
        return msg + "\n" + w;
    }

    /** Refuses adjustments of a business model that does not exist or is disabled. */
    public static void checkBizModelStatus(Long modelId, Long bizModelId) {
        // A null or 0 id gets the same "choose a business model" error as a business model that is
        // not found.
        BizModelBean bizModel = bizModelId == null || bizModelId == 0L ? null : EpbsModelCacheHelper.get(modelId).getBizModelById(bizModelId);
        if (bizModel == null) {
            throw new KDBizException(ResManager.loadKDString("请先选择业务模型。", "AdjustCommonServiceHelper_1", "epm-emr-business"));
        }
        if (!bizModel.isEnable()) {
            throw new KDBizException(String.format(ResManager.loadKDString("业务模型%s已禁用，不能操作调整分录。", "AdjustCommonServiceHelper_2", "epm-emr-business"), bizModel.getNumber()));
        }
    }

    /** New numbers for the heads: prefix, today's date and a sequence that is not used yet in the entity. */
    public static List<String> batchGetNumbers(String entity, List<DynamicObject> heads) {
        // The prefix is "TZ" followed by eight digits of the server's current date.
        String prefix = "TZ" + new SimpleDateFormat("yyyyMMdd").format(new Date());
        List<String> numbers = new ArrayList<>(heads.size());
        // seq is shared by all heads of the call and only grows, so one call never gives out the
        // same number twice. Each candidate is checked against stored numbers. For example, if
        // 0001 and 0002 exist, the first head gets 0003 and the second gets 0004 or a later free
        // one.
        int seq = 1;
        for (int i = 0; i < heads.size(); i++) {
            String number;
            do {
                number = prefix + createNewDseqNum(seq++, 4);
            } while (QueryServiceHelper.exists(entity, new QFilter[]{new QFilter("number", "=", number)}));
            numbers.add(number);
        }
        return numbers;
    }

    /** The group number, zero-padded to the width. */
    public static String createNewGroupNum(int groupNum, int length) {
        // Math.max keeps the width at least 1, because a width of 0 would build the format "%00d".
        // Padding never cuts digits off: (7, 3) gives "007" and (1234, 2) gives "1234".
        return String.format("%0" + Math.max(length, 1) + "d", groupNum);
    }

    /** The sequence number in its group, zero-padded to the width. */
    public static String createNewDseqNum(int dseq, int length) {
        return String.format("%0" + Math.max(length, 1) + "d", dseq);
    }

    public static CurrencyMoneyNode buildCurrencyMoneyNode(BigDecimal debit, BigDecimal credit, BigDecimal summary) {
        return new CurrencyMoneyNode(debit, credit, summary);
    }

    public static DimMemberNode convertDimMemberNode(DimTypeEnum dimType, MemberBean member) {
        // A null member gives a null node, not an empty one.
        if (member == null) {
            return null;
        }
        return new DimMemberNode(dimType, member.getId(), member.getNumber(), member.getNameString(), member.isLeaf());
    }

    /** The entry rows of the head: one per map, its values under the field keys (the members of "dimMember" under their dimension fields), linked to the head. */
    @SuppressWarnings("unchecked")
    public static List<DynamicObject> createAdjustEntryByMap(AdjustOperationContext ctx, DynamicObject head, List<Map<String, Object>> rows) {
        // The entry form comes from the business model's registry row, or the default entry form
        // when there is none. It is read once per call.
        String entryForm = AdjustDDLServiceHelper.queryEntryFormNum(ctx.getModelId(), ctx.getBizModelId());
        List<DynamicObject> entries = new ArrayList<>(rows.size());
        for (Map<String, Object> row : rows) {
            DynamicObject entry = BusinessDataServiceHelper.newDynamicObject(entryForm);
            row.forEach((key, value) -> {
                // Any other key, including a "dimMember" value that is not a map, is set directly
                // as a property name.
                if ("dimMember".equals(key) && value instanceof Map) {
                    // the members of the row, keyed by dimension number: each goes to its dimension field
                    ((Map<String, Object>) value).forEach((dim, member) -> entry.set(AdjustDDLServiceHelper.convertFormName(dim), member));
                } else {
                    entry.set(key, value);
                }
            });
            // These links are set after the row's own values, so they overwrite any key of the
            // same name in the map.
            entry.set("adjust", head.getPkValue());
            entry.set("model", ctx.getModelId());
            entry.set("bizmodel", ctx.getBizModelId());
            // "0" is set only when the key is absent, so an explicit value in the map, even null,
            // is kept.
            if (!row.containsKey("islink")) {
                entry.set("islink", "0");
            }
            entries.add(entry);
        }
        return entries;
    }
}
