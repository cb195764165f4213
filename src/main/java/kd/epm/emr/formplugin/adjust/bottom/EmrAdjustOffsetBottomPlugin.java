/*
 * Collects values typed into an adjustment report sheet and hands them to the entry page as rows
 * to add. Each edit on a cell that has dimension members is stored per report tab in an
 * AdjustSpreadDataCacheManager built over the page cache, and cached cells are repainted light
 * blue whenever the report loads. On a "getEntry" message, or when the user accepts the prompt on
 * an org switch, the cached values become entry maps and go to "emr_adjustoffset_manentry" as
 * "returnEntry", after which every tab's cache is cleared. The selected template, org, report
 * scheme and scheme dimension members sit in the page cache and feed the report postman that opens
 * and loads each tab. When the adjust param comes from "emr_linkmappingconfig", locking, corner
 * marks and the linkage menu are skipped, and double-clicking a cell returns its member scopes to
 * that page instead.
 */
package kd.epm.emr.formplugin.adjust.bottom;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Tab;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.adjust.helper.AdjustLinkMappingHelper;
import kd.epm.emr.business.adjust.link.LinkMappingRowData;
import kd.epm.emr.business.adjust.link.LinkageConfiguration;
import kd.epm.emr.business.adjust.link.LinkageItem;
import kd.epm.emr.business.adjust.model.param.AdjustParam;
import kd.epm.emr.business.adjust.model.scope.DimensionVersionScope;
import kd.epm.emr.business.adjust.proxy.AdjustSpreadActionHandlerProxy;
import kd.epm.emr.business.bizstatus.model.EmrBizStatusContext;
import kd.epm.emr.business.bizstatus.model.StatusResult;
import kd.epm.emr.business.bizstatus.service.BizStatusService;
import kd.epm.emr.business.report.helper.ReportRecordHandler;
import kd.epm.emr.business.report.helper.ReportSchemeProvider;
import kd.epm.emr.business.report.multi.ReportTabModel;
import kd.epm.emr.business.report.postman.AbstractReportPostman;
import kd.epm.emr.business.report.postman.AdjustPostmanByMainEntity;
import kd.epm.emr.business.report.service.ReportLockService;
import kd.epm.emr.business.rules.articulationcheck.utils.ArticulationCheckHelper;
import kd.epm.emr.business.spread.SpreadClientInvoker;
import kd.epm.emr.business.template.ISheetManager;
import kd.epm.emr.business.template.helper.SequenceSettingHelper;
import kd.epm.emr.business.template.model.CellInfo;
import kd.epm.emr.business.template.model.EmrTemplateInfo;
import kd.epm.emr.business.template.model.ReportAreaDimInfo;
import kd.epm.emr.business.template.model.ReportContext;
import kd.epm.emr.common.adjust.enums.ApplyTypeEnum;
import kd.epm.emr.common.enums.PageSourceEnum;
import kd.epm.emr.common.model.cache.EmrModelCache;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.emr.common.report.model.ReportTabInfo;
import kd.epm.emr.common.spread.domain.view.event.EventConstant;
import kd.epm.emr.common.spread.domain.view.event.NotifyEvent;
import kd.epm.emr.common.spread.domain.view.js.SpreadProperties;
import kd.epm.emr.common.spread.sheet.Cell;
import kd.epm.emr.common.template.ReportRecordDimMember;
import kd.epm.emr.formplugin.adjust.lock.AdjustReportLockService;
import kd.epm.emr.formplugin.adjust.model.AdjustSpreadDataCacheManager;
import kd.epm.emr.formplugin.adjust.model.AdjustTabDataInfo;
import kd.epm.emr.formplugin.adjust.proxy.AdjustSpreadActionHandlerPluginProxy;
import kd.epm.emr.formplugin.adjust.proxy.IAdjustSheetModelSupplier;
import kd.epm.emr.formplugin.report.EmrReportProcessPlugin;
import kd.epm.epbs.business.ercal.utils.CalAlgorQueryUtils;
import kd.epm.epbs.common.enums.RangeEnum;
import kd.epm.epbs.common.enums.status.StatusEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.ExcelUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.NumberUtil;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.Point;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epbs.common.util.RangeModel;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.Tuple;
import kd.epm.epbs.formplugin.pageinteraction.CommandParam;

/**
 * Acts both as the bottom report pane of the adjustment page and as the sheet-model supplier for
 * the adjust spread handler proxy, which wraps this instance.
 */
public class EmrAdjustOffsetBottomPlugin extends EmrReportProcessPlugin implements IAdjustTreePage, IAdjustSheetModelSupplier {

    /**
     * Event name that customEvent compares case-insensitively; any other custom event name is
     * ignored here and not passed on to the base class.
     */
    public static final String CMDNAMEKEY = "closeTab";

    /**
     * Corner-mark labels indexed by the tagType given to setFloatLinkTag: index 0 is the empty
     * label used when a mark is hidden, and index 1 is used when a cell matches several linkage
     * types. A single parsed linkage type must therefore be 0 to 3 to index this array.
     */
    private static final String[] tag = {"", "A", "T", "S"};
    //多账簿补录数据缓存
    private AdjustSpreadDataCacheManager manager;

    /**
     * Created lazily by getAdjustSheetHandler; cell writes made through it are followed by
     * doAfterSpreadEventHandle, which calls invokeCommands on it.
     */
    private AdjustSpreadActionHandlerProxy adjustSpreadActionHandlerProxy;

    @Override
    public void registerListener(EventObject e) {
        // Tab clicks on "reporttab" come back to this plugin so that reportTabSelected can move
        // the template tree focus.
        super.registerListener(e);
        ((Tab) this.getControl("reporttab")).addItemClickListener(this);

        // Formula input is cancelled before it applies, and the cell's cached value is dropped, so
        // a cell holding a formula is never sent as an entry.
        registerBeforeEvent(EventConstant.ActionName.UPDATE_FORMULA, evt -> {
            evt.setCancel(true);
            Cell cell = (Cell) evt.getSource();
            // 如果带公式, 清空缓存
            putValueInCache(cell, null);
        });

        registerAfterEvent(EventConstant.ActionName.CELL_SELECT, evt -> {

        });
    }

    @Override
    protected void afterUpdateCellValue(NotifyEvent e) {
        // Runs after the base handling, so the value cached here is the one the cell finally holds
        // after the edit.
        super.afterUpdateCellValue(e);
        Cell cell = (Cell) e.getSource();
        // 缓存当前单元格
        putValueInCache(cell, cell.getValue());

    }

    @Override
    public void beforeUpdateCellValue(NotifyEvent e) {
        super.beforeUpdateCellValue(e);
        Cell cell = (Cell) e.getSource();
        // Clearing a cell (null or empty string) removes its cached entry before the update
        // applies, so a blanked cell drops out of the entries sent to the main page.
        if (cell.getNewValue() == null || "".equals(cell.getNewValue())) {
            putValueInCache(cell, null);
        }
    }

