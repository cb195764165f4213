/*
 * Shared grid utilities for the analysis spreadsheet. They cover empty checks, sorting a cell into
 * row header, column header or data area, grid setup with header span, row heights, locks and
 * context menu, hiding the measure row or column, and building a report context. The layout rule
 * is the same throughout: column dimensions fill the top colDimSize rows, row dimensions fill the
 * left rowDimSize columns, and data starts where both end. initSpreadStyle and hideMeatureColRow
 * read a prepared TableInput and send commands to the client spreadsheet.
 */
package kd.epm.emr.formplugin.adanalytics.spreadv2;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.emr.business.adanalytics.dto.spread.AnalysisSheet;
import kd.epm.emr.business.adanalytics.dto.spreadv2.TableInput;
import kd.epm.emr.business.adanalytics.dto.spreadv2.TableRowColInfo;
import kd.epm.emr.business.adanalytics.dto.spreadv2.TableRunningParam;
import kd.epm.emr.business.adanalytics.spread.SpreadStyleHelper;
import kd.epm.emr.business.adanalytics.spreadv2.TableRunningParamHelper;
import kd.epm.emr.business.spread.SpreadClientInvoker;
import kd.epm.emr.business.spread.SpreadEasyInvoker;
import kd.epm.emr.business.template.model.ReportContext;
import kd.epm.emr.common.enums.ParamEnum;
import kd.epm.emr.common.enums.PositionTypeEnum;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;

public class SpreadBaseHelper {

    /**
     * 检查表格是否为空
     *
     * @param needTips 为空时是否提示
     * @return 表格为空时返回 true
     */
    public static boolean checkEmptySheet(AbstractBaseFormPlugin plugin, AnalysisSheet sheet, boolean needTips) {
        // The sheet counts as empty only when its max row count is 0; columns are not checked.
        if (sheet.getMaxRowCount() == 0) {
            if (needTips) {
                plugin.getView().showTipNotification(ResManager.loadKDString("当前表格无数据，请调整页面或行列维后再重试。", "SpreadAreaHelper_12", "epm-emr-formplugin", new Object[0]));
            }
            return true;
        }
        return false;
    }

    /**
     * 检查表格是否为空
     *
     * @param needTips 为空时是否提示
     * @return 表格为空时返回 true
     */
    public static boolean checkEmptySheet(TableInput tableInput, boolean needTips) {
        // Same check as the overload above, with the plugin taken from tableInput.
        if (tableInput.getSheet().getMaxRowCount() == 0) {
            if (needTips) {
                tableInput.getPlugin().getView().showTipNotification(ResManager.loadKDString("当前表格无数据，请调整页面或行列维后再重试。", "SpreadAreaHelper_12", "epm-emr-formplugin", new Object[0]));
            }
            return true;
        }
        return false;
    }


    /**
     * 获取单元格位置类型
     *
     * @return 返回单元格位置类型，空白处返回 null
     */
    public static PositionTypeEnum getPositionTypeEnum(AnalysisSheet sheet, int r, int c) {
        // Example with 2 row dimensions and 1 column dimension: (0,1) lies in the top-left corner
        // and gets null, (3,0) is ONROW, (0,4) is ONCOL, and (3,4) is ONCROSS only when 3 and 4
        // are below the max header sizes.
        int colDimSize = sheet.getColHeader().getDimNums().size();
        int rowDimSize = sheet.getRowHeader().getDimNums().size();
        int maxRowSize = sheet.getMaxRowHeaderSize();
        int maxColSize = sheet.getMaxColHeaderSize();
        PositionTypeEnum positionTypeEnum = null;

        // Only the data-area branch checks the max header sizes; the two header strips are bounded
        // on one side only.
        if (c < rowDimSize && r >= colDimSize) {
            // 单元格在行上
            positionTypeEnum = PositionTypeEnum.ONROW;
        } else if (r < colDimSize && c >= rowDimSize) {
            // 单元格在列上
            positionTypeEnum = PositionTypeEnum.ONCOL;
        } else if (colDimSize <= r && r < maxRowSize && rowDimSize <= c && c < maxColSize) {
            // 单元格在数据区域
            positionTypeEnum = PositionTypeEnum.ONCROSS;
        }
        return positionTypeEnum;
    }


