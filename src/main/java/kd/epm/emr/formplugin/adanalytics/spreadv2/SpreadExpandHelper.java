/*
 * Expands, collapses and pages the header members of an analysis spreadsheet, in the row or column
 * header. Three public entry points check the clicked cell and then hand off to expandArea,
 * expandAreaForNextPage or packUpArea. Those methods insert or remove header lines through
 * SpreadEasyInvoker, rebuild the header model in the AnalysisSheet, and adjust the openCount of
 * each ancestor member. They then load data and restyle the whole sheet. The in-memory sheet and
 * the client are updated side by side, so the order of insertion, header build, styling, openCount
 * update and data load must be kept.
 */
package kd.epm.emr.formplugin.adanalytics.spreadv2;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.emr.business.adanalytics.dto.spread.AnalysisSheet;
import kd.epm.emr.business.adanalytics.dto.spread.CellMember;
import kd.epm.emr.business.adanalytics.dto.spread.HeadExDto;
import kd.epm.emr.business.adanalytics.dto.spreadv2.TableAreaResult;
import kd.epm.emr.business.adanalytics.dto.spreadv2.TableInput;
import kd.epm.emr.business.adanalytics.dto.spreadv2.TablePageInfo;
import kd.epm.emr.business.adanalytics.dto.spreadv2.TableRunningParam;
import kd.epm.emr.business.adanalytics.spread.SpreadStyleHelper;
import kd.epm.emr.business.adanalytics.spread.head.HeadVoHelper;
import kd.epm.emr.business.adanalytics.spreadv2.TableAreaHelper;
import kd.epm.emr.business.adanalytics.spreadv2.TableMemberHelper;
import kd.epm.emr.business.adanalytics.spreadv2.TableResultForExpandHelper;
import kd.epm.emr.business.spread.SpreadEasyInvoker;
import kd.epm.emr.common.constant.EmrAnalyticsConstant;
import kd.epm.emr.common.enums.PositionTypeEnum;
import kd.epm.emr.common.spread.sheet.HeadObject;
import kd.epm.emr.common.spread.sheet.Header;
import kd.epm.emr.common.spread.sheet.IHeadVo;
import kd.epm.emr.common.spread.sheet.MutilHeadVo;
import kd.epm.emr.common.spread.sheet.RelationHeadVo;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.Point;
import kd.epm.epbs.common.util.StringUtils;

/**
 * description: 表格展开、上卷帮助类
 */
public class SpreadExpandHelper implements EmrAnalyticsConstant {
    /**
     * Used only to log the timing of the result and header build steps.
     */
    private static final Log log = LogFactory.getLog(SpreadExpandHelper.class);

