/*
 * Builds a relation-style analysis sheet from queried data. loadData queries the rows and derives
 * the row and column members, then builds the row header, then the column header, then initialises
 * styles and writes the cell values. Each step runs only if the count from the step before passes
 * SpreadBaseHelper.checkRowOrColIsEmpty. The filter parameter is stored on the service only while
 * loadData runs, and loadCrossCellData reads it from there. addNewRowOrColHeaderObj inserts
 * members after an expanded header entry and tags them with that entry's cell flag.
 */
package kd.epm.emr.formplugin.adanalytics.spread;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.emr.business.adanalytics.dto.spread.AnalysisSheet;
import kd.epm.emr.business.adanalytics.dto.spread.CellMember;
import kd.epm.emr.business.adanalytics.dto.spread.RDFilterDataParam;
import kd.epm.emr.business.adanalytics.dto.spread.SpreadInput;
import kd.epm.emr.business.adanalytics.spread.MemberAnalysisService;
import kd.epm.emr.business.adanalytics.spread.RDFilterDataParamHelper;
import kd.epm.emr.business.adanalytics.spread.RDQADataQueryHelper;
import kd.epm.emr.business.adanalytics.spread.SpreadStyleHelper;
import kd.epm.emr.business.adanalytics.spread.analysis.RDAnalysisServiceHelper;
import kd.epm.emr.business.adanalytics.spread.head.HeadVoHelper;
import kd.epm.emr.business.adanalytics.spread.head.MutilHeadVoHelper;
import kd.epm.emr.business.adanalytics.spread.head.RelationHeadVoHelper;
import kd.epm.emr.business.analysis.dto.AnalysisDataResult;
import kd.epm.emr.business.spread.SpreadEasyInvoker;
import kd.epm.emr.common.constant.EmrAnalyticsConstant;
import kd.epm.emr.common.spread.sheet.HeadObject;
import kd.epm.emr.common.spread.sheet.Header;
import kd.epm.emr.common.spread.sheet.MutilHeadVo;
import kd.epm.emr.common.spread.sheet.RelationHeadVo;
import kd.epm.epbs.common.util.StringUtils;

/**
 * Holds only static helpers; the one piece of shared state is the filter parameter held on the
 * service.
 */
public class SpreadRelationHelper implements EmrAnalyticsConstant{
	
	private static final Log log = LogFactory.getLog(SpreadRelationHelper.class);
	
