package kd.epm.emr.formplugin.report;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Control;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.events.AttachmentMarkListener;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.epm.emr.business.enums.OlapDataAuditEventEnum;
import kd.epm.emr.business.report.export.helper.ExportTaskHelper;
import kd.epm.emr.business.report.helper.CondFilterHelper;
import kd.epm.emr.business.report.helper.OpenReportEditHelper;
import kd.epm.emr.business.report.helper.ReportRecordHandler;
import kd.epm.emr.business.report.helper.ReportSchemeProvider;
import kd.epm.emr.business.report.helper.TranNumberHelper;
import kd.epm.emr.business.report.postman.AppendReportTab;
import kd.epm.emr.business.rules.articulationcheck.utils.ArticulationCheckServiceHelper;
import kd.epm.emr.business.rules.utils.EmrRuleExecuteServiceHelper;
import kd.epm.emr.business.spread.SpreadClientInvoker;
import kd.epm.emr.business.spread.SpreadEasyInvoker;
import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.business.template.helper.TemplateProcessHelper;
import kd.epm.emr.business.template.model.ReportAreaDimInfo;
import kd.epm.emr.business.template.model.ReportContext;
import kd.epm.emr.business.template.model.TemplateInfo;
import kd.epm.emr.common.enums.BizMetricsEnum;
import kd.epm.emr.common.metrics.EmrBizMetricsServiceHelper;
import kd.epm.emr.common.metrics.MetricsLabelBuilder;
import kd.epm.emr.common.report.ReportStatusEnum;
import kd.epm.emr.common.report.ReportThreadCache;
import kd.epm.emr.common.report.constant.IReportConstant;
import kd.epm.emr.common.report.model.ReportStatusResponse;
import kd.epm.emr.common.report.model.ReportTabInfo;
import kd.epm.emr.common.spread.control.HideShowSpreadRowCols;
import kd.epm.emr.common.spread.domain.view.js.SpreadProperties;
import kd.epm.emr.common.spread.model.IDimMember;
import kd.epm.emr.common.template.ReportRecordDimMember;
import kd.epm.emr.formplugin.report.helper.ExtPluginHelper;
import kd.epm.emr.formplugin.report.helper.ReportStatusHandler;
import kd.epm.emr.formplugin.spread.ISheetModelSupplier;
import kd.epm.emr.formplugin.spread.SpreadBasePlugin;
import kd.epm.epbs.business.log.trace.OlapTraceServiceHelper;
import kd.epm.epbs.business.olap.VerifyResult;
import kd.epm.epbs.business.page.model.Page;
import kd.epm.epbs.business.spi.IConsumerService;
import kd.epm.epbs.business.spi.IPluginProviderService;
import kd.epm.epbs.common.bean.IOperationTypeInfo;
import kd.epm.epbs.common.bean.OperationTypeInfo;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.MapInitHelper;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.OperationMsgUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.ThrowableHelper;
import kd.epm.epbs.common.util.Tuple;
import kd.epm.epbs.formplugin.EpbsBaseFunction;
import kd.epm.epbs.formplugin.ISupportPageCacheProxy;
import kd.epm.epbs.formplugin.IUserMemoryPlugin;
import kd.epm.epbs.formplugin.pageinteraction.DynamicPage;
import kd.epm.epbs.formplugin.pageinteraction.MainPage;

/**
 * @Description 报表处理插件
 */
