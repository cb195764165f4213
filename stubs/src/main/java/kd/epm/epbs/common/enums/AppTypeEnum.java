// Stand-in for the maker's base-service module (kd.epm.epbs.common): the apps, by number and id.
package kd.epm.epbs.common.enums;

public enum AppTypeEnum {
    EMR("emr", "emr");

    private final String appNum;
    private final String appId;

    AppTypeEnum(String appNum, String appId) {
        this.appNum = appNum;
        this.appId = appId;
    }

    public String getAppNum() {
        return appNum;
    }

    public String getAppId() {
        return appId;
    }
}