    /**
     * 双击展开或下钻
     */
    public static boolean doubleClickLockedCell(TableInput tableInput, int r, int c) {
        // Only a paged "more" relation cell leads to any action. An empty sheet, a data-area
        // click, an invalid cell, a non-relation header and a non-paging relation cell all return
        // false.
        if (SpreadBaseHelper.checkEmptySheet(tableInput, true)) {
            return false;
        }
        if (SpreadBaseHelper.isClickDataAreaCell(tableInput.getSheet(), r, c, true)) {
            return false;
        }
        AnalysisSheet sheet = tableInput.getSheet();
        HeadExDto currentCell = HeadVoHelper.getHeadExDto(r, c, sheet);
        // A missing cell or head object means the click was outside a usable header cell; the user
        // gets a tip instead of an exception.
        if (currentCell == null || currentCell.getHeadObject() == null) {
            tableInput.getPlugin().getView().showTipNotification(ResManager.loadKDString("请选择有效的单元格。", "SpreadAreaHelper_16", "epm-emr-formplugin", new Object[0]));
            return false;
        }
        // Without an expand head there is no member to page from, so this is treated the same as
        // an invalid cell.
        if (currentCell.getExpandHeadVo() == null) {
            tableInput.getPlugin().getView().showTipNotification(ResManager.loadKDString("请选择有效的单元格。", "SpreadAreaHelper_16", "epm-emr-formplugin", new Object[0]));
            return false;
        }
        //下钻
        if (currentCell.getHeadVo() instanceof RelationHeadVo) {
            // Only relation headers can carry paging. MutilHeadVo header members fall through to
            // the final false.
            RelationHeadVo relationHeadVo = (RelationHeadVo) currentCell.getHeadVo();
            // The page flag marks a "more" line that stands for members not yet loaded.
            boolean page = relationHeadVo.isPage();
            if (page) {
                //处理更多
                Tuple<TablePageInfo, String> pageInfoEx = SpreadPageHelper.getTablePageInfo(tableInput, currentCell);
                // A null tuple means the page info is no longer cached. The user is told to query
                // again and the method returns false.
                if (pageInfoEx != null) {
                    // The tuple's second item names the dimension that owns the paging. Clicking
                    // another dimension's cell on the same "more" line is refused; the match
                    // ignores case.
                    if (!currentCell.getDimNumber().equalsIgnoreCase(pageInfoEx.item2)) {
                        tableInput.getPlugin().getView().showTipNotification(ResManager.loadKDString("当前行为更多行，如需展开更多，请点击本行的更多单元格。", "SpreadAreaHelper_36", "epm-emr-formplugin", new Object[0]));
                        return false;
                    }
                    TablePageInfo pageInfo = pageInfoEx.item1;
                    //展开更多
                    if (pageInfo.isExpand()) {
                        // Paging under an expanded member fetches the next page and splices it
                        // into the header where the "more" line stands.
                        return expandAreaForNextPage(tableInput, currentCell, pageInfo);
                    } else {
                        // Paging that is not under an expansion reloads the data through
                        // SpreadPageHelper instead of inserting lines.
                        return SpreadPageHelper.loadData(tableInput, pageInfo, r, c);
                    }
                } else {
                    //缓存失效
                    tableInput.getPlugin().getView().showTipNotification(ResManager.loadKDString("当前单元格无分页数据，可能页面缓存已释放，请重新查询或刷新页面。", "SpreadAreaHelper_42", "epm-emr-formplugin", new Object[0]));
                }
            }
            //半截下钻不需要处理，直接返回false
            return false;
        }
        //MutilHeadVo 表头成员，不处理
        return false;
    }

    /**
     * 展开与上卷切换
     */
    public static boolean expandAndpackUpCell(TableInput tableInput, int r, int c) {
        // Unlike the other entry points, this call passes false as the second flag of the
        // empty-sheet check.
        if (SpreadBaseHelper.checkEmptySheet(tableInput, false)) {
            return false;
        }
        if (SpreadBaseHelper.isClickDataAreaCell(tableInput.getSheet(), r, c, true)) {
            return false;
        }
        // expandCheck shows its own tip and returns null for every case it rejects, so nothing
        // more needs reporting here.
        HeadExDto currentCell = expandCheck(tableInput, r, c);
        if (currentCell == null) {
            return false;
        }
        // Status -1 is set by updataCurCellValue when a member is expanded, so this is a toggle.
        // An expanded member is collapsed; any other status expands one level.
        int status = currentCell.getExpandHeadVo().getStatus();
        if (status == -1) {
            return packUpArea(tableInput, r, c);
        }
        return expandArea(tableInput, r, c, 1);
    }

    /**
     * 展开选中的单元格，使用指定的展开层级
     */
    public static boolean expand(TableInput tableInput, int r, int c, int maxExpandLevel) {
        // Unlike the toggle, this path does not check for a data-area click before validating.
        if (SpreadBaseHelper.checkEmptySheet(tableInput, true)) {
            return false;
        }
        HeadExDto currentCell = expandCheck(tableInput, r, c);
        if (currentCell == null) {
            return false;
        }
        int status = currentCell.getExpandHeadVo().getStatus();
        // An already expanded member is refused here rather than collapsed, because a multi-level
        // expand needs a collapsed starting point.
        if (status == -1) {
            tableInput.getPlugin().getView().showTipNotification(ResManager.loadKDString("当前单元格已展开，无法执行本操作。", "SpreadAreaHelper_38", "epm-emr-formplugin", new Object[0]));
            return false;
        }
        return expandArea(tableInput, r, c, maxExpandLevel);
    }

