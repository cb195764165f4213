/*
 * Validates a multi-dimension layout before use. Rows and columns must each hold at least one
 * dimension, and every dimension in rows, columns or page must have at least one member. On
 * success it returns a new MuiltModelParam built from new maps and new lists, which hold the same
 * member objects in the same order.
 */
package kd.epm.emr.business.adanalytics;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.emr.business.adanalytics.base.AdanalyticsModelHelper;
import kd.epm.emr.business.adanalytics.dto.HeadAreaDto;
import kd.epm.emr.business.adanalytics.dto.MuiltModelParam;
import kd.epm.emr.common.template.EmrDefaultDimMember;
import kd.epm.epbs.common.model.bean.DimensionBean;

/** Checks of a multi-dimension model analysis layout. */
public class AdanalyticsMultiHelper {

    /**
     * Rows and columns each need a dimension, and every dimension of rows, columns and page needs
     * members. Returns a copy with the same layout.
     */
    public static MuiltModelParam checkMuiltModelParam(HeadAreaDto head, MuiltModelParam param) {
        // A null param is reported as a missing row dimension. Rows are checked before columns,
        // and only the first problem is reported.
        if (param == null || param.getRowMap().isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("行维度不能为空。", "AdanalyticsMultiHelper_1", "epm-emr-business"));
        }
        if (param.getColMap().isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("列维度不能为空。", "AdanalyticsMultiHelper_2", "epm-emr-business"));
        }
        MuiltModelParam result = new MuiltModelParam();
        result.setRowMap(check(head, param.getRowMap()));
        result.setColMap(check(head, param.getColMap()));
        // The page map may be empty, but every dimension in it still needs members.
        result.setPageMap(check(head, param.getPageMap()));
        return result;
    }

    /**
     * Copies the map in insertion order, and throws at the first dimension whose member list is
     * null or empty.
     */
    private static LinkedHashMap<Long, List<EmrDefaultDimMember>> check(HeadAreaDto head, LinkedHashMap<Long, List<EmrDefaultDimMember>> map) {
        LinkedHashMap<Long, List<EmrDefaultDimMember>> copy = new LinkedHashMap<>(map.size());
        for (Map.Entry<Long, List<EmrDefaultDimMember>> entry : map.entrySet()) {
            if (entry.getValue() == null || entry.getValue().isEmpty()) {
                DimensionBean dim = AdanalyticsModelHelper.getDimensionById(head.getModelId(), entry.getKey());
                // The message shows the dimension's name when the cache knows it, and its raw id
                // otherwise.
                throw new KDBizException(ResManager.loadKDString("维度“%s”未选择成员。", "AdanalyticsMultiHelper_3", "epm-emr-business",
                        dim == null ? String.valueOf(entry.getKey()) : dim.getNameString()));
            }
            copy.put(entry.getKey(), new ArrayList<>(entry.getValue()));
        }
        return copy;
    }
}
