package kd.epm.emr.formplugin.report;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.AttachmentMarkListener;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.epm.emr.business.report.helper.CondFilterHelper;
import kd.epm.emr.business.report.helper.DCLogicHelper;
import kd.epm.emr.business.report.helper.SpreadMemberHelper;
import kd.epm.emr.business.report.helper.TranNumberHelper;
import kd.epm.emr.business.report.postman.AppendReportTab;
import kd.epm.emr.business.report.service.PagingService;
import kd.epm.emr.business.report.service.ReportEnumCellService;
import kd.epm.emr.business.report.service.ReportLockService;
import kd.epm.emr.business.spread.SpreadClientInvoker;
import kd.epm.emr.business.spread.SpreadEasyInvoker;
import kd.epm.emr.business.template.arearangedim.IRowColDimensionEntry;
import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.business.template.areasetting.IFloatInfo;
import kd.epm.emr.business.template.areasetting.IScopeInfo;
import kd.epm.emr.business.template.model.FloatCellInfo;
import kd.epm.emr.business.template.model.ReportAreaDimInfo;
import kd.epm.emr.business.template.model.ReportContext;
import kd.epm.emr.business.template.model.TemplateInfo;
import kd.epm.emr.business.template.pagedim.IPageDimensionEntry;
import kd.epm.emr.common.report.constant.IReportConstant;
import kd.epm.emr.common.report.param.ReportParmProvider;
import kd.epm.emr.common.spread.control.HideShowSpreadRowCols;
import kd.epm.emr.common.spread.model.IDimMember;
import kd.epm.emr.common.template.ReportRecordDimMember;
import kd.epm.emr.formplugin.spread.ISheetModelSupplier;
import kd.epm.emr.formplugin.spread.SpreadBasePlugin;
import kd.epm.epbs.business.member.f7.NewF7Utils;
import kd.epm.epbs.business.model.f7.MemberF7Parameter;
import kd.epm.epbs.business.spi.IConsumerService;
import kd.epm.epbs.business.spi.IPluginProviderService;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.relation.RelationModelBeanProvider;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.RangeModel;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.EpbsBaseFunction;
import kd.epm.epbs.formplugin.ISupportPageCacheProxy;
import kd.epm.epbs.formplugin.IUserMemoryPlugin;
import kd.epm.epbs.formplugin.model.memberf7.bean.MultiF7Result;
import kd.epm.epbs.formplugin.pageinteraction.DynamicPage;
import kd.epm.epbs.formplugin.pageinteraction.MainPage;

/**
 * Base plugin for report processing forms. It handles locking, enum styles, float members,
 * condition filters and page-dimension switching for templates of type T.
 */
