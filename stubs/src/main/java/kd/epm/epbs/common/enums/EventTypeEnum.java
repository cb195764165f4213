// Stand-in for the maker's base-service module (kd.epm.epbs.common): how a traced data change came about.
package kd.epm.epbs.common.enums;

public enum EventTypeEnum {
    M1("导入"), M2("修改"), M3("新增"), M4("删除"),
    // the origins a data trace shows
    R4("报表填报"), C1("规则计算"), I2("数据集成"), S6("合并汇总"), T8("数据调整");

    private final String eventName;

    EventTypeEnum(String eventName) {
        this.eventName = eventName;
    }

    public String getEventName() {
        return eventName;
    }
}
