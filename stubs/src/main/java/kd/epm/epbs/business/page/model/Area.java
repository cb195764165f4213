// Stand-in for the maker's base-service module (kd.epm.epbs.business.page.model): a panel of a dynamic page and its fields.
package kd.epm.epbs.business.page.model;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.metadata.form.ControlAp;

public class Area extends PageBasicInfo {
    private final int columns;
    private String userDefindSign;
    private String areaRange;
    private transient Consumer<ControlAp> customStyle;
    private final List<Element> elementList = new ArrayList<>();
    private final ContainerAp containerap = new ContainerAp();

    public Area(String sign) {
        this(sign, 1);
    }

    public Area(String sign, int columns) {
        setSign(sign);
        this.columns = columns;
    }

    public void addElement(Element element) {
        element.setArea(this);
        elementList.add(element);
    }

    public void removeElememt(String sign) {
        elementList.removeIf(e -> sign != null && sign.equals(e.getSign()));
    }

    public List<Element> getElementListList() {
        return elementList;
    }

    public String getUserDefindSign() {
        return userDefindSign;
    }

    public void setUserDefindSign(String userDefindSign) {
        this.userDefindSign = userDefindSign;
    }

    public String getAreaRange() {
        return areaRange;
    }

    public void setCustomStyle(Consumer<ControlAp> customStyle) {
        this.customStyle = customStyle;
    }

    public ContainerAp getContainerap() {
        return containerap;
    }

    /** The front-end items placed in the panel. */
    public static class ContainerAp implements java.io.Serializable {
        private transient List<ControlAp> items;

        public List<ControlAp> getItems() {
            if (items == null) {
                items = new ArrayList<>();
            }
            return items;
        }
    }
}