    /**
     * 展开检查，若可以展开则返回展开的单元格信息
     */
    protected static HeadExDto expandCheck(TableInput tableInput, int r, int c) {
        // Checks run in this order: empty sheet, missing cell or head object, no expand head, leaf
        // member, invalid id, then paged "more" line. The first failure ends the check.
        if (SpreadBaseHelper.checkEmptySheet(tableInput, true)) {
            return null;
        }
        AnalysisSheet sheet = tableInput.getSheet();
        HeadExDto currentCell = HeadVoHelper.getHeadExDto(r, c, sheet);
        if (currentCell == null || currentCell.getHeadObject() == null) {
            tableInput.getPlugin().getView().showTipNotification(ResManager.loadKDString("请选择有效的单元格。", "SpreadAreaHelper_16", "epm-emr-formplugin", new Object[0]));
            return null;
        }
        if (currentCell.getExpandHeadVo() == null) {
            tableInput.getPlugin().getView().showTipNotification(ResManager.loadKDString("请选择有效的单元格。", "SpreadAreaHelper_16", "epm-emr-formplugin", new Object[0]));
            return null;
        }
        // A leaf has no children to insert, so expanding it is refused with a tip.
        if (currentCell.getExpandHeadVo().isIsleaf()) {
            tableInput.getPlugin().getView().showTipNotification(ResManager.loadKDString("单元格没有下级，无法展开。", "SpreadAreaHelper_17", "epm-emr-formplugin", new Object[0]));
            return null;
        }
        // An id that is not a valid long raises an exception instead of a tip, so callers can get
        // an exception as well as null.
        if (!LongUtil.isvalidLong(currentCell.getExpandHeadVo().getId())) {
            //编码问题，结束
            throw new KDBizException(ResManager.loadKDString("请选择有效的单元格。", "SpreadAreaHelper_11", "epm-emr-formplugin", new Object[0]));
        }
        //判断是否为分页的更多行
        Tuple<TablePageInfo, String> pageInfoEx = SpreadPageHelper.getTablePageInfo(tableInput, currentCell);
        // A non-null page info means the cell sits on a paged "more" line. Such lines are grown
        // through doubleClickLockedCell's next-page path, not by expansion.
        if (pageInfoEx != null) {
            tableInput.getPlugin().getView().showTipNotification(ResManager.loadKDString("当前行为更多行，无法展开下级数据。", "SpreadAreaHelper_37", "epm-emr-formplugin", new Object[0]));
            return null;
        }
        return currentCell;
    }

