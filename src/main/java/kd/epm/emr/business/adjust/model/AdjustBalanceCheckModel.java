/*
 * Accumulates debit and credit totals for one group number and entity. Both sums start at zero and
 * only grow through add.
 */
package kd.epm.emr.business.adjust.model;

import java.math.BigDecimal;

/** The debit and credit totals of one balance group of an adjustment (a group number, and an org). */
public class AdjustBalanceCheckModel {
    private final String groupNum;
    private final String entity;
    private BigDecimal debitSum = BigDecimal.ZERO;
    private BigDecimal creditSum = BigDecimal.ZERO;

    public AdjustBalanceCheckModel(String groupNum, String entity) {
        this.groupNum = groupNum;
        this.entity = entity;
    }

    public String getGroupNum() { return groupNum; }
    public String getEntity() { return entity; }
    public BigDecimal getDebitSum() { return debitSum; }
    public BigDecimal getCreditSum() { return creditSum; }

    /**
     * A null amount counts as zero. For example, add(100, null) then add(null, 40) leaves debit
     * 100 and credit 40. The sums are reassigned because BigDecimal.add returns a new value.
     */
    public void add(BigDecimal debit, BigDecimal credit) {
        debitSum = debitSum.add(debit == null ? BigDecimal.ZERO : debit);
        creditSum = creditSum.add(credit == null ? BigDecimal.ZERO : credit);
    }
}
