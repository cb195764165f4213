/*
 * Supplies the EMR versions of the two base-data F7 parameter objects to the relation field info
 * form, creating a new instance on each call.
 */
package kd.epm.emr.formplugin.bizmodel;

import kd.epm.emr.business.model.f7.EmrBaseDataF7DyParameter;
import kd.epm.emr.business.model.f7.EmrBaseDataF7Parameter;
import kd.epm.epbs.business.bd.manage.f7.BaseDataF7Parameter;
import kd.epm.epbs.business.bd.manage.f7dy.BaseDataF7DyParameter;
import kd.epm.epbs.formplugin.model.bizmodel.BizModelRelationFieldInfoFormPlugin;

public class EmrBizModelRelationFieldInfoFormPlugin extends BizModelRelationFieldInfoFormPlugin {

    protected BaseDataF7DyParameter getBaseDataF7DyParamter() {
        return new EmrBaseDataF7DyParameter();
    }

    protected BaseDataF7Parameter getBaseDataF7Paramter() {
        return new EmrBaseDataF7Parameter();
    }
}
