// Stand-in for the maker's base-service module (kd.epm.epbs.common): outcome of an operation.
package kd.epm.epbs.common.enums.status;

public enum ResultStatusEnum {
    SUCCESS("成功"), FAIL("失败");

    private final String name;

    ResultStatusEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
