/*
 * Finds the number of the root member of a model's main dimension through the member cache.
 */
package kd.epm.emr.common.util;

import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;

/** Turns dimensions into the members a data trace starts from. */
public class DimMemberTranUtils {

    /**
     * The number of the top member of the main dimension: a trace route starts from the top of the
     * main dimension's tree. Null when the model has no such dimension or it has no members.
     */
    public static String getRootNodeForRoute(String mainDimNumber, Long modelId, Long bizModelId) {
        // Without a dimension number or a model id there is nothing to look up.
        if (mainDimNumber == null || modelId == null) {
            return null;
        }
        EpbsMemberCache members = EpbsMemberCacheHelper.get(modelId, mainDimNumber);
        // getRootMember is called with null, and a missing root gives null instead of a number.
        MemberBean root = members.getRootMember(null);
        return root == null ? null : root.getNumber();
    }
}
