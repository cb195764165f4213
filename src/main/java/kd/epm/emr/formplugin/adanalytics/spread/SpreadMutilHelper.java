/*
 * Fills the multi-dimensional analysis spread. loadData queries the data and filters the row and
 * column member combinations that have data, then writes them into the row and column headers. It
 * then lays out and styles the grid, writes the cell values and styles, and caches the sheet. The
 * filter result is stored on the service as MdFilterDataParam for the duration of loadData and
 * cleared at its end and on each later early exit. loadCrossCellData reads that parameter and does
 * nothing while it is null. addNewRowOrColHeaderObj inserts expanded member combinations after an
 * existing header object, tagging them with the opened cell's flag.
 */
package kd.epm.emr.formplugin.adanalytics.spread;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.emr.business.adanalytics.dto.spread.AnalysisSheet;
import kd.epm.emr.business.adanalytics.dto.spread.MDFilterDataParam;
import kd.epm.emr.business.adanalytics.dto.spread.RangeWindow;
import kd.epm.emr.business.adanalytics.dto.spread.SpreadInput;
import kd.epm.emr.business.adanalytics.spread.MDFilterDataParamHelper;
import kd.epm.emr.business.adanalytics.spread.MDQADataQueryHelper;
import kd.epm.emr.business.adanalytics.spread.MemberAnalysisService;
import kd.epm.emr.business.adanalytics.spread.SpreadStyleHelper;
import kd.epm.emr.business.adanalytics.spread.head.HeadVoHelper;
import kd.epm.emr.business.adanalytics.spread.head.MutilHeadVoHelper;
import kd.epm.emr.business.analysis.dto.AnalysisDataResult;
import kd.epm.emr.business.spread.SpreadEasyInvoker;
import kd.epm.emr.common.constant.EmrAnalyticsConstant;
import kd.epm.emr.common.spread.sheet.HeadObject;
import kd.epm.emr.common.spread.sheet.Header;
import kd.epm.emr.common.spread.sheet.MutilHeadVo;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.util.StringUtils;

public class SpreadMutilHelper implements EmrAnalyticsConstant {
    private static final Log log = LogFactory.getLog(SpreadMutilHelper.class);

    /**
     * With no rows returned and the head area's nodata-member flag on, the empty check runs with
     * size 0 and the method returns before the sheet is cleared. Without the flag, an empty result
     * still goes on to filtering and header building.
     */
    public static void loadData(EmrAdanalyticsFormPlugin plugin, SpreadInput spreadInput) {
        MemberAnalysisService service = spreadInput.getService();
        AnalysisSheet sheet = spreadInput.getSheet();
        boolean isLoadNodataMember = service.getParam().getHeadAreaDto().isFilterNodataMember();

        long beginTime = System.currentTimeMillis();
        log.info("emr JXFX SpreadMutilHelper queryData begin:" + beginTime );
        AnalysisDataResult rowResult = MDQADataQueryHelper.queryData(service);
        if (rowResult.getRows().size() == 0 && isLoadNodataMember) {
            SpreadBaseHelper.checkRowOrColIsEmpty(plugin, 0);
            return;
        }
        log.info("emr JXFX SpreadMutilHelper queryData end cost:" + (System.currentTimeMillis()-beginTime));

        //过滤出有数据的维度成员
        MDFilterDataParam rowColParam = MDFilterDataParamHelper.firstFilterRCMember(
                spreadInput.getService(), rowResult);
        service.setMdFilterDataParam(rowColParam);

        // The sheet and its table are cleared only after the query and the first filter have
        // finished, right before the headers are rebuilt.
        sheet.clear();
        sheet.getTable().clear();

        // r and c are the numbers of row and column dimensions. Row header entries start at index
        // c and column entries at index r, so each axis begins after one slot per dimension of the
        // other axis. For example, 2 row dimensions and 3 column dimensions put the first row
        // entry at 3 and the first column entry at 2.
        int r = service.getRowDims().size();
        int c = service.getColDims().size();
        log.info("emr JXFX SpreadMutilHelper firstFilterRCMember  rowDimSize: " + r + " colDimSize:" + c + " M*N：" + c*r );
        beginTime = System.currentTimeMillis();
        log.info("emr JXFX SpreadMutilHelper buildRowOrColHeader begin:" + beginTime );
        int rowSize = buildRowOrColHeader(spreadInput, rowColParam, true, c);
        log.info("emr JXFX SpreadMutilHelper buildRowOrColHeader end cost:" + (System.currentTimeMillis()-beginTime));
        // When the empty check returns false, the stored filter parameter is cleared before
        // returning, so loadCrossCellData will not use stale members.
        if (!SpreadBaseHelper.checkRowOrColIsEmpty(plugin, rowSize)) {
            service.setMdFilterDataParam(null);
            return;
        }
        beginTime = System.currentTimeMillis();
        log.info("emr JXFX SpreadMutilHelper buildRowOrColHeader begin:" + beginTime );
        int colSize = buildRowOrColHeader(spreadInput, rowColParam, false, r);
        log.info("emr JXFX SpreadMutilHelper buildRowOrColHeader end cost:" + (System.currentTimeMillis()-beginTime));
        if (!SpreadBaseHelper.checkRowOrColIsEmpty(plugin, colSize)) {
            service.setMdFilterDataParam(null);
            return;
        }

        //生成 表格和样式
        beginTime = System.currentTimeMillis();
        log.info("emr JXFX SpreadMutilHelper SpreadBaseHelper.initSpreadStyle begin:" + beginTime );
        SpreadBaseHelper.initSpreadStyle(plugin, spreadInput,
                rowSize, c,
                colSize, r);
        log.info("emr JXFX SpreadMutilHelper SpreadBaseHelper.initSpreadStyle end cost:" + (System.currentTimeMillis()-beginTime));
        // A null range window asks updateCellValues for the whole sheet. loadCrossCellData passes
        // the stored update range instead.
        loadSpreadData(plugin, spreadInput, rowResult, null);

        service.setMdFilterDataParam(null);
    }

