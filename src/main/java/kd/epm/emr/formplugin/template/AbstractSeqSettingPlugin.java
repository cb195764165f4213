package kd.epm.emr.formplugin.template;

import kd.epm.emr.formplugin.AbstractEmrBaseFormPlugin;

/**
  * 序时簿项目父类，业务类序时簿插件可以继承这个类
 */
public class AbstractSeqSettingPlugin extends AbstractEmrBaseFormPlugin {

}
