/*
 * Handles paging cells in the analysis spreadsheet: finds the cached page info behind a clicked
 * header cell and loads the next page of row members. loadData fetches the next-page result and
 * inserts blank rows after the clicked row, both in the server-side AnalysisSheet and on the
 * client. It then builds the new row headers, fills cell values and styles, and caches the page
 * info again. Queued operations on the input's shared SpreadEasyInvoker are sent by startToInvoke.
 * Only after that does updateSpreadStyle apply borders, head style and locks to the added rows
 * through its own invoker.
 */
package kd.epm.emr.formplugin.adanalytics.spreadv2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.emr.business.adanalytics.dto.spread.AnalysisSheet;
import kd.epm.emr.business.adanalytics.dto.spread.HeadExDto;
import kd.epm.emr.business.adanalytics.dto.spreadv2.TableAreaResult;
import kd.epm.emr.business.adanalytics.dto.spreadv2.TableInput;
import kd.epm.emr.business.adanalytics.dto.spreadv2.TablePageInfo;
import kd.epm.emr.business.adanalytics.dto.spreadv2.TableRunningParam;
import kd.epm.emr.business.adanalytics.spread.SpreadStyleHelper;
import kd.epm.emr.business.adanalytics.spreadv2.TableAreaHelper;
import kd.epm.emr.business.adanalytics.spreadv2.TableMemberPageHelper;
import kd.epm.emr.business.adanalytics.spreadv2.TablePageCacheHelper;
import kd.epm.emr.business.adanalytics.spreadv2.TableResultForMemberHelper;
import kd.epm.emr.business.adanalytics.spreadv2.TableResultForValiadHelper;
import kd.epm.emr.business.spread.SpreadClientInvoker;
import kd.epm.emr.business.spread.SpreadEasyInvoker;
import kd.epm.emr.common.constant.EmrAnalyticsConstant;
import kd.epm.emr.common.spread.sheet.Header;
import kd.epm.emr.common.spread.sheet.IHeadVo;
import kd.epm.emr.common.spread.sheet.RelationHeadVo;
import kd.epm.emr.common.util.TypeUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.Point;

public class SpreadPageHelper implements EmrAnalyticsConstant {
    private static final Log log = LogFactory.getLog(SpreadPageHelper.class);

    /**
     * 根据点击单元格获取缓存的分页信息
     *
     * @param currentCell   点击单元格信息
     * @return tuple 1->分页信息 2->Headvo::MemberMap key
     */
    public static Tuple<TablePageInfo, String> getTablePageInfo(TableInput spreadInput, HeadExDto currentCell) {
        // A null cell yields null, which callers treat as no paging information.
        if (currentCell == null) {
            return null;
        }
        Map<String, IHeadVo> msvMap = currentCell.getHeadObject().getAllMemberMap();
        for (Map.Entry<String, IHeadVo> entry : msvMap.entrySet()) {
            if (entry.getValue() instanceof RelationHeadVo) {
                RelationHeadVo relationHeadVo = (RelationHeadVo) entry.getValue();
                // A relation header's source value is read as a page id, and only a valid long is
                // looked up in the running parameter's page cache. The first header with cached
                // info, in the map's iteration order, wins.
                Long moreId = TypeUtils.convertToLong(relationHeadVo.getSourceVal());
                if (LongUtil.isvalidLong(moreId)) {
                    TablePageInfo pageInfo = TablePageCacheHelper.getPageInfo(spreadInput.getRunningParam().getPageCache(), moreId);
                    if (pageInfo != null) {
                        // The second element is that header's member-map key.
                        return new Tuple(pageInfo, entry.getKey());
                    }
                }
            }
        }
        return null;
    }

