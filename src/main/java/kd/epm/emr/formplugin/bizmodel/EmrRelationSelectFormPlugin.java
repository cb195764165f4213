/*
 * Reuses the inherited relation element selector and supplies EMR-specific F7 parameter objects
 * through its two overridden factory methods. Each call returns a new instance.
 */
package kd.epm.emr.formplugin.bizmodel;

import kd.epm.emr.business.model.f7.EmrBaseDataF7DyParameter;
import kd.epm.emr.business.model.f7.EmrBaseDataF7Parameter;
import kd.epm.epbs.business.bd.manage.f7.BaseDataF7Parameter;
import kd.epm.epbs.business.bd.manage.f7dy.BaseDataF7DyParameter;
import kd.epm.epbs.formplugin.model.bizmodel.RelationSelectFormPlugin;

/**
 * description: 关系元素选择器插件类
 */
public class EmrRelationSelectFormPlugin extends RelationSelectFormPlugin {
    protected BaseDataF7Parameter getBaseDataF7Paramter() {
        return new EmrBaseDataF7Parameter();
    }

    protected BaseDataF7DyParameter getBaseDataF7DyParamter() {
        return new EmrBaseDataF7DyParameter();
    }
}