    @Override
    public void doAfterNotify(NotifyEvent event) {
        super.doAfterNotify(event);
        // Multi-cell value or formula updates are handled as a batch: the manager state is saved
        // to the page cache first, then every cached value of the current tab is written back and
        // colored, and the queued commands are flushed.
        if (EventConstant.ActionName.UPDATE_MULVALUE == event.getActionName() || EventConstant.ActionName.UPDATE_MULFORMULA == event.getActionName()) {
            // 多选单元格处理
            cacheSpreadDataCacheManager();  // 刷新完单元格值后需要刷新缓存数据
            updateCellValue2CoclorCache();
            doAfterSpreadEventHandle();
        }
    }

    /*
     * 更新单元格值并且为单元格着色,提示用户已经填过值了
     * */
    private void updateCellValue2CoclorCache() {
        //更新单元格数据
        AdjustTabDataInfo currentTabInfo = getSpreadDataCacheManager().getInfoByTabKey(getCurrentReportTabInfo().getTabKey());
        // Each cached key is a cell position string; pos2Point gives x as the column and y as the
        // row, so the calls below take (row, col) as (p.y, p.x). Each cell gets its value, a
        // "#ADD8E6" fill and alignment 2 on a 1x1 range.
        currentTabInfo.forEach((pos, value) -> {
            Point p = ExcelUtils.pos2Point(pos);
            getAdjustSheetHandler().setCellValue(p.y, p.x, value, true);
            getAdjustSheetHandler().setCellColorStyle(p.y, 1, p.x, 1, "#ADD8E6");
            getAdjustSheetHandler().setAlign(p.y, 1, p.x, 1, 2);
        });
        // Flushes the writes queued above. When doAfterNotify calls this method, the flush runs a
        // second time right after.
        doAfterSpreadEventHandle();
    }

    private void putValueInCache(Cell selectCell, Object value) {
        // Float cells are never cached, so values typed into float areas never become entries.
        if (selectCell.isFloatCell()) {
            return;
        }
        CellInfo cellInfo = getCellInfo(selectCell.getRow(), selectCell.getCol());
        // Only a cell whose CellInfo exists but has no dimension members is skipped. A null
        // CellInfo still goes on to be cached.
        if (cellInfo != null && MapUtils.isEmpty(cellInfo.getDimMemberMap())) {
            // 如果单元格没有维度成员, 不缓存值
            return;
        }
        // The manager stores the value under the current tab key and the cell's row and column. A
        // null return means nothing is held for that cell, so the sheet cell is blanked to match.
        BigDecimal cacheValue = getSpreadDataCacheManager().putValueInCache(getCurrentReportTabInfo().getTabKey(),
                selectCell.getRow(), selectCell.getCol(), value);
        if (cacheValue == null) {
            getAdjustSheetHandler().setCellValue(selectCell.getRow(), selectCell.getCol(), null);
        }
        //清除公式
        getAdjustSheetHandler().setFormula(selectCell.getRow(), selectCell.getCol(), null);
    }

    /**
     * Created lazily, once per plugin instance, on top of the page cache. The per-tab data lives
     * in the page cache, not in the field.
     */
    public AdjustSpreadDataCacheManager getSpreadDataCacheManager() {
        if (manager == null) {
            manager = new AdjustSpreadDataCacheManager(getPageCache());
        }
        return manager;
    }

    /**
     * @description: 清空所有页签的缓存数据, 并清除当前页签中已缓存的单元格值
     */
    protected void clearSpreadDataCacheManager() {
        // Every tab's cached data is cleared, but sheet cells are blanked only for the selected
        // tab, because only that tab's sheet can be written through the handler.
        getReportTabInfoManager().getTabs().forEach(tab -> {
            if (tab.isSelected()) {
                AdjustTabDataInfo tabDataInfo = getSpreadDataCacheManager().queryInfoByTabKey(tab.getTabKey());
                if (tabDataInfo != null) {
                    tabDataInfo.forEach((pos, val) -> {
                        Point point = ExcelUtils.pos2Point(pos);
                        getAdjustSheetHandler().setCellValue(point.y, point.x, null);
                    });
                }
            }
            getSpreadDataCacheManager().clearInfoByTabKey(tab.getTabKey());
        });
        // Saves the now-empty manager state to the page cache and flushes the queued cell writes.
        cacheSpreadDataCacheManager();
        doAfterSpreadEventHandle();
    }

    private void cacheSpreadDataCacheManager() {
        // updateCache runs before pushCache, so the manager's current state is what gets pushed.
        getSpreadDataCacheManager().updateCache();
        pushCache();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Order matters: the tab model is reset first, then the template tree is embedded in
        // "splitpanelap2", then the lower and right panels are hidden.
        initReportTabEnv();
        showAdjustTemplateTreeView();
        hideSplitContainer();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
    }

    @Override
    public void initReportTabEnv() {
        // Only resets the model to null here; tabs are opened later, from template tree clicks.
        resetModel2Null();

    }

    private void showAdjustTemplateTreeView() {
        // Embeds the "emr_adjusttree_bottom" tree page in the "splitpanelap2" container and passes
        // it the same adjustParam, model id and viewType that this page received. It exchanges
        // messages with this plugin, such as templateTreeNodeFocus.
        FormShowParameter fs = new FormShowParameter();
        fs.getOpenStyle().setShowType(ShowType.InContainer);
        fs.getOpenStyle().setTargetKey("splitpanelap2");
        fs.setFormId("emr_adjusttree_bottom");
        fs.setPageId(getPageIdAndCache(this.getPageCache(), "emr_adjusttree_bottom"));
        fs.setCustomParam("adjustParam", getFormCustomParam("adjustParam"));
        fs.setCustomParam("KEY_MODEL_ID", getModelId());
        fs.setCustomParam("viewType", getFormCustomParam("viewType"));
        this.getView().showForm(fs);
    }


    /**
     * The proxy wraps this plugin, so sheet reads and writes go through the sheet model this
     * plugin supplies.
     */
    public AdjustSpreadActionHandlerProxy getAdjustSheetHandler() {
        if (adjustSpreadActionHandlerProxy == null) {
            adjustSpreadActionHandlerProxy = new AdjustSpreadActionHandlerPluginProxy(this);
        }
        return adjustSpreadActionHandlerProxy;
    }

    public AdjustParam getAdjustParam() {
        // Deserializes the "adjustParam" custom param again on each call and throws KDBizException
        // when it is missing, so every caller needs that param to be present.
        String adjustParam = (String) this.getFormCustomParam("adjustParam");
        if (StringUtils.isEmpty(adjustParam)) {
            throw new KDBizException("adjustParam is empty");
        }
        return ObjectSerialUtil.deSerializedBytes(adjustParam);
    }