    public static boolean loadData(TableInput tableInput, TablePageInfo tablePageInfo, int rowIndex, int colIndex) {
        TableRunningParam tableRunningParam = tableInput.getRunningParam();
        AnalysisSheet sheet = tableInput.getSheet();
        TableAreaResult tableRowColResult = null;
        // When the running parameter says members without data are loaded, the member-based helper
        // builds the next page; otherwise the valid-data helper does.
        if (tableRunningParam.isLoadNodataMember()) {
            tableRowColResult = TableResultForMemberHelper.getTableRowColResultForNextPage(tableInput, tablePageInfo);
        } else {
            tableRowColResult = TableResultForValiadHelper.getTableRowColResultForNextPage(tableInput, tablePageInfo);
        }

        // An empty row or column member list means there is nothing to show, so the call aborts
        // with a message before any sheet change.
        if (tableRowColResult.getColSingleMembers().size() == 0 || tableRowColResult.getRowSingleMembers().size() == 0) {
            throw new KDBizException(ResManager.loadKDString("本次查询无数据或者本页为最后一页。", "SpreadAreaHelper_39", "epm-emr-formplugin"));
        }
        long beginTime = System.currentTimeMillis();
        //插入空行
        boolean isLastPage = TableMemberPageHelper.isLastPage(tableRowColResult.getPageInfo());
        int allTotalSize = tableRowColResult.getRowSingleMembers().size();
        //去掉最后一个空行
        int totalSize = allTotalSize;
        // On the last page one fewer row is inserted than the result holds; for example, 11 row
        // members give 10 inserted rows.
        if(isLastPage){
            totalSize -= 1;
        }
        // Inserts totalSize blank rows after rowIndex. The column argument is not used for rows.
        insertSpaceRowOrCol(tableInput.getClientViewProxy(), tableInput.getSpreadKey(), totalSize, rowIndex, 0, sheet, true);
        log.info("emr JXFX SpreadAreaHelper buildRowColHeader Row begin:" + beginTime);
        // Builds the row headers from rowIndex using all row members of the result. The returned
        // size is only logged.
        int realRowSize = TableAreaHelper.buildRowColHeader(tableInput, tableRowColResult.getRowSingleMembers(), true, rowIndex, false);
        log.info("emr JXFX SpreadAreaHelper buildRowColHeader Row end cost:" + (System.currentTimeMillis() - beginTime) + " rowSize:" + realRowSize);
        //设置cell 值
        SpreadStyleHelper.setRowOrColHeaderValue(tableInput.getInvoker(), sheet, rowIndex, rowIndex + totalSize, tableRunningParam.getAdanalyticsSavaDto().getHeadAreaDto().getDisplayStyle(), true, true);
        //加载 单元格 数据
        loadSpreadData(tableInput, tableRowColResult);

        //设置更多单元格样式
        SpreadStyleHelper.setMoreCellStyle(tableInput.getInvoker(), rowIndex, tableRowColResult.getMoreCellPoints());

        //恢复点击单元格的普通样式
        List<Point> points = new ArrayList<>(1);
        // Point takes the column first, then the row.
        points.add(new Point(colIndex, rowIndex));
        // The clicked paging cell loses its paging look and gets the normal cell style.
        SpreadStyleHelper.setNormalCellStyle(tableInput.getInvoker(), 0, points);

        //设置树形结构样式
        if (totalSize > 0) {
            // Row grouping is applied only when rows were actually inserted.
            SpreadStyleHelper.setGroupColNodes(tableInput.getClientViewProxy(), tableInput.getSpreadKey(), tableInput.getSheet(), true, rowIndex, rowIndex + totalSize);
        }
        // Stores the passed page info back into the page cache, so a later click can find it
        // through getTablePageInfo.
        TableMemberPageHelper.cacheTablePageInfo(tableRunningParam.getPageCache(), tablePageInfo);

        // Sends everything queued on the shared invoker before updateSpreadStyle queues its own
        // batch.
        tableInput.getInvoker().startToInvoke();
        // Passes the same count as totalSize above.
        updateSpreadStyle(tableInput, rowIndex, isLastPage ? allTotalSize - 1 : allTotalSize);
        return true;
    }