	public static void loadData(EmrAdanalyticsFormPlugin plugin, SpreadInput spreadInput){
		MemberAnalysisService service = spreadInput.getService();
		AnalysisSheet sheet = spreadInput.getSheet();
		
		//是否需要加载无数据的维度成员
		boolean isLoadNodataMember = service.getParam().getHeadAreaDto().isFilterNodataMember();
		
		long beginTime = System.currentTimeMillis();
		log.info("emr JXFX SpreadRelationHelper queryData begin:" + beginTime);
		//数据服务
		AnalysisDataResult rowResult = RDQADataQueryHelper.queryData(service);
		//无报表数据
		if(rowResult.getRows().size() == 0 && !isLoadNodataMember) {
			// With no rows and the flag false, the check is called with 0 and the method returns.
			// No filter parameter is set and the sheet is not cleared in this case.
			SpreadBaseHelper.checkRowOrColIsEmpty(plugin, 0);
			return;
		}
		
		log.info("emr JXFX SpreadRelationHelper queryData end cost:" + (System.currentTimeMillis() - beginTime));
		
		//首次查询时需要确定所有行的列的成员
		RDFilterDataParam filterDataParam = RDFilterDataParamHelper.firstFilterRCMember(spreadInput.getService(),rowResult);
		//行列成员和模型数据
		service.setRdFilterDataParam(filterDataParam);
		
		// Clears the previous sheet and table before any header is rebuilt, so the new headers do
		// not mix with old entries.
		sheet.clear();
		sheet.getTable().clear();
		
		//判断是否满足构造报表的条件
		if(SpreadBaseHelper.checkRowOrColIsEmpty(plugin, rowResult.getRows().size())){
			// 行维度个数
			int rowDimSize = service.getRowDims().size();

			// 列维度个数
			int colDimSize = service.getColDims().size();
			log.info("emr JXFX SpreadRelationHelper firstFilterRCMember  rowDimSize: "
					+ rowDimSize + " colDimSize:" + colDimSize);
			// 指标加在列上
			if (service.measureInCol()) {
				// The measure counts as one more dimension on the axis that holds it. For example,
				// 2 column dimensions with the measure in columns give colDimSize 3, so row header
				// entries start at index 3.
				colDimSize++;
			} else {
				rowDimSize++;
			}
			
			/**
             * 在创建了行列表头后，我们可以从左上，到右上，到左下的方向确定报表单元格的
             * 个数（即确定了报表的大小），并进一步完成报表的其他设置。
            */
			beginTime = System.currentTimeMillis();
			log.info("emr JXFX SpreadRelationHelper buildRowOrColHeader begin:" + beginTime);
			// 1. 构造行表头数据，返回行表头个数
			int rowSize = buildRowOrColHeader(spreadInput, filterDataParam, true, colDimSize);
			log.info("emr JXFX SpreadRelationHelper buildRowOrColHeader end cost:" + (System.currentTimeMillis() - beginTime) + " rowSize:" + rowSize);
			// The column header is built only when the check accepts the row count, and styling
			// and data loading happen only when it also accepts the column count.
			if(SpreadBaseHelper.checkRowOrColIsEmpty(plugin, rowSize)){
				beginTime = System.currentTimeMillis();
				log.info("emr JXFX SpreadRelationHelper buildRowOrColHeader begin:" + beginTime);
				// 2.构造列表头数据。返回列表头个数
				int colSize = buildRowOrColHeader(spreadInput, filterDataParam, false, rowDimSize);
				
				log.info("emr JXFX SpreadRelationHelper buildRowOrColHeader end cost:" + (System.currentTimeMillis() - beginTime) +" colSize:" + colSize);
				
				if(SpreadBaseHelper.checkRowOrColIsEmpty(plugin, colSize)){
					beginTime = System.currentTimeMillis();
					log.info("emr JXFX SpreadRelationHelper SpreadBaseHelper.initSpreadStyle begin:" + beginTime);
					//初始化报表样式
					SpreadBaseHelper.initSpreadStyle(plugin, spreadInput, rowSize, colDimSize, colSize, rowDimSize);
					log.info("emr JXFX SpreadRelationHelper SpreadBaseHelper.initSpreadStyle end cost:" + (System.currentTimeMillis() - beginTime));
					//加载单元格数据
					loadSpreadData(plugin,spreadInput, rowResult);
				}
			}
		}
		
		//查询完以后清理掉
		service.setRdFilterDataParam(null);
	}

	// 从行或列的开始位置开始构造
	protected static int buildRowOrColHeader(SpreadInput spreadInput,
			RDFilterDataParam filterDataParam, boolean isRow, int startIndex) {
		// With no members for this axis, 0 is returned and the header is neither cleared nor
		// changed.
		if(filterDataParam.getRowOrColMembers(isRow).size() == 0) return 0;

		return buildRowColHeader(spreadInput,filterDataParam.getRowOrColMembers(isRow), isRow, startIndex, true, null);
	}
	
	//构建表头
	protected static int buildRowColHeader(SpreadInput spreadInput, List<List<CellMember>> cellMembers, boolean isRow,
			int startIndex,boolean isLoadAll,String openParent) {
		AnalysisSheet sheet = spreadInput.getSheet();
		MemberAnalysisService service = spreadInput.getService();
		
		String metricFieldNumber = RDAnalysisServiceHelper.getMetricFieldNumber();
		
		List<String> rowOrColDims = service.getRowOrColDims(isRow);

		// 维度标识
		List<String> filedNumbers = new ArrayList<>(rowOrColDims.size() + 1);
		for (String filedNumber : rowOrColDims) {
			filedNumbers.add(filedNumber);
		}
		// 度量作为列
		if (service.measureInCol() != isRow) {
			filedNumbers.add(metricFieldNumber);
		}
		
		Header header = isRow? sheet.getRowHeader() : sheet.getColHeader();
		if (isLoadAll) {
			// Only a full load clears the header. An expansion keeps the existing entries and
			// writes from startIndex on.
			header.clear();
		}
		// 设置表头的维度标识
		header.setDimNums(filedNumbers);

		// 构造行或列的报表单元
		for (int i = 0; i < cellMembers.size(); i++) {
			// 取得表头的表体状态对象，如果取不到，就new一个。
			HeadObject headObject = header.get(i + startIndex, true);
			List<CellMember> cellSingleMember = cellMembers.get(i);
			for (int j = 0; j < cellSingleMember.size(); j++) {
				CellMember cellMember = cellSingleMember.get(j);
				String fieldNumber = cellMember.getFieldNumber();
				if (cellMember.isMetric()) {
					// Metric members are stored under the shared metric field number, which
					// matches the last entry added to filedNumbers.
					fieldNumber = metricFieldNumber;
				}
				headObject.addMember(fieldNumber, RelationHeadVoHelper.getRDHeaderVo(cellMember));
				// When expanding, each added member records the parent cell flag so it is linked
				// to the entry that was opened.
				if(!isLoadAll && StringUtils.isNotEmpty(openParent)){
					MutilHeadVo mutilHeadVo = MutilHeadVoHelper.getMember(headObject, fieldNumber, true);
					mutilHeadVo.setParentCellFlag(openParent);
				}
			}
		}
		
		// Returns how many entries were built; startIndex is not counted in this value.
		return cellMembers.size();
	}
	