public abstract class AbstractReportProcessPlugin<T extends TemplateInfo> extends SpreadBasePlugin implements BeforeF7SelectListener, MainPage,
        ISheetModelSupplier, DynamicPage, EpbsBaseFunction, ISupportPageCacheProxy, IReportConstant, AppendReportTab, UploadListener, AttachmentMarkListener,
        HyperLinkClickListener, CellClickListener, IPluginProviderService, IConsumerService, IUserMemoryPlugin, HideShowSpreadRowCols {


    protected ReportContext ctx;

    protected SpreadEasyInvoker easyInvoker;

    //加载枚举风格
    private void loadEnumStyleCellForReport(RangeModel rangeModel, boolean isMark, boolean isFromFloat) {
        //报表查询不让放开权限
        if (isFromQuery()) {
            // Reports opened from report query get no enum styles or marking.
            return;
        }

        ReportEnumCellService.loadEnumStyleCellForReport(getEasyInvoker(true), getSheetManager(), getReportContext(), rangeModel, isMark, isFromFloat);
        // Only the marking pass reports cleared values. Removing the thread-cache flag stops a
        // later pass in the same thread from showing the notice again.
        if (isMark && ThreadCache.exists("mdtft")) {
            ThreadCache.remove("mdtft");
            getView().showTipNotification(ResManager.loadKDString("已自动清除数据类型不符的数据，请检查。", "AbstractReportProcessPlugin_2", "epm-emr-formplugin", new Object[0]));
        }

    }

    //锁定解锁
    protected void doLockControl(RangeModel rangeModel, boolean isNeedClearVal) {
        boolean isLockAll = this.isMutexLock(null);
        // The whole sheet is locked for a sheet-lock parameter, a non-yuan amount unit, a mutex
        // lock or query mode. In those cases the lock service also runs with onlyNoPerm set.
        boolean lockSheet = ReportParmProvider.isLockSheet(getSheetManager().getSheet()) || !this.getUnitConversionService(this.getEasyInvoker(false))
                .isYuan(getPageCache(), false);
        ReportLockService reportLockService = getReportLockService(lockSheet || isLockAll || isFromQuery(), rangeModel, isNeedClearVal);
        reportLockService.doLockControl();
        if (isLockAll || lockSheet || isFromQuery()) {
            // 互斥控制，把sheet都禁用解锁
            this.lockSheet(true);
        }
    }

    @Override
    public void doubleClickLockedCell(int row, int col) {
        String lockMessage;
        // Message precedence: mutex lock first, then the per-cell message from the lock service.
        // If the service gives no message, the sheet-lock parameter wins and the cell is unlocked
        // silently. After that come query mode, a non-yuan unit, and finally the generic lock
        // text.
        if (this.isMutexLock(null)) {
            lockMessage = ResManager.loadKDString("报表互斥锁定，不可编辑，请先解锁或退出重新打开报表。", "AbstractReportProcessPlugin_6",
                    "epm-emr-formplugin", new Object[0]);
        } else {
            ReportLockService reportLockService = this.getReportLockService(false, null, false);
            lockMessage = reportLockService.getLockMessage(getEffectiveSheet().getCell(row, col), false);
            if (StringUtils.isEmpty(lockMessage)) {
                if (ReportParmProvider.isLockSheet(getEffectiveSheet())) {
                    this.easyInvoker = this.getEasyInvoker(true);
                    this.easyInvoker.unlockCell(row, col, 1, 1);
                    this.easyInvoker.startToInvoke();
                    return;
                } else if (isFromQuery()) {
                    lockMessage = ResManager.loadKDString("报告查询打开的报表，不可编辑。", "AbstractReportProcessPlugin_33",
                            "epm-emr-formplugin", new Object[0]);
                } else if (!this.getUnitConversionService(this.getEasyInvoker(false)).isYuan(getPageCache(), false)) {
                    lockMessage = ResManager.loadKDString("当前报表的金额单位不是元表，不可编辑。",
                            "AbstractReportProcessPlugin_34", "epm-emr-formplugin", new Object[0]);
                } else {
                    lockMessage = ResManager.loadKDString("表格处于锁定状态，不可编辑，请先解锁或退出重新打开报表。", "AbstractReportProcessPlugin_18",
                            "epm-emr-formplugin", new Object[0]);
                }
            }
        }
        this.getView().showTipNotification(lockMessage);
    }

    public ReportLockService getReportLockService(boolean isOnlyNoPerm, RangeModel rangeModel, boolean isNeedClearVal) {
        ReportLockService reportLockService = new ReportLockService(getReportContext(), getSheetManager(),
                getEasyInvoker(true));
        reportLockService.setBizDomainId(getTemplateModel().getTemplateBaseInfo().getBusinessDomain());
        reportLockService.setTemplateGroupId(getTemplateModel().getTemplateBaseInfo().getGroup());
        reportLockService.setOnlyNoPerm(isOnlyNoPerm);
        // A null range leaves the service's range unset. A new service is built on every call.
        if (rangeModel != null) {
            reportLockService.setRangeModel(rangeModel);
        }
        reportLockService.setNeedClearVal(isNeedClearVal);
        return reportLockService;
    }

    public void fillFloatMembers(List<IDimMember> members, FloatCellInfo floatCellInfo, boolean isOther) {
        TranNumberHelper.updateReportContext(getSheetManager(), floatCellInfo.getIDataAreaSetting(), getReportContext());
        RangeModel rangeModel = getFloatService(false).fillFloatMembers(members, floatCellInfo, isMultiUpdateVal());
        // When isOther is false, the float service's pending calls are not sent here and the range
        // is not locked.
        if (isOther) {
            getFloatService(false).startToInvoke();
            lockRangModel(rangeModel);
        }
    }

    public void lockRangModel(RangeModel rangeModel) {
        if (rangeModel != null) {
            // 加载枚举样式-加载锁定-加载标注-缓存
            loadEnumStyleCellForReport(rangeModel, false, true);
            doLockControl(rangeModel, true);
            loadEnumStyleCellForReport(rangeModel, true, true);
            cacheSheetManager();
            setModified(true);
        }
    }

    /**
     * Defaults to false.
     */
    public boolean isNotCompletePageDimMember() {
        return false;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if ("dataarea".equals(name)) {
            loadDataAreaComboItems(getSheetManager().getAreaRanges(), (String) e.getChangeSet()[0].getNewValue(), false);
            // 设计器联动刷新
            refreshAreaDesign((String) e.getChangeSet()[0].getNewValue());

            // 重新加载选中数据区
            RangeModel rangeModel = new RangeModel((String) e.getChangeSet()[0].getNewValue());
            // packRangeFeature takes row first: y_start is the row and x_start the column.
            SpreadClientInvoker.invokeSetSelectionsMethod(this.getClientViewProxy(),
                    getSpreadKey(),
                    SpreadEasyInvoker.packRangeFeature(rangeModel.getY_start(),
                            rangeModel.getX_start(),
                            rangeModel.getRowSize(),
                            rangeModel.getColSize()));

        } else if ("bizmodel".equals(name)) {

            // do nothing

        } else if (!"condfield".equals(name) && !"condvaluedisp".equals(name)) {

            // 当页面维度成员切换逻辑
            doDimMemberChangeLogic(e);

        } else {

            filterCondPropertyChanged(e);
            cacheFilterCondSetting();

        }
    }

    protected void filterCondPropertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();
        int row = e.getChangeSet()[0].getRowIndex();
        switch (name) {
            case "condfield": {
                // Condition fields starting with "dim" are dimensions. Their operator is forced to
                // memrange and disabled, while other fields get "in" and stay editable. The writes
                // are wrapped in beginInit/endInit so they raise no further change events, and
                // updateView pushes the row to the client.
                boolean isDim = newValue != null && newValue.toString().startsWith("dim");
                getView().setEnable(!isDim, row, "cond");
                getModel().beginInit();
                getModel().setValue("cond", isDim ? "memrange" : "in", row);
                getModel().setValue("condvaluedisp", null, row);
                getModel().setValue("condvalue", null, row);
                getModel().endInit();
                getView().updateView("entryentity_filtercond", row);
            }
            break;
            case "condvaluedisp":
                // Clearing the display text, either null or empty string, also clears the stored
                // condvalue.
                if (newValue == null || (newValue instanceof String && StringUtils.isEmpty((String) newValue))) {
                    getModel().setValue("condvalue", null, row);
                }
                break;
            default:
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operateKey = evt.getOperateKey();
        // Adding or deleting condition rows changes the entry, so the filter settings are cached
        // again.
        if ("addcond".equals(operateKey) || "delcond".equals(operateKey)) {
            cacheFilterCondSetting();
        }
    }

    public void cellClick(CellClickEvent cellClickEvent) {
        cellClickEvent.getFieldKey();
        int row = cellClickEvent.getRow();
        // Stored as a string in the page cache; clickCondValueDisp parses it back.
        getPageCache().put("currentIndexRow", row + "");
    }

    protected void clickCondValueDisp() {
        // Requires an earlier cellClick to have cached the row. With nothing cached, parseInt
        // throws.
        int rowIndex = Integer.parseInt(getPageCache().get("currentIndexRow"));
        String condfield = (String) getModel().getValue("condfield", rowIndex);
        String condvalue = (String) getModel().getValue("condvalue", rowIndex);

        IDataAreaSetting areaSetting = getActiveDataAreaSetting();
        if (areaSetting != null && condfield != null) {
            String dimNum = CondFilterHelper.getDimNumberFromCondField(condfield); // 列名称对应的维编码

            MemberF7Parameter f7Param = null;
            // Only columns that resolve to a dimension number get an F7. Multi-select is on, and
            // earlier selections are kept when the view changes.
            if (StringUtils.isNotEmpty(dimNum)) {
                f7Param = getTemplateMemberService().getMemberF7Parameter(dimNum);
                f7Param.setEnableView(true);
                f7Param.setMultiSelect(true);
                f7Param.setShowCustomProperty(true);
                f7Param.setShowTextAndTimeProp(true);
                f7Param.setClearSelectWhenChangeView(false); // 切换方案时不清空原先已选成员
            }

            List<QFilter> qFilters = new ArrayList<>(16);
            List<Long> viewIds = new ArrayList<>(16);
            BizModelFieldBean fb = null;

            // # 关联取数  添加对应的链接关联
            if (areaSetting.isRelation()) {
                String fieldNum = CondFilterHelper.getFieldNumberFromCondField(condfield);
                String relationModel = areaSetting.getRelationAreaInfo().getRelationModel();
                BizModelBean bizModelBean = EpbsModelCacheHelper.get(getModelId()).getBizModelByNum(relationModel);
                IPageDimensionEntry pe = areaSetting.getRelationAreaInfo().getPageDimensionEntry(fieldNum); // 维度字段映射关系

                fb = RelationModelBeanProvider.getRelationFieldBean(bizModelBean, fieldNum);
                if (fb != null && IDUtils.isNotNull(fb.getDimensionId())) {
                    if (pe != null && CollectionUtils.isNotEmpty(pe.getMembers())) {
                        qFilters.add(addMemberRangeFilter(pe));
                        viewIds = SpreadMemberHelper.getViewIdsFromMemberScope(getModelId(), dimNum, pe.getMembers());
                    }
                    addRelationDimFilter(relationModel, fieldNum, qFilters, viewIds);
                }
            }

            // # 常规取数  设置类目范围
            if (dimNum != null && !areaSetting.isRelationListMode()) {
                QFilter floatRangeFilter = null;
                Set<Long> floatRangeViewIds = new HashSet<>();
                for (IFloatInfo floatInfo : areaSetting.getRowColFloatInfos()) {
                    for (IScopeInfo scopeInfo : floatInfo.getPartition().getRowColScopeInfos()) {
                        IRowColDimensionEntry entry = scopeInfo.getRowColDimensionEntry();
                        if (entry == null || !scopeInfo.isFloat() || !dimNum.equals(entry.getDimension().getNumber())) {
                            continue;
                        }
                        try {
                            if (floatRangeFilter == null) {
                                floatRangeFilter = addMemberRangeFilter(entry);
                            } else {
                                floatRangeFilter.or(addMemberRangeFilter(entry));
                            }
                        } catch (KDBizException e) {
                            log.info("clickCondValueDisp" + e.getMessage());
                        }
                        floatRangeViewIds.addAll(SpreadMemberHelper.getViewIdsFromMemberScope(getModelId(), dimNum, entry.getMembers()));
                    }
                }
                if (floatRangeFilter != null) {
                    qFilters.add(floatRangeFilter);
                }
                viewIds.addAll(floatRangeViewIds);
            }

            // Dimension columns open the member F7 with condvalue read back as a Base64-serialized
            // MultiF7Result. Plain relation fields open emr_multivalueset with the raw text. Both
            // return through the "condvaluedisp" callback, and when neither applies nothing opens.
            if (f7Param != null) {
                // # 成员视图过滤条件配置
                SpreadMemberHelper.addViewQFilterForF7Param(f7Param, qFilters, viewIds, true);

                // # 设置F7回显数据
                if (StringUtils.isNotEmpty(condvalue)) {
                    f7Param.setSelectedMembers(SpreadMemberHelper.getF7SelectedData(
                            (MultiF7Result) SerializationUtils.deSerializeFromBase64(condvalue)));
                }
                NewF7Utils.openF8(getView(), f7Param, new CloseCallBack(this, "condvaluedisp"));
            } else if (fb != null) {

                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("emr_multivalueset");
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                formShowParameter.setCaption(fb.getNameString());
                formShowParameter.setCustomParam("txtvalue", condvalue);
                formShowParameter.setCloseCallBack(new CloseCallBack(this, "condvaluedisp"));
                getView().showForm(formShowParameter);

            }

        }

    }

    /**
     * A double click only records the row, the same as a single click.
     */
    public void cellDoubleClick(CellClickEvent cellClickEvent) {
        cellClick(cellClickEvent);
    }

    /**
     * 当切换了页面维度成员, 需要处理的业务逻辑
     */
    protected void doDimMemberChangeLogic(PropertyChangedArgs e) {

        String sign           = e.getProperty().getName();
        ReportAreaDimInfo areaDimInfo = getReportAreaDimInfo(sign);

        if (areaDimInfo == null) { // 未找到对应的区域维度信息
            return;
        }

        // A field number takes precedence over the dimension number. Without either, the change is
        // ignored.
        String dimOrFieldNum = areaDimInfo.getFieldNum() != null ? areaDimInfo.getFieldNum() : areaDimInfo.getDimNum();
        if (dimOrFieldNum == null) {
            return;
        }

        DynamicObject memberDyo = (DynamicObject) e.getChangeSet()[0].getNewValue(); // 当前成员

        // 目前不能设置为空
        if (memberDyo == null) {
            memberDyo = (DynamicObject) e.getChangeSet()[0].getOldValue();
            if (memberDyo != null) {
                getModel().beginInit();
                getModel().setDataChanged(false);
                this.setValue(e.getProperty().getName(), memberDyo.get("id"));
                getModel().endInit();
                this.getView().updateView(e.getProperty().getName());
            }
            return;
        }

        // 记忆当前视图下最后选择的维度成员
        rememberPageViewDimFilter(areaDimInfo, ReportRecordDimMember.loadDynamicObject(memberDyo));

        // 处理报表记录维度变化
        if (doReportRecordDimChangeLogic(memberDyo, areaDimInfo)) {
            return;
        }

        // 其他自定义维度变化的
        doPageDimChangeLogic(memberDyo, areaDimInfo);

    }


    /**
     * 当切换页面维度成员, 需要处理的业务逻辑. 没有重新执行时, 才调用此方法.
     */
    protected void doPageDimChangeLogic(DynamicObject memberDyo, ReportAreaDimInfo areaDimInfo) {

        String dimOrFieldNum = areaDimInfo.getFieldNum() != null ? areaDimInfo.getFieldNum() : areaDimInfo.getDimNum();

        // # 重设常规取数过滤器
        setDynaFilter2SpreadFilter(memberDyo, areaDimInfo);

        // # 1. 缓存选择的成员
        areaDimInfo.setDimMember(ReportRecordDimMember.loadDynamicObject(memberDyo));
        cacheSingleAreaDimInfo(areaDimInfo);
        // Drops the held context before getReportContext is called below for the new member.
        this.ctx = null;

        // # 2. 构建数据后, 进行刷新数据
        if (!DCLogicHelper.getDimsByDimTypes(getModelId(), new DimTypeEnum[]{DimTypeEnum.Year, DimTypeEnum.Period}).contains(dimOrFieldNum)) {
            getSheetManager().transFilterDimMem(dimOrFieldNum, getReportContext());
        } else {
            getSheetManager().transYearOrPeriodVarView(dimOrFieldNum, memberDyo.getString("view.number"));
        }
        cacheSheetManager();

        // 强制刷新所有区域
        if (areaDimInfo.isCommonPage()) {
            PagingService.cacheMultiAreaPageResult(getPageCache(), null, null);
            refreshReport();
            // 等待刷新完成
            getReportMultiThreadService().execute4Wait();
        } else {
            refreshSingleDataArea(getActiveDataAreaSetting(), null);
        }
    }

    /**
     * 处理报告和虚拟报表变化的参数修改逻辑
     *
     * @return true - 修改了报告或虚拟报表, 并重新加载报表
     */
    protected boolean doReportRecordDimChangeLogic(DynamicObject memberDyo, ReportAreaDimInfo areaDimInfo) {

        String  dimOrFieldNum    = areaDimInfo.getFieldNum() != null ? areaDimInfo.getFieldNum() : areaDimInfo.getDimNum();
        boolean isNewCreateField = areaDimInfo.isNewCreateField(getModelId());
        boolean isReportRecordDim = false;

        // # 是否是报告与虚拟报表参数变化, 仅仅针对普通页面区域
        if (areaDimInfo.isCommonPage() && !isNewCreateField && isReportPropertyChanged(dimOrFieldNum)) {
            // 清空原区域数据结果
            PagingService.cacheMultiAreaPageResult(getPageCache(), null, null);

            // 切换虚拟报表或报告
            if (switchReportRecord(dimOrFieldNum, memberDyo)) {
                // After a successful switch this returns true even when loadReport throws. The
                // error is shown as a tip, and doPageDimChangeLogic is skipped in both cases.
                try {
                    loadReport();
                    isReportRecordDim = true;
                } catch (KDBizException ex) {
                    this.getView().showTipNotification(ex.getMessage());
                    isReportRecordDim = true;
                }
            }
        }

        return isReportRecordDim;
    }

}
