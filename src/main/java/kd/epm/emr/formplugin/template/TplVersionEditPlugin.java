package kd.epm.emr.formplugin.template;

import kd.epm.emr.business.template.model.EmrTemplateInfo;
import kd.epm.emr.formplugin.template.version.AbstractTplVersionEditPlugin;

/**
 * 报告模板版本编辑
 */
public class TplVersionEditPlugin extends AbstractTplVersionEditPlugin<EmrTemplateInfo> {
}
