/*
 * Runs a list page of articulation check reports (emr_artcheckrpt rows). Before each refresh, it
 * saves an UNCHECK row for every active check item that has no report yet under a main-dimension
 * member, then filters the list to the current model, business model, scheme, dimension members
 * and summary rows. Toolbar actions start check or recheck tasks, force-pass or recover reports,
 * add notes in bulk, and export the selected rows together with their detail rows; force-pass and
 * batch notes take their text from a modal form whose close callback applies the change. The page
 * cache carries state between these steps: the active check-item ids and the map of detail-report
 * ids written by queryUnCheckReportStatus, the serialized page filter read by export, and the
 * selected ids waiting for a note. Hyperlinks open note forms or the detail list, or open the
 * report-process page positioned on the cell a formula term refers to.
 */
package kd.epm.emr.formplugin.rules.articulationcheck;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.events.ListHyperLinkClickEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.emr.business.report.helper.EmrDLockUtil;
import kd.epm.emr.business.report.helper.EmrEditReportHelper;
import kd.epm.emr.business.report.helper.OpenReportEditHelper;
import kd.epm.emr.business.report.helper.ReportFilterParamVO;
import kd.epm.emr.business.report.multi.ReportCacheService;
import kd.epm.emr.business.report.multi.ReportTabManager;
import kd.epm.emr.business.report.postman.AbstractReportPostman;
import kd.epm.emr.business.report.postman.AppendReportTab;
import kd.epm.emr.business.report.postman.ReportPostmanByMainEntity;
import kd.epm.emr.business.rules.articulationcheck.ChkCheckReportListHelper;
import kd.epm.emr.business.rules.articulationcheck.ChkFormulaServiceHelper;
import kd.epm.emr.business.rules.articulationcheck.VTFormula;
import kd.epm.emr.business.rules.articulationcheck.enums.CHKCheckEffectEnum;
import kd.epm.emr.business.rules.articulationcheck.enums.ChkResultTypeEnum;
import kd.epm.emr.business.rules.articulationcheck.enums.ChkSourceEnum;
import kd.epm.emr.business.rules.articulationcheck.enums.MemberRangeTypeEnum;
import kd.epm.emr.business.rules.articulationcheck.utils.ArticulationCheckServiceHelper;
import kd.epm.emr.business.template.model.ReportAreaDimInfo;
import kd.epm.emr.common.report.model.ReportTabInfo;
import kd.epm.emr.common.template.ReportRecordDimMember;
import kd.epm.emr.formplugin.report.EmrReportProcessPlugin;
import kd.epm.emr.formplugin.report.ReportListPlugin;
import kd.epm.emr.formplugin.rules.articulationcheck.enums.EmrOperationTypeEnum;
import kd.epm.epbs.business.formula.calculate.ctx.CalContext;
import kd.epm.epbs.business.formula.model.CalCommonDim;
import kd.epm.epbs.business.formula.model.CalMember;
import kd.epm.epbs.business.rules.support.formulas.IFormula;
import kd.epm.epbs.common.bean.OperationTypeInfo;
import kd.epm.epbs.common.enums.DataPermTypeEnum;
import kd.epm.epbs.common.formula.ParseException;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.user.UserMemoryBean;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.OpenStyleUtil;
import kd.epm.epbs.common.util.OperationMsgUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.ThrowableHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * A list plugin that also receives column-creation events, which createListColumns uses to reshape
 * the report columns.
 */
public class ArticulationCheckReportListPlugin extends ReportListPlugin implements CreateListColumnsListener {

    /**
     * Used only in openReportByArticulationReport, where formula parse errors and other failures
     * are logged.
     */
    protected static WatchLogger logger = EpbsLogFactory.getWatchLogInstance(ArticulationCheckReportListPlugin.class);

    /**
     * hyperLink opens this form for the note column. Its id is also the close-callback id for both
     * note forms, which closedCallBack hands to the parent class.
     */
    public static final String FORM_CHECK_NOTE = "emr_artcheck_note";
    /**
     * Form that hyperLink opens when the artcheck_number column is clicked.
     */
    public static final String FORM_CHECK_NOTE_INH = "emr_artcheck_note_inh";
    /**
     * Detail list that hyperLink opens from the resulttype column, and only for reports present in
     * the detail map.
     */
    public static final String FORM_CHECK_RPT_DETAIL = "emr_artchecktrpt_detail";

    /**
     * Page-cache key holding the serialized ids of the reports waiting for a note. showNoteForm
     * writes it, and closedCallBack reads and removes it for both force pass and batch notes.
     */
    private static final String FORCE_PASS_IDS = "forcePassIds";
    /**
     * Serves both as the toolbar item key and as the close-callback action id of the batch-note
     * form.
     */
    private static final String BTN_BATCHNOTE = "btn_batchnote";

    /**
     * Page-cache key for the serialized set of active check-item ids. getReportRecordFilter reads
     * it: when it is absent, check items are not restricted; when it holds an empty set, the
     * filter matches no reports.
     */
    private  static final String  FILTER_ARTICULATION_IDS_CACHE = "FILTER_ARTICULATION_IDS_CACHE";
    /**
     * Page-cache key for the serialized map from summary report id to the dimension ids of its
     * detail range. getDetailMap reads it for export and for the resulttype link.
     */
    private  static final String ARTICULATION_RPT_IDS_CACHE = "ARTICULATION_RPT_IDS_CACHE";


    /**
     * dynamicInit runs before the listeners are attached. Every listener goes on the billlistap
     * control, which is the same list that refreshBillList and itemClick read.
     */
    @Override
    public void initialize() {
        dynamicInit();

        BillList billList = this.getControl("billlistap");
        billList.addCreateListColumnsListener(this);
        billList.addPackageDataListener(this::packageData);
        billList.addListHyperLinkClickListener(this::hyperLinkClick);
        billList.addHyperClickListener(this::hyperLink);
        billList.addSetFilterListener(this::setFilter );

    }

    /**
     * Adds the business model, report scheme and dimension-value F7 fields to the parent's
     * user-memory settings.
     */
    @Override
    public UserMemoryBean initUserMemoryBean() {
        UserMemoryBean userMemoryBean = super.initUserMemoryBean();
        userMemoryBean.getProp()
                .setF7Fields(Arrays.asList("businessmodel", "rptscheme", "dimvals"));
        return userMemoryBean;
    }

    /**
     * Rebuilding the list first creates UNCHECK rows for uncovered check items, then refreshes.
     * The creation step is skipped when the template id or the scheme id cannot be resolved.
     */
    @Override
    protected void refreshListDeep(String templateId) {
        // When no template id is passed, the template last activated on the page is used.
        if (StringUtils.isBlank(templateId)) {
            templateId = this.getPageCache().get("templateActiveId");
        }
        Long selTemplateId = IDUtils.toLong(templateId);
        if (IDUtils.isNotNull(selTemplateId) && IDUtils.isNotNull(this.getSchemeId())) {
            // 为尚未生成报告的检查项生成未检查的数据
            saveUnCheckReport(selTemplateId);
        }
        // The refresh runs even when generation was skipped, so the list still follows the current
        // filter.
        refreshBillList();
    }

    @Override
    protected void updateCheckBox(String key) {
        //不需要更新 勾稽校验台账
    }


