// Stand-in for the maker's base-service module (kd.epm.epbs.common): class BizModelFieldInfoBean.
package kd.epm.epbs.common.model.bean;

public class BizModelFieldInfoBean {
}
