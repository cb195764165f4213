/*
 * Gathers what is known about one cell into an ordered map for the right-click menu: its position,
 * area, value, model ids, and the members of its dimensions and fields.
 */
package kd.epm.emr.business.report.service;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.epm.emr.business.template.model.CellInfo;

/** What the right-click menu tells of a cell: its position, area, value and the member of each dimension. */
public class ReportCellInfoService {
    /**
     * cellInfo must not be null. The member maps are copied, so the result does not share them,
     * and bizModelId is null when the cell has no context.
     */
    public static Map<String, Object> getCellInfoParameter(CellInfo cellInfo) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("row", cellInfo.getR());
        m.put("col", cellInfo.getC());
        m.put("areaId", cellInfo.getAreaId());
        m.put("value", cellInfo.getVal());
        m.put("modelId", cellInfo.getModelId());
        m.put("bizModelId", cellInfo.getContext() == null ? null : cellInfo.getContext().getBizModelId());
        m.put("dimMembers", new LinkedHashMap<>(cellInfo.getAllDimMemMap()));
        m.put("fieldMembers", new LinkedHashMap<>(cellInfo.getRCFieldMemMap()));
        return m;
    }
}
