/*
 * Holds the entity name of the import schemes and the codes of their bill status; the class cannot
 * be instantiated.
 */
package kd.epm.emr.business.importscheme;

/** Constants of the data import schemes (entity epdm_importscheme). */
public class ImportSchemeConstant {

    public static final String ENTITY = "epdm_importscheme";

    private ImportSchemeConstant() {
    }

    /** Bill status of a scheme: A saved, B enabled, C disabled. */
    public enum BillStatus {
        A, B, C
    }
}
