/*
 * Basedata F7 dynamic-list parameter for this app, taking all behaviour unchanged from its parent.
 */
package kd.epm.emr.business.model.f7;

import kd.epm.epbs.business.bd.manage.f7dy.BaseDataF7DyParameter;

/** Dynamic basedata F7 parameter of this app. */
public class EmrBaseDataF7DyParameter extends BaseDataF7DyParameter {

    private static final long serialVersionUID = 1L;
}
