/*
 * Expands and collapses member headers in an analysis spreadsheet, keeping the server-side sheet
 * model and the client spread view in step. A context-menu expand first runs
 * beforeExpandOrContractChild, then expandChildByLevel, while a double-click goes to
 * doubleClickRowColHeaderCell. Both reach expandRowOrColDimMems, which gets the child members,
 * inserts empty rows or columns, writes their headers and calls the styling overload of
 * expandRowOrColDimMemsToXLevel. The member's open count and its parents' counts are updated so a
 * later collapse knows how many rows or columns to remove. Client calls are queued on a
 * SpreadEasyInvoker in batch mode and sent with startToInvoke.
 */
package kd.epm.emr.formplugin.adanalytics.spread;

import java.util.ArrayList;
import java.util.List;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.emr.business.adanalytics.dto.spread.AnalysisSheet;
import kd.epm.emr.business.adanalytics.dto.spread.CellMember;
import kd.epm.emr.business.adanalytics.dto.spread.HeadExDto;
import kd.epm.emr.business.adanalytics.dto.spread.MDFilterDataParam;
import kd.epm.emr.business.adanalytics.dto.spread.RDFilterDataParam;
import kd.epm.emr.business.adanalytics.dto.spread.SpreadInput;
import kd.epm.emr.business.adanalytics.spread.MDFilterDataParamHelper;
import kd.epm.emr.business.adanalytics.spread.MDQADataQueryHelper;
import kd.epm.emr.business.adanalytics.spread.MemberAnalysisService;
import kd.epm.emr.business.adanalytics.spread.RDFilterDataParamHelper;
import kd.epm.emr.business.adanalytics.spread.RDQADataQueryHelper;
import kd.epm.emr.business.adanalytics.spread.SpreadDimMemberHelper;
import kd.epm.emr.business.adanalytics.spread.SpreadStyleHelper;
import kd.epm.emr.business.adanalytics.spread.head.HeadExpandHelper;
import kd.epm.emr.business.adanalytics.spread.head.HeadVoHelper;
import kd.epm.emr.business.adanalytics.spread.head.MutilHeadVoHelper;
import kd.epm.emr.business.spread.SpreadEasyInvoker;
import kd.epm.emr.common.constant.EmrAnalyticsConstant;
import kd.epm.emr.common.spread.domain.view.SpreadSelector;
import kd.epm.emr.common.spread.sheet.HeadObject;
import kd.epm.emr.common.spread.sheet.Header;
import kd.epm.emr.common.spread.sheet.MutilHeadVo;
import kd.epm.emr.common.spread.sheet.Sheet;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.util.LongUtil;

/**
 * 
 * 分析表 行列业务  展开
 *
 */
public class SpreadExpandHelper  implements EmrAnalyticsConstant{

	/**
	 * 展开下级  校验
	 * @param plugin
	 * @param spreadInput
	 * @return
	 */
	public static boolean beforeExpandOrContractChild(EmrAdanalyticsFormPlugin plugin, SpreadInput spreadInput)
    {
		// Returns true to mean "stop": each failed check shows a tip and returns true, and only a
		// valid cell with children that is not a more-cell gets false.
		if(SpreadBaseHelper.checkEmptySheet(plugin, spreadInput.getSheet(), true))
		{
			return true;
		}
		AnalysisSheet sheet = spreadInput.getSheet();
		SpreadSelector selector = plugin.getSpreadSelector();
        int r = selector.getStartRow();
        int c = selector.getStartCol();
        // The selection's top-left cell decides which header member is checked, so a multi-cell
        // selection is judged by its first cell only.
        HeadExDto tuple = HeadVoHelper.getHeadExDto(r, c, sheet);
        if (tuple == null || tuple.getHeadObject() == null)
        {
            plugin.getView().showTipNotification(ResManager.loadKDString("请选择有效的单元格。", "SpreadAreaHelper_16", "epm-emr-formplugin", new Object[0]));
            return true;
        }
        
        // A missing expand member or a leaf member cannot be expanded, so both are rejected with
        // the same "no children" tip.
        if(tuple.getExpandHeadVo() == null || tuple.getExpandHeadVo().isIsleaf())
        {
        	plugin.getView().showTipNotification(ResManager.loadKDString("单元格没有下级，无法展开。", "SpreadAreaHelper_17", "epm-emr-formplugin", new Object[0]));
            return true;
        }
        
        // More-cells can only be opened by double-click, which goes through
        // doubleClickRowColHeaderCell with the more-cell handling.
        if(HeadVoHelper.isMoreCells(tuple.getHeadObject()))
        {
        	plugin.getView().showTipNotification(ResManager.loadKDString("更多行或列，只能通过双击单元格展开。", "SpreadAreaHelper_18", "epm-emr-formplugin", new Object[0]));
            return true;
        }
		return false;
	}
	
	
	
