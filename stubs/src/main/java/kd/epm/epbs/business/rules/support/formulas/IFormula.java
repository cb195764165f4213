// Stand-in for the maker's base-service module (kd.epm.epbs.business.rules.support.formulas): a formula found in a rule expression.
package kd.epm.epbs.business.rules.support.formulas;

import java.util.List;

import kd.epm.epbs.business.formula.param.ParamItem;

public interface IFormula {
    String getUUID();

    List<ParamItem> getParamList();
}
