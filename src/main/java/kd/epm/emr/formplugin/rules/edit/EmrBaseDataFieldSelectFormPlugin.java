package kd.epm.emr.formplugin.rules.edit;

import kd.bos.form.control.events.RowClickEventListener;
import kd.epm.emr.formplugin.AbstractEmrBaseFormPlugin;

/**
 * @Description 从基础数据中选择数据插件
 */

public class EmrBaseDataFieldSelectFormPlugin extends AbstractEmrBaseFormPlugin implements RowClickEventListener {


}