    /**
     * 构建行或列的表头
     */
    private static int buildRowOrColHeader(SpreadInput spreadInput,
            MDFilterDataParam rowColParam, boolean isRow, int startIndex) {
        // With no member combinations on this axis, returns 0 without touching the header; the
        // caller's empty check then decides whether to stop.
        if (rowColParam.getRowOrColMembers(isRow).size() == 0) {
            return 0;
        }
        return buildRowColHeader(spreadInput, rowColParam.getRowOrColMembers(isRow), isRow,
                startIndex, true, null);
    }

    /**
     * 设置成员至 Header中
     * 
     * @param isLoadAll   是否全部加载，全部加载则清除之前的全部数据
     */
    protected static int buildRowColHeader(SpreadInput spreadInput,
            List<List<MemberBean>> cellMembers, boolean isRow, int startIndex, boolean isLoadAll,
            String openParent) {
        // Each inner list is one header position, and each member in it is added under its own
        // dimension number. With isLoadAll, the header is emptied first. Otherwise positions from
        // startIndex are fetched or created and the new members are tagged with openParent. The
        // return value is the number of positions, so 3 lists from index 5 fill positions 5, 6 and
        // 7 and return 3.
        AnalysisSheet sheet = spreadInput.getSheet();
        MemberAnalysisService service = spreadInput.getService();

        List<String> rowDims = service.getRowOrColDims(isRow);
        // The dimension numbers are copied into a new list before being set on the header, so the
        // header does not hold the service's list object.
        List<String> fieldNumbers = new ArrayList<>(rowDims.size() + 1);
        for (String dim : rowDims) {
            fieldNumbers.add(dim);
        }

        Header header = isRow ? sheet.getRowHeader() : sheet.getColHeader();
        if (isLoadAll) {
            header.clear();
        }
        header.setDimNums(fieldNumbers);

        for (int i = 0; i < cellMembers.size(); i++) {
            HeadObject obj = header.get(i + startIndex, true);

            List<MemberBean> cellSingleMember = cellMembers.get(i);
            for (int j = 0; j < cellSingleMember.size(); j++) {
                MemberBean mem = cellSingleMember.get(j);
                String dimNumer = MDFilterDataParamHelper.getDimNumFromMemberBean(mem);
                obj.addMember(dimNumer, MutilHeadVoHelper.getHeadVo(mem));

                // Tagging happens only in partial loads with a parent flag. The member just added
                // is fetched back from the head object and marked with the parent's flag.
                if (!isLoadAll && StringUtils.isNotEmpty(openParent)) {
                    MutilHeadVo existMutil = MutilHeadVoHelper.getMember(obj, dimNumer, true);
                    existMutil.setParentCellFlag(openParent);
                }
            }
        }

        return cellMembers.size();
    }

