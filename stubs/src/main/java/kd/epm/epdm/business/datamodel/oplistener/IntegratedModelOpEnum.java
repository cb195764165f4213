// Stand-in for the maker's data platform (kd.epm.epdm.business.datamodel.oplistener): the actions of the integrated-model designer.
package kd.epm.epdm.business.datamodel.oplistener;

public enum IntegratedModelOpEnum {
    CLICK_OP("click"), EVENT_OP("event"), EVENT_SAVE("EVENT_SAVE"), EVENT_DEPLOY("EVENT_DEPLOY");

    private final String key;

    IntegratedModelOpEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