    /**
     * 展开更多行的下一页数据
     */
    protected static boolean expandAreaForNextPage(TableInput tableInput, HeadExDto currentCell, TablePageInfo pageInfo) {

        //判断展开的是行还是列表，若未展开，调整相关表格的样式
        TableRunningParam tableRunningParam = tableInput.getRunningParam();
        AnalysisSheet sheet = tableInput.getSheet();
        long beginTime = System.currentTimeMillis();
        log.info("emr JXFX TableResultForExpandHelper createTableAreaResultForNextPage begin:" + beginTime);
        // Builds the result for the next page of the clicked member, with both row and column
        // member lists.
        TableAreaResult tableRowColResult = TableResultForExpandHelper.createTableAreaResultForNextPage(tableInput, currentCell, pageInfo);
        log.info("emr JXFX TableResultForExpandHelper createTableAreaResultForNextPage end cost:" + (System.currentTimeMillis() - beginTime));
        // If either member list is empty, the query is treated as having no data or being past the
        // last page, and the user gets an exception.
        if (tableRowColResult.getColSingleMembers().size() == 0 || tableRowColResult.getRowSingleMembers().size() == 0) {
            throw new KDBizException(ResManager.loadKDString("本次查询无数据或者本页为最后一页。", "SpreadAreaHelper_39", "epm-emr-formplugin", new Object[0]));
        }
        int r = currentCell.getRowIndex();
        int c = currentCell.getColIndex();
        boolean isRow = currentCell.getRow();
        List<List<CellMember>> singleMembers = isRow ? tableRowColResult.getRowSingleMembers() : tableRowColResult.getColSingleMembers();
        if (singleMembers.size() == 0) {
            //没有下级，不处理
            SpreadBaseHelper.checkRowOrColIsEmpty(tableInput, 0);
            return false;
        }
        int rowDimSize = tableRunningParam.getRowDims().size();
        int colDimSize = tableRunningParam.getColDims().size();
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(tableInput.getClientViewProxy(), tableInput.getSpreadKey());

        // 插入空行或空列，产生空间接收展开的成员
        int needInsertCount = singleMembers.size() - 1;
        // A value of -1 means no "more" line follows the clicked row. A value of 0 or more comes
        // from isMoreRowByHead for the row below.
        int isCleaNextRowStyle = -1;
        if (isRow) {
            isCleaNextRowStyle = TableMemberHelper.isMoreRowByHead(sheet.getRowHeader(), r + 1);
            //当行类型是更多时，解决当前行是合并的，展开后没有清除边框
            if (isCleaNextRowStyle >= 0) {
                // Resets the style of the following "more" row across the row-dimension columns
                // before insertion, so a merged look does not keep its borders.
                SpreadStyleHelper.setNormalCellStyle(tableInput.getInvoker(), r + 1, 0, r + 1, rowDimSize);
            }
        }
        // Inserts one line fewer than the member count, because the header build below starts at
        // the clicked index itself and reuses that line. For example, 5 members insert 4 lines.
        int insertCount = SpreadPageHelper.insertSpaceRowOrCol(
                tableInput.getClientViewProxy(), tableInput.getSpreadKey(), needInsertCount, r, 0, sheet, true);

        // The "more" row has moved down by insertCount, so its style is reapplied at the shifted
        // row. For example, r=10 and insertCount=4 give row 15.
        if (isCleaNextRowStyle >= 0) {
            SpreadStyleHelper.setMoreCellStyle(tableInput.getInvoker(), 0,
                    Collections.singletonList(new Point(isCleaNextRowStyle, insertCount + r + 1)));
        }

        // 展开行或列表头成员构造，并设置展开的单元格值
        beginTime = System.currentTimeMillis();
        log.info("emr JXFX SpreadExpandHelper buildRowColHeader COL begin:" + beginTime);
        // realSize is used only in the log message.
        int realSize = isRow ? colDimSize : rowDimSize;
        int startIndex = isRow ? r : c;
        int rowSize;
        // rowSize is the number of header lines actually built. It bounds the styling and grouping
        // that follow.
        rowSize = TableAreaHelper.buildRowColHeader(
                tableInput, singleMembers, currentCell.getRow(), startIndex, false);
        log.info("emr JXFX SpreadExpandHelper buildRowColHeader COL end cost:" + (System.currentTimeMillis() - beginTime) + " realSize:" + realSize);
        // 设置展开的空间的类型
        SpreadStyleHelper.setRowOrColHeaderValue(invoker, sheet, startIndex, startIndex + needInsertCount, tableRunningParam.getAdanalyticsSavaDto().getHeadAreaDto().getDisplayStyle(), isRow, true);

        // 设置展开的行或列的单元格锁定灰色
        updataCurCellArea(invoker, sheet, isRow, r, c, needInsertCount, isRow ? rowDimSize : colDimSize);

        // Only row expansions restyle the new rows and mark the fresh "more" cells of the page
        // result.
        if (isRow) {
            SpreadStyleHelper.setNormalCellStyle(tableInput.getInvoker(), r, c, rowSize, 1);
            SpreadStyleHelper.setMoreCellStyle(tableInput.getInvoker(), r, tableRowColResult.getMoreCellPoints());
        }
        // Group lines are drawn only when at least one header line was built.
        if (rowSize > 0) {
            SpreadStyleHelper.setGroupColNodes(tableInput.getClientViewProxy(), tableInput.getSpreadKey(), tableInput.getSheet(), isRow, r, r + rowSize);
        }
        // 更新展开或上卷包含的成员cellFlag的opencount
        updateParenOpenRowCount(isRow ? sheet.getRowHeader() : sheet.getColHeader(),
                currentCell.getExpandHeadVo(), needInsertCount, true, 0, r);
        // 数据加载
        SpreadAreaHelper.loadSpreadData(tableInput, tableRowColResult);
        // Runs last because it restyles borders, header and lock state over the whole sheet after
        // the data has arrived.
        updateSpreadStyle(tableInput, currentCell);
        return true;
    }


