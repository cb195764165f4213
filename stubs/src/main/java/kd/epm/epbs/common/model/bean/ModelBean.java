// Stand-in for the maker's base-service module (kd.epm.epbs.common): a model.
package kd.epm.epbs.common.model.bean;

public class ModelBean extends BaseBean {

    private static final long serialVersionUID = 1L;
    private final String showNumber;
    private final String srcAppNum;

    public ModelBean(Long id, String number, String name, String showNumber, String srcAppNum) {
        super(id, number, name);
        this.showNumber = showNumber == null ? number : showNumber;
        this.srcAppNum = srcAppNum == null ? "emr" : srcAppNum;
    }

    public String getShowNumber() {
        return showNumber;
    }

    public String getSrcAppNum() {
        return srcAppNum;
    }

    /** The application the model belongs to. */
    public kd.epm.epbs.common.enums.AppTypeEnum getAppTypeEnum() {
        for (kd.epm.epbs.common.enums.AppTypeEnum e : kd.epm.epbs.common.enums.AppTypeEnum.values()) {
            if (e.getAppNum().equalsIgnoreCase(srcAppNum)) {
                return e;
            }
        }
        return kd.epm.epbs.common.enums.AppTypeEnum.EMR;
    }
}
