/*
 * Backs an articulation-check result list whose rows can be followed into the matching report
 * cell. On setup it registers this plugin for column creation, data packaging, hyperlinks and
 * filtering. New data gets a preset grid filter on the result type, and the list query is narrowed
 * by the form's model, report scheme, filter_map members and the current template's formula
 * settings. A hyperlink click loads the check record, takes one sub-formula from its left or right
 * formula and parses out the template, business model and dimension members. It then builds a
 * report postman and either refreshes the parent report page or finds or opens a menu page for it.
 * Data for the opened report travels through ThreadCache keys and form custom parameters such as
 * rptscheme_id, filter_map and temp_model.
 */
package kd.epm.emr.formplugin.rules.articulationcheck;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Tab;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.events.ListHyperLinkClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.emr.business.report.helper.EmrDLockUtil;
import kd.epm.emr.business.report.helper.OpenReportEditHelper;
import kd.epm.emr.business.report.helper.ReportSchemeProvider;
import kd.epm.emr.business.report.multi.ReportCacheService;
import kd.epm.emr.business.report.postman.AbstractReportPostman;
import kd.epm.emr.business.report.postman.ReportPostmanByMainEntity;
import kd.epm.emr.business.report.postman.ReportPostmanByTemplate;
import kd.epm.emr.business.report.postman.TemplateReportPostman;
import kd.epm.emr.business.rules.articulationcheck.ChkCheckReportListHelper;
import kd.epm.emr.business.rules.articulationcheck.ChkFormulaServiceHelper;
import kd.epm.emr.business.rules.articulationcheck.VTFormula;
import kd.epm.emr.business.rules.articulationcheck.enums.MemberRangeTypeEnum;
import kd.epm.emr.business.rules.articulationcheck.utils.ArticulationCheckServiceHelper;
import kd.epm.emr.business.template.ISheetManager;
import kd.epm.emr.business.template.model.EmrTemplateInfo;
import kd.epm.emr.business.template.model.TemplateModel;
import kd.epm.emr.common.report.model.ReportTabInfo;
import kd.epm.emr.common.spread.sheet.ISheet;
import kd.epm.emr.formplugin.AbstractEmrBaseListPlugin;
import kd.epm.emr.formplugin.report.EmrReportProcessPlugin;
import kd.epm.emr.formplugin.spread.ISheetModelSupplier;
import kd.epm.emr.formplugin.util.FormUtils;
import kd.epm.epbs.business.rules.support.formulas.IFormula;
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
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.OpenStyleUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epbs.common.util.ThrowableHelper;

/**
 * 勾稽校验表详情
 */
public class ArticulationCheckReportDataListPlugin extends AbstractEmrBaseListPlugin implements CreateListColumnsListener, HyperLinkClickListener {
    /**
     * Only the hyperlink navigation logs through it, for parse and other exceptions.
     */
    protected static WatchLogger logger = EpbsLogFactory.getWatchLogInstance(ArticulationCheckReportDataListPlugin.class);
    /**
     * Custom-parameter key holding the serialized template model that getTemplateModel reads back;
     * the code reads it through the same literal string.
     */
    public static final String TEMP_MODEL = "temp_model";
    /**
     * Custom-parameter key for a map from list field name to member id; getReportId and getQFilter
     * add one equality condition per entry.
     */
    public static final String FILTER_MAP = "filter_map";
    private static final String RESULT_TYPE = "resulttype";
    /**
     * Values preset for the result-type column by afterCreateNewData.
     */
    private static final List<String> INIT_REP_STATUS = Lists.newArrayList("2","3");
    protected static final String BILL_LISTAP = "billlistap";

    /**
     * Filled lazily by getSheetManager from a plugin of the parent view.
     */
    protected ISheetManager spread;

    @Override
    public void initialize() {
        // Each list event is routed back to this plugin, with method references for packaging,
        // list hyperlinks, filtering and pre-packaging.
        BillList billList = this.getView().getControl(BILL_LISTAP);
        billList.addCreateListColumnsListener(this);
        billList.addPackageDataListener(this::packageData);
        billList.addListHyperLinkClickListener(this::hyperLinkClick);
        billList.addHyperClickListener(this);
        billList.addSetFilterListener(this::setFilter);
        billList.addBeforePackageDataListener(this::beforePackageData);
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The grid filter is set on the client with a field name, a value list and a compare code,
        // so the list first shows only the listed result types.
        List<Object> feature = new ArrayList<>();//过滤条件数组
        Map<String,Object> item = new HashMap<>();
        item.put("fieldName",RESULT_TYPE);//字段名称
        item.put("value",INIT_REP_STATUS);//过滤字段值
        item.put("compare", Collections.singletonList("17"));//比较类型
        feature.add(item);
        this.getView().executeClientCommand("setGridFilter",new Object[] {BILL_LISTAP, feature});//客户端设置过滤
    }

