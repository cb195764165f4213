// Stand-in for the maker's data platform (kd.epm.epdm.business.quota.enums): where an indicator's value comes from.
package kd.epm.epdm.business.quota.enums;

public enum QuotaResTypeEnum {
    DataModel("1"), SQL("2"), Olap("3");

    private final String type;

    QuotaResTypeEnum(String type) {
        this.type = type;
    }

    public static QuotaResTypeEnum get(String type) {
        for (QuotaResTypeEnum e : values()) {
            if (e.type.equals(type) || e.name().equalsIgnoreCase(type)) {
                return e;
            }
        }
        return null;
    }
}
