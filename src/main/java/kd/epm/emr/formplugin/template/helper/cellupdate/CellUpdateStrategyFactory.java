/*
 * Picks the cell update strategy for an edited cell in a template sheet, and the caller then runs
 * updateCell on the result. Only edits that come from the row or column spread of a plugin that
 * has a multi-area setting get a working strategy.
 */
package kd.epm.emr.formplugin.template.helper.cellupdate;

import kd.epm.emr.business.report.helper.VarLogicHelper;
import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.common.spread.command.event.CellValueEvent;
import kd.epm.emr.common.template.enums.RegionPositionEnum;
import kd.epm.emr.formplugin.template.AbstractTemplateProcessPlugin;

/**
 * Description: Factory to generate cell update strategy
 */
public class CellUpdateStrategyFactory {

    public static CellUpdateStrategy getStrategy(AbstractTemplateProcessPlugin plugin, CellValueEvent cellValueEvent) {
        if (plugin != null && plugin.getMultiAreaSetting() != null && cellValueEvent != null &&
                (RegionPositionEnum.ROW_SPREAD.getCode().equals(cellValueEvent.getSource()) || RegionPositionEnum.COL_SPREAD.getCode().equals(cellValueEvent.getSource()))) {
            // A string value that begins with VarLogicHelper.VAR_SIGN is checked first. It goes to
            // VarCellUpdateStrategy even inside a relation or multi-dimension area.
            if (cellValueEvent.getNewValue() instanceof String && ((String) cellValueEvent.getNewValue()).startsWith(VarLogicHelper.VAR_SIGN)) {
                return new VarCellUpdateStrategy(plugin, cellValueEvent);
            } else {
                IDataAreaSetting areaSetting = plugin.getMultiAreaSetting();
                if (areaSetting.isRelation()) {
                    if (areaSetting.isRelationListMode()) {
                        return new RelationListCellUpdateStrategy(plugin, cellValueEvent);
                    } else {
                        return new RelationCrossCellUpdateStrategy(plugin, cellValueEvent);
                    }
                } else {
                    return new MultiDimCellUpdateStrategy(plugin, cellValueEvent);
                }
            }
        } else {
            // A null plugin, a null event, a missing area setting or any other source ends here,
            // and this strategy's updateCell does nothing.
            return new DefaultCellUpdateStrategy(plugin, cellValueEvent);
        }
    }
}