	/**
     * 展开下级
     * 
     * @param plugin
     * @param spreadInput
     * @param x 展开到第几层
     * @return
     */
    public static boolean expandChildByLevel(EmrAdanalyticsFormPlugin plugin,SpreadInput spreadInput, int x)
    {
        AnalysisSheet sheet = spreadInput.getSheet();
		SpreadSelector selector = plugin.getSpreadSelector();
        int r = selector.getStartRow();
        int c = selector.getStartCol();
        // tuple is used without a null check, so the selected cell must already be a valid header
        // cell, as beforeExpandOrContractChild verifies.
        HeadExDto tuple = HeadVoHelper.getHeadExDto(r, c, sheet);
        MutilHeadVo memberMap = tuple.getExpandHeadVo();
        if(memberMap == null)
        {
        	plugin.getView().showTipNotification(ResManager.loadKDString("当前单元格不支持展开操作。", "SpreadAreaHelper_32", "epm-emr-formplugin", new Object[0]));
        	return false;
        }
        
        Object showValue = memberMap.getMsv();
        // The member needs a display value and a valid long id before children can be looked up.
        if(showValue==null || !LongUtil.isvalidLong(memberMap.getId()))
        {
        	plugin.getView().showTipNotification(ResManager.loadKDString("维度名称为空。", "SpreadAreaHelper_19", "epm-emr-formplugin", new Object[0]));
            return false;
        }
        
        Object level = memberMap.getLevel();
        // A relative depth becomes an absolute level here. For example, a member at level 2 with x
        // = 1 gives x = 3, and the recursion later stops because 2 == 3 - 1, so one level is
        // opened. The value -9999 is never shifted and means no level limit further down.
        if(level instanceof Integer && x != -9999) {
        	x = x + Integer.parseInt(level.toString());
        }
         
        
        // Strips leading ideographic and ordinary spaces used for indentation so the "+  " or "-
        // " marker can be tested. Only the column branch below tests this stripped text, while the
        // row branch tests the raw value.
        String values = showValue.toString().replaceAll("^[\u3000 ]+", "");
        boolean flag = false;

        // The open count is saved before expanding. It is compared at the end to tell whether this
        // call opened anything new.
        int openedCount = memberMap.getOpenCount();
        if(tuple.getRow()) {
        	if(showValue.toString().startsWith("+  "))
            {
            	flag = true;
            }
            else if(showValue.toString().startsWith("-  "))
            {
                // An already expanded member ("-  ") is collapsed first. The parents' open counts
                // are then reduced by the collapsed amount (false), so the re-expansion below
                // starts from a clean state.
                int openCount = SpreadStyleHelper.packUpRowOrCol(new SpreadEasyInvoker(plugin.getClientViewProxy(), plugin.getSpreadKey()), memberMap, r, c, sheet,true);
                HeadExpandHelper.updateParenOpenRowCount(sheet.getRowHeader(),memberMap, openCount,false,r);
                flag = true;
            }
        	
        }else {
        	 if(values.startsWith("+  "))
             {
                 flag = true;
             }
             else if(values.startsWith("-  "))
             {
                 int openCount = SpreadStyleHelper.packUpRowOrCol(new SpreadEasyInvoker(plugin.getClientViewProxy(), plugin.getSpreadKey()), memberMap, r, c, sheet,false);
                 HeadExpandHelper.updateParenOpenRowCount(sheet.getColHeader(),memberMap, openCount,false,c);
                 flag = true;
             }
        }
       
        // Only members marked "+  " or "-  " get expanded, so a value without either marker just
        // falls through to the data reload.
        if(flag) {
        	expandRowOrColDimMemsToXLevel(plugin,spreadInput,memberMap,r,c,tuple.getRow(),x);
        } 
        
        // Cross-cell data is reloaded for the whole sheet after the headers change, using the
        // relation-entity or the multidimensional loader to match the service.
        if(spreadInput.getService().isRelation()) {
            SpreadRelationHelper.loadCrossCellData(plugin, spreadInput);
        }else {
        	SpreadMutilHelper.loadCrossCellData(plugin, spreadInput);
        }
        
        int toOpenCount = memberMap.getOpenCount();
        // An unchanged open count means nothing new was opened, so the user is told all children
        // are already expanded.
        if(openedCount == toOpenCount) {
        	 plugin.getView().showTipNotification(ResManager.loadKDString("单元格所有下级已展开，无需重复操作。", "SpreadAreaHelper_20", "epm-emr-formplugin", new Object[0]));
        }
        return true;
        }

    
    /**
     * 展开行列维度成员(展开所有下级)
     * 
     * @param plugin
     * @param spreadInput
     * @param map 当前单元格memberMap
     * @param r
     * @param c
     * @param isRow 是否行表头
     * @param x 展开到第几层
     */
    protected static  void expandRowOrColDimMemsToXLevel(EmrAdanalyticsFormPlugin plugin,SpreadInput spreadInput,MutilHeadVo map,int r, int c, boolean isRow, int x)
    {
        AnalysisSheet sheet = spreadInput.getSheet();
        // curLevel is read before expanding. The first call opens one level, and if that already
        // reaches x (curLevel == x - 1) no deeper pass is needed.
        int curLevel = map.getLevel();

        //先展开一层表头
        int insertCount = expandRowOrColDimMems(plugin, spreadInput, r, c, false, true,x, map, isRow,false);
        if(curLevel == x - 1) {
        	return;
        }
        int insertCountSum = insertCount;
        Header header = sheet.getHeader(isRow);
        List<String> dimNums = header.getDimNums();
        
        if (insertCount > 0)
        {
            // Newly inserted children sit right after the expanded cell. For example, with r = 5
            // and insertCount = 3, rows 6 to 8 are visited. dimNum is taken from the cell's own
            // position across the header (column c for row headers), so each child's member of
            // that dimension is read.
            int start = isRow ? r + 1 : c + 1;
            int end = isRow ? r + insertCount : c + insertCount;
            String dimNum = dimNums.get(isRow ? c : r);
           
            // end is re-read on each pass and grows when a child is expanded. The children's own
            // inserted rows are then visited too, which opens the tree depth-first down to level
            // x.
            for (int i = start; i < end+1; i++)
            {
                HeadObject headObject = header.get(i, false);
                if (headObject == null)
                {
                    continue;
                }
                
                MutilHeadVo sMap = MutilHeadVoHelper.getMember(headObject, dimNum, true);
                String value = sMap.getMsv();
                
                value = value.replaceAll("^[\u3000 ]+", "");
                int level = sMap.getLevel();
                // A child is expanded only while it is collapsed ("+  ") and, unless x is -9999,
                // still above the target level. With x = 3, a level-2 child is opened and a
                // level-3 child is not.
                if(value.startsWith("+  ") && (x == -9999 || level <x)) {
                	int rIndex = isRow ? i : r;
                    int cIndex = isRow ? c : i;
                	int addSzie = expandRowOrColDimMems(plugin, spreadInput,rIndex,cIndex,false,false,x,sMap,isRow,false);
                	if(addSzie > 0) {
                		end = end + addSzie;
                		insertCountSum += addSzie;
                		// Each nested insertion is also added to the open counts of the members
                		// between the first inserted position and i, so ancestors know the full
                		// size of their expanded block.
                		HeadExpandHelper.updateParenOpenRowCount(header, sMap, addSzie, true, start - 1, i);
                	}
                }
            }
        }
        
        // For a limited depth, the expanded cell gets the total inserted over all levels, e.g. 3
        // children plus 4 grandchildren gives 7. The -9999 and -8888 calls skip this step, because
        // the styling overload already updated the counts when updateParent was set.
        if(x != -9999 && x != -8888) {
        	int end = isRow ? r : c;
        	HeadExpandHelper.updateParenOpenRowCount(header, map,insertCountSum, true,end);
        	map.setOpenCount(insertCountSum);
        }
    }
    
