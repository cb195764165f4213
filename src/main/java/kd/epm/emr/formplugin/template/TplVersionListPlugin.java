package kd.epm.emr.formplugin.template;

import kd.epm.emr.business.template.model.EmrTemplateInfo;
import kd.epm.emr.formplugin.template.version.AbstractTplVersionListPlugin;

/**
 * 报告模板版本列表页
 */
public class TplVersionListPlugin extends AbstractTplVersionListPlugin<EmrTemplateInfo> {

}
