// Stand-in for the maker's base-service module (kd.epm.epbs.business.bd.manage.f7dy): parameters of a dynamic basedata F7.
package kd.epm.epbs.business.bd.manage.f7dy;

import kd.epm.epbs.business.bd.manage.f7.BaseDataF7Parameter;

/** As a basedata F7 parameter (filters, multi-select), for the F7 of a dynamic basedata. */
public class BaseDataF7DyParameter extends BaseDataF7Parameter {
    private static final long serialVersionUID = 1L;
}
