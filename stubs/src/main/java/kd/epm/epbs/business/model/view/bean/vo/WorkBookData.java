// Stand-in for the maker's base-service module (kd.epm.epbs.business.model.view.bean.vo): WorkBookData.
package kd.epm.epbs.business.model.view.bean.vo;

public class WorkBookData {
}
