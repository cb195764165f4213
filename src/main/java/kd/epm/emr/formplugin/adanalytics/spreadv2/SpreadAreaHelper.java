/*
 * Builds an analysis spreadsheet from start to finish. It fetches the row and column dimension
 * members, writes the row header below the column header rows and the column header to the right
 * of the row header columns, then sizes and styles the grid and fills the data cells. It finishes
 * by naming the sheet, trimming it, hiding the measure and reporting a usage metric. loadData runs
 * every step in a fixed order and calls loadSpreadData only after the headers and the grid exist,
 * because the grid is sized from the header counts.
 */
package kd.epm.emr.formplugin.adanalytics.spreadv2;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.emr.business.adanalytics.dto.spread.AnalysisSheet;
import kd.epm.emr.business.adanalytics.dto.spreadv2.TableAreaResult;
import kd.epm.emr.business.adanalytics.dto.spreadv2.TableInput;
import kd.epm.emr.business.adanalytics.dto.spreadv2.TableRunningParam;
import kd.epm.emr.business.adanalytics.spread.SpreadStyleHelper;
import kd.epm.emr.business.adanalytics.spreadv2.TableAreaHelper;
import kd.epm.emr.business.adanalytics.spreadv2.TableResultForMemberHelper;
import kd.epm.emr.business.adanalytics.spreadv2.TableResultForValiadHelper;
import kd.epm.emr.business.spread.SpreadClientInvoker;
import kd.epm.emr.business.spread.SpreadEasyInvoker;
import kd.epm.emr.common.constant.EmrAnalyticsConstant;
import kd.epm.emr.common.enums.BizMetricsEnum;
import kd.epm.emr.common.metrics.EmrBizMetricsServiceHelper;
import kd.epm.emr.common.metrics.MetricsLabelBuilder;
import kd.epm.epbs.common.util.JSONUtils;

public class SpreadAreaHelper implements EmrAnalyticsConstant {
    private static final Log log = LogFactory.getLog(SpreadAreaHelper.class);