    public void dealMsg(CommandParam com) {
        // Only the "getEntry" operation is acted on; it turns the cached values into entries and
        // sends them to the main page.
        if ("getEntry".equals(com.getOperation())) {
            sendToMainPage();
        }
    }


    @Override
    public void reportTabSelected(TabSelectEvent evt) {
        super.reportTabSelected(evt);
        // After the base tab switch, the template tree is moved to the template of the tab now
        // selected, so the tree and the tabs stay in step.
        Long templateId = LongUtil.toLong(getReportTabInfoManager().getCurrSelectReportTabInfo().getTemplateId());
        templateTreeNodeFocus(templateId);

    }

    @Override
    public void templateTreeNodeFocus(Long templateId) {
        // templateId must be non-null because of the toString call below. It is stored as
        // "tmplActiveId", then a reflected command asks the tree page to focus the same node.
        IAdjustTreePage.super.templateTreeNodeFocus(templateId);
        this.setSelectTmpId(templateId.toString());
        CommandParam newCom = new CommandParam(getSender(), "emr_adjusttree_bottom",
                "templateTreeNodeFocus", new Object[]{templateId});
        newCom.setReFlect(true);
        sendMsg(getView(), newCom);

    }

    /**
     * @description: 清空spread的含公式的值
     */
    public void clearAllSpreadFormula() {
        // Only formula cells are touched. Their value is cleared only when it is a JSONObject, and
        // their formula is always removed, so formulas from the template are gone before cached
        // values are written back in loadReport.
        getEffectiveSheet().iteratorCells(cell -> {
            if (cell.hasFormula()) {
                Object value = getAdjustSheetHandler().getCellValue(cell.getRow(), cell.getCol(), Object.class);
                if (value instanceof JSONObject) {
                    getAdjustSheetHandler().setCellValue(cell.getRow(), cell.getCol(), null);
                }
                getAdjustSheetHandler().setFormula(cell.getRow(), cell.getCol(), null);
            }
        });
        doAfterSpreadEventHandle();
    }

    protected void doAfterSpreadEventHandle() {
        getAdjustSheetHandler().invokeCommands(false);
    }

    public boolean needUpdateListToMainPage() {
        // Checks all tabs, not only the selected one. queryInfoByTabKey can return null for a tab
        // with no data, which counts as nothing pending.
        return getReportTabInfoManager().getTabs().stream()
                .anyMatch(tab -> {
                    AdjustTabDataInfo tabInfo = getSpreadDataCacheManager().queryInfoByTabKey(tab.getTabKey());
                    return tabInfo != null && !tabInfo.isEmpty();
                });
    }

    @Override
    public void orgTreeNodeClick(TreeNodeEvent e) {
        IAdjustTreePage.super.orgTreeNodeClick(e);
        // With pending values, the clicked org id is held aside until the prompt is answered, and
        // the org the values belong to is kept too (the tree page sends its setSelectOrgId right
        // after this click), so entries are built for that org.
        // Pending values trigger a Yes/No prompt. On Yes the values are sent as entries. On No the
        // cache is cleared. Either way the report is then reloaded for the new org.
        if (needUpdateListToMainPage()) {
            this.getPageCache().put("valuesEntityActiveId", getSelectOrgId());
            this.getPageCache().put("pendingEntityActiveId", e.getNodeId().toString());
            // 如果有数据更新, 弹窗提醒
            getView().showConfirm(ResManager.loadKDString("已经在报表中填写了数据，是否要生成分录？",
                    "EmrAdjustOffsetBottomPlugin_1", "epm-emr-formplugin", new Object[0]), MessageBoxOptions.YesNo,
                    new ConfirmCallBackListener("addEntry_comfirm", this));
        } else {
            // With nothing pending, the new org is stored at once and the report is reloaded for
            // it without a prompt.
            this.setSelectOrgId(e.getNodeId().toString());
            changerReportMainEntity();
        }
    }


    private void changerReportMainEntity() {
        // 切换到新的填报分录, 需要刷新并加载报表
        String mainDimNum = ReportSchemeProvider.getMainDImNum(getReportSchemeId());
        // Picks the area dimension that matches the report scheme's main dimension. If there is
        // none, nothing below runs and the report is not reloaded.
        ReportAreaDimInfo areaDimInfo = getReportAreaDimInfos().values().stream().filter(d -> d.getDimNum().equals(mainDimNum)).findFirst().orElse(null);
        if (areaDimInfo != null) {
            EmrModelCache modelCache = EmrModelCacheHelper.get(getModelId());
            DimensionBean dimension = modelCache.getDimension(mainDimNum);
            // The member is loaded by the selected org id from the member tree entity of the main
            // dimension's type, so the page-cached org id must be a valid member id of that
            // dimension.
            DynamicObject memberDyo = BusinessDataServiceHelper.loadSingle(LongUtil.toLong(getSelectOrgId()), dimension.getDimType().getMemberTreemodel());
            rememberPageViewDimFilter(areaDimInfo, ReportRecordDimMember.loadDynamicObject(memberDyo));  // 记住Dim视图上的维度选择器
            // Only for a common page dimension whose value has changed is the session's report
            // record switched, so the reload reads the record for the new member.
            if (areaDimInfo.isCommonPage() && isReportPropertyChanged(mainDimNum)) {  // 如果是公共维度, 改换session中记录的维度成员ID
                // 需要改成新的report_id
                switchReportRecord(mainDimNum, memberDyo);
            }
            setDynaFilter2SpreadFilter(memberDyo, areaDimInfo);
            areaDimInfo.setDimMember(ReportRecordDimMember.loadDynamicObject(memberDyo));
            // The area info and the sheet manager are cached before loadReport, which reads them
            // back.
            cacheSingleAreaDimInfo(areaDimInfo);   // 更新areaDimInfo
            cacheSheetManager();
            loadReport();  // 刷新报表
        }
    }

    @Override
    public void templateTreeNodeClick(TreeNodeEvent e) {
        IAdjustTreePage.super.templateTreeNodeClick(e);
        // Only node ids that convert to a non-zero long open a tab; any other node of the tree is
        // ignored.
        long tempId = NumberUtil.toLong((String) e.getNodeId());
        if (tempId != 0L) {
            this.setSelectTmpId(e.getNodeId().toString());
            openReportTab();
        }
    }

