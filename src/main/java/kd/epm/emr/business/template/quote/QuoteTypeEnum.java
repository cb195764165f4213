/*
 * Lists the kinds of thing a template can refer to, each with the one-character code stored for it
 * and a display text loaded through ResManager.
 */
package kd.epm.emr.business.template.quote;

/** What a template refers to: a dimension member, a property value, a field, a metric, a variable or a business model. */
public enum QuoteTypeEnum {
    MEMBER("1"), PROPERTY("2"), FIELD("3"), METRIC("4"), VAR("5"), BIZMODEL("6");

    private final String value;

    QuoteTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** The text shown for the type. */
    public String getName() {
        // Each case loads its text under its own resource key in the epm-emr-business project;
        // BIZMODEL is the default branch.
        switch (this) {
            case MEMBER: return kd.bos.dataentity.resource.ResManager.loadKDString("维度成员", "QuoteTypeEnum_0", "epm-emr-business");
            case PROPERTY: return kd.bos.dataentity.resource.ResManager.loadKDString("属性", "QuoteTypeEnum_1", "epm-emr-business");
            case FIELD: return kd.bos.dataentity.resource.ResManager.loadKDString("字段", "QuoteTypeEnum_2", "epm-emr-business");
            case METRIC: return kd.bos.dataentity.resource.ResManager.loadKDString("度量", "QuoteTypeEnum_3", "epm-emr-business");
            case VAR: return kd.bos.dataentity.resource.ResManager.loadKDString("变量", "QuoteTypeEnum_4", "epm-emr-business");
            default: return kd.bos.dataentity.resource.ResManager.loadKDString("业务模型", "QuoteTypeEnum_5", "epm-emr-business");
        }
    }

    /** The type of that value (or of that name), else null. */
    public static QuoteTypeEnum getByValule(String value) {
        for (QuoteTypeEnum e : values()) {
            // Matches either the stored code, e.g. "4" gives METRIC, or the constant name ignoring
            // case, e.g. "metric"; a null or unknown value returns null.
            if (e.value.equals(value) || e.name().equalsIgnoreCase(value)) {
                return e;
            }
        }
        return null;
    }
}
