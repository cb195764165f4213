package kd.epm.emr.formplugin.basedataf7;

import kd.epm.epbs.formplugin.bd.manage.f7.BaseDataObjectF7Plugin;

/**
 * 基础数据F7界面
 */
@Deprecated
public class EmrBaseDataObjectF7Plugin extends BaseDataObjectF7Plugin {
}
