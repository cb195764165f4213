package kd.epm.emr.business.adanalytics.spread;

import java.util.List;
import java.util.Map;

import kd.epm.emr.business.adanalytics.dto.spread.AnalysisSheet;
import kd.epm.emr.business.adanalytics.dto.spread.SpreadInput;
import kd.epm.emr.business.analysis.dto.AnalysisDataResult;
import kd.epm.emr.business.spread.SpreadEasyInvoker;

/** Data of a relation-model analysis (first sheet version). */
public class RDQADataQueryHelper {

    public static AnalysisDataResult queryData(MemberAnalysisService service) {
        return MDQADataQueryHelper.queryData(service);
    }

    public static List<Map<String, Object>> updateCellValues(SpreadInput spreadInput, AnalysisDataResult rowResult, boolean skipEmpty, boolean withUnit) {
        return MDQADataQueryHelper.updateCellValues(spreadInput, rowResult, null, skipEmpty, withUnit);
    }

    public static void fillMoreCell(AnalysisSheet sheet, boolean isRow, int insertCount, int r, int c, SpreadEasyInvoker invoker) {
        MDQADataQueryHelper.fillMoreCell(sheet, isRow, insertCount, r, c, invoker);
    }
}
