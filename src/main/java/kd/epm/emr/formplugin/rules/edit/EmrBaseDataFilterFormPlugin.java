package kd.epm.emr.formplugin.rules.edit;

import kd.epm.emr.formplugin.AbstractEmrBaseFormPlugin;

/**
 * @Description 基础数据类型的过滤
 */

public class EmrBaseDataFilterFormPlugin extends AbstractEmrBaseFormPlugin {



}
