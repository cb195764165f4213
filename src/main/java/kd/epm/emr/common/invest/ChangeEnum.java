/*
 * Gives each kind of holding change a code string in the public index field, from "0" to "2".
 */
package kd.epm.emr.common.invest;

/** Whether an investment change type changes the holding. */
public enum ChangeEnum {
    NoChange("0"),
    Increase("1"),
    Decrease("2");

    public final String index;

    ChangeEnum(String index) {
        this.index = index;
    }
}