    @Override
    public void createListColumns(BeforeCreateListColumnsArgs args) {
        // The helper builds the base columns, then the detail column is put at index 4 before the
        // formula column is added at 8, so position 8 is counted with the detail column already in
        // place.
        List<IListColumn> listColumns = args.getListColumns();
        ChkCheckReportListHelper.createListColumns(args);
        ListColumn detailColumn = ChkCheckReportListHelper.createNewColumn("detail", ResManager.loadKDString("按明细校验维度", "ArticulationCheckReportListPlugin_14", "epm-emr-formplugin", new Object[0]));
        args.getListColumns().add(4, detailColumn);
        ChkCheckReportListHelper.addFormulaColumn(listColumns,8);
    }

    /**
     * Builds a per-page map from record id to the ids of dimensions whose member range is bound by
     * detail, and stores it in ThreadCache for later steps of the same request. An empty page
     * returns early and stores nothing.
     */
    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        super.beforePackageData(e);
        DynamicObjectCollection pageData = e.getPageData();
        if(CollectionUtils.isEmpty(pageData)){
            return;
        }
        Set<Long> ids = new HashSet<>();
        for (DynamicObject row : pageData) {
            ids.add(row.getLong("id"));
        }
        EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(getModelId());
        Map<Long, Set<Long>> detailMap = new HashMap<>(ids.size());//key记录id ,value是维度id集合
        // One query row comes back for each member-range entry, so a record can add several
        // dimensions. For example record 10 with detail ranges on dimensions 5 and 7 ends up as
        // {10: {5, 7}}.
        QueryServiceHelper.query("emr_artcheckrpt", "id,artcheck.memberrange.dimension,artcheck.memberrange.boundtype", new QFilter[]{new QFilter("id", "in", ids)}).forEach(d -> {
            if(MemberRangeTypeEnum.DETAIL.getType().equals(d.getString("artcheck.memberrange.boundtype"))){
                long dimensionId = d.getLong("artcheck.memberrange.dimension");
                // Dimension ids of 0 or below, and ids the model cache does not know, are skipped.
                if(dimensionId > 0L && epbsModelCache.getDimensionById(dimensionId) != null){
                    detailMap.computeIfAbsent(d.getLong("id"),k->new HashSet<>()).add(epbsModelCache.getDimensionById(dimensionId).getId());
                }
            }
        });
        ThreadCache.put("TEMPLATE_ARTICULATION_RPT_IDS_CACHE", detailMap);
    }

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        // Row values are filled by the shared helper using the page cache and model id.
        ChkCheckReportListHelper.packageData(e, this.getPageCache(), this.getModelId(), true);
    }

    /**
     * Left empty; list hyperlinks arrive through the ListHyperLinkClickEvent overload.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        //空实现
    }

    public void hyperLinkClick(ListHyperLinkClickEvent e) {
        String key = e.getKey();
        // The record id is the primary key of the currently selected row, so the click must leave
        // a row selected.
        Long reportId = (Long) ((BillList)e.getSource()).getCurrentSelectedRowInfo().getPrimaryKeyValue();
        this.openReportByArticulationReport(e.getColId(), key, reportId);
    }

    /**
     * Opens the report cell behind one sub-formula of a check record. colKey picks the left or
     * right formula, fkey is the UUID of the sub-formula, and reportId is the check record. Judge
     * formulas and formulas that name no template stop quietly, with a tip in the template case.
     * Otherwise the resolved postman goes to openEntityTab or openSubPage.
     */
    public void openReportByArticulationReport(String colKey, String fkey, Long reportId) {
        DynamicObject report = BusinessDataServiceHelper.loadSingle(reportId, "emr_artcheckrpt");//加载记录
        if (report == null) {
            // The record may be gone after the results were recalculated, so the user is asked to
            // refresh first.
            throw new KDBizException(ResManager.loadKDString("此勾稽校验结果已被刷新,请刷新勾稽校验报告后再联查数据。", "ArticulationCheckReportListPlugin_15", "epm-emr-formplugin", new Object[0]));
        } else {
            // The scheme's main dimension and the record's member on it decide which report tab is
            // wanted.
            DimensionBean dimension = EpbsModelCacheHelper.get(this.getModelId()).getDimension(this.getMainDim());//获取唯一主维度
            long mainDimId = report.getLong("maindimmem.id");//主维度成员id
            long modelId = this.getModelId();
            MemberBean member = EpbsMemberCacheHelper.get(modelId,dimension.getId()).getMember(mainDimId);//主维度成员
            String vformula = "";
            // Column keys starting with "l" use the full left formula, all others the full right
            // formula.
            if (colKey.startsWith("l")) {
                vformula = report.getString("fulllformula");
            } else {
                vformula = report.getString("fullrformula");
            }
            try {
                if (ChkFormulaServiceHelper.isJudgeFormula(vformula)) {
                    return;
                }

                VTFormula vtFormula = this.getVtFormula(vformula);
                String formula = "";
                // p2 of the pair is walked as a list of IFormula. If no UUID matches fkey, formula
                // stays empty and fails the template check below.
                Iterator formulaIterator = ((List)vtFormula.getPair().p2).iterator();
                while(formulaIterator.hasNext()) {
                    IFormula iFormula = (IFormula)formulaIterator.next();
                    if (iFormula.getUUID().equals(fkey)) {
                        formula = iFormula.toString();
                        break;
                    }
                }

                // Only a formula that references a template through "@TMP." can be placed in a
                // report.
                if (!formula.contains("\"@TMP.")) {
                    this.getView().showTipNotification(ResManager.loadKDString("该勾稽公式未关联任何报表模板，无法定位。", "ArticulationCheckReportListPlugin_16", "epm-emr-formplugin", new Object[0]));
                    return;
                }

                //解析公式，得到模板编码、数据模型编码及维度成员
                VTFormula.FormulaWithTempMemStr fs = vtFormula.getFormulaToMemStr(formula);
                Map<String, String> linkMap = new HashMap<>();
                String bizModelNum = fs.getDataModelNum();
                BizModelBean bizModelBean = EpbsModelCacheHelper.get(this.getModelId()).getBizModelByNum(bizModelNum);
                Map<String, IBizModelDim> bizModelDimMap = bizModelBean.getBizModelDimMap();
                // Parsed members are kept only for dimensions of the formula's business model.
                fs.getDimToMem_Num().forEach((k, v) -> {
                    if (bizModelDimMap.containsKey(k))
                        linkMap.put(k, v);
                });

                // The template is looked up by model and the template number taken from the
                // formula.
                QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
                qfBuilder.and("number", "=", (Object)fs.getTempNum());
                DynamicObject template = QueryServiceHelper.queryOne("emr_templateentity", "id,number", qfBuilder.toArray());
                if (template == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("模板不存在，无法定位。", "ArticulationCheckReportListPlugin_17", "epm-emr-formplugin", new Object[0]));
                    return;
                }

                Map<String, Long> filterMap = (Map) this.getFormCustomParam("filter_map");
                // The list counts as sorted by template unless isselectentitytab is passed as
                // false.
                boolean isSortByTemplate = this.getView().getFormShowParameter().getCustomParam("isselectentitytab") == null || (Boolean)this.getView().getFormShowParameter().getCustomParam("isselectentitytab");
                // 0 is returned when no report record matches the template, scheme and filter
                // members.
                Long recordId = this.getReportId(modelId, template.getLong("id"));
                AbstractReportPostman postman;
                // A main-entity postman pairs template id with record id, while a template postman
                // pairs main member id with record id. Either way exactly one pair is added, which
                // later code reads as getPairs().get(0).
                if (!isSortByTemplate) {
                    postman = new ReportPostmanByMainEntity(modelId, dimension.getNumber(), mainDimId);
                    postman.addPair(template.getLong("id"), recordId);
                } else {
                    postman = new ReportPostmanByTemplate(modelId, template.getLong("id"), this.getMainDim());
                    postman.addPair(mainDimId, recordId);
                }

                // Each scheme record dimension (dimension number to filter_map key) is given a
                // member. The filter member is kept when the formula names none or the same
                // number; otherwise the id comes from a lookup through the filter member's view id
                // and the dimension number.
                LinkedHashMap<String, String> map = ReportSchemeProvider.getReportRecordDimMap((Long)this.getFormCustomParam("rptscheme_id"));
                Iterator<Map.Entry<String, String>> entryIterator = map.entrySet().iterator();

                while(entryIterator.hasNext()) {
                    Map.Entry<String, String> entry = entryIterator.next();
                    String formulaMem = (String)linkMap.get(entry.getKey());
                    Long dimensionId = EpbsModelCacheHelper.get(modelId).getDimension(entry.getKey()).getId();
                    EpbsMemberCache epbsMemberCache = EpbsMemberCacheHelper.get(modelId,dimensionId);
                    MemberBean memberBean = epbsMemberCache.getMember((Long)filterMap.get(entry.getValue()));
                    if (formulaMem == null || formulaMem.equals(memberBean.getNumber())) {
                        postman.addSingleReportRecordDim(entry.getKey(), (Long)filterMap.get(entry.getValue()));
                    } else {
                        postman.addSingleReportRecordDim(entry.getKey(), epbsMemberCache.getMember(memberBean.getViewId(), entry.getKey()).getId());
                    }
                }

                String formId = "emr_reportprocess";
                IFormView  view = this.getView().getParentView();
                // These ThreadCache entries are for the report page opened later in this request.
                // The cell position is stored only when both row and column were parsed.
                ThreadCache.put("isFromChkReport", true);
                ThreadCache.put("numtomems", linkMap);
                ThreadCache.put("bizmodelnum", bizModelNum);
                // Multi-model business models that are not extended always use the FMONEY metric
                // instead of the parsed one.
                String metricNumber = bizModelBean.isMultiAndNotExtModel() ? "FMONEY" : fs.getMetricNumber();
                ThreadCache.put("metricnum", metricNumber);
                if (fs.getCellRow() != null && fs.getCellCol() != null) {
                    ThreadCache.put("cellrow", fs.getCellRow());
                    ThreadCache.put("cellcol", fs.getCellCol());
                }

                // A new or different page is needed when, sorted by template, the formula names
                // another main member than the record, or, sorted by entity, the formula's
                // template differs from the current one. For example record member A with formula
                // member B sorted by template goes to openEntityTab.
                if (isSortByTemplate && !member.getNumber().equals(linkMap.getOrDefault(this.getMainDim(), member.getNumber())) || !isSortByTemplate && !((EmrTemplateInfo)this.getTemplateModel().getTemplateBaseInfo()).getNumber().equals(template.getString("number"))) {
                    this.openEntityTab(view, postman, linkMap, formId, bizModelNum, metricNumber);
                    return;
                }

                // Otherwise the target is the parent report page itself, and nothing happens when
                // there is none.
                IFormView  childFormView = this.getView().getParentView();
                if (childFormView == null) {
                    return;
                }

                this.openSubPage(childFormView, linkMap, postman, bizModelNum, metricNumber);
            } catch (ParseException p) {
                logger.error(p);
            } catch (Exception ext) {
                logger.error(ext);
                throw new KDBizException(StringUtils.isEmpty(ext.getMessage()) ? ResManager.loadKDString("公式异常。", "ArticulationCheckReportListPlugin_20", "epm-emr-formplugin", new Object[0]) : ext.getMessage());
            }

        }
    }

    /**
     * Passes the link data to the existing report page, activates it and, for each
     * EmrReportProcessPlugin, either reselects the current tab or switches to the tab matching the
     * postman. If no tab matches, the lambda returns without switching. The form action is sent at
     * the end so the client sees the updated page.
     */
    protected void openSubPage(IFormView  childFormView, Map<String, String> linkMap, AbstractReportPostman postman, String bizModelNum, String metricNumber) {
        childFormView.getFormShowParameter().setCustomParam("numtomems", linkMap);
        childFormView.getFormShowParameter().setCustomParam("bizmodelnum", bizModelNum);
        childFormView.getFormShowParameter().setCustomParam("metricnum", metricNumber);
        // The show parameter is cached again so the changed custom parameters outlive this
        // request.
        childFormView.cacheFormShowParameter();
        childFormView.activate();
        FormViewPluginProxy pluginProxy = (FormViewPluginProxy)childFormView.getService(FormViewPluginProxy.class);
        AbstractReportPostman pm = postman;
        if (!CollectionUtils.isEmpty(pluginProxy.getPlugIns())) {
            pluginProxy.getPlugIns().forEach((e) -> {
                if (!(e instanceof EmrReportProcessPlugin)) {
                    return;
                }

                ReportCacheService cacheService = new ReportCacheService((IPageCache)this.getView().getParentView().getService(IPageCache.class), ((EmrReportProcessPlugin)e).getTabModelDataProvider());
                String curTabKey = cacheService.getReportTabInfoManager().getCurrSelectReportTabInfo().getTabKey();
                // The postman holds one pair, so its first pair gives the tab key of the wanted
                // report.
                String newTabKey = pm.getTabKey((Pair)pm.getPairs().get(0));
                if (!this.isSelectSameTab(curTabKey, newTabKey)) {
                    Iterator tabIterator = cacheService.getReportTabInfoManager().getTabs().iterator();

                    ReportTabInfo tab;
                    // Tabs are scanned in order and the first one whose first two key parts match
                    // is activated.
                    do {
                        if (!tabIterator.hasNext()) {
                            return;
                        }

                        tab = (ReportTabInfo)tabIterator.next();
                        curTabKey = tab.getTabKey();
                    } while(!this.isSelectSameTab(curTabKey, newTabKey));

                    Tab tabCtrl = childFormView.getControl("reporttab");
                    tabCtrl.activeTab(tab.getTabKey());
                } else {
                    ((EmrReportProcessPlugin)e).getChkPluginService().selectCurAgain();
                    e.destory();
                }
            });
        }

        this.getView().sendFormAction(childFormView);//发送设置更新界面动作
    }

    /**
     * Targets the menu page whose id comes from getMenuPageId, holding the open-report lock for
     * that id first. An existing page gets the link data, is activated, switches to a matching tab
     * if one exists and always has the postman's report tab appended, unless the current tab
     * already matches. When there is no page, a new one is opened, and on failure the lock is
     * released and the error rethrown with the first cause's message.
     */
    protected void openEntityTab(IFormView  view, AbstractReportPostman postman, Map<String, String> linkMap, String formId, String bizModelNum, String metricNumber) {
        IFormView  homePage = FormUtils.findHomePage(view);
        String menuPageId = this.getMenuPageId(postman, homePage.getPageId());
        IFormView  menuPage = homePage.getView(menuPageId);
        EmrDLockUtil.lockOpenReport(menuPageId);
        if (menuPage != null) {
            menuPage.getFormShowParameter().setCustomParam("numtomems", linkMap);
            menuPage.getFormShowParameter().setCustomParam("bizmodelnum", bizModelNum);
            menuPage.getFormShowParameter().setCustomParam("metricnum", metricNumber);
            if (ThreadCache.get("cellrow") != null && ThreadCache.get("cellcol") != null) {
                menuPage.getFormShowParameter().setCustomParam("cellrow", ThreadCache.get("cellrow"));
                menuPage.getFormShowParameter().setCustomParam("cellcol", ThreadCache.get("cellcol"));
            }

            menuPage.getFormShowParameter().setCustomParam("isNeedSelectTab", "true");
            ThreadCache.put("numtomems", linkMap);
            menuPage.cacheFormShowParameter();
            menuPage.activate();
            FormViewPluginProxy pluginProxy = (FormViewPluginProxy)menuPage.getService(FormViewPluginProxy.class);
            AbstractReportPostman pm = postman;
            // A return inside this lambda only skips a plugin that is not a report-process plugin.
            pluginProxy.getPlugIns().forEach((e) -> {
                if (!(e instanceof EmrReportProcessPlugin)) {
                    return;
                }

                ReportCacheService cacheService = new ReportCacheService((IPageCache)menuPage.getService(IPageCache.class), ((EmrReportProcessPlugin)e).getTabModelDataProvider());
                String curTabKey = cacheService.getReportTabInfoManager().getCurrSelectReportTabInfo().getTabKey();
                String newTabKey = pm.getTabKey((Pair)pm.getPairs().get(0));
                if (!this.isSelectSameTab(curTabKey, newTabKey)) {
                    Iterator tabIterator = cacheService.getReportTabInfoManager().getTabs().iterator();

                    while(tabIterator.hasNext()) {
                        ReportTabInfo tab = (ReportTabInfo)tabIterator.next();
                        curTabKey = tab.getTabKey();
                        if (this.isSelectSameTab(curTabKey, newTabKey)) {
                            Tab tabCtrl = menuPage.getControl("reporttab");
                            tabCtrl.activeTab(tab.getTabKey());
                            break;
                        }
                    }

                    ((EmrReportProcessPlugin)e).appendReportTab(pm);
                } else {
                    ((EmrReportProcessPlugin)e).getChkPluginService().selectCurAgain();
                    e.destory();
                }

            });
            this.getView().sendFormAction(menuPage);
        } else {
            try {
                this.openNewPage(postman, linkMap, formId, homePage, menuPageId, bizModelNum, metricNumber);
            } catch (Throwable throwable) {
                EmrDLockUtil.unLockOpenReport(menuPageId);
                throw new KDBizException(ThrowableHelper.generateFirstThreadCauseMessageInfo(throwable, 30));
            }
        }

    }

    /**
     * Opens emr_reportprocess as a new tab of the home page under menuPageId, so a later click
     * finds it through homePage.getView. The postman goes over as serialized bytes together with
     * the scheme, the list page id and the link data.
     */
    protected void openNewPage(AbstractReportPostman postman, Map<String, String> linkMap, String formId, IFormView  homePage, String menuPageId, String bizModelNum, String metricNumber) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(formId);
        formShowParameter.setParentPageId(homePage.getPageId());
        formShowParameter.setParentFormId(homePage.getEntityId());
        formShowParameter.setPageId(menuPageId);
        String moduleName = ResManager.loadKDString("勾稽校验", "ArticulationCheckReportListPlugin_19", "epm-emr-formplugin", new Object[0]);
        formShowParameter.setCaption(OpenReportEditHelper.getCaption(moduleName, postman));
        formShowParameter.setCustomParam("KEY_MODEL_ID", postman.getModelId() + "");
        formShowParameter.setCustomParam("mutexisolation", "emr_reportprocess");
        formShowParameter.setCustomParam("rptscheme", this.getFormCustomParam("rptscheme_id"));
        formShowParameter.setCustomParam("reportpostman", ObjectSerialUtil.toByteSerialized(postman));
        formShowParameter.setCustomParam("listPageID", this.getView().getPageId());
        formShowParameter.setCustomParam("numtomems", linkMap);
        formShowParameter.setCustomParam("bizmodelnum", bizModelNum);
        formShowParameter.setCustomParam("metricnum", metricNumber);
        OpenStyleUtil.setRightOpenStyle4NewTabPage(formShowParameter, homePage, this.getBizAppId());
        // Parent page and form are set again after the open-style call so these values are the
        // final ones.
        formShowParameter.setParentPageId(homePage.getPageId());
        formShowParameter.setParentFormId(homePage.getEntityId());
        // The cell position is passed only when both row and column were stored in ThreadCache by
        // the caller.
        if (ThreadCache.get("cellrow") != null && ThreadCache.get("cellcol") != null) {
            formShowParameter.setCustomParam("cellrow", ThreadCache.get("cellrow"));
            formShowParameter.setCustomParam("cellcol", ThreadCache.get("cellcol"));
        }

        formShowParameter.setCustomParam("isNeedSelectTab", "true");
        homePage.showForm(formShowParameter);
        this.getView().sendFormAction(homePage);
    }

    /**
     * Protected so a subclass can supply another parser; parse errors reach the caller's
     * ParseException handler.
     */
    protected VTFormula getVtFormula(String vformula) throws Exception {
        return new VTFormula(vformula);
    }

    /**
     * Finds the report record for a template by model, template, scheme and one equality per
     * filter_map entry. It returns 0 when none matches, so callers always get a non-null id.
     */
    private Long getReportId(long modelId, long template) {
        QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
        qfBuilder.and("template", "=", template);
        qfBuilder.and("rptscheme", "=", this.getFormCustomParam("rptscheme_id"));
        Map<String, Long> filterMap = (Map) this.getFormCustomParam("filter_map");
        filterMap.forEach((k, v) -> {
            qfBuilder.and(k, "=", v);
        });
        DynamicObject object = QueryServiceHelper.queryOne("emr_reportentity", "id", qfBuilder.toArray());
        return object == null ? 0L : object.getLong("id");
    }

    /**
     * The extra filter is added only when the form was opened with filter_map.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        if (this.getFormCustomParam("filter_map") != null) {
            QFilter filter = this.getQFilter();
            e.getQFilters().add(filter);
        }

    }

    /**
     * Narrows the list to the model, scheme and the business model derived from them, to the
     * filter_map members, and to check settings of the current template only.
     */
    private QFilter getQFilter() {
        QFilter qFilter = new QFilter("model", "=", this.getModelId());
        qFilter.and("reportscheme", "=", this.getFormCustomParam("rptscheme_id"));
        Long businessId = ArticulationCheckServiceHelper.getBusinessId(this.getModelId(), (Long)this.getFormCustomParam("rptscheme_id"));
        qFilter.and("businessmodel", "=", businessId);
        Map<String, Long> filterMap = (Map) this.getFormCustomParam("filter_map");
        filterMap.forEach((k, v) -> {
            qFilter.and(k, "=", v);
        });
        // The setting ids come from the id of the template deserialized from temp_model.
        List<Long> settingIds = ArticulationCheckServiceHelper.getFormulaSettingIdsByNum(Lists.newArrayList(new Long[]{((EmrTemplateInfo)this.getTemplateModel().getTemplateBaseInfo()).getId()}), this.getModelId());
        return qFilter.and("artcheck", "in", settingIds);
    }

    private TemplateModel<EmrTemplateInfo> getTemplateModel() {
        // Rebuilds the template model from the serialized string in the temp_model parameter on
        // each call.
        return (TemplateModel)deSerializedBytes((String)this.getFormCustomParam("temp_model"));
    }

    protected String getMainDim() {
        return ReportSchemeProvider.getMainDImNum((Long)this.getFormCustomParam("rptscheme_id"));
    }

    /**
     * The id is the menu prefix, the template or main-entity key, the list page id and a suffix,
     * joined by "_". For example prefix P, template key 100, page abc and suffix X give
     * "P_100_abc_X", so the same report from the same list maps to the same page.
     */
    protected String getMenuPageId(AbstractReportPostman pm, String reportListPageId) {
        String prefix = OpenReportEditHelper.getMenuPagePrefix(!pm.isSortByTemplate());
        return String.join("_", prefix, (pm.isSortByTemplate() ? pm.getTemplatePK(null) : pm.getMainEntityPK(null)) + "", reportListPageId, pm instanceof TemplateReportPostman ? TemplateReportPostman.getSuffix() : pm.getOtherDimInfo());
    }

    /**
     * Prefers numtomems from the parent view's show parameters and falls back to the ThreadCache
     * entry put during navigation.
     */
    protected Map<String, String> getNumToMems() {
        Map numtomems;
        if (this.getView().getParentView().getFormShowParameter().getCustomParams().get("numtomems") == null) {
            numtomems = (Map)ThreadCache.get("numtomems");
        } else {
            numtomems = (Map)this.getView().getParentView().getFormShowParameter().getCustomParam("numtomems");
        }

        return numtomems;
    }

    /**
     * Keys are split on "|" and only the first two parts are compared. For example "a|b|c" and
     * "a|b|d" match, while any key with a single part never matches.
     */
    private boolean isSelectSameTab(String oldTabKey, String newTabKey) {
        String[] split = oldTabKey.split("\\|");
        String[] newSplit = newTabKey.split("\\|");
        if (split.length <= 1 || newSplit.length <= 1) {
            return false;
        }
        return split[0].equals(newSplit[0]) && split[1].equals(newSplit[1]);
    }

    /**
     * The first parent-view plugin that supplies sheets is used and cached. If none is found the
     * field stays null and the search runs again on the next call.
     */
    public ISheetManager getSheetManager() {
        if (this.spread == null) {
            FormViewPluginProxy pluginProxy = (FormViewPluginProxy)this.getView().getParentView().getService(FormViewPluginProxy.class);
            Iterator pluginIterator = pluginProxy.getPlugIns().iterator();

            while(pluginIterator.hasNext()) {
                IFormPlugin plugin = (IFormPlugin)pluginIterator.next();
                if (ISheetModelSupplier.class.isAssignableFrom(plugin.getClass())) {
                    this.spread = ((ISheetModelSupplier)ISheetModelSupplier.class.cast(plugin)).getSheetManager();
                    break;
                }
            }
        }

        return this.spread;
    }

    /**
     * The effective sheet is the one the sheet manager currently holds.
     */
    public ISheet getEffectiveSheet() {
        return this.getSheetManager().getSheet();
    }
}
