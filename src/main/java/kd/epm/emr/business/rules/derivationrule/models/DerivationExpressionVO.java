/*
 * Serializable bean holding one condition row as plain strings: a condition and three kinds of
 * target. Each of ruleset, tardim and tarenum has a companion _value string, while tarfield stands
 * alone. Every field starts null.
 */
package kd.epm.emr.business.rules.derivationrule.models;

import java.io.Serializable;

/** One condition row of a condition derivation: the condition and the target dimension, enum or field value. */
public class DerivationExpressionVO implements Serializable {
    /**
     * All seven fields are free-form strings with no checks. Setters accept null, and nothing here
     * requires a row to set only one kind of target.
     */
    private String ruleset;
    private String ruleset_value;
    private String tardim;
    private String tardim_value;
    private String tarenum;
    private String tarenum_value;
    /**
     * Unlike the dimension and enum targets, the field target has no separate value entry.
     */
    private String tarfield;


    public String getRuleset() {
        return ruleset;
    }

    public void setRuleset(String ruleset) {
        this.ruleset = ruleset;
    }

    public String getRuleset_value() {
        return ruleset_value;
    }

    public void setRuleset_value(String ruleset_value) {
        this.ruleset_value = ruleset_value;
    }

    public String getTardim() {
        return tardim;
    }

    public void setTardim(String tardim) {
        this.tardim = tardim;
    }

    public String getTardim_value() {
        return tardim_value;
    }

    public void setTardim_value(String tardim_value) {
        this.tardim_value = tardim_value;
    }

    public String getTarenum() {
        return tarenum;
    }

    public void setTarenum(String tarenum) {
        this.tarenum = tarenum;
    }

    public String getTarenum_value() {
        return tarenum_value;
    }

    public void setTarenum_value(String tarenum_value) {
        this.tarenum_value = tarenum_value;
    }

    public String getTarfield() {
        return tarfield;
    }

    public void setTarfield(String tarfield) {
        this.tarfield = tarfield;
    }
}
