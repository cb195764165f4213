package kd.epm.emr.business.report.helper;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;

/** The data kinds of business model fields. */
public class MemberDataTypeHelper {
    /** The numbers of the model's metric (measure) fields; only enabled ones when onlyEnable. */
    public static Set<String> getMetricFields(BizModelBean model, boolean onlyEnable) {
        Set<String> fields = new LinkedHashSet<>();
        for (IBizModelDim d : model.getBizModelDimCollection(onlyEnable)) {
            if (d.isMetric()) {
                fields.add(d.getNumber());
            }
        }
        return fields;
    }
}
