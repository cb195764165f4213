package kd.epm.emr.formplugin.template;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.epm.emr.business.report.helper.FloatLogicHelper;
import kd.epm.emr.business.report.helper.SpreadMemberHelper;
import kd.epm.emr.business.template.ObjectConvertUtils;
import kd.epm.emr.business.template.SpreadDataModelUtil;
import kd.epm.emr.business.template.arearangedim.DefaultRowColDimensionEntry;
import kd.epm.emr.business.template.arearangedim.IRowColDimensionEntry;
import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.business.template.areasetting.IScopeInfo;
import kd.epm.emr.business.template.areasetting.ScopeInfo;
import kd.epm.emr.business.template.dimension.DefaultDimension;
import kd.epm.emr.business.template.headerarea.HeaderObject;
import kd.epm.emr.business.template.headerarea.IHeaderInfo;
import kd.epm.emr.business.template.headerarea.IHeaderObject;
import kd.epm.emr.business.template.helper.DimPropertyHelper;
import kd.epm.emr.business.template.helper.FloatAreaHandler;
import kd.epm.emr.business.template.helper.MarkSpecialCellHelper;
import kd.epm.emr.business.template.helper.TemplateProcessHelper;
import kd.epm.emr.business.template.model.TemplateInfo;
import kd.epm.emr.business.template.pagedim.IPageDimensionEntry;
import kd.epm.emr.business.template.relation.RelationAreaInfo;
import kd.epm.emr.common.spread.command.rangedefined.CellArea;
import kd.epm.emr.common.spread.command.rangedefined.OneCell;
import kd.epm.emr.common.spread.control.HideShowSpreadRowCols;
import kd.epm.emr.common.spread.control.ISpreadContainer;
import kd.epm.emr.common.spread.domain.view.SpreadSelector;
import kd.epm.emr.common.spread.model.AskExcuteInfo;
import kd.epm.emr.common.spread.model.DimMember;
import kd.epm.emr.common.spread.model.IDimMember;
import kd.epm.emr.common.template.ITemplateConstant;
import kd.epm.emr.common.template.enums.FloatMemberDisplayEnum;
import kd.epm.epbs.business.member.f7.NewF7Utils;
import kd.epm.epbs.business.model.f7.MemberF7Parameter;
import kd.epm.epbs.common.model.IDimensionMember;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.relation.RelationTypeEnum;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.ExcelUtils;
import kd.epm.epbs.common.util.ICell;
import kd.epm.epbs.common.util.Point;
import kd.epm.epbs.common.util.SPArrayList;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.Tuple;
import kd.epm.epbs.formplugin.ICommunicateBtwForm;
import kd.epm.epbs.formplugin.model.memberf7.bean.EpbsSelectedMember;
import kd.epm.epbs.formplugin.model.memberf7.bean.MultiF7Result;
import kd.epm.epbs.formplugin.pageinteraction.MainPage;

/**
 * Base plugin for template forms that handles member F7 selection on the row and column header
 * spreads of the current data area, in fixed or float mode.
 */