    /**
     * 展开行列的 关系实体/多维数据集成员
     * 
     * @param plugin
     * @param spreadInput
     * @param r 表头当前单元格行位置
     * @param c 表头当前单元格列位置
     * @param isNeedLoadDta 是否需要加载数据
     * @param updateParent 是否需更新父节点
     * @param memberMap 当前单元格memberMap
     * @param isRow 是否行表头
     * @param  isDoubleClick 是否双击
     * @return 插入行数
     */
    private static int expandRowOrColDimMems(EmrAdanalyticsFormPlugin plugin,SpreadInput spreadInput, int r, int c, boolean isNeedLoadDta,boolean updateParent,int x, MutilHeadVo memberMap, boolean isRow,boolean isDoubleClick)
    {
        AnalysisSheet sheet = spreadInput.getSheet();
        MemberAnalysisService service = spreadInput.getService();
        Header header = sheet.getHeader(isRow);
       
        int index = isRow ? r : c;
        int dimSize = header.getDimNums().size();
        HeadObject headObject = header.get(index,false);
        // A header entry must hold a member for every header dimension. Otherwise child members
        // cannot be resolved, so the call returns 0 and nothing is inserted.
        if(headObject == null ||  dimSize != headObject.size())
        {
            plugin.getView().showTipNotification(ResManager.loadKDString("本行或本列有部分维度没有设置成员，请给所有维度设置成员。", "SpreadAreaHelper_21", "epm-emr-formplugin", new Object[0]));
            return 0;
        }
        
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(plugin.getClientViewProxy(), plugin.getSpreadKey());
        List<CellMember>[] cellMembers = HeadExpandHelper.getChildMemsBySelect(spreadInput,r,c,isDoubleClick);
        // No child members: the open count is reset to 0 so the caller's count comparison sees
        // nothing opened.
        if(cellMembers == null) {
        	memberMap.setOpenCount(0);
        	return 0;
        }
        int insertCount = 0;
        if(service.isRelation())
        {
            RDFilterDataParam rdFilterDataParam = RDFilterDataParamHelper.expandRCMember(spreadInput,r,c,isRow,cellMembers);
            //单击点击展开，不考虑过滤
            if(isDoubleClick && !service.getParam().getHeadAreaDto().isFilterNodataMember() 
            		&& rdFilterDataParam.getRowResult() != null 
            		&& rdFilterDataParam.getRowResult().getRows().size() == 0) {
            	plugin.getView().showTipNotification(String.format(ResManager.loadKDString("暂无数据，无法展开。", "SpreadAreaHelper_33", "epm-emr-formplugin", new Object[0])));
            	return 0;
            }
            
            service.setRdFilterDataParam(rdFilterDataParam);
            int totalSize = isRow ? rdFilterDataParam.getRowSingleMembers().size() : rdFilterDataParam.getColSingleMembers().size();
            // An expand count of 0 marks a normal member. Otherwise the cell is a more-cell, and
            // the extra cells are filled with fillMoreCell after the headers are added.
            boolean flag = memberMap.getExprandCount() == 0;
            insertCount = SpreadStyleHelper.insertSpaceRowOrCol(plugin.getClientViewProxy(), plugin.getSpreadKey(),totalSize, r, c, sheet, isRow,flag);
            // The cell is switched to its expanded marker before the new header objects are added,
            // so the parent already shows "-  " when the children appear.
            updataCurCellValue(sheet,invoker,memberMap,r,c,insertCount);
            SpreadRelationHelper.addNewRowOrColHeaderObj(spreadInput,invoker, r, c, rdFilterDataParam,isRow);
            
            if(!flag) {
            	RDQADataQueryHelper.fillMoreCell(sheet, isRow, insertCount, r, c, invoker);
            }
        }
        else {
            // The multidimensional path needs MemberBean arrays, so the cell members are converted
            // before the filter parameters are built.
            List<MemberBean>[] dimAndMember = SpreadDimMemberHelper.converToMemberBeans(cellMembers);
            MDFilterDataParam mdFilterDataParam = MDFilterDataParamHelper.expandRCMember(spreadInput,r,c,isRow,dimAndMember);
            if(isDoubleClick && !service.getParam().getHeadAreaDto().isFilterNodataMember()
            		&& mdFilterDataParam.getRowResult() != null 
            		&& mdFilterDataParam.getRowResult().getRows().size() == 0) {
            	plugin.getView().showTipNotification(String.format(ResManager.loadKDString("暂无数据，无法展开。", "SpreadAreaHelper_33", "epm-emr-formplugin", new Object[0])));
            	return 0;
            }
            service.setMdFilterDataParam(mdFilterDataParam);
            int totalSize = isRow ? mdFilterDataParam.getRowSingleMembers().size() : mdFilterDataParam.getColSingleMembers().size();
			boolean flag = memberMap.getExprandCount() == 0;
            insertCount = SpreadStyleHelper.insertSpaceRowOrCol(plugin.getClientViewProxy(), plugin.getSpreadKey(),totalSize, r, c, sheet, isRow,flag);
            updataCurCellValue(sheet,invoker,memberMap,r,c,insertCount);
            SpreadMutilHelper.addNewRowOrColHeaderObj(spreadInput,invoker, r, c, mdFilterDataParam,isRow);
            if(!flag) {
            	MDQADataQueryHelper.fillMoreCell(sheet, isRow, insertCount, r, c, invoker);
            }

        }
        
        // 展开成员维度
        expandRowOrColDimMemsToXLevel(plugin,spreadInput,invoker,header,memberMap,isRow,r,c,isNeedLoadDta,updateParent,x,insertCount);
        return insertCount;
    }
    
