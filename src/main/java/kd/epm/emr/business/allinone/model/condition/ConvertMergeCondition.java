/*
 * Extends the merge condition with one parent currency number; the organisations and rule choice
 * are inherited unchanged.
 */
package kd.epm.emr.business.allinone.model.condition;

/** The condition of a currency conversion task: the parent currency converted to, or null for the default currency. */
public class ConvertMergeCondition extends MergeCondition {
    private static final long serialVersionUID = 1L;
    /**
     * Not validated here; any string or null is stored as given.
     */
    private String pcCurrencyNumber;

    public String getPcCurrencyNumber() {
        return pcCurrencyNumber;
    }

    public void setPcCurrencyNumber(String pcCurrencyNumber) {
        this.pcCurrencyNumber = pcCurrencyNumber;
    }
}