    /**
     * 加载行列维度成员，构建区域信息，并填充单元格值
     */
    public static boolean loadData(TableInput tableInput) {
        // Returns true once the sheet is drawn; an empty row or column member list ends the call
        // with the exception thrown by checkRowOrColIsEmpty.
        TableRunningParam tableRunningParam = tableInput.getRunningParam();
        AnalysisSheet sheet = tableInput.getSheet();

        long beginTime = System.currentTimeMillis();
        log.info("emr JXFX SpreadAreaHelper 01 buildRowColHeader Row begin:" + beginTime);

        TableAreaResult tableRowColResult = null;
        // isLoadNodataMember picks which helper computes the members; both return a
        // TableAreaResult whose row and column single-member lists are used the same way below.
        if (tableRunningParam.isLoadNodataMember()) {
            tableRowColResult = TableResultForMemberHelper.getTableRowColResult(tableRunningParam);
        } else {
            tableRowColResult = TableResultForValiadHelper.getTableRowColResult(tableRunningParam);
        }


        log.info("emr JXFX SpreadAreaHelper 01 buildRowColHeader Row end cost:" + (System.currentTimeMillis() - beginTime) + " rowSize:" + tableRowColResult.getRowSingleMembers().size() + " colSize:" + tableRowColResult.getColSingleMembers().size());
        // If either axis has no members, checkRowOrColIsEmpty is called with size 0, which resets
        // the client grid to 0 rows and 0 columns and throws a KDBizException, so the method
        // leaves by that exception.
        if (tableRowColResult.getColSingleMembers().size() == 0 || tableRowColResult.getRowSingleMembers().size() == 0) {
            SpreadBaseHelper.checkRowOrColIsEmpty(tableInput,0);
            return false;
        }
        // The row dimension count is the number of header columns on the left, and the column
        // dimension count is the number of header rows on top; each header is offset by the other
        // axis's count.
        int rowDimSize = tableRunningParam.getRowDims().size();
        int colDimSize = tableRunningParam.getColDims().size();
        //清空单元格
        sheet.clear();
        sheet.getTable().clear();
        log.info("emr JXFX SpreadAreaHelper 02 buildRowColHeader Row begin:" + beginTime);
        // Row headers start at row colDimSize, below the column header rows; rowSize is the number
        // of data rows, used below for grid size, styles and grouping.
        int rowSize = TableAreaHelper.buildRowColHeader(tableInput, tableRowColResult.getRowSingleMembers(), true, colDimSize, true);
        log.info("emr JXFX SpreadAreaHelper 02 buildRowColHeader Row end cost:" + (System.currentTimeMillis() - beginTime) + " rowSize:" + rowSize);

        tableRowColResult.getRowSingleMembers().clear();
        beginTime = System.currentTimeMillis();
        log.info("emr JXFX SpreadAreaHelper 03 buildRowColHeader COL begin:" + beginTime);

        // Column headers start at column rowDimSize; colSize is the number of data columns.
        int colSize = TableAreaHelper.buildRowColHeader(tableInput, tableRowColResult.getColSingleMembers(), false, rowDimSize, true);


        log.info("emr JXFX SpreadAreaHelper 03 buildRowColHeader COL end cost:" + (System.currentTimeMillis() - beginTime) + " colSize:" + colSize);
        tableRowColResult.getColSingleMembers().clear();
        beginTime = System.currentTimeMillis();
        log.info("emr JXFX SpreadAreaHelper 04 initSpreadStyle  begin:" + beginTime);
        // Runs only after both headers are built, because the client grid is created with rowSize
        // + colDimSize rows and colSize + rowDimSize columns.
        SpreadBaseHelper.initSpreadStyle(tableInput, rowSize, colDimSize, colSize, rowDimSize);


        log.info("emr JXFX SpreadAreaHelper 04 initSpreadStyle end cost:" + (System.currentTimeMillis() - beginTime));
        //设置汇总列样式
        SpreadStyleHelper.setMoreCellStyle(tableInput.getInvoker(), colDimSize, tableRowColResult.getMoreCellPoints());
        // 分组
        SpreadStyleHelper.setGroupColNodes(tableInput.getClientViewProxy(), tableInput.getSpreadKey(), tableInput.getSheet(), true, colDimSize, colDimSize + rowSize - 1);
        // With colDimSize 2 and rowSize 10, the row groups span 2 to 11; with rowDimSize 3 and
        // colSize 5, the column groups get 3 and 8 as bounds.
        SpreadStyleHelper.setGroupColNodes(tableInput.getClientViewProxy(), tableInput.getSpreadKey(), tableInput.getSheet(), false, rowDimSize, rowDimSize + colSize);

        beginTime = System.currentTimeMillis();
        log.info("emr JXFX SpreadAreaHelper 05 loadSpreadData  begin:" + beginTime);
        loadSpreadData(tableInput, tableRowColResult);
        log.info("emr JXFX SpreadAreaHelper 05 loadSpreadData end cost:" + (System.currentTimeMillis() - beginTime));

        //设置sheet名称
        SpreadClientInvoker.invokeSetSheetNameMethod(tableInput.getClientViewProxy(),
                tableInput.getSpreadKey(), tableRunningParam.getWorkSheetName());

        /*******************设置多余格式 START******************/
        SpreadStyleHelper.cutSheetCell(tableInput.getClientViewProxy(), tableInput.getSpreadKey(), sheet);
        // 是否隐藏度量
        SpreadBaseHelper.hideMeatureColRow(tableInput);
        /*******************设置多余格式 END******************/
        long finalBeginTime = beginTime;
        // finalBeginTime is the start of step 05, so the reported duration covers data filling,
        // naming, trimming and measure hiding. The metric is sent only when saved analysis
        // settings exist, and bizModelId falls back to 0 without a business model bean.
        Optional.ofNullable(tableInput).map(e -> e.getRunningParam())
                .ifPresent(runningParam -> {
                    // 上报下数据分析交互指标
                    if (runningParam.getAdanalyticsSavaDto() != null) {
                        long bizModelId = runningParam.getBizModelBean() == null ? 0L : runningParam.getBizModelBean().getId();
                        EmrBizMetricsServiceHelper.bizMetrics(BizMetricsEnum.EMR_DATA_ANALYSIS, MetricsLabelBuilder.create()
                                        .modelId(runningParam.getModelId())
                                        .bizModelId(bizModelId)
                                        .addLabel("adanalyticsSavaDto", JSONUtils.toJson(runningParam.getAdanalyticsSavaDto())),
                                System.currentTimeMillis() - finalBeginTime);
                    }
                });
        return true;
    }

    /**
     * Locks the data cells, computes the cell values, then styles them within the range window. A
     * KDBizException is shown as a tip on the plugin view and not rethrown, so loadData goes on
     * and returns true.
     */
    public static void loadSpreadData(TableInput tableInput, TableAreaResult tableRowColResult) {
        try {
            AnalysisSheet sheet = tableInput.getSheet();

            SpreadEasyInvoker invoker = tableInput.getInvoker();

            //锁
            SpreadStyleHelper.setDataCellLockStatus(invoker, sheet);
            long beginTime = System.currentTimeMillis();
            log.info("emr JXFX SpreadAreaHelper loadSpreadData updateCellValues begin:" + beginTime);
            //填充表格数据
            List<Map<String, Object>> cellValues = TableAreaHelper.updateCellValues(tableInput, tableRowColResult);
            log.info("emr JXFX SpreadAreaHelper loadSpreadData updateCellValues end cost:" + (System.currentTimeMillis() - beginTime));
            beginTime = System.currentTimeMillis();
            log.info("emr JXFX SpreadAreaHelper loadSpreadData setSpreadStyleForCellValue begin:" + beginTime);
            // Needs the value maps returned just above, so it must follow updateCellValues.
            SpreadStyleHelper.setSpreadStyleForCellValueV2(tableInput, tableRowColResult.getRangeWindow(), cellValues);
            log.info("emr JXFX SpreadAreaHelper loadSpreadData setSpreadStyleForCellValue end cost:" + (System.currentTimeMillis() - beginTime));

        } catch (KDBizException kdBizException) {
            tableInput.getPlugin().getView().showTipNotification(kdBizException.getMessage());
        }
    }


}
