// Stand-in for the maker's base-service module (kd.epm.epbs.business.rules.support.formulas): a V(...) value formula.
package kd.epm.epbs.business.rules.support.formulas;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.epm.epbs.business.formula.param.ParamItem;

public class VFormula implements IFormula {
    private final String uuid = UUID.randomUUID().toString();
    private final List<ParamItem> params;

    public VFormula(List<ParamItem> params) {
        this.params = new ArrayList<>(params);
    }

    public static String getVName() {
        return "V";
    }

    @Override
    public String getUUID() {
        return uuid;
    }

    @Override
    public List<ParamItem> getParamList() {
        return params;
    }

    @Override
    public String toString() {
        return getVName() + "(" + params.stream().map(p -> "\"" + p + "\"").collect(Collectors.joining(",")) + ")";
    }
}
