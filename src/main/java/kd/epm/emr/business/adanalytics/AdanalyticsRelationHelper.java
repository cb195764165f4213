/*
 * Validates a relation layout: it needs at least one value field and at least one row or column
 * field. The page and hide maps are not checked, and the same param object is returned, not a
 * copy.
 */
package kd.epm.emr.business.adanalytics;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.emr.business.adanalytics.dto.HeadAreaDto;
import kd.epm.emr.business.adanalytics.dto.RelationModelParam;

/** Checks of a relation model analysis layout. */
public class AdanalyticsRelationHelper {

    /** A value field and at least one row or column field are needed. */
    public static RelationModelParam checkModelParam(HeadAreaDto head, RelationModelParam param) {
        // A null param or a null value list is treated like an empty list and throws.
        if (param == null || param.getValList() == null || param.getValList().isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("请选择数值字段。", "AdanalyticsRelationHelper_1", "epm-emr-business"));
        }
        if (param.getRowMap().isEmpty() && param.getColMap().isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("行列字段不能都为空。", "AdanalyticsRelationHelper_2", "epm-emr-business"));
        }
        return param;
    }
}