	public static void loadCrossCellData(EmrAdanalyticsFormPlugin plugin, SpreadInput spreadInput) {
		// Returns without action when the service holds no filter parameter. loadData sets it to
		// null when it finishes.
		if(spreadInput.getService().getRdFilterDataParam() == null) return;
		
		loadSpreadData(plugin,spreadInput, spreadInput.getService().getRdFilterDataParam().getRowResult());
	}
	
	//加载单元格数据
	private static void loadSpreadData(EmrAdanalyticsFormPlugin plugin, SpreadInput spreadInput , AnalysisDataResult rowResult){
		AnalysisSheet sheet = spreadInput.getSheet();
		
		SpreadEasyInvoker invoker = spreadInput.getInvoker();
		// 设置数据区锁定
		SpreadStyleHelper.setDataCellLockStatus(invoker, sheet);
		
		long beginTime = System.currentTimeMillis();
		log.info("emr JXFX RDQADataQueryHelper updateCellValues begin:" + beginTime);
		// 更新单元格显示内容
		List<Map<String, Object>> cellValues = RDQADataQueryHelper.updateCellValues(spreadInput,rowResult,false,true);
		log.info("emr JXFX RDQADataQueryHelper updateCellValues end cost:" + (System.currentTimeMillis() - beginTime));
		
		// 设置单元格值的样式
		beginTime = System.currentTimeMillis();
		log.info("emr JXFX SpreadStyleHelper setSpreadStyleForCellValue begin:" + beginTime);
		SpreadStyleHelper.setSpreadStyleForCellValue(plugin.getClientViewProxy(), plugin.getSpreadKey(), sheet, cellValues);
		log.info("emr JXFX SpreadStyleHelper setSpreadStyleForCellValue end cost:" + (System.currentTimeMillis() - beginTime));
		
		
		// 缓存报表相关数据
		plugin.cacheSheetManager();
	}
	
	public static void addNewRowOrColHeaderObj(SpreadInput spreadInput,SpreadEasyInvoker invoker, int r,int c,RDFilterDataParam rdFilterDataParam,boolean isRow){
		// For rows, r is the header position and c is the dimension index; for columns they swap.
		// For example, a row expansion at r=5, c=1 uses header entry 5 and the second row
		// dimension.
		int start,dimIdx;
		if(isRow){
			start = r;
			dimIdx = c;
		}else{
			start = c;
			dimIdx = r;
		}
		Header header = spreadInput.getSheet().getHeader(isRow);
		List<String> dimNums = header.getDimNums();
		String dimNum = dimNums.get(dimIdx);
		HeadObject headObject = header.get(start, true);
		// Passing true makes the helper return the member for this dimension even if it has to
		// create it.
		RelationHeadVo memMap = RelationHeadVoHelper.getMember(headObject, dimNum, true);
		
		String openParent;
		// For a header object spanning several cells, the parent cell flag is used. Otherwise the
		// object's own cell flag is used, and it becomes the parent flag of the new children.
		if(HeadVoHelper.isMoreCells(headObject)){
			openParent = memMap.getDimMember().getParentCellFlag();
		}else{
			openParent = memMap.getDimMember().getCellFlag();
		}
		
    	// New entries go directly after the expanded one, at start + 1, and isLoadAll is false so
    	// the header is not cleared. The header values are then set from start to start +
    	// addedSize.
    	int addedSize = buildRowColHeader(spreadInput,rdFilterDataParam.getRowOrColMembers(isRow), isRow,start + 1, false, openParent);
    	
    	// 设置行或列表头值
		SpreadStyleHelper.setRowOrColHeaderValue(invoker, spreadInput.getSheet(), start, start + addedSize,
				spreadInput.getService().getParam().getHeadAreaDto().getDisplayStyle(), isRow,spreadInput.getService().isRelation());
		
		// Expanded entries are indented only on the row axis.
		if(isRow){
			SpreadStyleHelper.setIndentForExpandRowOrCol(invoker, spreadInput.getSheet(), r, c, addedSize);
		}
	}
}