    /**
     * 判断当前是否是数据区域点击
     *
     * @param showKDBizException 为 true 时在数据区域抛出异常
     */
    public static boolean isClickDataAreaCell(AnalysisSheet sheet, int r, int c, boolean showKDBizException) {
        // For a data-area cell, this either throws the unsupported-operation message or returns
        // true, depending on showKDBizException; header and corner cells return false.
        if (PositionTypeEnum.ONCROSS == getPositionTypeEnum(sheet, r, c)) {
            if (showKDBizException) {
                throw new KDBizException(ResManager.loadKDString("当前单元格在数据区域，不支持本操作。", "SpreadAreaHelper_35", "epm-emr-formplugin", new Object[0]));
            }
            return true;
        }
        return false;
    }

    /**
     * 检查是否有一行（列）是否没有数据
     *
     * @param size       校验长度
     * @return 行（列）结果
     */
    protected static boolean checkRowOrColIsEmpty(TableInput tableInput, int size) {
        // Any non-zero size returns true; size 0 first replaces the client grid with an empty 0 by
        // 0 one and then throws.
        if (size == 0) {
            SpreadClientInvoker.invokeSetSpreadJsonMethod(tableInput.getClientViewProxy(),
                    tableInput.getSpreadKey(), SpreadStyleHelper.getInitSpreadJson(0, 0));
            throw new KDBizException(ResManager.loadKDString("本次查询无数据，请重新选择行列维成员和页面维成员。"
                , "SpreadAreaHelper_5", "epm-emr-formplugin", new Object[0]));
        }

        return true;
    }

    /**
     * 初始化单元格
     *
     * @param rowSize    行模型大小
     * @param colDimSize 列维度大小
     * @param colSize    列模型大小
     * @param rowDimSize 行维度大小
     */
    public static void initSpreadStyle(TableInput tableInput, int rowSize, int colDimSize, int colSize, int rowDimSize) {
        // Example: rowDimSize 2, colDimSize 1, rowSize 10 and colSize 5 give an 11 by 7 grid. Row
        // 0 is a header row of height 34, and rows 1 to 10 are data rows of height 18.
        TableRunningParam runningParam = tableInput.getRunningParam();
        AnalysisSheet sheet = tableInput.getSheet();
        // The corner header value below reads the head area of getAdanalyticsSavaDto, so saved
        // analysis settings must be present in the running param here.
        SpreadEasyInvoker invoker = tableInput.getInvoker();

        //初始化表格，规定行列数
        SpreadClientInvoker.invokeSetSpreadJsonMethod(tableInput.getClientViewProxy(),
                tableInput.getSpreadKey(), SpreadStyleHelper.getInitSpreadJson(rowSize + colDimSize, colSize + rowDimSize));
        SpreadStyleHelper.resetSpreadStyle(tableInput.getClientViewProxy(), sheet, tableInput.getSpreadKey());

        //添加右键菜单项
        addContextMenuItem(invoker);

        //设置左上角行列维成员信息
        SpreadStyleHelper.setRowColHeaderValue(sheet, null,
                runningParam.getAdanalyticsSavaDto().getHeadAreaDto().getDisplayStyle(),
                tableInput.getClientViewProxy(), tableInput.getSpreadKey(), true);

        // 设置行高
        SpreadStyleHelper.setRowsHeight(invoker, 0, colDimSize, 34);
        SpreadStyleHelper.setRowsHeight(invoker, colDimSize, rowSize + colDimSize, 18);
        //合并左上角区域
        invoker.setSpan(0, 0, colDimSize, rowDimSize);

        //设置列宽
        SpreadStyleHelper.setColumnWidth(invoker, sheet, rowDimSize);

        //锁行列头
        SpreadStyleHelper.lockTableHead(invoker, 0, 0, rowSize + colDimSize, rowDimSize);
        // The first lock spans all rowSize + colDimSize rows from column 0 and is rowDimSize wide;
        // this one spans colDimSize rows from column rowDimSize and is colSize wide, so the data
        // block is left out of both.
        SpreadStyleHelper.lockTableHead(invoker, 0, rowDimSize, colDimSize, colSize);

        //设置行列头样式
        SpreadStyleHelper.setTableHeadStyle(invoker, sheet, true);
        invoker.startToInvoke();
    }

