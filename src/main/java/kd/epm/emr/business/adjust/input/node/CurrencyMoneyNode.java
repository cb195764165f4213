/*
 * Holds one row's input amounts and account next to the amounts worked out from them.
 * AdjustInputMemberReader fills the real fields through setReal once the account's direction is
 * known and leaves the inputs unchanged.
 */
package kd.epm.emr.business.adjust.input.node;

import java.io.Serializable;
import java.math.BigDecimal;

/** The amounts of one adjustment row: debit, credit, their sum and the row's account. */
public class CurrencyMoneyNode implements Serializable {
    private static final long serialVersionUID = 1L;
    private BigDecimal debit;
    private BigDecimal credit;
    /**
     * When non-null, the reader treats this as the typed total and ignores debit and credit.
     */
    private BigDecimal summary;
    private Long accId;
    /**
     * These stay null until setReal runs. When a total was typed, one of realDebit and realCredit
     * stays null.
     */
    private BigDecimal realDebit;
    private BigDecimal realCredit;
    private BigDecimal realSummoney;

    public CurrencyMoneyNode(BigDecimal debit, BigDecimal credit, BigDecimal summary) {
        this.debit = debit;
        this.credit = credit;
        this.summary = summary;
    }

    public BigDecimal getDebit() { return debit; }
    public void setDebit(BigDecimal debit) { this.debit = debit; }
    public BigDecimal getCredit() { return credit; }
    public void setCredit(BigDecimal credit) { this.credit = credit; }
    public BigDecimal getSummary() { return summary; }
    public void setSummary(BigDecimal summary) { this.summary = summary; }
    public Long getAccId() { return accId; }
    public void setAccId(Long accId) { this.accId = accId; }
    public BigDecimal getRealDebit() { return realDebit; }
    public BigDecimal getRealCredit() { return realCredit; }
    public BigDecimal getRealSummoney() { return realSummoney; }

    /** The amounts the row keeps once debit, credit and their sum are worked out. */
    public void setReal(BigDecimal debit, BigDecimal credit, BigDecimal summoney) {
        this.realDebit = debit;
        this.realCredit = credit;
        this.realSummoney = summoney;
    }

    /** Forgets every amount and the account. */
    public void clear() {
        // If resolveInputMoney runs after this, it yields null debit and credit and a sum of zero,
        // since there is no account and no typed total.
        debit = credit = summary = realDebit = realCredit = realSummoney = null;
        accId = null;
    }
}
