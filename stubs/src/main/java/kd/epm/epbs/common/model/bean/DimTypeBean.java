// Stand-in for the maker's base-service module (kd.epm.epbs.common): class DimTypeBean.
package kd.epm.epbs.common.model.bean;

public class DimTypeBean {
}
