// Stand-in for the maker's base-service module (kd.epm.epbs.business.olap): questions about a model's cube.
package kd.epm.epbs.business.olap;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OlapServiceHelper {
    /** Whether the model (whose cube it is) has a stored dimension of this number. */
    public static boolean isExistDimension(String cube, Long modelId, String dimensionNumber) {
        return QueryServiceHelper.exists("epbs_dimension",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "=", dimensionNumber)});
    }
}