public abstract class AbstractReportProcessPlugin<T extends TemplateInfo> extends SpreadBasePlugin implements
        BeforeF7SelectListener, MainPage, ISheetModelSupplier, DynamicPage,
        EpbsBaseFunction,ISupportPageCacheProxy, IReportConstant, AppendReportTab,
        UploadListener, AttachmentMarkListener, HyperLinkClickListener,
        CellClickListener, IPluginProviderService, IConsumerService, IUserMemoryPlugin,
        HideShowSpreadRowCols {

    protected SpreadEasyInvoker easyInvoker;

    /**
     * 初始化区间控件的值或注册监听
     * @param page 区间页面模型
     * @param isListener true 注册监听，false 设置控件值
     */
    protected void initAreaValueOrListener(Page page, boolean isListener) {

        // Listeners are registered even when page is null. The null return comes before beginInit,
        // so beginInit and endInit always stay paired.
        if(isListener) {
            // 注册事件
            addClickListeners("show_more", "show_less", "refresh_currentpage");
        }

        if(null == page) {
            return ;
        }

        if(!isListener) {
            getModel().beginInit();
        }

        Map<String, ReportAreaDimInfo> areaDimInfoMap = getReportAreaDimInfos();

        // An AtomicBoolean is used because the lambdas cannot assign a local variable.
        AtomicBoolean exitChange = new AtomicBoolean(false);
        page.getAreaList().forEach(area ->{
            area.getElementListList().forEach(element -> {

                // The paging buttons carry no area value and get no F7 listener, so they are
                // skipped in both modes.
                if("show_more".equals(element.getSign()) || "show_less".equals(element.getSign())
                        || "refresh_currentpage".equals(element.getSign())){
                    return;
                }

                // 为基础资料控件注册F7选择监听
                if (isListener && !"shortcut_select".equals(element.getSign())) {
                    Control control = getControl(element.getSign());
                    if (control instanceof BasedataEdit) {
                        ((BasedataEdit)control).addBeforeF7SelectListener(this);
                    }
                } else {
                    ReportAreaDimInfo areaDimInfo = areaDimInfoMap.get(element.getSign());
                    if(areaDimInfo != null) {
                        Object value;
                        // Value precedence is member id first, then the translated field scope.
                        // Otherwise null is written, which clears the control.
                        if(areaDimInfo.getDimMember() != null){
                            value = areaDimInfo.getDimMember().getId();
                        } else if(areaDimInfo.getFieldScope() != null){
                            value = CondFilterHelper.transScopeInfo(areaDimInfo.getFieldScope());
                        } else{
                            value = null;
                        }
                        setValue(element.getSign(), value,false);
                        exitChange.set(true);
                    }
                }
            });
        });

        // The page is pushed back to the view only when at least one value was written.
        if(exitChange.get()) {
            setPage(getView(), page, false);
        }

        if(!isListener) {
            getModel().endInit();
            getView().updateView("fieldsetpanelap");
            getView().updateView("basetabap");
        }
    }

    /**
     * @Description 工具条点击事件
     **/
    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "btn_save":
                // 保存
                EmrBizMetricsServiceHelper.bizMetrics(BizMetricsEnum.EMR_REPORT_SAVE,
                        MetricsLabelBuilder.create()
                                .modelId(getModelId())
                                .addLabel("rptSchemeNum", getRptSchemeNum())
                                .addLabel("reportRecordMemssage", getReportRecordMemssage())
                                .addLabel("templateMessage", getTemplateMessage()),
                        () -> syncDataAndSave());
                break;
            case "btn_refresh":
                // 刷新
                itemClickFresh();
                break;
            case "btn_complete":
            case "btn_weaving":
            case "btn_commit":
            case "btn_back":
                // 编制中、提交、打回、完成
                updateReportStatus(itemKey);
                break;
            case "btn_allclean":
                // 整表清除
                invokeAllClean();
                break;
            case "btn_rptfilter":
                // 过滤设置
                hideshowRptinfoPanel(true);
                // With no selected data area, the panel is still shown but no area items are
                // loaded.
                IDataAreaSetting dsa = getDataAreaBySelector();
                if (dsa != null){
                    loadDataAreaComboItems(getSheetManager().getAreaRanges(), dsa.getAreaRange(), true);
                    refreshAreaDesign(dsa.getAreaRange());
                }
                break;
            case "btn_export":
                // 导出选中页签的页签范围
                doExportBySelect();
                break;
            case "btn_export_page":
                // 导出当前工作簿
                invokeExport();
                break;
            case "btn_check":
                // 勾稽检查
                List<Long> artCheckReportIds = ArticulationCheckServiceHelper.execCheckUp(getView(),
                        getModelId(), getReportSchemeId(), getCurReportRecordDimMems(),
                        getMainDimNum(), getTemplateId());
                getChkPluginService().checkReportTab(artCheckReportIds);
                writeLog((IOperationTypeInfo) new OperationTypeInfo("btn_check", new MultiLangEnumBridge("勾稽检查",
                        "ArticulationCheckReportListPlugin_8", "epm-emr-formplugin")), OperationMsgUtil.getSucStatus());
                break;
            case "btn_check_report":
                // 显示勾稽检查面板
                getChkPluginService().showChkSplitContainer(true);
                break;
            case "btn_unit0":
            case "btn_unit3":
            case "btn_unit4":
            case "btn_unit6":
            case "btn_unit7":
            case "btn_unit8":
            case "btn_unit10":
                invokeAmountUnitChange(itemKey);
                break;
            case "btn_reportrecords":
                OpenReportEditHelper.showFormReportRecords(getView(), getModelId(), Lists.newArrayList(getTemplateId()));
                break;
            case "btn_default":
            case "btn_name":
            case "btn_number":
                getFloatMemberDisplayService().invokeFloatMemberDisplay(getView(), itemKey);
                // The sheet manager is cached again so the changed member display survives later
                // requests.
                cacheSheetManager();
                break;
            default:
                break;
        }
    }

    public void invokeAmountUnitChange(String itemKey){
        // The unit size is the number after "btn_unit", so "btn_unit10" gives 10 and "btn_unit0"
        // gives 0. Any key without a numeric suffix would throw NumberFormatException, so only the
        // unit keys listed in itemClick may reach here.
        int newUnitSize = Integer.parseInt(itemKey.substring("btn_unit".length()));
        // The invoker is kept in the field and batches the conversion calls; nothing reaches the
        // client until startToInvoke runs.
        easyInvoker = this.getEasyInvoker(true);
        getUnitConversionService(easyInvoker).doAmountUnitConversion(newUnitSize, this.getPageCache(), true);
        easyInvoker.startToInvoke();

        // Formulas are recalculated after the conversion has been sent, and locks are reapplied
        // last so the converted cells get the current lock state.
        getReportFormulaCalculator().doCalculate(true);
        doLockControl( null, false);
    }

    public void invokeExport() {
        SpreadClientInvoker.invokeExportExcelFileMethod(this.getClientViewProxy(), getSpreadKey(),
                MapInitHelper.ofMap(SpreadProperties.ExportExcelFileMethod.FILENAME.k(),
                        getTemplateModel().getTemplateBaseInfo().getNameString()));
        //写日志
        writeLog(new OperationTypeInfo("btn_export_page", OperationTypeEnum.EXPORT.getName()), true);
    }

    public void doExportBySelect() {
        ReportContext reportContext = getReportContext();

        Map<String, ReportRecordDimMember> pageDimMemberMap = new HashMap<>(16);
        getReportAreaDimInfos().forEach((key, areaDimInfo)->{

            // Only common or filter dimensions that have a selected member are exported.
            if(areaDimInfo == null || areaDimInfo.getDimMember() == null || !areaDimInfo.isCommonOrFilterDim()) {
                return;
            }
            // The field number takes precedence over the dimension number when matching against
            // the report scheme dimensions.
            String dimOrFieldNum = (areaDimInfo.getFieldNum() != null) ? areaDimInfo.getFieldNum() : areaDimInfo.getDimNum();
            boolean isNewCreateField = areaDimInfo.isNewCreateField(getModelId());
            //公用页面维度才需要判断是否存在报表维度同名
            if(areaDimInfo.isCommonPage() && !isNewCreateField &&
                    getRecordDimFromRptScheme().containsKey(dimOrFieldNum)) {
                return ;
            }

            // Entries are keyed by the merged page key, so the same dimension from different
            // fields or business models does not collide.
            String mergeKey = TemplateProcessHelper.getMergePageKey(areaDimInfo.getDimNum(),
                    areaDimInfo.getFieldNum(), areaDimInfo.getBizModelNum());
            pageDimMemberMap.put(mergeKey, areaDimInfo.getDimMember());
        });
        ExportTaskHelper.publishSingleReportExportTask(this.getView(), reportContext, pageDimMemberMap,
                 new CloseCallBack(this, "btn_export"));
    }

    /**
     * setCollapse takes "collapsed", so the flag is inverted: true expands the info panel.
     */
    protected void hideshowRptinfoPanel(boolean isShow) {
        ((SplitContainer) getControl("splitcontainerap")).setCollapse("splitpanelap1", !isShow);
    }

    /**
     * @Description 整表清除
     **/
    public void invokeAllClean() {
        if (!hasPerm(true, true, true)) {
            return;
        }

        ReportStatusEnum curStatus = getCurTabReportStatus();
        // Clearing is offered only for statuses other than COMPLETE and COMMIT. The answer comes
        // back through the confirm callback under the key "btn_allclean".
        if (ReportStatusEnum.COMPLETE != curStatus && ReportStatusEnum.COMMIT != curStatus) {
            this.getView().showConfirm(ResManager.loadKDString("整表清除会删除报表数据并更新报表状态至未编制，此操作不可逆，是否继续？",
                    "AbstractReportProcessPlugin_9", "epm-emr-formplugin"), MessageBoxOptions.YesNo,
                    new ConfirmCallBackListener("btn_allclean", this));
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("仅可清除状态为未编制、编制中或打回的报表。",
                    "AbstractReportProcessPlugin_11", "epm-emr-formplugin"));
        }
    }

    /**
     * @Description 按报表状态控制工具条按钮的可见性
     **/
    public void controlBtnVisible(boolean val) {
        // Every status-controlled button starts in the hide set, and each status case removes the
        // ones it shows. When val is false, all of them stay hidden.
        Set<String> btns = Sets.newHashSet("btn_save", "btn_complete", "btn_weaving", "btn_commit", "btn_back", "btn_allclean", "btn_check");
        if (val) {
            switch (this.getCurTabReportStatus()) {
                case COMPLETE:
                    btns.remove("btn_weaving");
                    btns.remove("btn_commit");
                    this.setVisible(true, "btn_weaving", "btn_commit");
                    break;
                case COMMIT:
                    btns.remove("btn_back");
                    this.setVisible(true, "btn_back");
                    break;
                default:
                    btns.remove("btn_save");
                    btns.remove("btn_complete");
                    btns.remove("btn_allclean");
                    btns.remove("btn_check");
                    this.setVisible(true, "btn_save", "btn_complete", "btn_allclean", "btn_check");
                    break;
            }
        }
        if (isFromQuery()) {
            btns.add("btn_check_report");
        }

        //扩展插件指定需要隐藏的按钮
        btns.addAll(ExtPluginHelper.getReportEditInvisibleButtons());

        if (CollectionUtils.isNotEmpty(btns)) {
            this.setVisible(false, btns.toArray(new String[0]));
        }
    }

    /**
     * @Description 获取当前页签的报表状态
     **/
    public ReportStatusEnum getCurTabReportStatus() {
        Long reportId = LongUtil.toLong(getCurrentReportTabInfo().getReportId());
        // A reportId of 0 means no record is known for this tab yet. The record is queried and its
        // id cached so later calls take the by-id path. With no record the status is UNWEAVE.
        if (reportId == 0L) {//获取状态的菜单要考虑不存在报表的情况
            DynamicObject dyo = queryReportRecord(getCurReportRecordDimMems(), "id,reportstatus");
            if (null != dyo) {
                getCurrentReportTabInfo().setReportId(dyo.getLong("id"));
                cacherReportTabManager();
                return ReportStatusEnum.getEnumByStatus(dyo.getString("reportstatus"));
            }else {
                return ReportStatusEnum.UNWEAVE;
            }
        }
        return ReportRecordHandler.getReportStatusEnumById(reportId);
    }

    /**
     * 修改报表状态
     * @param itemKey 工具条事件Key
     */
    public void updateReportStatus(String itemKey) {
        // 改变报表状态权限控制
        if (!hasPerm(true, true, false)) {
            return;
        }

        // 完成前提示保存
        if ("btn_complete".equals(itemKey) && (getCurTabReportStatus() == ReportStatusEnum.UNWEAVE || isModified())) {
            this.getView().showTipNotification(ResManager.loadKDString("报表未保存，请先进行保存。",
                    "AbstractReportProcessPlugin_8", "epm-emr-formplugin"));
            return;
        }

        // 当前页签的报表,可能报表被其他人删除了
        DynamicObject record = queryReportRecord(getCurReportRecordDimMems(), null);
        if (null == record) {
            this.getView().showTipNotification(ResManager.loadKDString("报表状态存在变更，请刷新页面。", "AbstractReportProcessPlugin_19", "epm-emr-formplugin"));
            return;
        }
        ReportStatusEnum statusEnum = ReportStatusEnum.getEnumByNumber(itemKey);
        ReportStatusResponse response = ReportStatusHandler.updateReportStatus(
                Collections.singletonList(record), statusEnum, false, true, new ArrayList<>());

        Tuple<MultiLangEnumBridge, String, String> tuple = ReportStatusEnum.getOperateMessage(statusEnum);
        if (CollectionUtils.isEmpty(response.getFailReports())) {
            // 清除报表记录缓存
            ReportThreadCache.removeReportRecordCache();

            setRefreshListFlag();
            updateReportListInfo(record.getLong("id"), statusEnum);
            this.getView().showSuccessNotification(tuple.p2);
        } else {
            if (MapUtils.isNotEmpty(response.getErrorMessages())) {
                // Error messages are keyed by template number, so only the message for this
                // template is shown.
                this.getView().showTipNotification(response.getErrorMessages().get(getTemplateModel().getTemplateBaseInfo().getNumber()));
            }
        }

        //报表上下文设置reportId
        getReportContext().setReportId(record.getLong("id"));
        setReportStatusBar(null);
        doLockControl( null, false);
        controlBtnVisible(true);
        writeLog(new OperationTypeInfo(itemKey, tuple.p1),  true);
    }

    /**
     * 修改报表信息
     * @param statusEnum 报表状态枚举
     */
    protected void updateReportListInfo(long reportId, ReportStatusEnum statusEnum) {
        ReportTabInfo tabInfo = getCurrentReportTabInfo();
        tabInfo.setReportListModifier(getUserId());
        tabInfo.setReportListModifytime(this.getCurrentSysTime());
        tabInfo.setReportListRptId(reportId);
        tabInfo.setReportListStatus(statusEnum.status());
        tabInfo.setReportId(reportId);
        cacherReportTabManager();
    }

    /**
     * 操作日志
     */
    protected void writeLog(OperationTypeInfo opName, boolean isSuccess) {
        String rptSchemeNum = this.getRptSchemeNum();
        MultiLangEnumBridge opDesc = isSuccess ?
            new MultiLangEnumBridge("%1$s%2$s【%3$s】报表操作成功。", "AbstractReportProcessPlugin_21", "epm-emr-formplugin",
                    rptSchemeNum, this.getReportRecordMemssage(), this.getTemplateMessage()) :
            new MultiLangEnumBridge("%1$s %2$s【%3$s】报表操作失败。", "AbstractReportProcessPlugin_22", "epm-emr-formplugin",
                    rptSchemeNum, this.getReportRecordMemssage(), this.getTemplateMessage());
        this.writeLog((IOperationTypeInfo) opName, opDesc);
    }

    /**
     * 获取报表方案编码
     */
    public String getRptSchemeNum() {
        // A scheme id of 0 or a missing scheme gives an empty string.
        String rptSchemeNum = "";
        long schemeId = getReportSchemeId();
        if (schemeId != 0) {
            DynamicObject object = ReportSchemeProvider.loadReportScheme(schemeId);
            if (object != null) {
                rptSchemeNum = object.getString("number");
            }
        }
        return rptSchemeNum;
    }

    /**
     * 获取报表信息
     */
    public String getReportRecordMemssage() {
        StringBuilder builder = new StringBuilder();
        Map<String, ReportRecordDimMember> recordDimMems = getCurReportRecordDimMems();
        // The dimension members may be adjusted before they are printed. Each number is followed
        // by a space, so members A and B give "A B ".
        TranNumberHelper.handleECLogicWithoutBizModel(recordDimMems, getReportContext());
        recordDimMems.forEach((key, recordDimMember) -> {
            builder.append(recordDimMember.getNumber()).append(" ");
        });
        return builder.toString();
    }

    /**
     * 工具条-刷新
     */
    protected void itemClickFresh() {
        // With unsaved changes, the refresh stops here and the user's answer arrives under
        // "change_confirm_refresh".
        if(isNeedCloseConfirm()) {
            //未保存，是否需要保存当前报表？
            showConfirm(ResManager.loadKDString("数据已经发生变化,是否保存当前报表？", "AbstractReportProcessPlugin_7", "epm-emr-formplugin"),
                    "change_confirm_refresh");
            return;
        }
        //刷新前缓存当前页签数据
        cacheDataBeforeSwitchRecord(getCurrentReportTabInfo());
        loadReport();
    }

    protected void saveOlapData(boolean isClearData){
        // The save is skipped without any message when page dimension members are incomplete or
        // there is no report context.
        if(isNotCompletePageDimMember() || getReportContext() == null){
            return ;
        }

        long start = System.currentTimeMillis();
        OlapTraceServiceHelper.setTraceOpInfo(OlapDataAuditEventEnum.Report, null, getTemplateModel().getTemplateBaseInfo().getNumber());
        VerifyResult verifyResult = getDataHandlerService(true).save(
                reloadFloatDataResult(getSheetManager()), isClearData);
        // The returned time is used as the start for timing the rule run in the finally block.
        long saveTime = logUseTime(start, "MDDataHandlerServiceImpl save");

        // Verification failures abort the save before any business rule runs.
        if(verifyResult!=null && !verifyResult.isEmpty()){
            throw new KDBizException(verifyResult.toString());
        }

        //执行业务规则
        try {
            Map<String, Pair<Long, String>> dimMemMap = new HashMap<>(16);
            List<String> dims = TemplateProcessHelper.getDimsFromBizDomain(getModelId(),
                    getTemplateModel().getTemplateBaseInfo().getBusinessDomain());
            // Only page dimensions in the template's business domain that have members are passed
            // on. Relation fields are included only when their field number equals the dimension
            // number, and only the first member is used.
            getSheetManager().getFilterView().getPageDomain().getDimensions().forEach(dim -> {
                List<IDimMember> members = dim.getMembers();
                if(CollectionUtils.isNotEmpty(members) && dims.contains(dim.getNumber())
                && (!dim.isRelationField() || StringUtils.equals(dim.getFieldNum(), dim.getNumber()))){
                    dimMemMap.put(dim.getNumber(), Pair.onePair(members.get(0).getId(), members.get(0).getNumber()));
                }
            });
            Map<Long, String> ruleResult = EmrRuleExecuteServiceHelper.executeBizRules(getModelId(), getTemplateId(), dimMemMap);
            if(MapUtils.isNotEmpty(ruleResult)){
                // This exception is caught below. throwException keeps its message only if it is a
                // KDException; otherwise the generic tip is shown.
                throw new KDBizException(String.join(System.lineSeparator(), ruleResult.values()));
            }
        } catch (Throwable ex){
            throwException(ResManager.loadKDString("报表执行业务规则出现异常，请联系运维人员处理。", "AbstractReportProcessPlugin_26", "epm-emr-formplugin"),
                    "executeBizRules:", ex);
        } finally {
            // The finally block runs on success and on failure, so the rule timing is always
            // logged.
            logUseTime(saveTime, "EmrRuleExecuteServiceHelper executeBizRules");
        }
    }

    /**
     * 设置异常提示内容
     * @param tips
     * @param prefix
     * @param ex
     */
    public void throwException(String tips, String prefix, Throwable ex) {

        String message;
        // A KDException's own message is shown to the user. Any other throwable is replaced by the
        // given tip, while the full cause still goes to the log.
        if(ex instanceof KDException) {
            message = ex.getMessage();
        } else {
            message = tips;
        }

        // The cause message is passed a limit of 100 and logged together with the full stack
        // trace.
        log.error(prefix + ThrowableHelper.generateFirstThreadCauseMessageInfo(ex,100), ex);

        // The form is marked unmodified before throwing.
        setModified(false);

        throw new KDBizException(message);
    }

}
