/*
 * Checks that an adjustment sheet balances. checkAdjustBalance walks the sheet's effective rows
 * and sums debit and credit per group number and org cell. getNonBalanceDataWithInfo turns those
 * totals into messages, either per group or per group and org. The map from the first call is the
 * input of the second, so callers run them in that order.
 */
package kd.epm.emr.business.adjust.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.emr.business.adjust.helper.AdjustDDLServiceHelper;
import kd.epm.emr.business.adjust.model.AdjustBalanceCheckModel;
import kd.epm.emr.business.adjust.model.AdjustManualModel;
import kd.epm.emr.business.adjust.model.AreaPositionManger;
import kd.epm.emr.business.template.ISheetManager;
import kd.epm.emr.common.adjust.enums.AdjustBalanceTypeEnum;
import kd.epm.emr.common.adjust.util.AdjustCommonUtil;
import kd.epm.emr.common.spread.sheet.Cell;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

/** Adds up the debit and credit of an adjustment sheet per group number and org, and tells which groups do not balance. */
public class AdjustBalanceCheckService {
    /**
     * Model whose cached metadata gives the head's entity dimension.
     */
    private final Long modelId;

    public AdjustBalanceCheckService(Long modelId, Long bizModelId) {
        this.modelId = modelId;
    }

    /** Key "group|org" to the totals of the sheet's rows with that group number and org. */
    public Map<String, AdjustBalanceCheckModel> checkAdjustBalance(AdjustManualModel head, ISheetManager sheetManager) {
        Map<String, AdjustBalanceCheckModel> map = new LinkedHashMap<>();
        AreaPositionManger pos = new AreaPositionManger(sheetManager);
        DimensionBean entityDim = EpbsModelCacheHelper.get(modelId).getDimensionById(head.getEntityDimId());
        // With no entity dimension the column is -1, so every row's org text is empty and rows are
        // keyed by group only, e.g. "G1|".
        int entityCol = entityDim == null ? -1 : pos.getColIndexBySign(AdjustDDLServiceHelper.convertFormName(entityDim.getNumber()));
        for (int r : pos.getEffectiveRowList()) {
            String group = text(sheetManager, r, pos.getColIndexBySign("groupnum"));
            String entity = text(sheetManager, r, entityCol);
            // The LinkedHashMap keeps keys in the order their first row appears. For example, rows
            // (G1, A, debit 100, credit 0) and (G1, A, debit 0, credit 100) both land in "G1|A",
            // giving totals of 100 and 100.
            map.computeIfAbsent(group + "|" + entity, k -> new AdjustBalanceCheckModel(group, entity))
                    .add(AdjustCommonUtil.convertToBigDecimal(value(sheetManager, r, pos.getColIndexBySign("debit"))),
                            AdjustCommonUtil.convertToBigDecimal(value(sheetManager, r, pos.getColIndexBySign("credit"))));
        }
        return map;
    }

    private static Object value(ISheetManager sm, int r, int c) {
        // A negative column index, meaning the sign was not found in the layout, is treated as an
        // empty cell instead of being read.
        Cell cell = c < 0 ? null : sm.getSheet().getCellNotAdd(r, c);
        return cell == null ? null : cell.getValue();
    }

    private static String text(ISheetManager sm, int r, int c) {
        Object v = value(sm, r, c);
        // Empty cells become "", so a row with no group still gets a key such as "|A".
        return v == null ? "" : v.toString();
    }

    /** A message per group (BALANCE) or per group and org (ENTITYBALANCE) whose debit and credit differ. */
    public List<String> getNonBalanceDataWithInfo(AdjustBalanceTypeEnum type, Map<String, AdjustBalanceCheckModel> result) {
        List<String> list = new ArrayList<>();
        // UNBALANCE asks for no check, and a null type is handled the same way: the result is an
        // empty list.
        if (type == null || type == AdjustBalanceTypeEnum.UNBALANCE) {
            return list;
        }
        Map<String, AdjustBalanceCheckModel> groups = result;
        // For BALANCE, the per-org totals are folded into one total per group, so orgs may offset
        // each other. G1|A with debit 100 and G1|B with credit 100 give G1 100 against 100, and no
        // message. ENTITYBALANCE keeps the per-org map and reports both entries.
        if (type == AdjustBalanceTypeEnum.BALANCE) {
            groups = new LinkedHashMap<>();
            for (AdjustBalanceCheckModel m : result.values()) {
                groups.computeIfAbsent(m.getGroupNum(), k -> new AdjustBalanceCheckModel(m.getGroupNum(), "")).add(m.getDebitSum(), m.getCreditSum());
            }
        }
        for (AdjustBalanceCheckModel m : groups.values()) {
            // compareTo ignores scale, so 100.0 and 100.00 count as equal, which equals would not
            // do.
            if (m.getDebitSum().compareTo(m.getCreditSum()) != 0) {
                // The org part is added in brackets only when the entity text is not empty; it is
                // always empty for the folded BALANCE totals.
                list.add(String.format(ResManager.loadKDString("分组%1$s%2$s借贷不平衡：借方%3$s，贷方%4$s。", "AdjustBalanceCheckService_0", "epm-emr-business"),
                        m.getGroupNum(), m.getEntity().isEmpty() ? "" : "(" + m.getEntity() + ")", m.getDebitSum().toPlainString(), m.getCreditSum().toPlainString()));
            }
        }
        return list;
    }
}