@SuppressWarnings("rawtypes")
public abstract class AbstractTemplateProcessPlugin<T extends TemplateInfo> extends AbstractTemplateBasePlugin<T>
        implements BeforeF7SelectListener, AfterF7SelectListener, ITemplateOpenPage, ITemplateDynamicPage,
        ICommunicateBtwForm, MainPage, ITemplateConstant, HideShowSpreadRowCols {


    /**
     * 处理点击左上角行、列操作的"固定/浮动"回调
     * @param closedCallBackEvent
     */
    protected void handleCellF7ReturnValues(ClosedCallBackEvent closedCallBackEvent) {
        // No return data means the F7 was closed without confirming, so nothing changes and float
        // areas are not regenerated.
        if (closedCallBackEvent.getReturnData() == null) {
            return;
        }
        // Only "rowCellF7" means the row header spread; every other action id is handled as the
        // column header spread.
        boolean isRow = "rowCellF7".equals(closedCallBackEvent.getActionId());
        Object result = closedCallBackEvent.getReturnData();
        /***************************处理成员选择值**************************/
        if (result instanceof MultiF7Result) {
            // 获取f7选择回调数据
            MultiF7Result f7Result = (MultiF7Result) result;
            // 获取f7开始单元格
            SpreadSelector selector = getSpreadF7Selector();
            int r = selector.getStartRow();
            int c = selector.getStartCol();

            // Concatenating "" turns a missing value into "null", which parses as false, so
            // anything but "true" takes the fixed-member path.
            boolean isFloat = Boolean.parseBoolean(f7Result.getCustomReturnData("chkfloat") + "");

            if (isFloat) {
                //获取目标行(列)
                IHeaderInfo hi = isRow ? getMultiAreaSetting().getRowHeaders().get(c) : getMultiAreaSetting().getColHeaders().get(r);
                //构造单元格对象
                IHeaderObject ho = new HeaderObject();
                ho.setFloat(true);
                ho.setViewId(f7Result.getViewId());
                ho.setViewNumber(f7Result.getViewNumber());
                ho.setName(f7Result.toString());
                //构造选中范围对象
                IScopeInfo scopeInfo = new ScopeInfo();
                scopeInfo.setNumber(hi.getNumber());
                scopeInfo.setFloat(true);
                // The start position arrives as text; a missing value becomes "null" and parseInt
                // throws.
                scopeInfo.setFloat_offset(Integer.parseInt(f7Result.getCustomReturnData("floatstartpos") + ""));
                scopeInfo.setRowColDimensionEntry(selectedMems2RowColDimensionEntry(f7Result.getSelectedMemberList()));
                // Member display is applied only when it comes back as a String; otherwise the
                // entry keeps its default.
                if(f7Result.getCustomReturnData("memberdisplay") instanceof String){
                    scopeInfo.getRowColDimensionEntry().setMemberDisplay(
                            FloatMemberDisplayEnum.getEnumByNumber((String) f7Result.getCustomReturnData("memberdisplay")));
                }
                ho.setScopeInfo(scopeInfo);
                //更新单元格
                setCellMember(isRow, r, c, ho);
                ISpreadContainer spreadContainer = isRow ? getRowSpreadContainer() : getColSpreadContainer();
                // The cell shows the float range text instead of member names.
                spreadContainer.updateCellValue2(Lists.newArrayList(new OneCell(r, c, ResManager.loadKDString("浮动范围：%s", "AbstractTemplateProcessPlugin_49", "epm-emr-formplugin", f7Result.toString()))));
                cacheSheetManager();
            } else {

                handelCellF7ReturnValues_fixMembers(r, c, f7Result.getSelectedMemberList(), isRow);
            }
        }
        //生成浮动区域
        autoGenerateFloatArea(isRow, true);
    }
    /**
     * 处理固定浮动的成员
     *
     * @param r
     * @param c
     * @param selectedMembers
     * @param isRow
     */
    protected void handelCellF7ReturnValues_fixMembers(int r, int c, List<EpbsSelectedMember> selectedMembers, boolean isRow) {
        // An empty selection clears both the model entry and the displayed cell.
        if (CollectionUtils.isEmpty(selectedMembers)) {
            //更新模型
            updateTemplateModel_fix(r, c, null, isRow);
            setSpreadF7CellValue(r, c, null, isRow);
        } else {
            //1.更新模型
            List<IDimensionMember> members = new ArrayList<>(16);
            selectedMembers.forEach(m -> members.add(ObjectConvertUtils.selectedMem2DimMem(m)));
            FloatAreaHandler floatAreaHandler = getFloatAreaHandler(isRow, true);
            // fillFixMembers may return positions to insert so all selected members fit; they are
            // inserted before the model update, because updateTemplateModel_fix drops members past
            // the end of the area range as read at that time.
            List<Integer> insertDatas = floatAreaHandler.fillFixMembers(members, r, c);
            if(CollectionUtils.isNotEmpty(insertDatas)){
                insertRowCol(isRow, insertDatas);
            }
            List<IDimMember> updatedMembers = updateTemplateModel_fix(r, c, members, isRow);
            //2.展示+属性列
            List<Object> names = new ArrayList<>(updatedMembers.size());
            // A null member maps to a null name so that its cell is blanked.
            updatedMembers.forEach(e -> names.add(e != null ? e.getName() : null));
            setSpreadF7CellValue(r, c, names, isRow);
        }
    }

    /**
     * 根据插入数据插入行或列，并调整区域设置
     *
     * @param isRow      true为行扩展，false为列扩展
     * @param insertDatas
     */
    private void insertRowCol(boolean isRow, List<Integer> insertDatas) {
        insertRowCol(isRow, insertDatas, true);
    }

    /**
     * Order: the spread is changed first, then the area setting, the view and formulas, and the
     * sheet properties last.
     */
    private void insertRowCol(boolean isRow, List<Integer> insertDatas, boolean adjustArea){
        if(CollectionUtils.isNotEmpty(insertDatas)){
            //插入行或列
            AskExcuteInfo askExcuteInfo = FloatLogicHelper.getAskExcuteInfo(isRow, true, insertDatas, true);
            //处理特殊区域（浮动区域等）
            MarkSpecialCellHelper.dealSpecialCells(getView(), getSpreadKey(), getSheetManager(), false, true);
            //调整区域设置
            if(adjustArea){
                adjustMultiAreaSetting(askExcuteInfo);
            }
            //update2view
            updateRowAndCol2View(getClientViewProxy(), getSpreadKey(), askExcuteInfo);
            updateFormulaAfterRowColChange();
            //调整SpreadSheet、SheetManager的一些属性
            SpreadDataModelUtil.adjustSheet(askExcuteInfo, getSheetManager());
        }
    }

    /**
     * Writes the members into the header objects starting at the clicked cell and returns what was
     * written for display. Returns an empty list when there is no area setting, when members are
     * given but no dimension is matched, or when the header line does not exist.
     */
    public List<IDimMember> updateTemplateModel_fix(int r, int c, List<IDimensionMember> members, boolean isRow, boolean cacheSheetManager) {
        List<IDimMember> updatedMembers = new ArrayList<>(16);
        IDataAreaSetting multiAreaSetting = getMultiAreaSetting();
        if (multiAreaSetting == null) {
            return updatedMembers;
        }
        String f7SelectDimNumber = getSpreadF7SelectDimNumber();
        if (members != null && StringUtils.isEmpty(f7SelectDimNumber)) {
            getView().showErrorNotification(ResManager.loadKDString("未匹配到维度，请重新选择。", "AbstractTemplateProcessPlugin_13", "epm-emr-formplugin"));
            return updatedMembers;
        }
        boolean updated = false;
        //计算从行列首开始，待赋值的索引
        CellArea cellArea = new CellArea(multiAreaSetting.getAreaRange());
        // Offset of the clicked cell from the start of the area along the header direction, e.g.
        // an area starting at row 5 with r = 7 gives index 2.
        int areaRowColIndex = isRow ? r - cellArea.getR() : c - cellArea.getC();
        //是否溢出
        int maxAreaRowColIndex = isRow ? cellArea.getRc() - 1 : cellArea.getCc() - 1;
        List<IHeaderInfo> headerInfos = isRow ? multiAreaSetting.getRowHeaders() : multiAreaSetting.getColHeaders();
        List<IHeaderObject> headerObjects;
        IHeaderInfo headerInfo = null;
        headerObjects = null;
        // The header line is picked by the cross coordinate: row headers are indexed by column c,
        // column headers by row r.
        int headerIndex = isRow ? c : r;
        if (headerInfos != null && headerInfos.size() > headerIndex) {
            headerInfo = headerInfos.get(headerIndex);
            if (headerInfo != null) {
                headerObjects = headerInfo.getHeaderObjects();
                if (headerObjects == null) {
                    headerObjects = new SPArrayList();
                    headerInfo.setHeaderObjects(headerObjects);
                }
            }
        }
        if (headerObjects == null) {
            return updatedMembers;
        }
        if (members != null && !members.isEmpty()) {
            for (int i = 0; i < members.size(); i++) {
                IDimensionMember member = members.get(i);
                if(member != null) {
                    int index = areaRowColIndex + i;
                    if (index > maxAreaRowColIndex) {
                        //超出区域范围时停止
                        break;
                    }
                    IHeaderObject headerObject = headerObjects.get(index);
                    // A fixed member replaces any float range that was on this cell.
                    if (headerObject != null && headerObject.isFloat()) {
                        //覆盖成员时，若之前存在浮动范围，则移除
                        headerObject.setScopeInfo(null);
                    }
                    if (headerObject == null) {
                        headerObject = new HeaderObject();
                        headerObjects.set(index, headerObject);
                    }
                    headerObject.setNumber(member.getNumber());
                    headerObject.setType(member.getType());
                    headerObject.setOffset(member.getOffset());
                    headerObject.setViewNumber(getViewNumber(member.getViewId()));
                    headerObject.setViewId(member.getViewId());
                    headerObject.setViewNumber(member.getViewNumber());
                    headerObject.setParentNum(member.getParentNum());

                    // Only name, number, view and parent are carried into the returned list.
                    updatedMembers.add(new DimMember(member.getName(), member.getNumber(), member.getViewId(), member.getViewNumber(), member.getParentNum()));
                    updated = true;
                }
            }
        } else {
            // A null or empty member list clears only the clicked cell, and a single null is
            // returned so the display blanks that cell.
            headerObjects.set(areaRowColIndex, null);
            updatedMembers.add(null);
            updated = true;
        }
        // headerInfo is non-null here, since headerObjects is only set when headerInfo exists.
        if (updated) {
            //处理附属维度字段
            //区分关联字段映射的维度、关联的维度
            String fieldNumber = "RelField".equals(headerInfo.getType()) ? headerInfo.getNumber() : null;
            // A referenced dimension, when set, takes precedence over the header's own number.
            String dimNumber = StringUtils.isNotEmpty(headerInfo.getRefDimension()) ? headerInfo.getRefDimension() : headerInfo.getNumber();
            //普通维？ 关联维？ 带附属属性维？
            if (!DimPropertyHelper.getDimPropPosMap(dimNumber, fieldNumber, headerInfos).isEmpty()) {
                //有附属属性维
                List<ICell> propCells = DimPropertyHelper.setMemberProperties(r, c, isRow, dimNumber, fieldNumber, updatedMembers, multiAreaSetting, getTemplateMemberService());
                //展示
                if (isRow) {
                    getRowSpreadContainer().updateCellValue2(propCells);
                } else {
                    getColSpreadContainer().updateCellValue2(propCells);
                }
            }
            // The flag lets callers batch several updates and cache the sheet manager once.
            if(cacheSheetManager){
                cacheSheetManager();
            }
            setDataChanged(true);
        }
        return updatedMembers;
    }

    public List<IDimMember> updateTemplateModel_fix(int r, int c, List<IDimensionMember> members, boolean isRow) {
        return updateTemplateModel_fix(r, c, members, isRow, true);
    }

    protected void setSpreadF7CellValue(int r, int c, List<Object> values, boolean isRow) {
        ISpreadContainer spreadContainer = isRow ? getRowSpreadContainer() : getColSpreadContainer();
        if (values != null && !values.isEmpty()) {
            List<OneCell> eCells = new ArrayList<>(16);
            IDataAreaSetting area = getMultiAreaSetting();
            // The area range is "start:end", and only the end cell bounds the writes, e.g. end row
            // 9 with r = 8 and three values writes two cells.
            String[] areaRange = area.getAreaRange().split(":");
            Point endPoint = ExcelUtils.pos2Point(areaRange[1]);
            for (Object value : values) {
                // && binds tighter than ||, so each test applies only to its own direction;
                // writing stops once the row (y) or column (x) passes the area end.
                if(isRow && r > endPoint.y || !isRow && c > endPoint.x) break;
                eCells.add(new OneCell(r, c, value));
                if (isRow) {
                    r++;
                } else {
                    c++;
                }
            }
            spreadContainer.updateCellValue2(Lists.newArrayList(eCells));
        } else {
            // Null or empty values blank only the start cell.
            spreadContainer.updateCellValue2(Lists.newArrayList(new OneCell(r, c, null)));
        }
    }

    /**
     * Opens the member F7 for a clicked header cell, or the field float setting for relation
     * fields; the selector is cached before the area check so the callback can find the cell.
     */
    public void spreadF7Click(LinkedHashMap<String, Object> params) {
        if (params == null) {
            return;
        }
        Integer row = (Integer) params.get("r");
        Integer col = (Integer) params.get("c");
        String source = (String) params.get("source");

        // A source matching neither spread key leaves both flags false; it is then handled like a
        // column and the callback id is "".
        boolean isRow = getRowSpreadKey().equals(source);
        boolean isCol = getColSpreadKey().equals(source);

        cacheSpreadF7Selector(row, col, source);
        IDataAreaSetting areaSetting = getMultiAreaSetting();
        if (areaSetting == null) {
            return;
        }
        RelationAreaInfo ri = areaSetting.getRelationAreaInfo();
        // In relation list mode, column header clicks are driven by the relation field map instead
        // of the header dimension.
        if (isCol && ri != null && areaSetting.isRelationListMode()) {
            //列序时，关联界面、条件维度
            IHeaderInfo hi = TemplateProcessHelper.getHeaderInfoOnRowCol(areaSetting, row, col, isRow);
            BizModelFieldBean fb = getRelaFieldMap().get(hi.getNumber());
            if (fb == null) {
                return;
            }
            if (fb.getRelationType() == RelationTypeEnum.DIMLIB || fb.getRelationType() == RelationTypeEnum.MODEL) {
                //打开F7
                DimensionBean dimension = fb.getDimensionBean();
                // The field number is cached, not the dimension number, since the relation-list F7
                // works per field.
                cacheSpreadF7SelectDimNumber(fb.getNumber());
                MemberF7Parameter f7Param = getTemplateMemberService().getMemberF7Parameter(dimension.getNumber());
                f7Param.setShowVar(TemplateProcessHelper.canSetVar(getModelId(), areaSetting, fb.getNumber()));
                f7Param.setEnableView(true);
                f7Param.setClearSelectWhenChangeView(false);//切换视图时保留已选
                //f7回显成员
                Long viewId = null;
                IScopeInfo scopeInfo = ri.getFieldScopes().get(fb.getNumber());
                // NAME is the display default unless the field already has a scope with a page
                // dimension entry.
                FloatMemberDisplayEnum displayEnum = FloatMemberDisplayEnum.NAME;
                if (scopeInfo != null) {
                    IPageDimensionEntry pe = ri.getPageDimensionEntry(fb.getNumber());
                    if (pe != null) {
                        String dimNumber = pe.getDimension().getNumber();
                        String viewNumber = pe.getViewNumber();
                        viewId = getTemplateMemberService().getViewId(dimNumber, viewNumber);
                        if (CollectionUtils.isNotEmpty(pe.getMembers())) {
                            f7Param.setSelectedMembers(SpreadMemberHelper.getF7SelectedData(getModelId(), dimNumber, viewNumber, pe.getMembers()));
                        }
                        displayEnum = scopeInfo.getRowColDimensionEntry().getMemberDisplay();
                    }
                }
                //附加关联树过滤条件
                SpreadMemberHelper.addRelationDimFilter(fb, f7Param);
                f7Param.setMultiSelect(true);
                f7Param.setShowCustomProperty(true);
                f7Param.setShowTextAndTimeProp(true);
                f7Param.setViewId(viewId);
                f7Param.setFloat(true);
                f7Param.getCustomParams().put("memberdisplay", displayEnum.getNumber());
                f7Param.getCustomParams().put("isRelationList", true);
                NewF7Utils.openF8Float(getView(), f7Param, new CloseCallBack(this, "spreadF7Click_rela"));
            } else {
                //关联字段
                showFormFieldFloatSetting(areaSetting, isRow, row, col);
            }
        } else {
            // p1 is the dimension number, p2 the field number, and p3 whichever of them is cached
            // for the callback.
            Tuple<String, String, String> dimFieldNums = TemplateProcessHelper.getDimFieldNumberOnRowCol(areaSetting, row, col, isRow);
            String dimNum = dimFieldNums.p1;
            String fieldNum = dimFieldNums.p2;
            String dimOrFieldNum = dimFieldNums.p3;//维度 or 字段
            if (StringUtils.isNotEmpty(dimNum)) {
                cacheSpreadF7SelectDimNumber(dimOrFieldNum);
                String cellF7 = isRow ? "rowCellF7" : isCol ? "colCellF7" : "";
                IHeaderObject ho = TemplateProcessHelper.getCellMember(areaSetting, isRow, row, col);
                MemberF7Parameter f7Param = spreadF7ClickForDimension(areaSetting, dimNum, fieldNum, ho);
                f7Param.getCustomParams().put("isrow", isRow);
                // The valid float start positions are passed to the F7 as a Base64 string.
                f7Param.getCustomParams().put("floatstartpos_list", SerializationUtils.serializeToBase64(TemplateProcessHelper.getValidFloatStartRowOrCols(areaSetting, isRow)));
                f7Param.getCustomParams().put("floatstartpos_value", TemplateProcessHelper.getFloatOffset(areaSetting, isRow, row, col) + "");
                if(ho != null && ho.getScopeInfo() != null && ho.getScopeInfo().getRowColDimensionEntry() != null){
                    f7Param.getCustomParams().put("memberdisplay", ho.getScopeInfo().getRowColDimensionEntry().getMemberDisplay().getNumber());
                }
                f7Param.getCustomParams().put("checkflowmsg", TemplateProcessHelper.checkCanSetFloat(isRow, areaSetting, getSheetManager().getAreaRanges()));
                //附加关联树过滤条件
                if (areaSetting.isRelation()) {
                    IHeaderInfo hi = TemplateProcessHelper.getHeaderInfoOnRowCol(areaSetting, row, col, isRow);
                    if (hi != null) {
                        SpreadMemberHelper.addRelationDimFilter(getRelaFieldMap().get(hi.getNumber()), f7Param);
                    }
                }
                NewF7Utils.openF8Float(getView(), f7Param, new CloseCallBack(this, cellF7));
            } else if (ri != null) {
                //关联字段
                showFormFieldFloatSetting(areaSetting, isRow, row, col);
            }
        }
    }
    // 获取浮动区域处理器
    private FloatAreaHandler getFloatAreaHandler(boolean isRow, boolean isDealRedPoint) {
        return getFloatAreaHandler(getMultiAreaSetting(), isRow, isDealRedPoint, true);
    }

    private FloatAreaHandler getFloatAreaHandler(IDataAreaSetting dsa, boolean isRow, boolean isDealRedPoint,
                                                 boolean isNeedDrawRC) {
        FloatAreaHandler floatAreaHandler =
                new FloatAreaHandler(getClientViewProxy(), getModelId(), dsa, isRow, isDealRedPoint,isNeedDrawRC);
        return floatAreaHandler;
    }

    /**
     * 对当前区域生成浮动区域并缓存
     *
     * @param isRow true为行首浮动设置，false为列首浮动设置
     * @param isDealRedPoint true为处理吸附、小红点，false为不处理
     */
    private void autoGenerateFloatArea(boolean isRow, boolean isDealRedPoint) {
        // Generates, draws dimension rows and columns, and caches in one call.
        autoGenerateFloatArea(getMultiAreaSetting(), isRow, isDealRedPoint, true, true, true);
    }

    /**
     * 读取所有区域设置的浮动范围，生成浮动区域，并绘制样式
     */
    private void autoGenerateFloatArea() {
        if (!getSheetManager().hasAreaRange())
            return;
        // 当前活动的区域，只能有一个
        String areaId = null;
        // Only while a data area is being edited is one area active; only that area gets its
        // dimension rows and columns drawn.
        if (isEditDataArea()) {
            areaId = getActiveDataArea();
        }
        // 先绘制所有区域的样式
        for (IDataAreaSetting m : sm.getAreaRanges()) {
            //仅活动区域绘制维度行列
            boolean isNeedDrawRC = StringUtils.equals(m.getAreaRange(), areaId);
            // Both directions are generated without red point handling or per-area caching; the
            // sheet manager is cached once after the loop.
            autoGenerateFloatArea(m, true, false, true, false, isNeedDrawRC);
            autoGenerateFloatArea(m, false, false, true, false, isNeedDrawRC);
        }
        cacheSheetManager();
    }

    /**
     * 自动生成浮动区域
     *
     * @param isRow true为行首浮动设置，false为列首浮动设置
     * @param isDealRedPoint true为处理吸附、小红点，false为不处理
     */
    private void autoGenerateFloatArea(IDataAreaSetting dsa, boolean isRow, boolean isDealRedPoint, boolean isGenerate, boolean isCache,
                                       boolean isNeedDrawRC){
        // Areas in relation list mode never get generated float areas.
        if(dsa == null || dsa.isRelationListMode()){
            return;
        }
        FloatAreaHandler floatAreaHandler = getFloatAreaHandler(dsa, isRow, isDealRedPoint, isNeedDrawRC);
        // The red point is handled before generation and the style is drawn after, so the style
        // reflects the new float areas.
        if(isDealRedPoint){
            floatAreaHandler.drawRedPoint(false);
        }
        if(isGenerate){
            floatAreaHandler.generateFloat();
        }
        floatAreaHandler.drawStyle();
        if(isCache){
            cacheSheetManager();
        }
    }

    /**
     * 重绘浮动区域样式，不重新生成浮动区域
     * @param isRow
     * @param isDealRedPoint
     */
    private void reDrawFloatArea(boolean isRow, boolean isDealRedPoint){
        // Redraws the style only, without regenerating float areas or caching.
        autoGenerateFloatArea(getMultiAreaSetting(), isRow, isDealRedPoint, false, false, true);
    }

    private IRowColDimensionEntry selectedMems2RowColDimensionEntry(List<EpbsSelectedMember> members) {
        IRowColDimensionEntry pageDimensionEntry = new DefaultRowColDimensionEntry();
        if (CollectionUtils.isNotEmpty(members)) {
            Long modelId = getModelId();
            // The dimension and view of the first member are used for the whole entry, so all
            // selected members are taken to share them; an empty list yields an entry with no
            // dimension.
            EpbsSelectedMember firstMem = members.get(0);
            DimensionBean dimBean = (DimensionBean) (Object) getModelCache().getDimensionById(firstMem.getDimId());
            pageDimensionEntry.setDimension(new DefaultDimension(dimBean.getId(), dimBean.getNameString(), dimBean.getNumber()));
            pageDimensionEntry.setViewId(firstMem.getViewId());
            pageDimensionEntry.setViewNumber(firstMem.getViewNumber());
            members.forEach(m -> pageDimensionEntry.addOneMember(SpreadMemberHelper.getIDimensionMember(modelId, dimBean.getNumber(), m)));
        }
        return pageDimensionEntry;
    }
}