    /**
     * 隐藏度量所在行或列
     */
    public static void hideMeatureColRow(TableInput tableInput) {
        // Nothing happens unless isHideMeasure is set.
        if (tableInput.getRunningParam().isHideMeasure()) {
            int[] colArray = new int[1];
            boolean isMeasureInCol = true;
            // The lookup with false is tried first. The code treats a hit as the measure being on
            // the column axis, so the row at its field index is hidden, since column dimensions
            // are laid out as header rows. Otherwise the lookup with true is tried and the
            // matching column is hidden. With no hit either way, nothing changes.
            TableRowColInfo rowColInfo = TableRunningParamHelper.getRowOrColOfMeasure(tableInput.getRunningParam(), false);
            if (rowColInfo == null) {
                rowColInfo = TableRunningParamHelper.getRowOrColOfMeasure(tableInput.getRunningParam(), true);
                isMeasureInCol = false;
            }
            if (rowColInfo == null) {
                return;
            }
            colArray[0] = rowColInfo.getFieldIndex();
            if (isMeasureInCol) {
                SpreadEasyInvoker.setRowsVisble(tableInput.getClientViewProxy(), tableInput.getSpreadKey(), colArray, false);
            } else {
                SpreadEasyInvoker.setColumnVisble(tableInput.getClientViewProxy(), tableInput.getSpreadKey(), colArray, false);
            }
        }

    }

    /**
     * 增加右键菜单
     */
    protected static void addContextMenuItem(SpreadEasyInvoker invoker) {
        invoker.addContextMenuItem("openDataTrace", ResManager.loadKDString("数据追溯", "AbstractReportProcessPlugin_20", "epm-emr-formplugin", new Object[0]),
                new String[]{"viewport"});
        // Card-style tracing is added only when the parameter read with 0L enables it; the other
        // three items are always added, all bound to the viewport area.
        if (ParamSettingServiceHelper.getBoolean(0L, ParamEnum.IS_ENABLE_CARD_TRACE.getNumber())) {
            invoker.addContextMenuItem("cardTrace", ResManager.loadKDString("卡片式数据追溯", "AbstractReportProcessPlugin_35", "epm-emr-formplugin", new Object[0]),
                    new String[]{"viewport"});
        }
        invoker.addContextMenuItem("linkageQuery", ResManager.loadKDString("联查明细", "AbstractReportProcessPlugin_30", "epm-emr-formplugin", new Object[0]),
                new String[]{"viewport"});
        invoker.addContextMenuItem("showCellInfo", ResManager.loadKDString("维度及字段信息", "AbstractReportProcessPlugin_0", "epm-emr-formplugin", new Object[0]),
                new String[]{"viewport"});
        invoker.startToInvoke();
    }

    public static ReportContext getCtx(TableInput spreadInput){
        // getBizModelBean is read without a null check, so it must be set here; the third id
        // passed is always 0L.
        ReportContext ctx = new ReportContext(spreadInput.getRunningParam().getModelId(),
                spreadInput.getRunningParam().getBizModelBean().getId(), 0L);
        ctx.setMainDimNum(spreadInput.getRunningParam().getMainEntityDim());
        return ctx;
    }
}