    @Override
    public void doubleClickLockedCell(int row, int col) {
        CellInfo cellInfo = getCellInfo(row, col);
        // The double-clicked locked cell is expected to have a CellInfo with a context; both are
        // used without a null check.
        ReportContext context = cellInfo.getContext();

        // First branch: the cell's data area belongs to another, non-zero biz model. Only a multi,
        // non-ext biz model leads to a prompt or tip here; otherwise the double click does
        // nothing.
        if (context.getBizModelId() != 0L && !Objects.equals(context.getBizModelId(), getAdjustParam().getBizModelId())) {
            if (getModelCache().getBizModelById(context.getBizModelId()).isMultiAndNotExtModel()) {
                if (isFromLinkPage()) {
                    this.getView().showTipNotification(ResManager.loadKDString("该数据区域与当前数据模型不一致。",
                            "EmrAdjustOffsetBottomPlugin_2", "epm-emr-formplugin", new Object[0]));
                } else {
                    // 询问是否创建新的分录
                    this.getPageCache().put("openNewAddAdjustPage_bizModeId", context.getBizModelId() + "");
                    this.getView().showConfirm(ResManager.loadKDString("该数据区域与当前分录数据模型不一致，是否需要创建新的分录?",
                                    "EmrAdjustOffsetBottomPlugin_3", "epm-emr-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                            new ConfirmCallBackListener("doubleClickLockedCellTip", this));
                }
            }
        } else if (isFromLinkPage()) {
            // 来源于联动映射关系维护
            if (MapUtils.isNotEmpty(cellInfo.getDimMemberMap())) {
                // Builds one version scope per supported dimension of the cell. Dimensions whose
                // type is in NOSUPPORT_LINKDIM_INDEX are skipped (the return leaves only that
                // lambda call), as are members not found by number.
                AdjustParam adjustParam = getAdjustParam();
                BizModelBean bizModelBean = EpbsModelCacheHelper.get(adjustParam.getModelId()).getBizModelById(adjustParam.getBizModelId());
                LinkMappingRowData rowData = new LinkMappingRowData();
                rowData.setTemplateId(getTemplateId());
                cellInfo.getDimMemberMap().values().forEach(simpleDimMember -> {
                    DimensionBean dimensionBean = EpbsModelCacheHelper.get(adjustParam.getModelId()).getDimension(simpleDimMember.getDimNum());
                    if (AdjustLinkMappingHelper.NOSUPPORT_LINKDIM_INDEX.contains(dimensionBean.getDimType().getDimTypeEnum())) {
                        return;
                    }
                    MemberBean memberBean = CalAlgorQueryUtils.getMemberByNumberRandomOne(bizModelBean,
                            simpleDimMember.getDimNum(),
                            simpleDimMember.getNumber());
                    if (memberBean != null) {
                        DimensionVersionScope rowDataScope = new DimensionVersionScope(adjustParam.getModelId(), adjustParam.getBizModelId(), dimensionBean.getId());
                        // A leaf member is taken alone (ONLY); a non-leaf member covers all its
                        // detail members (ALL_DETAIL). Both are marked as applicable.
                        rowDataScope.addDimeMemRange(memberBean.getId(),
                                memberBean.isLeaf() ? RangeEnum.ONLY.getIndex() : RangeEnum.ALL_DETAIL.getIndex(),
                                ApplyTypeEnum.APPLICABLE);
                        rowData.addSelectRangeScope(rowDataScope);
                    }

                });
                // The row data goes back to the "emr_linkmappingconfig" page as
                // "returnDimMemData". A cell with no dimension members sends nothing.
                sendMsg(getView(), new CommandParam(getSender(), "emr_linkmappingconfig", "returnDimMemData", new Object[]{rowData}));
            }
        } else {
            if (context.getBizModelId() != 0L && getModelCache().getBizModelById(context.getBizModelId()).isMultiAndNotExtModel()) {
                // 多账簿的解锁
                ReportLockService lockService = this.getReportLockService(false, null, false);
                // Queries the biz status of just this one cell. If any returned status has code 0,
                // the cell is unlocked and its value cleared on a 1x1 range; otherwise the base
                // double-click handling runs.
                EmrBizStatusContext cx = lockService.createEmrBizStatusContext(new ArrayList<>(), new Cell(row, col), false);
                Map<String, Map<String, StatusResult>> statusMap = BizStatusService.queryBizStatus(cx);
                if (statusMap.values().stream().map(Map::values).flatMap(Collection::stream).anyMatch(r -> r.getStatusCode() == 0)) {
                    easyInvoker = getEasyInvoker(true);
                    easyInvoker.unlockCell(row, col, 1, 1);
                    easyInvoker.updataValue(row, col, null);
                    easyInvoker.startToInvoke();
                } else {
                    // 多账簿的双击操作, 可以交互
                    super.doubleClickLockedCell(row, col);
                }
            } else {
                // 常规的双击操作时解锁
                super.doubleClickLockedCell(row, col);
            }
        }
    }

    private void openReportTab() {
        // A tab opens only when a report scheme is set and the selected template id exists in
        // "emr_templateentity". The report record dimensions are cached from the postman before
        // the tab is added.
        if (getReportSchemeId() != 0L && QueryServiceHelper.exists("emr_templateentity", LongUtil.toLong(getSelectTmpId()))) {
            AbstractReportPostman postman = this.getReportPostman();
            this.cacheReportRecordDimensions(postman);
            super.appendReportTab(postman);
        }
    }

    private boolean isFromLinkPage() {
        // Every call deserializes the adjust param, so this check throws as well when
        // "adjustParam" is missing.
        return "emr_linkmappingconfig".equals(getAdjustParam().getSourceFormPage());
    }

    /**
     * Public wrapper so that callers outside the class hierarchy can trigger the protected
     * refresh.
     */
    public void refreshReport1() {
        refreshReport();
    }

    @Override
    protected void refreshReport() {
        // The link-mapping page gets a cut-down refresh: it returns early when page dimension
        // members are incomplete or there is no report context.
        if (isFromLinkPage()) {
            if (isNotCompletePageDimMember() || getReportContext() == null) {
                return;
            }
            easyInvoker = getEasyInvoker(true);
            long time1 = System.currentTimeMillis();
            // 标识序时簿单元格
            if (getSheetManager().hasFloatAreaRange()) {
                SequenceSettingHelper.markSeqAreaCells(getSheetManager(), false, easyInvoker);
                easyInvoker.startToInvoke();
            }
            // 清除浮动数据
            getRefreshService(false).clearMDAutoFloatVal(getSheetManager(), getPageCache());
            // Caches the tab manager after the float values are cleared, so the cached state does
            // not hold the old float data.
            this.cacherReportTabManager();
            // 错误信息提醒
            if (CollectionUtils.isNotEmpty(getReportContext().getMessages())) {
                for (String message : getReportContext().getMessages()) {
                    this.getView().showTipNotification(message);
                }
                // Messages are cleared once shown, so the same notice is not shown again on the
                // next refresh.
                getReportContext().getMessages().clear();
            }
            // 处理空行列
            getFloatService(true).clearNoDataRowOrColsForFloat();
            // A new invoker is taken here, so commands queued by the float clean-up are sent
            // before the sheet manager is cached.
            easyInvoker = getEasyInvoker(true);
            easyInvoker.startToInvoke();
            this.setModified(false);
            this.cacheSheetManager();
            // 再处理f7 单元格
            this.setFloatF7Cell();
            // Lock control and permission checks run as a future on the report's multi-thread
            // service, and the sheet manager is cached again once they finish.
            getReportMultiThreadService().addFuture(() -> {
                long time3 = System.currentTimeMillis();
                doLockControl(null, false);
                hasPerm(true, false, false);
                cacheSheetManager();
                logUseTime(time3, "refreshReport after lock");
                return true;
            });
        } else {
            super.refreshReport();
        }
    }

    @Override
    protected boolean isMutexLock(String tabKey) {
        // The link-mapping page always reports a mutex lock; other sources use the base check.
        if (isFromLinkPage()) {
            return true;
        } else {
            return super.isMutexLock(tabKey);
        }
    }

    /**
     * Public wrapper around the protected loadReport.
     */
    public void loadReport1() {
        loadReport();
    }

    @Override
    protected void loadReport() {
        super.loadReport();
        // 报表方案未指定成员的维度才显示
        getReportPostman().getReportRecordDimMap().keySet().forEach(dimNum -> {
            Map<String, Long> schemeRecord = getRptSchemeDimMember();
            ReportAreaDimInfo dimInfo = getReportAreaDimInfos().values().stream()
                    .filter(e -> e.getDimNum().equals(dimNum)).findFirst().orElse(null);
            if (dimInfo != null) {
                this.getView().setVisible(schemeRecord.getOrDefault(dimNum, 0L) == 0L, dimInfo.getSign());
            }
        });
        // Order matters: formulas are cleared first, then cached values are written back and
        // colored, then the linkage corner marks are updated, then the panels are hidden again.
        clearAllSpreadFormula();
        updateCellValue2CoclorCache();
        updateFloatCellCornerMark();
        hideSplitContainer();
    }

    private void hideSplitContainer() {
        // Hides the lower panel of "showsplitcontainerap" and the right panel of
        // "splitcontainerap".
        SplitContainer splitContainer = this.getControl("showsplitcontainerap");
        splitContainer.hidePanel(SplitDirection.down, true);

        SplitContainer splitContainer2 = this.getControl("splitcontainerap");
        splitContainer2.hidePanel(SplitDirection.right, true);

    }

    @Override
    public ReportLockService getReportLockService(boolean isOnlyNoPerm, RangeModel rangeModel, boolean isNeedClearVal) {
        // Reads the report id from the report context, so a report context must exist when this is
        // called.
        AdjustReportLockService lockService = new AdjustReportLockService(getModelId(), getTemplateId(), this.getReportContext().getReportId(),
                getReportSchemeId(), getSheetManager(), getEasyInvoker(true), getCurReportRecordDimMems());
        lockService.setBizDomainId(getTemplateModel().getTemplateBaseInfo().getBusinessDomain());
        lockService.setTemplateGroupId(getTemplateModel().getTemplateBaseInfo().getGroup());
        lockService.setSheetName(getTemplateModel().getTemplateBaseInfo().getNameString());
        lockService.setOnlyNoPerm(isOnlyNoPerm);
        // A null rangeModel leaves the lock service's own default range untouched.
        if (rangeModel != null) {
            lockService.setRangeModel(rangeModel);
        }
        lockService.setNeedClearVal(isNeedClearVal);
        // The adjustment's biz model id and the scheme's main dimension let the lock service tell
        // this entry's cells apart from those of other biz models.
        lockService.setAdjustBizModelId(getAdjustParam().getBizModelId());
        lockService.setMainEntity(ReportSchemeProvider.getMainDImNum(getReportSchemeId()));
        return lockService;
    }

    @Override
    public AbstractReportPostman getReportPostman() {
        // Memoized in ThreadCache under "getReportPostman", so every call in one thread-cache
        // scope returns the same postman. The org, template and scheme members are read at the
        // first call only.
        return ThreadCache.get("getReportPostman", () -> {
            Long entityId = LongUtil.toLong(getSelectOrgId());
            String mainDimNum = ReportSchemeProvider.getMainDImNum(getReportSchemeId());
            Pair<Long, Map<String, Long>> paramPair = getDimMemberForReportPostman();
            AbstractReportPostman postman = new AdjustPostmanByMainEntity(getModelId(), mainDimNum, entityId);
            // Each resolved record dimension becomes a single report-record dimension, and the
            // selected template is paired with the report id found (0 when none was found).
            paramPair.p2.forEach(postman::addSingleReportRecordDim);
            postman.addPair(NumberUtil.toLong(getSelectTmpId()), paramPair.p1);
            return postman;
        });

    }

    private Pair<Long, Map<String, Long>> getDimMemberForReportPostman() {
        long reportId = 0L;
        Long entityId = LongUtil.toLong(getSelectOrgId());
        Map<String, Long> dimMemberMap = new HashMap<>(16);
        // The report record dimensions come from the report scheme and set which members are
        // needed for a direct lookup of the report record.
        LinkedHashMap<String, String> recordDimMap = ReportSchemeProvider.getReportRecordDimMap(getReportSchemeId());

        Map<String, Long> rptSchemeDimMember = getRptSchemeDimMember();
        EmrModelCache modelCache = EmrModelCacheHelper.get(getModelId());
        //维度成员公共维度的默认值，用于构建报表方案的维度成员，帮助快速跳转报表记录
        Map<String, Long> adjustCommDim = getAdjustParam().getCommonDimMemMap().entrySet().stream().collect(
                Collectors.toMap(e -> modelCache.getDimensionById(e.getKey()).getNumber(), e -> LongUtil.toLong(e.getValue()), (v1, v2) -> v1));
        String mainDimNum = ReportSchemeProvider.getMainDImNum(getReportSchemeId());
        if (isFromLinkPage()) {
            recordDimMap.forEach((dimNum, member) -> {
            });
        } else {
            recordDimMap.keySet().forEach(dimNum -> {
                // The main dimension takes the selected org only when that id is non-zero. Other
                // dimensions take the scheme member first, then the adjust default, and are left
                // out when both give 0.
                if (dimNum.equals(mainDimNum)) {
                    if (entityId != 0L) {
                        dimMemberMap.put(dimNum, entityId);
                    }
                } else {
                    Long memberId = rptSchemeDimMember.getOrDefault(dimNum, adjustCommDim.getOrDefault(dimNum, 0L));
                    if (memberId != 0L) {
                        dimMemberMap.put(dimNum, memberId);
                    }
                }
            });
        }
        // The lookup runs only when every record dimension has a member and the scheme supplies
        // some members. Example: record dims {Entity, Currency}, main Entity, org 100, scheme
        // {Currency: 7} gives {Entity: 100, Currency: 7}, size 2 = 2, so the record is queried.
        // With org 0 the size is 1 and the report id stays 0.
        if (dimMemberMap.size() == recordDimMap.size() && !rptSchemeDimMember.isEmpty()) {
            // 补全了所有的成员信息,可以快速查询
            ReportContext context = new ReportContext(getModelId(), getAdjustParam().getBizModelId());
            context.setRptSchemeId(getReportSchemeId());
            context.setTemplateInfo(Tuple.create(null, LongUtil.toLong(getSelectTmpId()), 0L));
            context.setMainDimNum(ReportSchemeProvider.getMainDImNum(getReportSchemeId()));
            Map<String, ReportRecordDimMember> map = new HashMap<>(dimMemberMap.size());
            dimMemberMap.forEach((dimNum, memberId) -> {
                // Each member is read from the per-dimension member cache by id and turned into a
                // record member for the query.
                EpbsMemberCache epbsMemberCache = EpbsMemberCacheHelper.get(getModelId(), dimNum);
                MemberBean memberBean = epbsMemberCache.getMember(memberId);
                map.put(dimNum, ReportRecordDimMember.loadReportRecordDimMember(memberBean, getModelId()));
            });

            DynamicObject record = ReportRecordHandler.queryReportRecord(context, map, "id");
            if (record != null) {
                // When no record matches, the report id stays 0 and the postman is paired with 0.
                reportId = record.getLong("id");
            }
        }

        return Pair.onePair(reportId, dimMemberMap);
    }


    @Override
    protected void mutexControl() {
    }

    @Override
    public String getSender() {
        // The form id of this view is the sender on every command this page sends.
        return getView().getFormShowParameter().getFormId();
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        if (CMDNAMEKEY.equalsIgnoreCase(e.getEventName())) {
            // A close request on the last remaining tab is refused with a tip; otherwise the base
            // class closes the tab.
            if (getReportTabInfoManager().getTabCount() == 1) {
                this.getView().showTipNotification(ResManager.loadKDString("最后一个页签无法关闭。",
                        "EmrAdjustOffsetBottomPlugin_4", "epm-emr-formplugin", new Object[0]));
            } else {
                super.customEvent(e);
            }
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("addEntry_comfirm".equals(callBackId)) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                // The org that the cached values belong to is restored before sending, because
                // collectMDCellValue writes getSelectOrgId into every entry.
                this.setSelectOrgId(this.getPageCache().get("valuesEntityActiveId"));
                sendToMainPage();
            } else {
                // 清空缓存中的数据
                clearSpreadDataCacheManager();
            }
            // For either answer the pending org clicked in the tree becomes the selection, and the
            // report is reloaded for it.
            this.setSelectOrgId(this.getPageCache().get("pendingEntityActiveId"));
            changerReportMainEntity();
        } else if ("doubleClickLockedCellTip".equals(callBackId)) {
            // For the "doubleClickLockedCellTip" prompt, the biz model id kept by
            // doubleClickLockedCell is sent to the entry page as "openNewAddAdjustPage".
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                Long newBizModelId = LongUtil.toLong(this.getPageCache().get("openNewAddAdjustPage_bizModeId"));
                CommandParam newCom = new CommandParam(getSender(), "emr_adjustoffset_manentry",
                        "openNewAddAdjustPage", new Object[]{newBizModelId});
                sendMsg(getView(), newCom);
            }
        }
    }

