// Stand-in for the maker's base-service module (kd.epm.epbs.common): how a traced data change came about.
package kd.epm.epbs.common.enums;

public enum EventTypeEnum {
    M1("导入"), M2("修改"), M3("新增"), M4("删除");

    private final String eventName;

    EventTypeEnum(String eventName) {
        this.eventName = eventName;
    }

    public String getEventName() {
        return eventName;
    }
}