    /**
     * 设置当前Msv
     * @param sheet
     * @param invoker
     * @param memberMap
     * @param r
     * @param c
     * @param insertCount
     */
    protected static void updataCurCellValue(AnalysisSheet sheet,SpreadEasyInvoker invoker,MutilHeadVo memberMap,int r, int c, int insertCount) {
    	// The open count is set to the rows or columns inserted at this level alone. Deeper levels
    	// are added later by the caller.
    	memberMap.setOpenCount(insertCount);
        String value = memberMap.getMsv();            
        // The first "+  " in the value is swapped for "-  ", which is the marker the expand and
        // collapse branches test. The new value goes to both the sheet model and the client.
        String newCellValue = value.replace("+  ", "-  ");
        memberMap.setMsv(newCellValue);
        memberMap.setStatus(-1);
        sheet.getCell(r, c).setValue(newCellValue);  
        invoker.updataValue(r, c, newCellValue);
        // Batch mode queues later invoker calls until startToInvoke in the styling overload sends
        // them.
        invoker.setBatch(true);
    }
    
    /**
     * 展开行列维度成员(展开所有下级)
     * 
     * @param plugin 
     * @param spreadInput
     * @param invoker
     * @param header
     * @param memberMap 当前单元格memberMap
     * @param isRow
     * @param r
     * @param c
     * @param isNeedLoadDta 是否需要加载数据
     * @param updateParent 是否需更新父节点
     */
    protected  static void expandRowOrColDimMemsToXLevel(EmrAdanalyticsFormPlugin plugin,SpreadInput spreadInput, SpreadEasyInvoker invoker, Header header,MutilHeadVo memberMap,boolean isRow,int r, int c, boolean isNeedLoadDta, boolean updateParent, int x ,int insertCount)
    {
        int dimSize = header.getDimNums().size();
       
        // flag and isMoreCell are exact opposites, both taken from the expand count: nonzero means
        // the expanded cell is a more-cell.
        boolean flag = memberMap.getExprandCount() == 0;
        boolean isMoreCell = memberMap.getExprandCount() != 0;
        if(updateParent)
        {
        	int ctIndex = isRow ? r : c;
        	int x_cell = memberMap.getLevel();
        	// Only the -9999 and -8888 calls update parents here. For a more-cell, the real
        	// parent's position is read from ThreadCache and must have been stored earlier on this
        	// thread, since a missing entry cannot be unboxed to int. Its count grows by
        	// insertCount - 1, matching the single more row or column deleteMoreCell removes.
        	if(x == -9999 || x == -8888) {
        		MutilHeadVo moreMap;
        		int count;
        		if(isMoreCell) {
        			ctIndex = (Integer)ThreadCache.get("trueparentshowmoreindex");
        			moreMap = HeadVoHelper.getHeadExDto(isRow ? ctIndex : r, isRow ? c : ctIndex, spreadInput.getSheet()).getExpandHeadVo();
        			count = insertCount-1;
        		}else {
        			moreMap = memberMap;
        			count = moreMap.getOpenCount();
        		}
        		HeadExpandHelper.updateParenOpenRowCount(header,moreMap,count,true,ctIndex);
        	}
        	// When this expansion opens exactly the target level, the parents' counts are raised
        	// by this level's insertions.
        	if(x_cell == x - 1) {
        		HeadExpandHelper.updateParenOpenRowCount(header,memberMap,insertCount,true,ctIndex);
        	}
        }
        
        int jumpCount = 1;
        if(isRow)
        {
            // The inserted header block is locked and greyed. Rows r+1 to r+insertCount span every
            // header column, and inserted columns span every header row.
            invoker.lockCell(r + jumpCount, 0, insertCount, dimSize);
            SpreadStyleHelper.setCellBackColor(invoker, r + 1, 0, insertCount, dimSize, "#D9D9D9", false);
        }
        else
        {
            List<Integer> colIndexs = new ArrayList<Integer>(16);
            for (int i = 0; i < insertCount; i++)
            {
                colIndexs.add(i + c + 1);
            }
            // New columns are set to width 150. Locking and coloring start at c + 1 so the
            // expanded cell itself is left unchanged.
            invoker.setColumnsWidth(colIndexs, 150);
            invoker.lockCell(0, c + jumpCount, dimSize, insertCount);
            SpreadStyleHelper.setCellBackColor(invoker, 0, c + 1, dimSize, insertCount, "#D9D9D9", false);
        }
        if(isNeedLoadDta)
        {
        	if(spreadInput.getService().isRelation()) {
        		 SpreadRelationHelper.loadCrossCellData(plugin, spreadInput);
        	}else {
        		SpreadMutilHelper.loadCrossCellData(plugin, spreadInput);
        	}
           
        	// More-cell styling only runs together with the data load, which happens on the
        	// double-click path.
        	if(!flag) {
        		setStyleForlockMoreCell(spreadInput.getSheet(),invoker,memberMap,r,c,insertCount,isRow);
        	}
        }
   
        invoker.startToInvoke();
        
        if(isMoreCell) {
        	// The more-cell is deleted only after the queued calls are sent, so the row or column
        	// indices used in the batch still match the sheet.
        	deleteMoreCell(plugin,spreadInput.getSheet(),isRow,r,c);
        }
    }
    
    
    /**
     * 删除更多多余单元格
     * @param plugin
     * @param sheet
     * @param isRow
     * @param r
     * @param c
     */
    protected static void deleteMoreCell(EmrAdanalyticsFormPlugin plugin,Sheet sheet,boolean isRow,int r,int c) {
    	// The row or column is removed from both the sheet model and the client view, so they stay
    	// aligned.
    	SpreadEasyInvoker easyInvoker = new SpreadEasyInvoker(plugin.getClientViewProxy(), plugin.getSpreadKey());
    	 if(isRow) {
         	 sheet.delRow(r);
         	 easyInvoker.batchDelRow(r, 1);
         }else {
         	sheet.delColumn(c);
         	easyInvoker.batchDelCol(c, 1);
         }
    }
    
    
    /**
     * 给锁定单元格添加缩进与背景色
     * @param sheet
     * @param invoker
     * @param memberMap
     * @param r
     * @param c
     * @param insertCount
     * @param isRow
     */
    protected static void setStyleForlockMoreCell(AnalysisSheet sheet,SpreadEasyInvoker invoker,MutilHeadVo memberMap,int r, int c, int insertCount,boolean isRow ) {
         // 若点击“更多” 所在单元格有缩进，新增后“更多” 所在单元格需再进行缩进。
        int sr =  isRow ? r + insertCount : 0;
        // Styles the position insertCount past the cell across the header width. For example, with
        // r = 10 and insertCount = 4, row 14 is styled over getMaxColHeaderSize columns. Only rows
        // also get indented, by the member's indent plus 2.
        int sc = isRow ? 0 : c + insertCount;
        int rc = isRow ? 1 : sheet.getMaxRowHeaderSize() ;
        int cc = isRow ? sheet.getMaxColHeaderSize() : 1;
        if(isRow) {
        	SpreadStyleHelper.setIndent(invoker, sr, c, 1, 1, memberMap.getTi()+2);
        }
        SpreadStyleHelper.setCellBackColor(invoker, sr, sc,rc, cc, "#8594f0", false);
    }
    
    
    /**
     * 双击展开行列维度成员(展开所有下级)
     * 
     * @param plugin 
     * @param spreadInput
     * @param r
     * @param c
     */
    public static boolean doubleClickRowColHeaderCell(EmrAdanalyticsFormPlugin plugin,SpreadInput spreadInput, int r, int c)
    {
        boolean isDoubleClick = true;
    	AnalysisSheet sheet = spreadInput.getSheet();
        HeadExDto pair = HeadVoHelper.getHeadExDto(r, c, spreadInput.getSheet());
        MutilHeadVo memberMap = pair.getExpandHeadVo();
        if(memberMap == null)
        {
            // Unlike the menu path, invalid cells raise KDBizException here instead of showing a
            // tip.
            throw new KDBizException(ResManager.loadKDString("请选择有效的单元格。", "SpreadAreaHelper_16", "epm-emr-formplugin", new Object[0]));
        }
        
        Object showValue = memberMap.getMsv();
        if(showValue==null || !LongUtil.isvalidLong(memberMap.getId()))
        {
        	throw new KDBizException(ResManager.loadKDString("请选择有效的单元格。", "SpreadAreaHelper_11", "epm-emr-formplugin", new Object[0]));
        }
        
        // A leaf returns false without changing anything. true means an expand or collapse was
        // done.
        if(memberMap.isIsleaf())
        {
            return false;
        }

        Integer isMerge = 0;
        Integer mergeCount = 0;
        int openCount;
        if(pair.getRow()) {
   
            //展开所有下级
            if(showValue.toString().startsWith("+  "))
            {
            	// Double-click expands one level with -8888, loads the data right away
            	// (isNeedLoadDta true) and updates the parents. Any value not starting with "+  "
            	// is collapsed instead.
            	expandRowOrColDimMems(plugin,spreadInput, r, c, true, true, -8888, memberMap, true,isDoubleClick);
            }
            else
            {
                //收起
                openCount = SpreadStyleHelper.packUpRowOrCol(new SpreadEasyInvoker(plugin.getClientViewProxy(), plugin.getSpreadKey()), memberMap, r, c, sheet,true);
                // After a collapse, the open count returned by packUpRowOrCol is subtracted from
                // the parents (false) so their blocks shrink by the same amount.
                HeadExpandHelper.updateParenOpenRowCount(spreadInput.getSheet().getRowHeader(),memberMap, openCount,false,r);
            }
        	
        }else {
        	if(isMerge != null && isMerge.equals(1))
            {
                c += mergeCount;
            }
            //展开所有下级
            if(showValue.toString().startsWith("+  "))
            {
                expandRowOrColDimMems(plugin,spreadInput, r, c, true, true,-8888, memberMap, false,isDoubleClick);
            }
            else
            {
                //收起
                openCount = SpreadStyleHelper.packUpRowOrCol(new SpreadEasyInvoker(plugin.getClientViewProxy(), plugin.getSpreadKey()), memberMap, r, c, sheet,false);
                HeadExpandHelper.updateParenOpenRowCount(sheet.getColHeader(),memberMap, openCount,false,c);
            }
        }
        
        // Borders, header styles and data-cell lock status are reapplied over the whole sheet in
        // one batch, because the row or column positions shifted.
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(plugin.getClientViewProxy(), plugin.getSpreadKey());
        invoker.setBatch(true);
        SpreadStyleHelper.setSpreadBorder(invoker, sheet);
        SpreadStyleHelper.setTableHeadStyle(invoker,sheet,false);
        SpreadStyleHelper.setDataCellLockStatus(invoker, sheet);
        invoker.startToInvoke();
        return true;
    }
    


}