    /**
     * Creates and saves one UNCHECK report for each main-dimension member and each active check
     * item that has no report under it. ChkCheckReportListHelper.getArticulationInUnScopeMems
     * filters the ids first, and the method does nothing when no filter parameters can be built.
     */
    private void saveUnCheckReport(Long selTemplateId) {
        ReportFilterParamVO paramVO = EmrEditReportHelper.getReportFilterParamVO(this.getModelId(), this.getSchemeId(),
                this.getPageCache(), this.getMetaDataEntity(), (String) this.getModel().getValue("range"),
                selTemplateId);
        if (paramVO == null) {
            return;
        }
        // 补充基础成员
        Set<Long> storageMainDimIds = paramVO.getMainDimMems().stream()
                .map(mainDimId -> (Long) paramVO.getBaseMemMap().getOrDefault(mainDimId, mainDimId))
                .collect(Collectors.toSet());
        // Each selected main member is replaced by its entry in getBaseMemMap when one exists, so
        // queryUnCheckReportStatus and the new rows work on stored members. For example, members
        // {A, B} with base map {A→A0} become {A0, B}.
        paramVO.setMainDimMems(storageMainDimIds);
        // 各主维度成员下尚未生成报告的检查项
        Map<Long, Set<Long>> uncheckOrgTemp = queryUnCheckReportStatus(paramVO);
        // Maps each list dimension's number to its selected member id. Every main member below
        // gets its own copy of this map with the main dimension added.
        Map<String, Long> memberMap = new HashMap<>(16);
        paramVO.getReportListDimInfos().forEach((k, v) -> {
            memberMap.put(v.getDimNum(), v.getDimMember().getId());
        });
        Pair<String, String> currencyPair = paramVO.getCurrencyPair();
        // 是否本位币
        boolean changeCurrency = paramVO.isDC() && currencyPair != null;
        // All new rows are collected here so that a single save call writes them together.
        List<DynamicObject> newObjs = new ArrayList<>(10);
        for (Map.Entry<Long, Set<Long>> entry : uncheckOrgTemp.entrySet()) {
            Long mainDim = entry.getKey();
            // 拼接参数
            Map<String, Long> tempMap = new HashMap<>(16);
            // A fresh map is built for each main member, so each scope check sees the shared
            // dimension members plus only that member under the main dimension's number.
            tempMap.putAll(memberMap);
            tempMap.put(this.getMainDim(), mainDim);
            Set<Long> checkIds = entry.getValue();
            // Only the check ids that survive this filter receive an UNCHECK row.
            Set<Long> afterFilter = ChkCheckReportListHelper.getArticulationInUnScopeMems(checkIds, tempMap);
            for (Long checkId : afterFilter) {
                DynamicObject rpt = BusinessDataServiceHelper.newDynamicObject("emr_artcheckrpt");
                rpt.set("model", this.getModelId());
                rpt.set("businessmodel", ((DynamicObject) this.getModelValue("businessmodel")).getLong("id"));
                rpt.set("artcheck", checkId);
                rpt.set("reportscheme", paramVO.getRptSchemeId());
                // The result type is stored as the enum index in string form, which is the same
                // form the itemClick queries compare resulttype against.
                rpt.set("resulttype", String.valueOf(ChkResultTypeEnum.UNCHECK.getIndex()));
                rpt.set("maindimmem", mainDim);
                // Each dimension field is set to the page's selected member. When the DC flag is
                // set and a currency pair exists, the currency dimension's field is then
                // overwritten with the first value of the default-currency map, matching the
                // values getReportRecordFilter filters on.
                paramVO.getReportListDimInfos().forEach((k, v) -> {
                    rpt.set(v.getFieldName(), v.getDimMember().getId());
                    //本位币币种
                    if (changeCurrency && StringUtils.equals(v.getDimNum(), currencyPair.p1) && CollectionUtils.isNotEmpty(paramVO.getDefCurrenctMap().values())) {
                        rpt.set(v.getFieldName(), paramVO.getDefCurrenctMap().values().iterator().next());
                    }
                });
                newObjs.add(rpt);
            }
        }
        // Nothing is saved or cleared when every check item is already covered.
        if (CollectionUtils.isNotEmpty(newObjs)) {
            SaveServiceHelper.save(newObjs.toArray(new DynamicObject[0]));
            // Once rows change, the template report map held by ArticulationCheckServiceHelper for
            // this model, business model and scheme is dropped, as after recover and force pass.
            ArticulationCheckServiceHelper.removeTemplateReportMap(this.getModelId(),
                    ((DynamicObject) this.getModelValue("businessmodel")).getLong("id"), paramVO.getRptSchemeId());
        }
    }

    /**
     * 查询已生成的勾稽校验报告与生效的检查项，得出各主维度成员下尚未生成报告的检查项
     * 查询到的检查项及明细报告信息存储到页面缓存里
     *
     * @param paramVO
     * @return
     */
    private Map<Long, Set<Long>> queryUnCheckReportStatus(ReportFilterParamVO paramVO) {
        // 查询当前所有成员是否有对应的 勾稽校验台账 成员存在 key->主维度,value->存在的台账ids(检查项ids)
        Map<Long, Set<Long>> mainTempMap = new HashMap<>(16);
        //缓存一个明细报告的Map  key是汇总报告的id  value为检查项维度维度集合ids
        Map<Long, Set<Long>> reportDetailMap = new HashMap<>(16);

        // Both caches are cleared before querying, so the report query below is not narrowed by a
        // check-item set left over from an earlier run.
        this.getPageCache().remove(FILTER_ARTICULATION_IDS_CACHE );
        this.getPageCache().remove(ARTICULATION_RPT_IDS_CACHE);

        // The model cache resolves the dimension id recorded for each detail-range check item.
        EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(paramVO.getModelId());
        // mainTempMap collects, for each main member, the check items that already have a summary
        // report matching the page filter.
        QueryServiceHelper.query("emr_artcheckrpt", "id,maindimmem,artcheck,artcheck.memberrange.dimension,artcheck.memberrange.boundtype", getReportRecordFilter(paramVO).toArray()).forEach(d -> {
            Set<Long> checkIds1 = mainTempMap.computeIfAbsent(d.getLong("maindimmem"), k -> new HashSet<>());
            checkIds1.add(d.getLong("artcheck"));
            //成员范围为明细时记录明细校验维度
            if (MemberRangeTypeEnum.DETAIL.getType().equals(d.getString("artcheck.memberrange.boundtype"))) {
                // The key is the summary report's id, so getDetailMap can tell from a list row id
                // whether detail reports exist.
                Set<Long> dimension = reportDetailMap.computeIfAbsent(d.getLong("id"), k -> new HashSet<>());
                dimension.add(epbsModelCache.getDimensionById(d.getLong("artcheck.memberrange.dimension")).getId());
            }
        });
        // The map is written even when empty, so getDetailMap never returns entries from a
        // previous query.
        getPageCache().put(ARTICULATION_RPT_IDS_CACHE, toByteSerialized(reportDetailMap));
        //查询检查项
        DynamicObjectCollection query = QueryServiceHelper.query("emr_artcheck", "id",getArtCheckFilter(paramVO).toArray());
        // With no active check items, an empty set is cached. getReportRecordFilter then matches
        // no rows, and no UNCHECK rows are generated.
        if (query.isEmpty()) {
            getPageCache().put(FILTER_ARTICULATION_IDS_CACHE, toByteSerialized(Collections.emptySet()));
            // 没有检查项时返回空结果
            return Collections.emptyMap();
        }
        // These are the active check items for the selected templates. Caching them makes
        // getReportRecordFilter hide reports whose check item is inactive or belongs to another
        // template.
        Set<Long> checkIds = query.stream().map(qu -> qu.getLong("id")).collect(Collectors.toSet());
        getPageCache().put(FILTER_ARTICULATION_IDS_CACHE, toByteSerialized(checkIds));
        // 当前勾稽方案中涉及到所有主维度 ->所有维度成员
        Set<Long> mainDimMems = paramVO.getMainDimMems();
        // Result for each main member: the active check items that still have no report under it.
        Map<Long, Set<Long>> result = new HashMap<>(16);
        // Example: active ids {1,2,3}; member M already has reports for {1,3}, so M→{2}; member N
        // has none, so N→{1,2,3}. A fully covered member maps to an empty set, which the caller
        // skips. Members without reports all share the same checkIds set instance.
        mainDimMems.forEach(mainDimMem -> {
            //现在校验台账中存在主维度下所有检查项
            Set<Long> existCheckIds = mainTempMap.get(mainDimMem);
            if (existCheckIds != null ) {
                Set<Long> tempIds = new HashSet<>(checkIds);
                tempIds.removeAll(existCheckIds);
                //当前主维度下剩余的检查项
                result.put(mainDimMem, tempIds);
            } else{
                result.put(mainDimMem, checkIds);
            }
        });
        return result;
    }