    /**
     * 展开选中的单元格，使用指定的展开层级
     *
     * @param maxExpandLevel 最大展开层级
     */
    public static boolean expandArea(TableInput tableInput, int r, int c, int maxExpandLevel) {

        //判断展开的是行还是列表，若未展开，调整相关表格的样式
        TableRunningParam tableRunningParam = tableInput.getRunningParam();
        AnalysisSheet sheet = tableInput.getSheet();

        // 判断是否当前表区域交叉位置
        if (PositionTypeEnum.ONCROSS == SpreadBaseHelper.getPositionTypeEnum(sheet, r, c)) {
            return false;
        }
        // 展开检查
        HeadExDto currentCell = HeadVoHelper.getHeadExDto(r, c, sheet);

        // Unlike expandCheck, this method throws instead of showing tips, because it can be called
        // directly with unchecked coordinates.
        if (currentCell == null || currentCell.getHeadObject() == null) {
            throw new KDBizException(ResManager.loadKDString("请选择有效的单元格。", "SpreadAreaHelper_16", "epm-emr-formplugin", new Object[0]));
        }
        if (currentCell.getExpandHeadVo() == null || currentCell.getExpandHeadVo().isIsleaf()) {
            // 没有下级，不处理
            throw new KDBizException(ResManager.loadKDString("单元格没有下级，无法展开。", "SpreadAreaHelper_17", "epm-emr-formplugin", new Object[0]));
        }
        if (currentCell.getExpandHeadVo() == null || !LongUtil.isvalidLong(currentCell.getExpandHeadVo().getId())) {
            // 编码问题，结束
            throw new KDBizException(ResManager.loadKDString("请选择有效的单元格。", "SpreadAreaHelper_11", "epm-emr-formplugin", new Object[0]));
        }
        long beginTime = System.currentTimeMillis();
        log.info("emr JXFX SpreadAreaHelper expandArea begin:" + beginTime);
        // The result may cover several levels, down to maxExpandLevel below the clicked member.
        TableAreaResult tableRowColResult = TableResultForExpandHelper.createTableAreaResult(tableInput, currentCell, maxExpandLevel);
        if (tableRowColResult == null) {
            throw new KDBizException(ResManager.loadKDString("展开的下级有效数据为空，请检查。", "SpreadAreaHelper_40", "epm-emr-formplugin", new Object[0]));
        }
        log.info("emr JXFX SpreadAreaHelper expandArea Row end cost:" + (System.currentTimeMillis() - beginTime) + " areaSize:" + JSON.toJSONString(tableRowColResult.getRangeWindow()));
        boolean isRow = currentCell.getRow();
        // The member list is picked by orientation: row members for a row header cell, column
        // members otherwise.
        List<List<CellMember>> singleMembers = isRow ? tableRowColResult.getRowSingleMembers() : tableRowColResult.getColSingleMembers();
        if (singleMembers.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("展开的下级有效数据为空，请检查。", "SpreadAreaHelper_41", "epm-emr-formplugin", new Object[0]));
        }
        int rowDimSize = tableRunningParam.getRowDims().size();
        int colDimSize = tableRunningParam.getColDims().size();
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(tableInput.getClientViewProxy(), tableInput.getSpreadKey());

        // -1 means no "more" row follows. Otherwise row r+1 is a "more" row whose style must
        // survive the insertion.
        int r1 = -1;
        if (isRow) {
            r1 = TableMemberHelper.isMoreRowByHead(sheet.getRowHeader(), r + 1);
            //当行类型是更多时，解决当前行是合并的，展开后没有清除边框
            if (r1 >= 0) {
                SpreadStyleHelper.setNormalCellStyle(tableInput.getInvoker(), r + 1, 0, r + 1, rowDimSize);
            }

        }

        // 插入空行或空列，产生空间接收展开的成员
        int insertCount = SpreadStyleHelper.insertSpaceRowOrCol(
                tableInput.getClientViewProxy(), tableInput.getSpreadKey(), singleMembers.size(), r, c, sheet, isRow, true);
        // After insertion the "more" row sits insertCount lines lower, so its style is reapplied
        // at r + insertCount + 1.
        if (r1 >= 0) {
            SpreadStyleHelper.setMoreCellStyle(tableInput.getInvoker(), 0, Collections.singletonList(new Point(r1, insertCount + r + 1)));
        }

        // 展开单元格状态变化：+号变-号
        updataCurCellValue(sheet, invoker, currentCell.getExpandHeadVo(), r, c, insertCount);

