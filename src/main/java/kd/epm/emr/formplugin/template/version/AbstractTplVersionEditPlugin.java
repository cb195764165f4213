package kd.epm.emr.formplugin.template.version;

import kd.epm.emr.business.template.model.TemplateInfo;
import kd.epm.emr.formplugin.AbstractEmrBaseFormPlugin;

/**
 * Base for version edit plugins over template type T; holds the shared button keys.
 */
public abstract class AbstractTplVersionEditPlugin<T extends TemplateInfo> extends AbstractEmrBaseFormPlugin {

    protected static final String btnok = "btnok";
    protected static final String btn_createandopen = "btn_createandopen";

}