    /**
     * 获得检查项过滤条件
     * @param paramVO
     * @return
     */
    private QFBuilder getArtCheckFilter(ReportFilterParamVO paramVO) {
        // Check items must match this model, business model and report scheme and be linked to at
        // least one of the VO's templates.
        QFBuilder qfBuilder = new QFBuilder("model", "=", paramVO.getModelId());
        qfBuilder.and("businessmodel", "=", ((DynamicObject) this.getModelValue("businessmodel")).getLong("id"));
        qfBuilder.and("reportscheme", "=", paramVO.getRptSchemeId());
        // 模板
        qfBuilder.and("multitemplate.fbasedataid", "in", paramVO.getTemplates());
        // 只获得生效的
        qfBuilder.and("status", "=", String.valueOf(1));
        return qfBuilder;
    }

    /**
     * 获取勾稽校验报告的过滤条件，并缓存页面维度过滤条件
     *
     * @param paramVO
     * @return
     */
    public QFilter getReportRecordFilter(ReportFilterParamVO paramVO){
        // Used both to find existing reports in queryUnCheckReportStatus and as the list's own
        // filter through setFilter.
        QFilter qFilter = new QFilter("model", "=", paramVO.getModelId());
        qFilter.and("reportscheme", "=", paramVO.getRptSchemeId());
        qFilter.and("businessmodel", "=", ((DynamicObject) this.getModelValue("businessmodel")).getLong("id"));
        //获得维度本位币id
        Pair<String, String> currencyPair = paramVO.getCurrencyPair();
        // Check-item restriction: with no cache entry nothing is added; a non-empty set adds
        // artcheck in those ids; an empty set returns at once a condition comparing 1 with -1. In
        // that last case the dimension conditions are skipped and the cached page filter keeps its
        // earlier value.
        String cache = getPageCache().get(FILTER_ARTICULATION_IDS_CACHE);
        if (StringUtils.isNotEmpty(cache)){
            Set<Long> ids =  (Set<Long>) deSerializedBytes(cache);
            if (CollectionUtils.isNotEmpty(ids)) {
                qFilter.and("artcheck", "in", ids);
            } else {
                return new QFilter("1", "=", -1);
            }
        }

        // pageFilter starts from a 1 = 1 condition and receives only the dimension conditions.
        // This lets export combine it with detail-row criteria on the same dimension members.
        QFilter pageFilter = new QFilter("1", "=", 1);

        // Every list dimension adds the same condition to both filters: the default currencies for
        // the currency dimension under DC, or the selected member's id for any other dimension.
        paramVO.getReportListDimInfos().forEach((k, v) -> {
            if (paramVO.isDC() && currencyPair != null && StringUtils.equals(v.getDimNum(), currencyPair.p1)) {
                //左侧锁定记录 剩余维度 只过滤本位币币种
                QFilter temp1 = new QFilter(v.getFieldName(), "in", new ArrayList<>(paramVO.getDefCurrenctMap().values()));
                qFilter.and(temp1);
                pageFilter.and(temp1);
            } else {
                QFilter temp = new QFilter(v.getFieldName(), "=", v.getDimMember().getId());
                qFilter.and(temp);
                pageFilter.and(temp);
            }
        });
        // itemClick's export branch deserializes this to find detail rows.
        getPageCache().put("articulation_page_filter_cache", pageFilter.toSerializedString());
        //只显示当前主维度下 不显示明细
        qFilter.and("maindimmem", "in", paramVO.getBaseMemMap().values());
        // Only summary rows (isdetail "0") are listed. Detail rows are reached through the
        // resulttype link or added during export.
        qFilter.and("isdetail", "=", "0");
        return qFilter;
    }

    @Override
    public void controlBtnVisible() {
        //勾稽校验不需要控制按钮可用性  重写父类方法
    }

