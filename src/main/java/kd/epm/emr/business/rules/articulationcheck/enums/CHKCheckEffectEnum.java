/*
 * Maps the stored effect codes of a rule to their effects and back.
 */
package kd.epm.emr.business.rules.articulationcheck.enums;

/** What a failed articulation check does to a report: only a warning, or blocks unless a note is written. */
public enum CHKCheckEffectEnum {
    Warning("0"), NoteAndReport("1"), Forbid("2");

    private final String index;

    CHKCheckEffectEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }

    /**
     * Linear lookup by stored code; an unknown or null code returns null, which the check treats
     * like a blocking effect, since only Warning is softened there.
     */
    public static CHKCheckEffectEnum getCHKCheckEffectByIndex(String index) {
        for (CHKCheckEffectEnum e : values()) {
            if (e.index.equals(index)) {
                return e;
            }
        }
        return null;
    }
}
