/*
 * Basedata F7 parameter for this app, adding nothing to the parent's fields or behaviour.
 */
package kd.epm.emr.business.model.f7;

import kd.epm.epbs.business.bd.manage.f7.BaseDataF7Parameter;

/** Basedata F7 parameter of this app. */
public class EmrBaseDataF7Parameter extends BaseDataF7Parameter {

    private static final long serialVersionUID = 1L;
}