    /*
     * 交叉计算数据
     */
    public static void loadCrossCellData(EmrAdanalyticsFormPlugin plugin, SpreadInput spreadInput) {
        // Returns when no filter parameter is stored on the service, which is the case after
        // loadData has finished or stopped at a header check.
        if (spreadInput.getService().getMdFilterDataParam() == null) {
            return;
        }
        loadSpreadData(plugin, spreadInput,
                spreadInput.getService().getMdFilterDataParam().getRowResult(),
                spreadInput.getService().getMdFilterDataParam().getUpdateRange());
    }

    /**
     * Locks the value-cell range, then computes the cell values, then styles them, because the
     * styling step works from the value list that updateCellValues returns. The sheet manager is
     * cached last so it reflects the filled sheet.
     */
    private static void loadSpreadData(EmrAdanalyticsFormPlugin plugin, SpreadInput spreadInput,
            AnalysisDataResult rowResult, RangeWindow rangeWindow) {
        AnalysisSheet sheet = spreadInput.getSheet();
        SpreadEasyInvoker invoker = spreadInput.getInvoker();
        //数值区域单元范围锁定
        SpreadStyleHelper.setDataCellLockStatus(invoker, sheet);

        long beginTime = System.currentTimeMillis();
        log.info("emr JXFX MDQADataQueryHelper updateCellValues begin:" + beginTime );
        List<Map<String, Object>> cellValues = MDQADataQueryHelper.updateCellValues(spreadInput, rowResult, rangeWindow,
                false, true);
        log.info("emr JXFX MDQADataQueryHelper updateCellValues end cost:" + (System.currentTimeMillis()-beginTime));
        beginTime = System.currentTimeMillis();
        log.info("emr JXFX SpreadStyleHelper setSpreadStyleForCellValue begin:" + beginTime );
        SpreadStyleHelper.setSpreadStyleForCellValue(plugin.getClientViewProxy(),
                plugin.getSpreadKey(), sheet, cellValues);
        log.info("emr JXFX SpreadStyleHelper setSpreadStyleForCellValue end cost:" + (System.currentTimeMillis()-beginTime));
        plugin.cacheSheetManager();
    }

    /**
     * 增加表头对象
     */
    public static void addNewRowOrColHeaderObj(SpreadInput spreadInput, SpreadEasyInvoker invoker,
            int r, int c, MDFilterDataParam mdFilterDataParam, boolean isRow) {
        // For a row expansion, r is the header position and c selects which dimension level was
        // clicked; for a column expansion, the two roles are swapped.
        int start;
        int dimIdx;
        if (isRow) {
            start = r;
            dimIdx = c;
        } else {
            start = c;
            dimIdx = r;
        }

        Header header = spreadInput.getSheet().getHeader(isRow);
        List<String> dimNums = header.getDimNums();
        String dimNum = dimNums.get(dimIdx);
        HeadObject headObject = header.get(start, true);
        MutilHeadVo memMap = MutilHeadVoHelper.getMember(headObject, dimNum, true);
        String openParent;
        // A head object spanning several cells uses the member's parent cell flag; otherwise it
        // uses the member's own cell flag. That flag is what the new positions get tagged with.
        if (HeadVoHelper.isMoreCells(headObject)) {
            openParent = memMap.getParentCellFlag();
        } else {
            openParent = memMap.getCellFlag();
        }
        // New positions are written from start + 1 in partial mode, so existing objects after them
        // are reused rather than the header being cleared. With 3 expanded combinations under
        // position 4, positions 5 to 7 are filled and header values are set for the range 4 to 7.
        int i = buildRowColHeader(spreadInput, mdFilterDataParam.getRowOrColMembers(isRow), isRow,
                start + 1, false, openParent);

        SpreadStyleHelper.setRowOrColHeaderValue(invoker, spreadInput.getSheet(), start, start + i,
                spreadInput.getService().getParam().getHeadAreaDto().getDisplayStyle(), isRow,
                spreadInput.getService().isRelation());
        // Indentation is applied only to expanded rows; expanded columns just get their header
        // values.
        if (isRow) {
            SpreadStyleHelper.setIndentForExpandRowOrCol(invoker, spreadInput.getSheet(), r, c, i);
        }
    }
}
