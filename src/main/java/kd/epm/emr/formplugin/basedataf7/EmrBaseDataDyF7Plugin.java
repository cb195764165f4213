package kd.epm.emr.formplugin.basedataf7;

import kd.epm.epbs.formplugin.bd.manage.f7dy.BaseDataF7DyPlugin;

/**
 * 基础数据F7界面
 */
public class EmrBaseDataDyF7Plugin extends BaseDataF7DyPlugin {
}
