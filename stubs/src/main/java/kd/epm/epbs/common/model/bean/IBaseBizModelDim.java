// Stand-in for the maker's base-service module (kd.epm.epbs.common): a field of a business model, basic part.
package kd.epm.epbs.common.model.bean;

import kd.epm.epbs.common.bean.IBean;
import kd.epm.epbs.common.enums.model.MDDimTypeEnum;

public interface IBaseBizModelDim extends IBean {

    Long getId();

    Long getDimensionId();

    MDDimTypeEnum getMdDimType();

    boolean isMetric();
}
