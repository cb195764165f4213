// Stand-in for the maker's base-service module (kd.epm.epbs.common): the preset dimensions of a model.
package kd.epm.epbs.common.enums;

public enum DefaultDimensionEnum {
    Entity("Entity", "组织"), Process("Process", "过程"), Route("Route", "路径");

    private final String number;
    private final String name;

    DefaultDimensionEnum(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
