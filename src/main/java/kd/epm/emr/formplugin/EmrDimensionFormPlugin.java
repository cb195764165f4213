/*
 * Dimension form plugin that supplies EmrBaseDataF7Parameter as its base data F7 parameter.
 * Everything else is left to DimensionFormPlugin.
 */
package kd.epm.emr.formplugin;

import kd.epm.emr.business.model.f7.EmrBaseDataF7Parameter;
import kd.epm.epbs.business.bd.manage.f7.BaseDataF7Parameter;
import kd.epm.epbs.formplugin.model.DimensionFormPlugin;

public class EmrDimensionFormPlugin extends DimensionFormPlugin {

	protected BaseDataF7Parameter getBaseDataF7Paramter() {
		return new EmrBaseDataF7Parameter();
	}
}