        // 展开行或列表头成员构造，并设置展开的单元格值
        beginTime = System.currentTimeMillis();
        log.info("emr JXFX SpreadExpandHelper buildRowColHeader COL begin:" + beginTime);
        int realSize = isRow ? colDimSize : rowDimSize;
        int startIndex = isRow ? r : c;
        int rowSize;
        // The header build starts one line after the expanded cell, so the clicked member keeps
        // its own line and its children follow it.
        rowSize = TableAreaHelper.buildRowColHeader(
                tableInput, singleMembers, currentCell.getRow(), startIndex + 1, false);
        log.info("emr JXFX SpreadExpandHelper buildRowColHeader COL end cost:" + (System.currentTimeMillis() - beginTime) + " realSize:" + realSize);
        // 设置展开的空间的类型
        SpreadStyleHelper.setRowOrColHeaderValue(invoker, sheet, startIndex, startIndex + rowSize, tableRunningParam.getAdanalyticsSavaDto().getHeadAreaDto().getDisplayStyle(), isRow, true);

        // 设置展开的行或列的单元格锁定灰色
        updataCurCellArea(invoker, sheet, isRow, r, c, rowSize, isRow ? rowDimSize : colDimSize);

        // The height of rowSize + 1 includes the expanded row together with its new children.
        if (isRow) {
            SpreadStyleHelper.setNormalCellStyle(tableInput.getInvoker(), r, c, rowSize + 1, 1);
            SpreadStyleHelper.setMoreCellStyle(tableInput.getInvoker(), r, tableRowColResult.getMoreCellPoints());
        }
        // Group lines run from the expanded line to the last built child, so the client can fold
        // them.
        if (rowSize > 0) {
            SpreadStyleHelper.setGroupColNodes(tableInput.getClientViewProxy(), tableInput.getSpreadKey(), tableInput.getSheet(), isRow, startIndex, startIndex + rowSize);
        }
        // 更新展开或上卷包含的成员cellFlag的opencount
        updateParenOpenRowCountByRowCol(isRow ? sheet.getRowHeader() : sheet.getColHeader(),
                currentCell, singleMembers.size(), true, 0, startIndex);
        // beginTime was last reset before the header build, so this cost covers header build and
        // styling, not the result query.
        log.info("emr JXFX SpreadAreaHelper initSpreadStyle end cost:" + (System.currentTimeMillis() - beginTime));
        // 数据加载
        SpreadAreaHelper.loadSpreadData(tableInput, tableRowColResult);
        // Must follow the data load, because setDataCellLockStatus relocks the data cells of the
        // newly inserted lines.
        updateSpreadStyle(tableInput, currentCell);
        return true;
    }

    /**
     * 初始化更新当前选中展开单元格的锁定、外观等基本信息
     */
    protected static void updataCurCellArea(SpreadEasyInvoker invoker, AnalysisSheet sheet, boolean isRow, int r, int c, int insertRowCount, int colDimSize) {
        //锁定新插入的空行或空列，设置基本单元格风格，底色灰色
        if (isRow) {
            // The last parameter counts header lines across the new space: row-dimension columns
            // for rows, column-dimension rows for columns. Rows r+1 through r+insertRowCount are
            // locked and shaded.
            invoker.lockCell(r + 1, 0, insertRowCount, colDimSize);
            SpreadStyleHelper.setCellBackColor(invoker, r + 1, 0, insertRowCount, colDimSize, "#D9D9D9", false);
        } else {
            // Each new column c+1 through c+insertRowCount gets width 150. For example, c=3 with 2
            // inserted sets columns 4 and 5.
            List<Integer> colIndexs = new ArrayList<Integer>(16);
            for (int i = 0; i < insertRowCount; i++) {
                colIndexs.add(i + c + 1);
            }
            invoker.setColumnsWidth(colIndexs, 150);
            // For columns, the locked block spans the column header rows from the top, starting
            // right after the expanded column.
            invoker.lockCell(0, c + 1, colDimSize, insertRowCount);
            SpreadStyleHelper.setCellBackColor(invoker, 0, c + 1, colDimSize, insertRowCount, "#D9D9D9", false);
        }
    }

    /**
     * 更新当前行或者列被选中的单元格
     */
    protected static void updataCurCellValue(AnalysisSheet sheet, SpreadEasyInvoker invoker,
                                             MutilHeadVo memberMap, int r, int c, int insertCount) {
        // openCount records how many lines this member opened. Collapsing later relies on it.
        memberMap.setOpenCount(insertCount);
        String value = memberMap.getMsv();
        // The display text starts with a "+  " or "-  " marker, two spaces included. Every "+  "
        // in the text becomes "-  ".
        String newCellValue = value.replace("+  ", "-  ");
        memberMap.setMsv(newCellValue);
        // Status -1 is the expanded state that expandAndpackUpCell and expand test.
        memberMap.setStatus(-1);
        // The sheet model and the client are updated together so the next click reads the same
        // text that is shown.
        sheet.getCell(r, c).setValue(newCellValue);
        invoker.updataValue(r, c, newCellValue);
    }

    /**
     * 更新表格的边框与可见性状态：展开或上卷时，都需要此操作。
     * 后续更新，也可以调用此方法
     */
    protected static void updateSpreadStyle(TableInput tableInput, HeadExDto currentCell) {
        AnalysisSheet sheet = tableInput.getSheet();
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(tableInput.getClientViewProxy(), tableInput.getSpreadKey());
        // In batch mode every styling command below is queued and sent in one request by
        // startToInvoke at the end.
        invoker.setBatch(true);
        // Only column expansions need widths recomputed, starting from the expanded column.
        if (!currentCell.isRow()) {
            SpreadStyleHelper.setColColumnWidthByCol(invoker, sheet, currentCell.getColIndex());
        }
        // 设置整个表的边框与外观
        SpreadStyleHelper.setSpreadBorder(invoker, sheet);
        //重新设置表头样式，数据恢复
        SpreadStyleHelper.setTableHeadStyle(invoker, sheet, false);
        //锁定新插入的行或列, 单元格类型为数据
        SpreadStyleHelper.setDataCellLockStatus(invoker, sheet);

        // 批量提交
        invoker.startToInvoke();
    }

    /**
     * 上卷当前选中的单元格
     */
    protected static boolean packUpArea(TableInput tableInput, int r, int c) {
        AnalysisSheet sheet = tableInput.getSheet();
        // No null check here. The caller expandAndpackUpCell has already validated the cell
        // through expandCheck.
        HeadExDto currentCell = HeadVoHelper.getHeadExDto(r, c, tableInput.getSheet());
        boolean isRow = currentCell.getRow();
        MutilHeadVo memberMap = currentCell.getExpandHeadVo();
        // 上卷行计算
        Header rowHeader = sheet.getHeader(isRow);
        // Starting at 1, the loop counts the following non-null lines up to the first line whose
        // member in the same dimension has this cell as its parent. For example, with r=5 and the
        // first child at row 6, the result is 1; with the first child at row 8, it is 3.
        int jumpCount = 1;
        int size = rowHeader.getObjects().size();
        int rowColIndex = isRow ? r : c;
        for (int i = rowColIndex + 1; i < size; i++) {
            HeadObject row = rowHeader.get(i, false);
            // Null header objects are skipped and not counted toward jumpCount.
            if (row == null) {
                continue;
            }
            IHeadVo iHeadVo = row.getSingleDimMember(currentCell.getDimNumber());
            if (iHeadVo instanceof RelationHeadVo){
                RelationHeadVo relationHeadVo = (RelationHeadVo) iHeadVo;
                if (relationHeadVo.getDimMember() != null
                        && currentCell.getExpandHeadVo().getCellFlag().equals(relationHeadVo.getDimMember().getParentCellFlag())) {
                    break;
                }
            }
            jumpCount++;
        }
        // 上卷行或列
        int openCount = SpreadStyleHelper.packUpRowOrCol(
                new SpreadEasyInvoker(tableInput.getClientViewProxy(), tableInput.getSpreadKey()),
                memberMap, r, c, sheet, isRow, "+  ", "-  ", jumpCount);
        updateParenOpenRowCount(isRow ? sheet.getRowHeader() : sheet.getColHeader(), memberMap, openCount, false, 0, rowColIndex);
        //上卷分组线
        SpreadStyleHelper.setGroupColNodes(tableInput.getClientViewProxy(), tableInput.getSpreadKey(), tableInput.getSheet(), isRow, rowColIndex, rowColIndex, currentCell.getDimNumber());
        return true;
    }

    /**
     * 更新opencount,并记录影响的行或列的区间
     *
     * @param newOpenCount 一次操作影响的行数，即行区域展开或折叠单元格的数量
     */
    protected static void updateParenOpenRowCountByRowCol(Header header, HeadExDto currentCell, int newOpenCount, boolean isAdd, int start, int end) {
        // No expand head means nothing was opened, so no ancestor needs updating.
        if (currentCell.getExpandHeadVo() == null) {
            return;
        }
        // A count below 1 or an end index of 0 leaves nothing to propagate.
        if (newOpenCount < 1 || end == 0) {
            return;
        }
        List<String> fieldList = header.getDimNums();
        // Each dimension of the header is checked. Every relation member on the expanded line
        // passes its own ancestors the same count.
        for (String dimNumber : fieldList) {
            IHeadVo headVo = currentCell.getHeadObject().getSingleDimMember(dimNumber);
            if (headVo instanceof RelationHeadVo) {
                RelationHeadVo relationHeadVo = (RelationHeadVo) headVo;
                updateParenOpenRowCount(header, relationHeadVo.getDimMember(), newOpenCount, isAdd, start, end);
            }
        }

    }


    /**
     * 更新opencount,并记录影响的行或列的区间
     *
     * @param newOpenCount 一次操作影响的行数，即行区域展开或折叠单元格的数量
     */
    protected static void updateParenOpenRowCount(Header header, MutilHeadVo map, int newOpenCount, boolean isAdd, int start, int end) {
        // A null member ends the recursion.
        if (map == null) {
            return;
        }
        // The same guard as in updateParenOpenRowCountByRowCol: a zero count or an end of 0
        // changes nothing.
        if (newOpenCount < 1 || end == 0) {
            return;
        }
        // A member with an empty parent flag is a root, so there is no ancestor to update.
        String openParent = map.getParentCellFlag();
        if (StringUtils.isNotEmpty(openParent)) {
            List<String> dimNums = header.getDimNums();
            // Scans the header lines between start and end for the line that holds this member's
            // parent.
            header.iteratorObjects(start, end, e -> {
                Map<String, IHeadVo> allMemberMap = e.getAllMemberMap();
                // Lines with no members cannot hold the parent, so they are skipped.
                if (allMemberMap.isEmpty()) {
                    return;
                }
                for (String dimNumber : dimNums) {
                    MutilHeadVo singleMap = null;
                    IHeadVo singleMapObject = allMemberMap.get(dimNumber);
                    if (singleMapObject instanceof MutilHeadVo) {
                        singleMap = (MutilHeadVo) singleMapObject;
                    } else if (singleMapObject instanceof RelationHeadVo) {
                        singleMap = ((RelationHeadVo) singleMapObject).getDimMember();
                    }
                    // A member whose cellFlag equals the wanted parent flag is the parent. Every
                    // dimension is checked, but only matches are updated.
                    if (singleMap != null && openParent.equals(singleMap.getCellFlag())) {
                        // openparent一致才更新，因为for里面会把所有数据全部执行一遍
                        updateSingleParentOpenRowCount(newOpenCount, singleMap, isAdd);
                        if (!StringUtils.isEmpty(singleMap.getParentCellFlag())) {
                            // Recurses to the grandparent, scanning from 0 to the parent's own
                            // line, since ancestors lie above it. For example, expanding 3 lines
                            // adds 3 to the parent and 3 to the grandparent.
                            updateParenOpenRowCount(header, singleMap, newOpenCount, isAdd, 0, e.getIndex()); //向上一级更新，仍然要从0开始，否则影响数值
                        }
                    }
                }

            });
        }
    }

    /**
     * 更新父级单元格的opencount
     */
    protected static void updateSingleParentOpenRowCount(int newOpenCount, MutilHeadVo map, boolean isAdd) {
        // A zero or negative openCount counts as 0 before the change. For example, -2 plus 3 gives
        // 3, and 5 minus 3 gives 2.
        int oldOpenRowCount = 0;
        if (map.getOpenCount() > 0) {
            oldOpenRowCount = map.getOpenCount();
        }
        if (isAdd) {
            map.setOpenCount(oldOpenRowCount + newOpenCount);
        } else {
            map.setOpenCount(oldOpenRowCount - newOpenCount);
        }
    }

}