    /**
     * Besides the parent's plugin listeners, this hooks F7 selection of businessmodel, which
     * beforeF7Select filters, and the basedata listener for the model sign.
     */
    @Override
    public void registerListener(EventObject e) {
        // 注册监听
        this.addPluginListeners();
        addF7SelectListener(this, "businessmodel");
        this.addBasedataListener(getModelSign());
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Selected primary keys are gathered once up front. Only the force-pass branch uses
        // selectedIds; the other branches read the rows again.
        String key = evt.getItemKey();
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection listSelectedRows = billList.getSelectedRows();
        List<Object> selectedIds = new ArrayList<>();
        listSelectedRows.forEach(e -> selectedIds.add(e.getPrimaryKeyValue()));
        switch (key) {
            case "bar_check":
                // Check and recheck share checkUpCheck. The key decides the source type set on
                // each calculation context, and the log records a different operation type.
                checkUpCheck(key);
                writeLog(EmrOperationTypeEnum.ARTCHECK, OperationMsgUtil.getSucStatus());
                break;
            case "bar_recheck":
                checkUpCheck(key);
                writeLog(EmrOperationTypeEnum.RE_ARTCHECK, OperationMsgUtil.getSucStatus());
                break;
            case "bar_refresh":
                this.rebuildCustomControlAndTree();
                break;
            case "bar_pass":
                if(listSelectedRows.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择具体行。", "ArticulationCheckReportListPlugin_1",
                            "epm-emr-formplugin", new Object[0]));
                    return;
                }
                //选中的报告为不通过状态的
                DynamicObjectCollection unPassRep = QueryServiceHelper.query("emr_artcheckrpt", "id",
                        new QFilter[] {
                                new QFilter("id", "in", selectedIds),
                                new QFilter("resulttype", "=", String.valueOf(ChkResultTypeEnum.UNPASS.getIndex())) });
                // Only selected reports currently in UNPASS are candidates; other selected rows
                // are left unchanged. If none qualify, no form opens.
                if(unPassRep.isEmpty()){
                    this.getView().showTipNotification(ResManager.loadKDString("所选报告未包含“不通过”状态的数据，无需进行强制通过操作。", "ArticulationCheckReportListPlugin_2",
                            "epm-emr-formplugin", new Object[0]));
                    return;
                }
                // The filtered ids reach showNoteForm through ThreadCache under "unPassReport".
                // That method uses them in place of the raw selection for the force-pass form.
                ThreadCache.put("unPassReport", unPassRep.stream().map(rep -> rep.getLong("id")).collect(Collectors.toList()));
                showNoteForm(ResManager.loadKDString("强制通过", "ArticulationCheckReportListPlugin_3",
                        "epm-emr-formplugin",
                        new Object[0]), "emr_artforcepassnote");
                break;
            case "bar_recover":
                // Only selected reports currently in FORCEPASS are loaded, along with the check
                // item's effect type and the note that recover needs.
                List<Object> ids = listSelectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
                DynamicObject[] objs = BusinessDataServiceHelper.load("emr_artcheckrpt",
                        "id,artcheck,resulttype,note,artcheck.chkeffecttype", new QFilter[] {
                                new QFilter("id", "in", ids),
                                new QFilter("resulttype", "=", String.valueOf(ChkResultTypeEnum.FORCEPASS.getIndex())) });
                if(objs.length == 0){
                    this.getView().showTipNotification(ResManager.loadKDString("所选报告未包含“强制通过”状态的数据，无需进行恢复验证操作。", "ArticulationCheckReportListPlugin_4",
                            "epm-emr-formplugin", new Object[0]));
                    return;
                }
                // After recover saves, the list refreshes and the template report map is dropped,
                // so the changed results are read again.
                recover(objs);
                this.refreshBillList();
                // 更新缓存
                ArticulationCheckServiceHelper.removeTemplateReportMap(this.getModelId(),
                        (Long) this.getModelValue("businessmodel_id"), this.getSchemeId());
                this.getView().showSuccessNotification(ResManager.loadKDString("恢复成功。", "ArticulationCheckReportListPlugin_5",
                        "epm-emr-formplugin",
                        new Object[0]));
                //记录操作日志
                writeLog(EmrOperationTypeEnum.RECOVER_CHECK, OperationMsgUtil.getSucStatus());
                break;
            case BTN_BATCHNOTE:
                // Batch notes apply to every selected row whatever its result type. The ids are
                // cached by showNoteForm and used in closedCallBack.
                if (CollectionUtils.isEmpty(listSelectedRows)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择操作数据行。", "ArticulationCheckReportListPlugin_6",
                            "epm-emr-formplugin", new Object[0]));
                    return;
                }
                showNoteForm(ResManager.loadKDString("批量批注", "ArticulationCheckReportListPlugin_7", "epm-emr-formplugin", new Object[0]), BTN_BATCHNOTE);
                break;
            case "bar_export":
                if (listSelectedRows.isEmpty()) {
                    getView().showTipNotification(ResManager.loadKDString("请选择具体行。", "ArticulationCheckReportListPlugin_1",
                            "epm-emr-formplugin", new Object[0]));
                    return;
                }
                // reportIds holds every selected id. detailIds holds the selected ids that the
                // detail map says have detail reports.
                List<Long> reportIds = new ArrayList<>(10);
                List<Long> detailIds = new ArrayList<>(10);
                Map<Long, Set<Long>> detailMap = getDetailMap();
                for (ListSelectedRow selectedRow : listSelectedRows) {
                    Long reportId = LongUtil.toLong(selectedRow.getPrimaryKeyValue());
                    if (detailMap.containsKey(reportId)){
                        detailIds.add(reportId);
                    }
                    reportIds.add(reportId);
                }
                // For selected reports with detail reports, their main members and check items are
                // collected, and the detail rows (isdetail "1") on the same cached page dimensions
                // are added to the export. For example, selecting summary report 10 (member M,
                // check item 5) also exports the detail rows for item 5 under M.
                if (!detailIds.isEmpty()){
                    DynamicObjectCollection object = QueryServiceHelper.query("emr_artcheckrpt", "maindimmem,artcheck.id", new QFilter("id", "in", detailIds).toArray());
                    Set<Long> mains = new HashSet<>(object.size());
                    Set<Long> arts = new HashSet<>(object.size());
                    for (DynamicObject dynamicObject : object) {
                        mains.add(dynamicObject.getLong("maindimmem"));
                        arts.add(dynamicObject.getLong("artcheck.id"));
                    }
                    String pageFilter = getPageCache().get("articulation_page_filter_cache");
                    // Without a cached page filter, only the selected rows themselves are
                    // exported.
                    if (StringUtils.isNotEmpty(pageFilter)){
                        QFilter qf = QFilter.fromSerializedString(pageFilter);
                        qf.and(new QFilter("artcheck.id", "in", arts));
                        qf.and(new QFilter("maindimmem", "in", mains));
                        qf.and(new QFilter("isdetail", "=", "1"));
                        DynamicObjectCollection detailRep = QueryServiceHelper.query("emr_artcheckrpt", "id", qf.toArray());
                        for (DynamicObject rep : detailRep) {
                            reportIds.add(rep.getLong("id"));
                        }
                    }
                }
                // The export covers exactly the accumulated ids, summary and detail alike.
                exportData("emr_artcheckrpt", new QFilter("id","in",reportIds).toArray(),
                        ResManager.loadKDString("勾稽检查报告导出", "ArticulationCheckReportListPlugin_22",
                                "epm-emr-formplugin",
                                new Object[0]), "emr_artcheckrpt", null, null);
                break;
            default:
                break;

        }

    }


    /**
     * Both the force-pass and batch-note actions open the same emr_artforcepassnote form; only the
     * close-callback id tells closedCallBack which one to apply.
     */
    private void showNoteForm(String caption, String closeCallBack) {
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection listSelectedRows = billList.getSelectedRows();
        List<Object> selectedIds = new ArrayList<>();
        listSelectedRows.forEach(e -> selectedIds.add(e.getPrimaryKeyValue()));
        // For force pass, the UNPASS-only ids that itemClick left in ThreadCache replace the raw
        // selection when they are present as a list.
        if ("emr_artforcepassnote".equals(closeCallBack)){
            if (ThreadCache.get("unPassReport") instanceof List){
                selectedIds.clear();
                selectedIds.addAll((Collection<?>) ThreadCache.get("unPassReport"));
            }
        }

        // The ids are serialized into the page cache because the close callback runs in a later
        // request. closedCallBack deserializes and removes them.
        getPageCache().put(FORCE_PASS_IDS, toByteSerialized(selectedIds));
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("emr_artforcepassnote");
        showParameter.setCaption(caption);
        showParameter.setCloseCallBack(new CloseCallBack(this, closeCallBack));
        // The form is modal, so the list cannot change selection while the note is being entered.
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * Undoes a force pass. A report returns to PASS when its check item's effect type is
     * NoteAndReport and it carries a note, and to UNPASS otherwise. For example, a NoteAndReport
     * report with a note becomes PASS, while the same report without a note becomes UNPASS. All
     * rows are saved in one call.
     */
    private void recover(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            if (CHKCheckEffectEnum.NoteAndReport.getIndex().equals(obj.get("artcheck.chkeffecttype")) &&
                    StringUtils.isNotEmpty(obj.getString("note"))) {
                obj.set("resulttype", ChkResultTypeEnum.PASS.getIndex());
            } else {
                obj.set("resulttype", ChkResultTypeEnum.UNPASS.getIndex());
            }
        }
        SaveServiceHelper.save(objs);
    }

    /**
     * 点击检查交互逻辑
     */
    private void checkUpCheck(String key) {

        // Selected report ids grouped by main member id, so that one calculation context is built
        // per member.
        Map<Long, List<Long>> orgId2ReportIds = new HashMap<>();

        BillList list = this.getControl("billlistap");
        // With no selection, a tip is shown and no task is created.
        if (CollectionUtils.isEmpty(list.getSelectedRows())) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择操作数据行。", "ArticulationCheckReportListPlugin_6",
                    "epm-emr-formplugin", new Object[0]));
            return;
        }
        Object[] ids = list.getSelectedRows().getPrimaryKeyValues();
        DynamicObjectCollection chkReports = QueryServiceHelper.query("emr_artcheckrpt",
                "id,maindimmem.id,maindimmem.number", new QFilter("id", "in", ids).toArray());

        // Example: reports 1 and 2 under member A and report 3 under member B give {A:[1,2],
        // B:[3]}, which becomes two contexts.
        chkReports.forEach(v -> orgId2ReportIds.computeIfAbsent(v.getLong("maindimmem.id"),
                p -> new ArrayList<>()).add(v.getLong("id")));

        List<CalContext> ctxList = new ArrayList<>();

        // The dimension members currently chosen on the page, read from the page cache.
        Map<String, ReportAreaDimInfo> dimInfos = EmrEditReportHelper.getReportListDimInfos(this.getPageCache());

        // A single commonDim list is shared by every context. It holds each page dimension except
        // the main one, whose value differs per context.
        List<CalCommonDim> commonDim = new ArrayList<>(10);
        dimInfos.forEach((k, v) -> {
            ReportRecordDimMember dimMember = v.getDimMember();
            // 主维度之外的维度作为公共维度
            if (!v.getEntity().equals(this.getMetaDataEntity())) {
                // A missing original number becomes an empty string before it enters the
                // calculation member.
                CalMember calMember = new CalMember(dimMember.getViewId(), dimMember.getViewNumber(),
                        dimMember.getParentNum(),
                        dimMember.getOriNum() == null ? "" : dimMember.getOriNum(), dimMember.getId(),
                        dimMember.getNumber(),
                        dimMember.getName());
                CalCommonDim dim = new CalCommonDim(v.getDimNum(), v.getFieldNum(), v.getFieldName(), v.getEntity(), calMember);
                commonDim.add(dim);
            }
        });
        // The main dimension's member cache supplies the number set as each context's org.
        EpbsMemberCache epbsMemberCache = EpbsMemberCacheHelper.get(this.getModelId(),this.getMainDim());
        orgId2ReportIds.forEach((k, v) -> {
            CalContext ctx = new CalContext(this.getModelId(), (Long) this.getModelValue("businessmodel_id"),
                    this.getSchemeId(), k , commonDim);
            // 区分检查与重新检查的来源
            if (key.equals("bar_check")) {
                ctx.setProperty("chksourcetype", ChkSourceEnum.CHECK_REPORT.getSourceType());
            } else {
                ctx.setProperty("chksourcetype", ChkSourceEnum.RECHECK_REPORT.getSourceType());
            }
            // reportIds limits each context to the selected reports under its own member.
            ctx.setProperty("reportIds", v);
            ctx.setOrg(epbsMemberCache.getMember(k).getNumber());
            ctxList.add(ctx);
        });
        if (CollectionUtils.isNotEmpty(ctxList)) {
            // The task class is named by string and runs as a task. Its close callback "chkTask"
            // is handled in closedCallBack.
            ArticulationCheckServiceHelper.createCheckTask(this, ctxList, new CloseCallBack(this, "chkTask"),
                    ResManager.loadKDString("勾稽检查", "ArticulationCheckReportListPlugin_8",
                            "epm-emr-formplugin", new Object[0]),
                    "kd.epm.emr.business.rules.articulationcheck.task.ChkCheckTask", null);
            // 刷新页面缓存中的检查项及明细报告信息
            ReportFilterParamVO paramVO = EmrEditReportHelper.getReportFilterParamVO(this.getModelId(),
                    this.getSchemeId(), this.getPageCache(), this.getMetaDataEntity(),
                    (String) this.getModel().getValue("range"),
                    IDUtils.toLong(this.getPageCache().get("templateActiveId")));
            // queryUnCheckReportStatus runs here only to refresh the two page caches. Its result
            // is discarded, and no UNCHECK rows are saved at this point.
            if (paramVO != null) {
                queryUnCheckReportStatus(paramVO);
            }

        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {

        String actionId = evt.getActionId();
        switch (actionId) {
            // The task result map carries a "taskinfo" JSON string. When its data object has
            // errorMsg, that value is a serialized list of strings, joined with line separators
            // into one error notice. The list refreshes in every case, even when no data was
            // returned.
            case "chkTask":
                Object data = evt.getReturnData();
                if (data != null) {
                    String taskInfoJson = (String) ((Map<?, ?>) data).get("taskinfo");
                    JSONObject taskInfo = JSONUtils.parse(taskInfoJson, JSONObject.class);
                    if (taskInfo != null) {
                        JSONObject custData = taskInfo.getJSONObject("data");
                        Object errorMsgStr = custData.get("errorMsg");
                        if (errorMsgStr != null) {
                            this.getView().showErrorNotification(
                                    String.join(System.lineSeparator(),
                                            (List<String>) ObjectSerialUtil.deSerializedBytes(errorMsgStr.toString())));
                        } else {
                            this.getView().showSuccessNotification(ResManager.loadKDString("勾稽检查完成。", "ArticulationCheckReportListPlugin_9",
                                    "epm-emr-formplugin", new Object[0]));
                        }
                    }
                }
                this.refreshBillList();
                break;
            case "emr_artforcepassnote":
                // Closing the note form without data returns early, before the cached ids are
                // removed.
                if(evt.getReturnData() == null){
                    return;
                }
                // The note comes back serialized. The ids are the ones showNoteForm cached, which
                // for force pass are the UNPASS-only ids.
                String note = (String) deSerializedBytes(evt.getReturnData().toString());
                List<Object> ids = (List<Object>) deSerializedBytes(getPageCache().get(FORCE_PASS_IDS));
                pass(ids, note);
                this.refreshBillList();
                // The cache entry is removed only after pass has saved and the list has refreshed.
                getPageCache().remove(FORCE_PASS_IDS);
                // 更新缓存
                ArticulationCheckServiceHelper.removeTemplateReportMap(this.getModelId(),
                        (Long) this.getModelValue("businessmodel_id"), this.getSchemeId());
                //记录操作日志
                writeLog(EmrOperationTypeEnum.FORCE_PASS, OperationMsgUtil.getSucStatus());
                break;
            case BTN_BATCHNOTE:
                if(evt.getReturnData() == null){
                    return;
                }
                String note1 = (String) deSerializedBytes(evt.getReturnData().toString());
                List<Object> ids1 = (List<Object>) deSerializedBytes(getPageCache().get(FORCE_PASS_IDS));
                // ChkCheckReportListHelper.batchNoteReports applies the note to all cached ids,
                // regardless of result type.
                ChkCheckReportListHelper.batchNoteReports(this.getView(), ids1, note1);
                this.refreshBillList();
                getPageCache().remove(FORCE_PASS_IDS);
                break;
            default:
                // Any other action id, including the note and detail forms opened from hyperlinks,
                // goes to the parent class.
                super.closedCallBack(evt);
                break;

        }

    }

    /**
     * Every loaded report is set to FORCEPASS and stamped with the current user and time. The new
     * note is combined with any existing one through appendNote. Ids that no longer exist are
     * simply not loaded.
     */
    private void pass(List<Object> ids, String note) {
        DynamicObject[] reps = BusinessDataServiceHelper.load("emr_artcheckrpt",
                "id,artcheck.id,resulttype,forcedpasser,forcedpasstime,note", new QFilter("id", "in", ids).toArray());
        for (DynamicObject rep : reps) {
            rep.set("resulttype", ChkResultTypeEnum.FORCEPASS.getIndex());
            rep.set("forcedpasser", RequestContext.get().getCurrUserId());
            rep.set("forcedpasstime", TimeServiceHelper.now());
            rep.set("note", ChkCheckReportListHelper.appendNote(rep.getString("note"), note, false));
        }
        SaveServiceHelper.save(reps);
        this.getView().showSuccessNotification(ResManager.loadKDString("强制通过成功。", "ArticulationCheckReportListPlugin_10",
                "epm-emr-formplugin", new Object[0]));

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if ("businessmodel".equals(key)) {
            // Clearing the business model is refused: the old value is written back between
            // beginInit and endInit, so the restore does not raise another property change.
            if (e.getChangeSet()[0].getNewValue() == null) {
                this.getModel().beginInit();
                this.getModel().setValue(key, e.getChangeSet()[0].getOldValue());
                this.getModel().endInit();
            } else {
                // Choosing a different business model rebuilds the custom controls and tree, which
                // in turn refresh the list for it.
                this.rebuildCustomControlAndTree();
            }
        }

    }

    /**
     * The rebuild is skipped until a business model is chosen, because list filtering and UNCHECK
     * generation read its id.
     */
    @Override
    protected void rebuildCustomControlAndTree() {
        Object business = getModelValue("businessmodel");
        if (business instanceof DynamicObject) {
            super.rebuildCustomControlAndTree();
        }

    }

    /**
     * Business models are limited to the current model, and selection is cancelled while no model
     * is chosen. Report schemes require a business model and are then filtered by
     * getRptSchemeQFilter with read-write permission. The parent hook runs in every case.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String f7Key = event.getProperty().getName();
        if ("businessmodel".equals(f7Key)) {
            long modelId = this.getModelId();
            if (modelId == 0L) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择“体系”。", "ArticulationCheckReportListPlugin_11",
                        "epm-emr-formplugin", new Object[0]));
                event.setCancel(true);
            } else {
                event.getCustomQFilters().add(new QFilter("model", "=", modelId));
            }
        } else if ("rptscheme".equals(f7Key)) {
            Object businessDyn = getModelValue("businessmodel");
            if (businessDyn == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择“业务模型”。", "ArticulationCheckReportListPlugin_12",
                        "epm-emr-formplugin", new Object[0]));
                event.setCancel(true);
            } else {
                event.addCustomQFilter(getRptSchemeQFilter(this.getModelId(), DataPermTypeEnum.READ_WRITE));
            }

        }
        super.beforeF7Select(event);

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
    }

    /**
     * Clearing the selection before refresh means no selected id refers to a row the refresh may
     * have replaced.
     */
    @Override
    protected void refreshBillList() {
        BillList billList = this.getControl("billlistap");
        billList.clearSelection();
        billList.refresh();
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        //去掉校验选取页面的 多维度模板的超链接
    }


    /**
     * The body is empty, so double-clicking a row does nothing.
     */
    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        // 重写父类
    }

    /**
     * Parent columns are set up first, then ChkCheckReportListHelper adds its columns.
     */
    @Override
    public void createListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        List<IListColumn> listColumns = args.getListColumns();
        ChkCheckReportListHelper.createListColumns(args);

        // 在第5列插入按明细校验维度的字段
        ListColumn detailColumn = ChkCheckReportListHelper.createNewColumn("detail", ResManager.loadKDString("按明细校验维度"
                , "ArticulationCheckReportListPlugin_14", "epm-emr-formplugin", new Object[0]));
        // listColumns is the same list as args.getListColumns(), so the size check below already
        // counts this inserted column.
        args.getListColumns().add(4, detailColumn);
        // The formula column is added at index 9 only when the list has more than nine columns
        // after the insertion.
        if (listColumns.size() > 9) {
            ChkCheckReportListHelper.addFormulaColumn(listColumns, 9);
        }
    }

    /**
     * 列表报告点击超连接
     *
     * @param e
     */
    public void hyperLinkClick(ListHyperLinkClickEvent e) {

        // The link key is matched against formula-term UUIDs, and the column id decides whether
        // the left or right formula is searched.
        String key = e.getKey();
        Long reportId = (Long) ((BillList) e.getSource()).getCurrentSelectedRowInfo().getPrimaryKeyValue();
        // 新打开一个页签 到检查有误的指定报告的点
        openReportByArticulationReport(e.getColId(), key, reportId);

    }

    /**
     * Opens or activates the report-process page for the report that a clicked formula term points
     * to. It loads the report, picks the left or right full formula, finds the term by UUID,
     * resolves its template and dimension members, builds a postman keyed by the main member,
     * locks the page id, then either updates an open page or opens a new one.
     */
    public void openReportByArticulationReport(String colKey, String fkey, Long reportId) {
        DynamicObject report = BusinessDataServiceHelper.loadSingle(reportId, "emr_artcheckrpt");
        // A report that cannot be loaded ends the action with a business exception asking the user
        // to refresh.
        if (report == null) {
            throw new KDBizException(
                    ResManager.loadKDString("此勾稽校验结果已被刷新,请刷新勾稽校验报告后再联查数据。", "ArticulationCheckReportListPlugin_15",
                            "epm-emr-formplugin", new Object[0]));
        }
        DimensionBean dimension = EpbsModelCacheHelper.get(this.getModelId()).getDimension(getMainDim());
        long mainDimId = report.getLong("maindimmem.id");
        long modelId = this.getModelId();
        // The main member is resolved through the main dimension's member cache so that its bean
        // is at hand.
        MemberBean member = EpbsMemberCacheHelper.get(modelId, dimension.getId()).getMember(mainDimId);
        String number = member.getNumber();
        QFilter qfilter = new QFilter("model", "=", modelId);
        qfilter.and("number", "=", number);
        String vformula = "";
        // A column id starting with "l" selects the left formula; any other column selects the
        // right one.
        if (colKey.startsWith("l")) {
            vformula = report.getString("fulllformula");
        } else {
            vformula = report.getString("fullrformula");
        }

        try {
            // Judge formulas have no template term to locate, so the method returns without
            // showing anything.
            if (ChkFormulaServiceHelper.isJudgeFormula(vformula)) {
                return;
            }
            VTFormula vtFormula = getVtFormula(vformula);
            String formula = "";
            // The pair's second element holds the parsed terms, and the first term whose UUID
            // equals the link key is used. If none matches, formula stays empty and fails the
            // template check below.
            for (IFormula iFormula : (List<IFormula>) (List<?>) vtFormula.getPair().p2) {
                if (iFormula.getUUID().equals(fkey)) {
                    formula = iFormula.toString();
                    break;
                }
            }
            // Only terms that reference a template through the "@TMP." prefix can be located.
            if (!formula.contains("\"@TMP.")) {
                this.getView()
                        .showTipNotification(
                                ResManager.loadKDString("该勾稽公式未关联任何报表模板，无法定位。", "ArticulationCheckReportListPlugin_16",
                                        "epm-emr-formplugin", new Object[0]));
                return;
            }
            // The term is resolved into a template number, a data-model number, dimension-member
            // numbers and an optional cell position.
            VTFormula.FormulaWithTempMemStr fs = vtFormula.getFormulaToMemStr(formula);
            // 构造维度映射信息
            Map<String, String> linkMap = new HashMap<>();
            // 获得模板的维度
            BizModelBean bizModelBean = EpbsModelCacheHelper.get(this.getModelId())
                    .getBizModelByNum(fs.getDataModelNum());
            Map<String, IBizModelDim> bizModelDimMap = bizModelBean.getBizModelDimMap();
            // Only dimensions that belong to the term's business model are passed to the report
            // page. For example, a term fixing Year and a dimension outside that model passes only
            // Year.
            fs.getDimToMem_Num().forEach((k, v) -> {
                if (bizModelDimMap.containsKey(k)) {
                    linkMap.put(k, v);
                }
            });
            QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
            qfBuilder.and("number", "=", fs.getTempNum());
            // The template is looked up by number within this model. If it is missing, a tip is
            // shown and nothing opens.
            DynamicObject template = QueryServiceHelper.queryOne("emr_templateentity", "id", qfBuilder.toArray());
            if (template == null) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("模板不存在，无法定位。", "ArticulationCheckReportListPlugin_17",
                                "epm-emr-formplugin", new Object[0]));
                return;
            }

            // 转到该报告上
            ReportPostmanByMainEntity postman = new ReportPostmanByMainEntity(modelId, dimension.getNumber(),
                    mainDimId);
            // 补全数据
            postman.addSingleReportRecordDim(this.getMainDim(), mainDimId);
            // Dimension infos whose key contains the metadata entity are skipped, since the main
            // member was already added. Infos without a member are skipped as well.
            Map<String, ReportAreaDimInfo> dimInfos = EmrEditReportHelper.getReportListDimInfos(this.getPageCache());
            String metaDataEntity = getMetaDataEntity();
            dimInfos.entrySet().stream().filter(entry -> !entry.getKey().contains(metaDataEntity)).forEach(c -> {
                ReportAreaDimInfo value = c.getValue();
                if (value != null && value.getDimMember() != null) {
                    postman.addSingleReportRecordDim(value.getDimNum(), value.getDimMember().getId());
                }
            });
            // The matching report entity id, or 0 when none exists, is paired with the template in
            // the postman.
            Long repId = getReportId(modelId, mainDimId, template.getLong("id"));
            postman.addPair(template.getLong("id"), repId);
            // 跳转到报表处理页面
            String formId = "emr_reportprocess";
            IFormView mainPageView = this.getView().getMainView();
            IFormView parentView = this.getView().getParentView();
            // 生成报表处理页面的页面ID
            String menuPageID = OpenReportEditHelper.genReportEditPageId(postman, parentView, true);

            // Both checks must pass before the lock is taken. If anything below throws, the catch
            // releases this lock before rethrowing.
            if (EmrDLockUtil.tryOpenReport(menuPageID) && EmrDLockUtil.tryOpenReportWhenSave(menuPageID)) {
                EmrDLockUtil.lockOpenReport(menuPageID);
            } else {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("前一报表操作未完成，请稍后重试。", "ArticulationCheckReportListPlugin_18",
                                "epm-emr-formplugin", new Object[0]));
                return;
            }

            // Marks on ThreadCache that this open comes from a check report, for code that runs
            // later on the same thread.
            ThreadCache.put("isFromChkReport", true);
            try {

                // 报表页面已打开时激活并定位
                if (mainPageView != null && mainPageView.getView(menuPageID) != null) {
                    IFormView childFormView = mainPageView.getView(menuPageID);
                    // An open page gets the dimension mapping, data model, metric and cell through
                    // its custom params. The metric is the fixed "FMONEY" unless the business
                    // model is relational or extended multi-model.
                    Map<String, Object> customParams = childFormView.getFormShowParameter().getCustomParams();
                    // 维度映射信息
                    customParams.put("numtomems", linkMap);
                    // 聚焦的数据模型
                    customParams.put("bizmodelnum", fs.getDataModelNum());
                    // 聚焦的数据指标
                    customParams.put("metricnum",
                            bizModelBean.isRelationModelOrExtMultiModel() ? fs.getMetricNumber() : "FMONEY");
                    // The cell is passed only when both row and column are known.
                    if (fs.getCellRow() != null && fs.getCellCol() != null) {
                        customParams.put("cellrow", fs.getCellRow());
                        customParams.put("cellcol", fs.getCellCol());
                    }
                    // 激活
                    childFormView.activate();
                    // Each EmrReportProcessPlugin on the open page decides how to show the target.
                    // Other plugin types are ignored.
                    FormViewPluginProxy pluginProxy = (FormViewPluginProxy) childFormView
                            .getService(FormViewPluginProxy.class);
                    AbstractReportPostman pm = postman;
                    pluginProxy.getPlugIns().forEach(e -> {
                        if (!(e instanceof EmrReportProcessPlugin)) {
                            return;
                        }
                        ReportCacheService cacheService = new ReportCacheService(
                                (IPageCache) childFormView.getService(IPageCache.class),
                                ((EmrReportProcessPlugin) e).getTabModelDataProvider());
                        ReportTabManager reportTabInfoManager = cacheService.getReportTabInfoManager();
                        // When the plugin has no current tab, the target is appended only if the
                        // plugin implements AppendReportTab.
                        if (reportTabInfoManager != null
                                && reportTabInfoManager.getCurrSelectReportTabInfo() != null) {
                            String curTabKey = reportTabInfoManager.getCurrSelectReportTabInfo().getTabKey();
                            // The new tab key is taken from the postman's first pair, which is the
                            // single template/report pair added above.
                            String newTabKey = pm.getTabKey(pm.getPairs().get(0));
                            // If the target differs from the current tab, a matching existing tab
                            // is activated when found and the tab is appended in either case. If
                            // it is the same tab, the checks are selected again and destory is
                            // called on the plugin.
                            if (!isSelectSameTab(curTabKey, newTabKey)) {
                                // 查找并激活相同的页签
                                for (ReportTabInfo tab : reportTabInfoManager.getTabs()) {
                                    curTabKey = tab.getTabKey();
                                    if (isSelectSameTab(curTabKey, newTabKey)) {
                                        Tab tabCtrl = childFormView.getControl("reporttab");
                                        tabCtrl.activeTab(tab.getTabKey());
                                        break;
                                    }
                                }
                                ((EmrReportProcessPlugin) e).appendReportTab(pm);
                            } else {
                                ((EmrReportProcessPlugin) e).getChkPluginService().selectCurAgain();
                                e.destory();
                            }
                        } else if (AppendReportTab.class.isAssignableFrom(e.getClass())) {
                            ((AppendReportTab) e).appendReportTab(pm);
                        }

                    });

                    // Sends the changes made to the already-open page along with this request.
                    getView().sendFormAction(childFormView);

                } else { // 报表页面未打开时新建
                    FormShowParameter formShowParameter = new FormShowParameter();
                    String moduleName = ResManager.loadKDString("勾稽校验", "ArticulationCheckReportListPlugin_19",
                            "epm-emr-formplugin",
                            new Object[0]);
                    formShowParameter.setCaption(OpenReportEditHelper.getCaption(moduleName, postman));
                    formShowParameter.setCustomParam("isselectentitytab", true);
                    formShowParameter.setPageId(menuPageID);
                    formShowParameter.setFormId(formId);
                    formShowParameter.setCustomParam("KEY_MODEL_ID", postman.getModelId() + "");
                    formShowParameter.setCustomParam("mutexisolation", "emr_reportprocess");
                    formShowParameter.setCustomParam("rptscheme", this.getSchemeId());
                    // The whole postman travels serialized, so the new page can rebuild the same
                    // report target.
                    formShowParameter.setCustomParam("reportpostman", ObjectSerialUtil.toByteSerialized(postman));
                    // 列表页面ID
                    formShowParameter.setCustomParam("listPageID", this.getView().getPageId());
                    formShowParameter.setCustomParam("numtomems", linkMap);
                    formShowParameter.setCustomParam("bizmodelnum", fs.getDataModelNum());
                    formShowParameter.setCustomParam("metricnum",
                            bizModelBean.isRelationModelOrExtMultiModel() ? fs.getMetricNumber() : "FMONEY");
                    formShowParameter.setCustomParam("isNeedSelectTab", "true");
                    if (fs.getCellRow() != null && fs.getCellCol() != null) {
                        formShowParameter.setCustomParam("cellrow", fs.getCellRow());
                        formShowParameter.setCustomParam("cellcol", fs.getCellCol());
                    }
                    // 存在父页面时在父页面中打开，首页时取其父页面
                    if (parentView != null && mainPageView != null) {
                        // The workbench home page does not host the report page; its own parent is
                        // used instead.
                        if ("emr_workbench_home".equalsIgnoreCase(parentView.getEntityId())) {
                            parentView = parentView.getParentView();
                        }
                        formShowParameter.setParentPageId(parentView.getPageId());
                        formShowParameter.setParentFormId(parentView.getEntityId());
                        OpenStyleUtil.setRightOpenStyle4NewTabPage(formShowParameter, parentView, getBizAppId());
                        parentView.showForm(formShowParameter);
                        // Sends the parent's pending showForm action along with this request.
                        getView().sendFormAction(parentView);
                    } else { // 否则在当前页面打开
                        OpenStyleUtil.setRightOpenStyle4NewTabPage(formShowParameter, this.getView(), getBizAppId());
                        this.getView().showForm(formShowParameter);
                    }
                }
            } catch (Throwable throwable) {
                // Failing to open releases the lock taken above. The rethrown message is built
                // from the first cause of the throwable.
                EmrDLockUtil.unLockOpenReport(menuPageID);
                throw new KDBizException(
                        ThrowableHelper.generateFirstThreadCauseMessageInfo(throwable, 30));
            }
        } catch (ParseException p) {
            // An unparsable formula is logged and otherwise ignored, so the click has no visible
            // effect.
            logger.error(p);

        } catch (Exception ext) {
            // Any other failure, including the exception rethrown above, is logged and raised
            // again with its message, or with a generic formula-error text when the message is
            // empty.
            logger.error(ext);
            throw new KDBizException(kd.bos.util.StringUtils.isEmpty(ext.getMessage()) ?
                    ResManager.loadKDString("公式异常。", "ArticulationCheckReportListPlugin_20",
                            "epm-emr-formplugin", new Object[0]) : ext.getMessage());
        }

    }

    /**
     * Two tab keys count as the same when their first two "|"-separated parts match. For example,
     * "a|b|c" and "a|b|d" match, while keys with fewer than two parts never match.
     */
    private boolean isSelectSameTab(String oldTabKey, String newTabKey) {
        String[] split = oldTabKey.split("\\|");
        String[] newSplit = newTabKey.split("\\|");

        if (split.length > 1 && newSplit.length > 1) {
            return split[0].equals(newSplit[0]) && split[1].equals(newSplit[1]);
        }
        return false;
    }

    /**
     * Parses the formula in an overridable method. The constructor may throw, and
     * openReportByArticulationReport catches the exception.
     */
    protected VTFormula getVtFormula(String vformula) throws Exception {
        return new VTFormula(vformula);
    }

    /**
     * Finds the report entity for the model, template, scheme and main member, narrowed by the
     * page's area dimensions. Returns 0 when no such report exists.
     */
    private Long getReportId(long modelId, long mainDimId, long template) {
        QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
        qfBuilder.and("template", "=", template);
        qfBuilder.and("rptscheme", "=", this.getSchemeId());
        QFilter filter = new QFilter("maindimmem", "=", mainDimId);
        this.setAreaDimFilter(filter, this.getReportListDimInfos());
        qfBuilder.and(filter);
        DynamicObject object = QueryServiceHelper.queryOne("emr_reportentity", "id", qfBuilder.toArray());
        return object == null ? 0L : object.getLong("id");
    }

    /**
     * The note and check-number columns open modal note forms with the report id and model id. The
     * resulttype column opens the detail list only for reports listed in the detail map. Clicks on
     * other columns do nothing.
     */
    public void hyperLink(HyperLinkClickEvent e) {
        String key = e.getFieldName();
        Object id = ((BillList) e.getSource()).getCurrentSelectedRowInfo().getPrimaryKeyValue();
        if (key.equals("note") || key.equals("artcheck_number")) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            if (key.equals("note")) {
                formShowParameter.setFormId(FORM_CHECK_NOTE);
            } else {
                formShowParameter.setFormId(FORM_CHECK_NOTE_INH);
            }
            formShowParameter.setCustomParam("id", id);
            formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
            CloseCallBack cb = new CloseCallBack(this, FORM_CHECK_NOTE);
            formShowParameter.setCloseCallBack(cb);
            this.getView().showForm(formShowParameter);
        } else if (key.equals("resulttype")) {
            // 跳转明细
            Map<Long, Set<Long>> detailMap = getDetailMap();
            if (detailMap.containsKey(LongUtil.toLong(id))) {
                ListShowParameter formShowParameter = new ListShowParameter();
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                formShowParameter.setFormId(FORM_CHECK_RPT_DETAIL);
                formShowParameter.setCustomParam("id", id);
                formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
                CloseCallBack cb = new CloseCallBack(this, FORM_CHECK_RPT_DETAIL);
                formShowParameter.setCloseCallBack(cb);
                this.getView().showForm(formShowParameter);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("勾稽公式未设置按明细校验，无法查看明细报告。"
                        , "ArticulationCheckReportListPlugin_21", "epm-emr-formplugin", new Object[0]));
            }
        }
    }

    /**
     * Returns the detail map written by the last queryUnCheckReportStatus run, or an empty map
     * when the page cache has no entry.
     */
    private Map<Long, Set<Long>> getDetailMap() {
        String cache = getPageCache().get(ARTICULATION_RPT_IDS_CACHE);
        Map<Long,Set<Long>> detailMap;
        if (kd.bos.util.StringUtils.isEmpty(cache)){
            detailMap = Collections.emptyMap();
        } else{
            detailMap = (Map<Long, Set<Long>>) ObjectSerialUtil.deSerializedBytes(cache);
        }
        return detailMap;
    }

    @Override
    public void packageData(PackageDataEvent e) {
        // The helper fills this page's row values before the parent packages the data.
        ChkCheckReportListHelper.packageData(e, this.getPageCache(), this.getModelId());
        super.packageData(e);
    }

    @Override
    public void pageRelease(EventObject e) {
    }

    @Override
    public void handleDys(DynamicObject[] dys) {
        // After the parent's handling, each row's checkformula is set to a readable formula built
        // from the full left and right formulas and the compare type.
        super.handleDys(dys);
        long modelId = this.getModelId();
        for (DynamicObject dy : dys) {
            String chineseFormula = ChkCheckReportListHelper.getChineseFormula(dy.getString("fulllformula"),
                    dy.getString("fullrformula"), dy.getString("artcheck.comparetype"), modelId);
            dy.set("checkformula", chineseFormula);
        }
    }

    /**
     * 数据过滤
     * @param e
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        // Every list query gets the report filter, so the list shows only rows matching the
        // current page selection.
        e.getQFilters().add(getArticulateReportFilter());
    }

    /**
     * The selected template comes from the cached active template id. When no filter parameters
     * can be built, the method returns a condition comparing 1 with 0, and the list is empty.
     */
    private QFilter getArticulateReportFilter() {
        Long selTemplateId = LongUtil.toLong(getCacheDefault("templateActiveId", null));
        ReportFilterParamVO paramVO = EmrEditReportHelper.getReportFilterParamVO(this.getModelId(), this.getSchemeId(),
                this.getPageCache(), this.getMetaDataEntity(), (String) this.getModel().getValue("range"),
                selTemplateId);
        if (paramVO == null) {
            return new QFilter("1", "=", 0);
        }
        return getReportRecordFilter(paramVO);
    }

    @Override
    protected void writeLog(long entityId, String mainDimMember, OperationTypeInfo opName, boolean isSuccess, String templateMessage) {
        super.writeLog(entityId,mainDimMember,opName,isSuccess,templateMessage);

    }

    /**
     * Schemes are limited to the selected business model or to any business model whose domain id
     * equals it. For example, business model 100 with models 201 and 202 in domain 100 gives
     * bizmodelid in [100, 201, 202]. Without a business model, bizmodelid must equal 0.
     */
    @Override
    protected QFilter getRptSchemeQFilter(Long modelId, DataPermTypeEnum dataPermTypeEnum) {
        Object modelValue = this.getModelValue("businessmodel");
        if (modelValue instanceof DynamicObject) {
            EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(this.getModelId());
            long doMain = ((DynamicObject) modelValue).getLong("id");
            List<Long> doMainList = new ArrayList<>(10);
            doMainList.add(doMain);
            Collection<BizModelBean> bizModelCollection = epbsModelCache.getBizModelCollection();
            bizModelCollection.stream().filter(biz -> biz.getBizModelDomainId().longValue() == doMain)
                    .forEach(k -> doMainList.add(k.getId()));
            return super.getRptSchemeQFilter(modelId, dataPermTypeEnum).and("bizmodelid", "in", doMainList);
        }
        return super.getRptSchemeQFilter(modelId, dataPermTypeEnum).and("bizmodelid", "=", 0L);
    }

    /**
     * Adds an equality condition to the given filter for each area dimension that has a member,
     * skipping entries whose key contains the metadata entity. An empty or null map leaves the
     * filter unchanged.
     */
    private void setAreaDimFilter(QFilter filter, Map<String, ReportAreaDimInfo> areaDimInfoMap) {
        String metaDataEntity = getMetaDataEntity();
        if (MapUtils.isNotEmpty(areaDimInfoMap)) {
            areaDimInfoMap.entrySet().stream().filter(entry -> !entry.getKey().contains(metaDataEntity)).forEach(c -> {
                ReportAreaDimInfo value = c.getValue();
                if (value != null && value.getDimMember() != null) {
                    // 追加区域维度过滤条件
                    filter.and(new QFilter(value.getFieldName(), "=", value.getDimMember().getId()));
                }
            });
        }
    }


}