    @Override
    public boolean isNeedCloseConfirm() {
        // Closing this page never asks for confirmation.
        return false;
    }

    @Override
    public void invokeSaveEvent() {
        // 不做保存操作
    }

    private void sendToMainPage() {
        // When entries were built they are sent as "returnEntry" and every tab's cache is then
        // cleared; when none were built a tip is shown and the cache is kept.
        List<Map<String, Object>> entryList = getUpdateListFromCache();
        if (!entryList.isEmpty()) {
            sendMsg(getView(), new CommandParam(getSender(), "emr_adjustoffset_manentry",
                    "returnEntry", new Object[]{entryList}));
            clearSpreadDataCacheManager();
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("没有填写有效的值。",
                    "EmrAdjustOffsetBottomPlugin_5", "epm-emr-formplugin", new Object[0]));
        }
    }

    protected List<Map<String, Object>> getUpdateListFromCache() {
        List<Map<String, Object>> updateEntryList = new ArrayList<>(16);
        // Walks all tabs, not only the selected one, so each open tab's pending values are sent.
        // Each tab uses its own cached sheet manager to resolve its cells.
        for (ReportTabInfo reportTabInfo : getReportTabInfoManager().getTabs()) {
            AdjustTabDataInfo adjustTabDataInfo = getSpreadDataCacheManager().queryInfoByTabKey(reportTabInfo.getTabKey());
            ReportTabModel reportTabModel = getCacheService().getReportTabModel(reportTabInfo);
            if (adjustTabDataInfo != null && !adjustTabDataInfo.isEmpty()) {
                collectMDCellValue(reportTabModel.getSheetManager(), adjustTabDataInfo, updateEntryList);
                // The tab model is cached again only for tabs that had values.
                reportTabModel.cache();
            }
        }
        return updateEntryList;
    }

    private void collectMDCellValue(ISheetManager sm, AdjustTabDataInfo adjustTabDataInfo, List<Map<String, Object>> updateEntryList) {
        // The entity dimension number comes from the adjust param's entity dimension id and is
        // used as the key of the org member in each entry.
        DimensionBean entityDimBean = EmrModelCacheHelper.get(getModelId()).getDimensionById(getAdjustParam().getEntityDimId());
        String entityDimNum = entityDimBean.getNumber();
        // Only the manager's update entry list is read here. Each position string is turned back
        // into row (y) and column (x) to rebuild a CellInfo against the current report context.
        adjustTabDataInfo.getUpdateEntryList().forEach((k, v) -> {
            Point point = ExcelUtils.pos2Point(k);
            CellInfo cellInfo = new CellInfo(point.y, point.x, sm, this.getReportContext(), true);
            // Cells without an area setting or without dimension members produce no entry.
            if (cellInfo.getAreaSetting() != null && MapUtils.isNotEmpty(cellInfo.getAllDimMemMap())) {
                Map<String, Object> entryData = new HashMap<>(16);
                // The cell's dimension members are copied first, so the entity key written after
                // them replaces any entity member the cell held. Example: {Account: A1, Entity:
                // E9} with value 100 and org 123 becomes {Account: A1, Entity: 123, summoney:
                // 100}.
                entryData.putAll(cellInfo.getAllDimMemMap());
                entryData.put("summoney", v);
                entryData.put(entityDimNum, LongUtil.toLong(getSelectOrgId()));  // 添加业务实体的维度
                updateEntryList.add(entryData);
            }
        });
    }

    @Override
    public void setSelectTmpId(String selectTmpId) {
        // "tmplActiveId" holds the selected template; the postman, openReportTab and the tree
        // focus read it back.
        this.getPageCache().put("tmplActiveId", selectTmpId);
    }

    @Override
    public String getSelectTmpId() {
        return this.getPageCache().get("tmplActiveId");
    }

    @Override
    public String getSelectOrgId() {
        // "entityActiveId" holds the selected org id; it is read by the postman, the main-entity
        // switch and the building of entries.
        return this.getPageCache().get("entityActiveId");
    }

    @Override
    public void setSelectOrgId(String selectOrgId) {
        this.getPageCache().put("entityActiveId", selectOrgId);
    }

    @Override
    public void setRptSchemeId(String rptSchemeId) {
        this.getPageCache().put("rptSchemeId", rptSchemeId);
    }

    @Override
    public Class getClazz(int index) {
        // The same template info class is returned for every index.
        return EmrTemplateInfo.class;
    }

    @Override
    public long getReportSchemeId() {
        return LongUtil.toLong(this.getPageCache().get("rptSchemeId"));
    }

    @Override
    public void setRptSchemeDimMember(HashMap<String, Long> dimMembers) {
        // The members are stored before the postman is built so that getRptSchemeDimMember returns
        // the new members. The report is reloaded only when a tab is open.
        getPageCache().put("reportSchemeDimMember", ObjectSerialUtil.toByteSerialized(dimMembers));
        if (getCurrentReportTabInfo() != null) {
            EmrModelCache modelCache = EmrModelCacheHelper.get(getModelId());
            AbstractReportPostman reportPostman = getReportPostman();
            cacheReportRecordDimensions(reportPostman);
            // Each record dimension of the postman that has an area dimension goes through the
            // same steps as a main-entity switch: remember the filter, maybe switch the report
            // record, set the spread filter, then cache the area info.
            reportPostman.getReportRecordDimMap().forEach((dimNum, memberId) -> {
                ReportAreaDimInfo areaDimInfo = getReportAreaDimInfos().values().stream()
                        .filter(d -> d.getDimNum().equals(dimNum)).findFirst().orElse(null);
                if (areaDimInfo != null) {
                    DimensionBean dimension = modelCache.getDimension(dimNum);
                    DynamicObject memberDyo = BusinessDataServiceHelper.loadSingle(memberId, dimension.getDimType().getMemberTreemodel());
                    rememberPageViewDimFilter(areaDimInfo, ReportRecordDimMember.loadDynamicObject(memberDyo));
                    if (areaDimInfo.isCommonPage() && isReportPropertyChanged(dimNum)) {  // 如果是公共维度, 改换session中记录的维度成员ID
                        // 需要改成新的report_id
                        switchReportRecord(dimNum, memberDyo);
                    }
                    setDynaFilter2SpreadFilter(memberDyo, areaDimInfo);
                    areaDimInfo.setDimMember(ReportRecordDimMember.loadDynamicObject(memberDyo));
                    cacheSingleAreaDimInfo(areaDimInfo);
                }
            });
            // The sheet manager is cached once after all dimensions are updated, then the report
            // is reloaded.
            cacheSheetManager();
            loadReport();  // 刷新报表
        }
    }

    @Override
    public Map<String, Long> getRptSchemeDimMember() {
        String mString = getPageCache().get("reportSchemeDimMember");
        // Falls back to the interface default when no members have been stored in the page cache.
        if (StringUtils.isNotEmpty(mString)) {
            return ObjectSerialUtil.deSerializedBytes(mString);
        }
        return IAdjustTreePage.super.getRptSchemeDimMember();
    }

    public void updateFloatCellCornerMark() {
        // Skipped on the link-mapping page and when it has already run in this thread-cache scope;
        // the marker is put only at the end, after a full run.
        if (isFromLinkPage() || ThreadCache.exists("updateFloatCellCornerMark")) {
            return;
        }
        List<IBizModelDim> toCheckDimList = AdjustLinkMappingHelper.findToCheckDimList(getAdjustParam().getModelId(), getAdjustParam().getBizModelId());
        if (CollectionUtils.isEmpty(toCheckDimList)) {
            return;
        }
        // The first dimension of the check list is the dynamic index used as the dictionary key.
        // remove(0) leaves only the remaining dimensions, which are checked per linkage item.
        IBizModelDim dynamicIndex = toCheckDimList.remove(0);
        if (dynamicIndex == null) {
            return;
        }
        MemberBean belongOrgMember = EpbsMemberCacheHelper.get(getAdjustParam().getModelId(), getAdjustParam().getEntityDimId()).getMember(getAdjustParam().getBelongOrgId());
        List<Long> tempIdList = ArticulationCheckHelper.getTemplateIds(getTemplateModel().getTemplateBaseInfo().getId());
        QFBuilder qfBuilder = new QFBuilder();
        // Candidate configs are enabled ones for the template ids returned by getTemplateIds for
        // the current template. Configs that do not apply to the adjust process are dropped next.
        qfBuilder.add("status", "in", StatusEnum.ENABLE.getCode());
        qfBuilder.add("linkmapping.template", "in", tempIdList);
        Map<Long, LinkageConfiguration> linkConfigMap = AdjustLinkMappingHelper.queryLinkMappingConfigByQFBuilder(getAdjustParam().getModelId(), getAdjustParam().getBizModelId(), qfBuilder);
        linkConfigMap.entrySet().removeIf(linkage -> !linkage.getValue().getBaseInfo().isApplyProcess(getAdjustParam().getProcessId()));
        HashMultimap<String, Long> attributeByOrgNum = AdjustLinkMappingHelper.initAttrLinkMapping(getAdjustParam().getModelId(), getAdjustParam().getBizModelId(),
                getAdjustParam().getSceneId(), getAdjustParam().getFyId(), getAdjustParam().getPeriodId(), getAdjustParam().getEntityDimId(), Collections.singleton(belongOrgMember.getNumber()), linkConfigMap.values());
        // Only configs that the attribute mapping of the belonging org's member number links to
        // are kept. If none remain, no corner marks are touched.
        linkConfigMap.keySet().retainAll(attributeByOrgNum.values());
        if (linkConfigMap.isEmpty()) {
            return;
        }
        Table<String, Long, List<LinkageItem>> srcDynaDictionary = AdjustLinkMappingHelper.buildDynamicDictionary(dynamicIndex, linkConfigMap.values(), false);
        Set<Long> configSet = new HashSet<>(16);
        Set<String> linkageTypeSet = new HashSet<>(16);
        // 为匹配联动配置的单元格设置角标
        getEffectiveSheet().iteratorCells(cell -> {
            // The two sets are reused for every cell, so they are emptied before each cell is
            // examined.
            configSet.clear();
            linkageTypeSet.clear();
            CellInfo cellInfo = getCellInfo(cell.getRow(), cell.getCol());
            // Cells outside a data area, cells without members, and cells of another biz model are
            // skipped, so their existing marks stay as they are.
            if (cellInfo.getAreaSetting() == null || MapUtils.isEmpty(cellInfo.getAllDimMemMap()) || cellInfo.getContext().getBizModelId() != getAdjustParam().getBizModelId()) {
                return;
            }

            // The row of the dictionary is looked up by the cell's member for the dynamic index
            // dimension, giving the linkage items of each config.
            Map<Long, List<LinkageItem>> linkPages = srcDynaDictionary.row(cellInfo.getAllDimMemMap().get(dynamicIndex.getNumber()));
            linkPages.forEach((linkId, linkageItems) -> {
                for (LinkageItem item : linkageItems) {
                    if (!tempIdList.contains(item.getTemplateId())) {
                        continue;
                    }
                    // An item counts only when its template is in the template list and all
                    // remaining check dimensions match the cell's members.
                    if (!AdjustLinkMappingHelper.checkIsMatch(null, item, toCheckDimList, dim -> (String) cellInfo.getAllDimMemMap().get(dim.getNumber()))) {
                        continue;
                    }
                    linkageTypeSet.add(item.getLinkageType().getType());
                    configSet.add(linkId);
                }
            });
            if (CollectionUtils.isEmpty(configSet)) {
                // With no match, the stored ids are removed and the mark is hidden with the empty
                // label.
                cell.getUserObject().remove("linkIds");
                setFloatLinkTag(cell, 0, false);
            } else {
                cell.getUserObject().put("linkIds", toByteSerialized(configSet));
                // The ids are stored on the cell for queryLinkageEntry. One linkage type is shown
                // by its own label; several types share index 1. Example: {"2"} gives tag[2] "T",
                // and {"2","3"} gives tag[1] "A".
                setFloatLinkTag(cell, linkageTypeSet.size() == 1 ? Integer.parseInt(linkageTypeSet.iterator().next()) : 1, true);
            }
        });
        doAfterSpreadEventHandle();
        ThreadCache.put("updateFloatCellCornerMark", "");
    }

    public void queryLinkageEntry() {
        // Reads the ids stored by updateFloatCellCornerMark on the cell at the selection start. A
        // missing or empty id set shows the same tip.
        Cell selectedCell = getEffectiveSheet().getCell(getSelectorStartRow(), getSelectorStartCol());
        if (selectedCell.getUserObject("linkIds") != null) {
            Collection<Long> linkIds = (Collection<Long>) deSerializedBytes(selectedCell.getUserObject("linkIds").toString());
            if (!CollectionUtils.isEmpty(linkIds)) {
                // Opens a modal single-select list of "emr_linkmappingentity", 960x580, filtered
                // to the stored ids and ordered by number.
                ListShowParameter formShowParameter = new ListShowParameter();
                formShowParameter.setCaption(ResManager.loadKDString("查看联动信息", "EmrAdjustOffsetBottomPlugin_7", "epm-emr-formplugin",
                        new Object[0]));
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                formShowParameter.setParentPageId(this.getView().getPageId());
                formShowParameter.setFormId("bos_listf7");
                StyleCss css = new StyleCss();
                css.setWidth("960px");
                css.setHeight("580px");
                formShowParameter.getOpenStyle().setInlineStyleCss(css);
                formShowParameter.setStatus(OperationStatus.EDIT);
                formShowParameter.setMultiSelect(false);
                formShowParameter.setMustInput(false);
                formShowParameter.setBillFormId("emr_linkmappingentity");
                formShowParameter.setCustomParam("modelId", getAdjustParam().getModelId());
                formShowParameter.setCustomParam("bizModelId", getAdjustParam().getBizModelId());
                formShowParameter.getListFilterParameter().setFilter(new QFilter("id", "in", linkIds));
                formShowParameter.getListFilterParameter().setOrderBy("number");
                this.getView().showForm(formShowParameter);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("此单元格无主附联动信息。", "EmrAdjustOffsetBottomPlugin_6", "epm-emr-formplugin",
                        new Object[0]));
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("此单元格无主附联动信息。", "EmrAdjustOffsetBottomPlugin_6", "epm-emr-formplugin",
                    new Object[0]));
        }
    }

    public void setFloatLinkTag(Cell cell, int tagType, boolean visible) {
        // Marks a 1x1 range at the cell with the label for tagType, in white on "#5582f3".
        getAdjustSheetHandler().setCornerMark(cell.getRow(), cell.getCol(), 1, 1, visible, tag[tagType], "#5582f3", "white", new int[]{0});
    }


    /**
     * Public wrapper around the protected style setup.
     */
    public void setSpreadCommonStyle1() {
        setSpreadCommonStyle();
    }

    @Override
    protected void setSpreadCommonStyle() {
        easyInvoker = getEasyInvoker(true);
        // The "queryLinkageEntry" context menu item is added only outside the link-mapping page,
        // the same mode in which corner marks are computed.
        if (!isFromLinkPage()) {
            easyInvoker.addContextMenuItem("queryLinkageEntry",
                    ResManager.loadKDString("查看联动信息", "EmrAdjustOffsetBottomPlugin_7", "epm-emr-formplugin",
                            new Object[0]), new String[]{"viewport"});
        }
        easyInvoker.startToInvoke();
        // These are set after the menu commands are invoked: clipboard option 1 and Excel cell
        // formats for pasting.
        easyInvoker.setWorksheetOptions(SpreadProperties.SetWorkSheetOptions.CLIPBOARDOPTIONS.k(), 1);
        SpreadClientInvoker.invokeSetSingleSpreadParams(getClientViewProxy(), getSpreadKey(), "useExcelCellsFormat", true);
    }


    @Override
    public void registerSpreadShortcutKey() {
        // F8 is bound to "clearLinkCache" and F9 to "showCellInfo" on this spread.
        SpreadClientInvoker.invokeRegistShortcutKey(getClientViewProxy(), getSpreadKey(), "clearLinkCache", "F8", true, true, true);
        SpreadClientInvoker.invokeRegistShortcutKey(getClientViewProxy(), getSpreadKey(), "showCellInfo", "F9", true, true, true);

    }



    public void clearLinkCache() {
        // Clears the cached link-mapping configs, so the next corner-mark pass queries them again,
        // and then confirms with a notice.
        AdjustLinkMappingHelper.clearLinkMappingConfigCache(null);
        this.getView().showSuccessNotification(ResManager.loadKDString("缓存清除成功。", "EmrAdjustOffsetBottomPlugin_8", "epm-emr-formplugin",
                new Object[0]));
    }


    public void afterDealMsg(CommandParam com) {

    }


    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
    }


    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
    }

    @Override
    public PageSourceEnum getPageSource() {
        // Identifies this page as the adjustment offset bottom source for shared report code.
        return PageSourceEnum.ADJUSTOFFSETBOTTOM;
    }
}