    /**
     * 添加行后再更新样式
     * @param tableInput
     * @param rowIndex
     */
    protected static void updateSpreadStyle(TableInput tableInput, int rowIndex, int addTotalSize) {
        // Nothing is restyled when no rows were added.
        if(addTotalSize <=0 ){
            return;
        }
        int rowDimSize = tableInput.getRunningParam().getRowDims().size();
        AnalysisSheet sheet = tableInput.getSheet();
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(tableInput.getClientViewProxy(), tableInput.getSpreadKey());
        invoker.setBatch(true);
        //恢复上下左右边框
        SpreadStyleHelper.setSpreadBorder(invoker, sheet);
        // Styling and locking start at rowIndex + 1, the first inserted row, and cover
        // addTotalSize rows by the row-dimension column count.
        SpreadStyleHelper.setTableHeadStyle(invoker, rowIndex + 1, 0, addTotalSize, rowDimSize);
        invoker.lockCell(rowIndex + 1, 0, addTotalSize, rowDimSize);
        invoker.startToInvoke();
    }

    protected static int insertSpaceRowOrCol(IClientViewProxy view, String spreadKey, int totalSize, int r, int c, AnalysisSheet sheet, boolean isH) {
        // isH true inserts rows at r and false inserts columns at c, using the matching header of
        // the sheet.
        Header header = sheet.getHeader(isH);
        LinkedHashMap<String, Object> map = new LinkedHashMap(16);
        List<Map<String, Object>> rangeList = new ArrayList(16);
        Map<String, Object> data = new HashMap(16);
        int index = isH ? r : c;
        // The client inserts after the clicked position; for example, r=5 and totalSize=3 send
        // index 6 with count 3.
        data.put("index", index + 1);
        data.put("count", totalSize);
        rangeList.add(data);
        map.put("status", true);
        header.get(index, true);
        //行(列)变更
        for (int j = 0; j < totalSize; j++) {
            if (isH) {
                sheet.insertRow(r);
            } else {
                sheet.insertColumn(c);
            }
        }
        map.put("data", rangeList);
        // The number of header dimensions sets the width or height of the locked range.
        int size = header.getDimNums().size();
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(view, spreadKey);
        invoker.setBatch(true);
        if (isH) {
            SpreadClientInvoker.invokeInsertRow(view, spreadKey, map);
            //重新计算左表头的范围
            invoker.lockCell(r, 0, 1, size);
            SpreadStyleHelper.setTwoPoint(invoker, r, size, totalSize, sheet.getMaxColHeaderSize()-size);
        }else{
            // For columns the lock is queued before the client insert; for rows it is queued
            // after.
            invoker.lockCell(0, c, size, 1);
            SpreadClientInvoker.invokeInsertCol(view, spreadKey, map);
        }
        invoker.startToInvoke();
        // Returns the requested count unchanged.
        return totalSize;
    }

    /**
     * 加载spread数据
     * @param tableInput spread 数据
     * @param tableRowColResult
     */
    private static void loadSpreadData(TableInput tableInput, TableAreaResult tableRowColResult) {
        AnalysisSheet sheet = tableInput.getSheet();
        SpreadEasyInvoker invoker = tableInput.getInvoker();
        // The lock status is only queued on the shared invoker here; loadData sends it later with
        // startToInvoke.
        SpreadStyleHelper.setDataCellLockStatus(invoker, sheet);
        //设置单元格值
        long beginTime = System.currentTimeMillis();
        log.info("emr JXFX RDQADataQueryHelper updateCellValues begin:" + beginTime);
        // The returned cell-value maps feed the styling call below.
        List<Map<String, Object>> cellValues = TableAreaHelper.updateCellValues(tableInput, tableRowColResult);
        log.info("emr JXFX RDQADataQueryHelper updateCellValues end cost:" + (System.currentTimeMillis() - beginTime));
        beginTime = System.currentTimeMillis();
        log.info("emr JXFX SpreadStyleHelper setSpreadStyleForCellValue begin:" + beginTime);
        // This styling call takes the client view proxy and spread key directly rather than the
        // shared invoker.
        SpreadStyleHelper.setSpreadStyleForCellValue(tableInput.getClientViewProxy(), tableInput.getSpreadKey(), sheet, cellValues);
        log.info("emr JXFX SpreadStyleHelper setSpreadStyleForCellValue end cost:" + (System.currentTimeMillis() - beginTime));

    }

}
