// Stand-in for the maker's base-service module (kd.epm.epbs.business.integratedmode): base of the integrated-model design helpers.
package kd.epm.epbs.business.integratedmode;

import kd.bos.form.IFormView;
import kd.epm.epbs.common.integratedmode.FlowNode;
import kd.epm.epbs.common.integratedmode.TableNodeConfig;

public class EpbsIntegratedModelHelper {
    /** Hook run after the table fields of a node were set; subclasses add their own fields. */
    protected void afterSetTableFields(IFormView view, TableNodeConfig config, FlowNode node) {
    }
}
