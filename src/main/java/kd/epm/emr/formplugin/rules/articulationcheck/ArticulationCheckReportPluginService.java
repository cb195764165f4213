/*
 * Finds and highlights the sheet cell that an articulation-check result points at, and opens the
 * check report inside the form's check-report tab. The target comes from ThreadCache or the form's
 * custom parameters, as either an explicit row and column or a map of field numbers to member
 * values plus a business model number and a metric number. fixCellPosition converts those values
 * by the data type of each business model dimension and then walks the sheet cells. checkCellEqual
 * builds each cell's comparable field values, including hidden viewpoint values for relation
 * models, and compares them with the target; on a match, handleCell selects and tags the cell on
 * the client. exchangePageDim uses the same number-to-member map to replace page dimension
 * members, and selectCurAgain sets a ThreadCache flag that showChkSplitContainer reads.
 */
package kd.epm.emr.formplugin.rules.articulationcheck;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.emr.business.report.helper.CondFilterHelper;
import kd.epm.emr.business.report.helper.ReportSchemeProvider;
import kd.epm.emr.business.report.service.RelationDataPermService;
import kd.epm.emr.business.rules.articulationcheck.enums.CHKConditionTypeEnum;
import kd.epm.emr.business.rules.articulationcheck.utils.ArticulationCheckServiceHelper;
import kd.epm.emr.business.rules.sharerule.utils.ShareRuleHelper;
import kd.epm.emr.business.spread.SpreadClientInvoker;
import kd.epm.emr.business.template.areasetting.FieldScope;
import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.business.template.model.CellInfo;
import kd.epm.emr.business.template.model.ReportAreaDimInfo;
import kd.epm.emr.business.template.model.ReportContext;
import kd.epm.emr.common.enums.DataAreaUsageEnum;
import kd.epm.emr.common.report.model.ReportTabInfo;
import kd.epm.emr.common.spread.domain.PageDimDomain;
import kd.epm.emr.common.spread.domain.view.js.SpreadProperties;
import kd.epm.emr.common.spread.model.IDimMember;
import kd.epm.emr.common.spread.sheet.Cell;
import kd.epm.emr.common.template.ReportRecordDimMember;
import kd.epm.emr.formplugin.report.AbstractReportProcessPlugin;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.DbFieldDateTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.BaseBean;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.IBaseBizModelDim;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.DateTimeUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;

/**
 * 勾稽关系表单插件的服务
 */
public class ArticulationCheckReportPluginService {

    /**
     * Control keys of the split container, its message panel, the annotate tab control and its
     * check-report tab; CHECK_REPORT is also the container key that checkReportTab opens the
     * report form into.
     */
    public static final String SHOWSPLITCONTAINERAP = "showsplitcontainerap";
    public static final String MSGSPLITPANEL = "msgsplitpanel";
    public static final String ANNOTATE_TAB = "annotatetab";
    public static final String CHECK_REPORT = "checkkreport";
    public static final String BTN_CHECK_REPORT = "btn_check_report";

    private Log log = LogFactory.getLog(ArticulationCheckReportPluginService.class);
    /**
     * Host report plugin that supplies controls, custom params, the sheet, cell info, tab state
     * and the client proxy to every method here.
     */
    private AbstractReportProcessPlugin plugin;

    public ArticulationCheckReportPluginService(AbstractReportProcessPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * 当选中标识tab的时候
     */
    public void annotateTabSelected(TabSelectEvent e) {
        String tabKey = e.getTabKey();
        // Only the check-report tab triggers loading of the report form; selecting any other tab
        // does nothing here.
        if (ArticulationCheckReportPluginService.CHECK_REPORT.equals(tabKey)) {
            this.checkReportTab();
        }
    }

    /**
     * 显示 勾稽检查的容器
     * @param isShow
     */
    public void showChkSplitContainer(boolean isShow) {
        SplitContainer splitContainer = (SplitContainer) plugin.getControl(ArticulationCheckReportPluginService.SHOWSPLITCONTAINERAP);
        // The tab is selected when showing, or when the form param isNeedSelectTab holds the
        // string "true".
        boolean needSelectTab = isShow || Boolean.parseBoolean((String) plugin.getFormCustomParam("isNeedSelectTab"));
        // When hiding during a re-selection started by selectCurAgain, the lower panel is left as
        // it is and the check tab is selected again instead, so the check view survives the tab
        // reload.
        if (!isShow && ThreadCache.exists("selectCurAgain")) {
            needSelectTab = true;
        } else {
            splitContainer.hidePanel(SplitDirection.down, !isShow);
        }
        if (isShow) {
            // Expands the message panel, which may have been collapsed before, whenever the
            // container is shown.
            splitContainer.setCollapse(MSGSPLITPANEL, false);
        }
        if (needSelectTab) {
            Tab reporttab = (Tab) plugin.getControl(ArticulationCheckReportPluginService.ANNOTATE_TAB);
            reporttab.selectTab(ArticulationCheckReportPluginService.CHECK_REPORT);
            // After the check tab is selected, the target cell (if any is pending) is located and
            // highlighted.
            this.fixCellPosition();
        }
    }

    /**
     * 获取编号和成员的映射
     * @return map FIELDNUM:VALUE
     */
    public Map<String, String> getNumToMems() {
        // Reads ThreadCache first and falls back to the form param; unlike the coordinate and
        // number readers, it does not remove the ThreadCache entry, so it can be read more than
        // once in a request. Returns null if neither source has the map.
        Map<String, String> numtomems;
        if (ThreadCache.get("numtomems") != null) {
            numtomems = (Map) ThreadCache.get("numtomems");
        } else {
            numtomems = (Map) plugin.getFormCustomParam("numtomems");
        }
        return numtomems;
    }
    public String getBizModelNum() {
        return getArticulationCheckValue("bizmodelnum");
    }

    public String getMetricNum() {
        return getArticulationCheckValue("metricnum");
    }

    /**
     * Read-once helper: a ThreadCache value is removed as it is returned, so the next call in the
     * same thread falls back to the form custom param; returns null when neither source holds the
     * key.
     */
    private Integer getCellCoordinate(String key) {
        Object value = ThreadCache.get(key);
        if (value != null) {
            ThreadCache.remove(key);
            return (Integer) value;
        }
        return (Integer) plugin.getFormCustomParam(key);
    }
    /**
     * Same read-once rule as getCellCoordinate, for string values such as the business model and
     * metric numbers.
     */
    private String getArticulationCheckValue(String key) {
        String value;
        if (ThreadCache.get(key) != null) {
            value = (String) ThreadCache.get(key);
            ThreadCache.remove(key);
        } else {
            value = (String) plugin.getFormCustomParam(key);
        }
        return value;
    }
    /**
     * 固定单元的位置,主要是根据 ThreadCache 的值去处理的
     */
    public void fixCellPosition() {

        // Explicit coordinates win; both row and column must be present, otherwise location by
        // field values is used.
        Integer cellRow = this.getCellCoordinate("cellrow");
        Integer cellCol = this.getCellCoordinate("cellcol");
        if (cellRow != null && cellCol != null) {
            handleCell(new Cell(cellRow, cellCol));
            return ;
        }
        Map<String, String> map = this.getNumToMems();
        String bizModelNum = this.getBizModelNum();
        String metricNumber = this.getMetricNum();

        BizModelBean bizModelBean;
        Map<String, IBizModelDim> bizModelDimMap;
        // The business model is looked up by number in the current model's cache; without a
        // number, values are compared as raw strings.
        if (StringUtils.isNotEmpty(bizModelNum)) {
            bizModelBean = EpbsModelCacheHelper.get(plugin.getModelId()).getBizModelByNum(bizModelNum);
            bizModelDimMap = bizModelBean.getBizModelDimMap();
        } else {
            bizModelBean = null;
            bizModelDimMap = null;
        }
        //清除form 的值
        if (map == null || map.isEmpty()) return;
        Map<String, Object> linkMap = new HashMap<>(map.size());
        // Removes the consumed targets from the show parameter and re-caches it, so later requests
        // on this view do not locate the same cell again.
        plugin.getView().getFormShowParameter().getCustomParams().remove("numtomems");
        plugin.getView().getFormShowParameter().getCustomParams().remove("bizmodelnum");
        plugin.getView().getFormShowParameter().getCustomParams().remove("metricnum");
        plugin.getView().cacheFormShowParameter();
        if (bizModelBean != null) {
            // Only fields of the business model without a dimension id (plain data fields) are
            // converted; dimension-bound values stay as strings.
            map.forEach((k, v) -> {
                IBizModelDim bizModelDim = bizModelDimMap.get(k);
                Object value = v;
                //因为存在一些特殊公式勾稽会同时使用 =2024 或者 包含2024,2023的情况
                if (bizModelDim != null && IDUtils.isNull(bizModelDim.getDimensionId())) {
                    // The stored value is an expression: EQUALS gives one converted value, INCLUDE
                    // gives a set of converted values, any other type keeps the raw string, and an
                    // unparseable expression drops this key (the return only skips this entry).
                    Pair<CHKConditionTypeEnum, String> codeValueByExpression = CHKConditionTypeEnum.getCodeValueByExpression(v);
                    if (codeValueByExpression == null) return;
                    if (codeValueByExpression.p1 == CHKConditionTypeEnum.EQUALS) {
                        value = this.convertValue(bizModelDim.getDataType(), codeValueByExpression.p2);
                    } else if (codeValueByExpression.p1 == CHKConditionTypeEnum.INCLUDE) {
                        value = parseIncludeValues(bizModelDim.getDataType(), codeValueByExpression.p2);
                    }
                }
                linkMap.put(k, value);
            });
        } else {
            linkMap.putAll(map);
        }
        // isArtCheckScope may prune linkMap of non-unique keys before the walk; the short-circuit
        // means it only runs for relation or extended multi models.
        if (bizModelBean != null && bizModelBean.isRelationModelOrExtMultiModel() && isArtCheckScope(bizModelBean, linkMap)) {
            // Walks sheet cells with checkCellEqual as the predicate; a true result ends the walk,
            // which also happens for relation cells holding a sum scope even though they are not
            // highlighted.
            plugin.getEffectiveSheet().iteratorCellsByPredicateBreak(c -> this.checkCellEqual(bizModelBean, metricNumber, c, linkMap, true));
        } else {
            plugin.getEffectiveSheet().iteratorCellsByPredicateBreak(c -> this.checkCellEqual(bizModelBean, metricNumber, c, linkMap, false));
        }
    }

    /**
     * 判断是否是勾稽关系的范围内, 即 不是 解析后的单据分录主键
     * <pre>
     *   公式存储最小粒度: 发放类型.地区0224.*92....
     *   解析后的进行核验 : 发放类型.地区0224.B0317562387155279872
     * </pre>
     *  如果公式的分录被忽略,则会解析后存在多个分录的情况
     * @param bizModelBean 关系模型
     * @param map 解析后的公式
     * @return true 语义存在范围 false否则
     */
    private boolean isArtCheckScope(BizModelBean bizModelBean, Map<String, Object> map) {
        // Returns true as soon as any value is a set of two or more members, leaving the map only
        // partly pruned. Otherwise it removes keys that are not unique-check fields and returns
        // true when some unique field is missing. Example: unique {person, periodyear} and map
        // {person, metric} gives map {person}, sizes 2 versus 1, so true.
        Set<String> bizModelUniqueCheckSet = getBizModelUniqueCheckSet(bizModelBean);
        Iterator<Map.Entry<String, Object>> iterator = map.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Object> entry = iterator.next();
            Object value = entry.getValue();
            if (value instanceof Set && ((Set<?>) value).size() > 1) {
                return true;
            }
            String key = entry.getKey();
            if (!bizModelUniqueCheckSet.contains(key)) {
                iterator.remove();
            }
        }
        return bizModelUniqueCheckSet.size() != map.size();
    }

    /**
     * 检查该单元格是否是勾稽关系对应的
     * <p>
     *     分录默认会是全部的分录，即使公式定位到某个分录也可能会被忽略,因此在这里进行判断一次
     *     <pre>
     *         其中存在一些特殊的情况需要考虑
     *         1. 分录忽略勾稽进行存储
     *         2. 分录公式
     *         3.1 数据类型为时间日期 时分秒会被丢掉或者去掉尾部非有效的 .0 字样
     *         3.2 数值
     *     </pre>
     *
     * @param artCheckBizModel
     * @param metricNumber 指标编号
     * @param c 单元格的位置
     * @param map k.. 存储可能的多个值,但是大多是只会存在一个值的情况
     *            <pre>
     *              常见的场景: bizModelDim:person.periodyear.standardrptitem.metric
     *                        对应值: 人员,2010,taxitem,amount
     *            </pre>
     * @param  isArtCheckScope
     *
     * @return true 成功选中单元格 否则 false
     */
    public boolean checkCellEqual(BizModelBean artCheckBizModel, String metricNumber, Cell c, Map<String, Object> map, boolean isArtCheckScope) {
        // Cells without info are skipped, and so are cells whose field number differs from
        // metricNumber, unless metricNumber is empty or "FMONEY".
        CellInfo cellInfo = plugin.getCellInfo(c.getRow(), c.getCol());
        if (cellInfo == null || (StringUtils.isNotEmpty(metricNumber) && !"FMONEY".equals(metricNumber) && !StringUtils.equals(metricNumber, cellInfo.getFieldNum()))) {
            return false;
        }
        ReportContext context = cellInfo.getContext();
        BizModelBean bizModelBean = null ;
        // The cell's own business model comes from its context and may differ from the check
        // rule's model passed in.
        if (context != null) {
            Long bizModelId = context.getBizModelId();
            bizModelBean = IDUtils.isNull(bizModelId) ? null : EpbsModelCacheHelper.get(context.getModelId()).getBizModelById(bizModelId);
        }
        Map<String, Object> cellInfoAllFieldValueMap = getCellInfoAllNeedCompareFieldValue(cellInfo, bizModelBean);
        // An empty map means the cell cannot be compared, e.g. a non-metric relation cell or one
        // missing unique-check fields.
        if (cellInfoAllFieldValueMap.isEmpty()) return false;
        //对于关系模型: 如果范围是多个值的,那么都会提示
        if (bizModelBean != null && bizModelBean.isRelationModelOrExtMultiModel()) {
            // A FieldScope value means the cell sums a range (set by addHiddenViewFieldValue), so
            // it is reported as a hit without being highlighted.
            boolean isContainScope = cellInfoAllFieldValueMap.values().stream().anyMatch(v -> v instanceof FieldScope);
            if (isContainScope) return true;
        }
        boolean allMatch = compareFieldValues(artCheckBizModel, map, cellInfoAllFieldValueMap);

        if (allMatch) {
            handleCell(c);
            return true;
        }
        return false;
    }

    /**
     * Every key of the target map must match the cell: set values match by membership, others by
     * Objects.equals, so the types must agree (Integer 2024 never equals Long 2024). A key the
     * cell lacks yields null, and cell keys absent from the target are ignored.
     */
    private boolean compareFieldValues(BizModelBean artCheckBizModel, Map<String, Object> map, Map<String, Object> cellInfoAllFieldValueMap) {
        if (map.isEmpty() || cellInfoAllFieldValueMap.isEmpty()) return false;
        Map<String, BizModelErDataTypeEnum> dataTypeEnumMap = new HashMap<>(map.size());
        if (artCheckBizModel != null) {
            map.forEach((k, v) -> {
                IBizModelDim bizModelDim = artCheckBizModel.getBizModelDim(k);
                if (bizModelDim != null) {
                    dataTypeEnumMap.put(k, bizModelDim.getDataType());
                }
            });
        }
        //定位
        for (Map.Entry<String, Object> entry: map.entrySet()) {
            Object cellValue = cellInfoAllFieldValueMap.get(entry.getKey());
            if (entry.getValue() instanceof Set) {
                if (! ((Set<Object>) entry.getValue()).contains(cellValue)) {
                    return false;
                }
            } else if (!Objects.equals(cellValue, entry.getValue())) {
                return false;
            }
        }
        return true;
    }

    /**
     * 当选中对应的cell的时候
     * @param c cell
     */
    public void handleCell(Cell c) {
        // Stores the selection on the current tab and caches the tab manager; failures are only
        // logged so the client highlighting below still runs.
        try {
            plugin.getCurrentReportTabInfo().setSelectCell(c.getRow(), c.getCol());
            plugin.cacherReportTabManager();
        } catch (Exception e) {
            log.error(e);
        }
        Map<String, Object> params = new HashMap<>();
        // Selects a one-row, one-column range at the cell and asks the client to scroll it to the
        // centre.
        params.put(SpreadProperties.FieldInsertMethod.R.k(), c.getRow());
        params.put(SpreadProperties.FieldInsertMethod.C.k(), c.getCol());
        params.put(SpreadProperties.FieldInsertMethod.RC.k(), 1);
        params.put(SpreadProperties.FieldInsertMethod.CC.k(), 1);
        Map<String, Object> pos = new HashMap<>();
        pos.put("row", "center");
        pos.put("col", "center");
        params.put("position", pos);

        SpreadClientInvoker.invokeSetSelectionsMethod(plugin.getClientViewProxy(), plugin.getSpreadKey(),  params);
        // Sends a single tag entry for the cell to the client's setCellTag method, keyed by row r
        // and column c.
        Map<String, Object> features = new HashMap<>(16);
        features.put("r", c.getRow());
        features.put("c", c.getCol());
        features.put("st", true);
        features.put("pos", Lists.newArrayList(0,1,2,3));
        List<Map<String, Object>> markRedPoints = Collections.singletonList(features);
        //调用对应的方法
        SpreadClientInvoker.invokeMethod((IClientViewProxy) plugin.getView().getService(IClientViewProxy.class), "setCellTag", plugin.getSpreadKey(), markRedPoints);
    }

    public void checkReportTab()  {
       checkReportTab(null);
    }

    /**
     * Opens emr_artcheckrpt_report inside the check-report tab, passing the serialized template
     * model, the member filter, model and scheme ids, the template sort flag and, when given, the
     * serialized report ids.
     */
    public void checkReportTab(List<Long> artCheckReportIds)  {

        FormShowParameter para = new FormShowParameter();
        para.setFormId("emr_artcheckrpt_report");
        para.getOpenStyle().setTargetKey(ArticulationCheckReportPluginService.CHECK_REPORT);
        para.getOpenStyle().setShowType(ShowType.InContainer);
        para.setCustomParam("temp_model", plugin.toByteSerialized(plugin.getTemplateModel()));
        //记录维度
        Map<String, ReportRecordDimMember> curReportRecordDimMems = plugin.getCurReportRecordDimMems();
        long reportSchemeId = plugin.getReportSchemeId();
        LinkedHashMap<String, String> map = ReportSchemeProvider.getReportRecordDimMap(reportSchemeId);
        Map<String, Long> tempDimInfos = new HashMap<>(16);
        Map<String, Long> memberMap = new HashMap<>(16);
        // tempDimInfos is keyed by the scheme's mapped name for each record dimension, memberMap
        // by the record dimension number; both hold the current member id.
        curReportRecordDimMems.forEach((k, v) -> {
            tempDimInfos.put(map.get(k), v.getId());
            memberMap.put(k, v.getId());
        });
        String mainDImNum = ReportSchemeProvider.getMainDImNum(plugin.getReportSchemeId());
        // Members are derived from the main dimension's current member; the result overrides the
        // record members below.
        Map<String, Long> dcMap = ArticulationCheckServiceHelper.getDcMap(plugin.getModelId(), mainDImNum, memberMap.get(mainDImNum), tempDimInfos, memberMap);


        Map<String, Long> mapping = new HashMap<>(16);
        // A derived member wins over the current one, e.g. tempDimInfos {A=10, B=5} with dcMap
        // {A=20} gives filter_map {A=20, B=5}.
        tempDimInfos.forEach((k, v) -> {
            Long l = mapping.put(k, dcMap.getOrDefault(k, v));
        });
        para.setCustomParam("filter_map", mapping);
        //  模型
        para.setCustomParam("KEY_MODEL_ID", plugin.getModelId());
        // 方案
        para.setCustomParam("rptscheme_id", reportSchemeId);

        para.setCustomParam("isselectentitytab", plugin.getReportPostman().isSortByTemplate());
        if (Objects.nonNull(artCheckReportIds)) {
            para.setCustomParam("artcheck_reportids", plugin.toByteSerialized(artCheckReportIds));
        }
        plugin.getView().showForm(para);
    }

    /**
     * 覆盖各种不变的页维
     *
     * @param pageDomain
     */
    public void exchangePageDim(PageDimDomain pageDomain) {
        // For each page dimension in the map whose first member differs from the target number,
        // the first member is overwritten in place with the target member found across the
        // dimension's views. A KDBizException is raised when the target member is not found.
        // Dimensions that already match are not touched, and each page dimension must have at
        // least one member.
        Map<String, String> numMaps = getNumToMems();
        ReportTabInfo tabInfo = plugin.getCurrentReportTabInfo();
        if (numMaps != null) {
            pageDomain.getDimensions().forEach(dim -> {
                if (numMaps.containsKey(dim.getNumber()) && !((IDimMember) dim.getMembers().get(0)).getNumber().equals(numMaps.get(dim.getNumber()))) {
                    IDimMember iDimMember = (IDimMember) dim.getMembers().get(0);
                    EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(plugin.getModelId());
                    DimensionBean dimension = epbsModelCache.getDimension(dim.getNumber());
                    List<Long> viewIds = epbsModelCache.getViewCollectionByDim(dimension.getId()).stream().map(BaseBean::getId).collect(Collectors.toList());
                    MemberBean memberBean = findMemberByViews(plugin.getModelId(), dim.getNumber(), viewIds, numMaps.get(dim.getNumber()));
                    if (Objects.isNull(memberBean)) {
                        throw new KDBizException(String.format(ResManager.loadKDString("成员[%s]不存在，请检查勾稽规则设置。","ArticulationCheckReportPluginService_1","epm-emr-formplugin",new Object[]{}),numMaps.get(dim.getNumber())));
                    }
                    iDimMember.setId(memberBean.getId());
                    iDimMember.setNumber(memberBean.getNumber());
                    iDimMember.setName(memberBean.getName().getLocaleValue());
                    iDimMember.setViewId(memberBean.getViewId());
                    if (Objects.nonNull(memberBean.getViewBean())) {
                        iDimMember.setViewNumber(memberBean.getViewBean().getNumber());
                    }
                    if (memberBean.getParent() != null){
                        iDimMember.setParentNum(memberBean.getParent().getNumber());
                    }

                    ReportAreaDimInfo reportAreaDimInfo = new ReportAreaDimInfo(dim.getNumber(), dim.getFieldNum(), dim.getFieldName(), dim.getUqCode(), false
                            , true
                            , dim.getBizModelNum()
                            , dim.getRelatedAreas());
                    // The replaced member becomes a tab filter keyed by the field number for
                    // fact-table fields, otherwise by the dimension number; the tab manager is
                    // cached after each change.
                    ReportRecordDimMember member = ReportRecordDimMember.loadReportRecordDimMember(memberBean, plugin.getModelId());
                    //如果是事实表维度,使用 字段编码作为标识
                    tabInfo.putFilter(StringUtils.isNotEmpty(reportAreaDimInfo.getFieldNum()) ? reportAreaDimInfo.getFieldNum() : reportAreaDimInfo.getDimNum(), member);
                    plugin.cacherReportTabManager();
                }
            });
        }
    }

    /**
     * Views are tried in the order given and the first view holding the member number wins;
     * returns null when no view has it or the list is empty.
     */
    private static MemberBean findMemberByViews(long modelId, String dimNumber, List<Long> viewIds, String memberNumber) {
        EpbsMemberCache memberCache = EpbsMemberCacheHelper.get(modelId, dimNumber);
        for (Long viewId : viewIds) {
            MemberBean memberBean = memberCache.getMember(viewId, memberNumber);
            if (memberBean != null) {
                return memberBean;
            }
        }
        return null;
    }

    /**
     * 重新选中当前的tab
     */
    public void selectCurAgain() {
        Tab tab = (Tab) plugin.getControl("reporttab");
        // Caches the sheet manager first, then sets the selectCurAgain flag that
        // showChkSplitContainer checks while the tab is reloaded, then replays the select event
        // for the current tab key.
        plugin.cacheSheetManager();
        TabSelectEvent evt = new TabSelectEvent(tab, plugin.getCurrentReportTabInfo().getTabKey());
        ThreadCache.put("selectCurAgain", true);
        plugin.reportTabSelected(evt);
    }


    /**
     * 获取单元格中用户选中的过滤值和坐标值
     *
     * @param cellInfo
     * @return
     */
    public Map<String, Object> getCellInfoAllNeedCompareFieldValue(CellInfo cellInfo, BizModelBean bizModelBean) {
        // For relation or extended multi models, only metric cells with a field number are
        // compared; every other cell yields an empty map.
        if (bizModelBean != null) {
            String fieldNum = cellInfo.getFieldNum();
            //这一块是查找的字段都是来源于和文件中的 字段相对应,过滤的字段理论上即是和bosform表对应的
            if (bizModelBean.isRelationModelOrExtMultiModel()) {
                if (StringUtils.isEmpty(fieldNum)) {
                    return Collections.emptyMap();
                }
                IBizModelDim bizModelDim = bizModelBean.getBizModelDim(fieldNum);
                if (bizModelDim == null || ! bizModelDim.isMetric()) {
                    return Collections.emptyMap();
                }
            }
        }
        Map<String, Object> cellInfoAllFieldValueMap = getCellInfoAllFieldValue(cellInfo, bizModelBean);
        if (bizModelBean != null && bizModelBean.isRelationModelOrExtMultiModel()) {
            // Keys that are not dimensions of the business model are kept as they are; dimension
            // fields outside the unique-check set are dropped.
            Set<String> uniqueCheckSet = getBizModelUniqueCheckSet(bizModelBean);
            //清理辅助的数据值
            Set<String> fieldNumberSet = new HashSet<>(cellInfoAllFieldValueMap.keySet());
            for (String fieldNumber : fieldNumberSet) {
                IBizModelDim bizModelDim = bizModelBean.getBizModelDim(fieldNumber);
                if (bizModelDim == null) continue;
                if (!uniqueCheckSet.contains(fieldNumber)) {
                    //非验证的值
                    cellInfoAllFieldValueMap.remove(fieldNumber);
                    continue;
                }
                Object value = cellInfoAllFieldValueMap.get(fieldNumber);
                // 处理浮点精度问题
                if (bizModelDim.getDataType().isDecimal() && value instanceof BigDecimal) {
                    cellInfoAllFieldValueMap.put(fieldNumber, ((BigDecimal) value).stripTrailingZeros().toPlainString());
                } else if (bizModelDim.getDataType() == BizModelErDataTypeEnum.DATETIME && value instanceof Date) {
                    cellInfoAllFieldValueMap.put(fieldNumber, DateTimeUtils.format((Date) value));
                }
            }
            // Any mismatch in count, such as a missing unique field or a leftover non-dimension
            // key, makes the cell not comparable.
            if (uniqueCheckSet.size() != cellInfoAllFieldValueMap.size()) {
                //数据少了,不做任何处理
                return Collections.emptyMap();
            }
        }
        return cellInfoAllFieldValueMap;
    }

    private static Set<String> getBizModelUniqueCheckSet(BizModelBean bizModelBean) {
        // Relation models define uniqueness by an explicit list of dimension ids; other models use
        // every non-metric dimension except Route and From types.
        boolean isRelation = bizModelBean.isRelationModel();
        Set<String> uniqueCheckSet;
        if (isRelation) {
            // Entries are trimmed and blanks dropped before parsing; a non-numeric entry throws
            // NumberFormatException. Example: [" 101", "", "205"] gives ids {101, 205}, which are
            // then mapped to those dimensions' numbers.
            Set<Long> unikeySet = bizModelBean.getUniquecheckList().stream().map(String::trim)
                    .filter(s -> !s.isEmpty())
                    .mapToLong(Long::parseLong)
                    .boxed().collect(Collectors.toSet());
            uniqueCheckSet = new HashSet<>(unikeySet.size());
            for (IBizModelDim bizModelDim : bizModelBean.getBizModelDimCollection()) {
                if (unikeySet.contains(bizModelDim.getId())) {
                    uniqueCheckSet.add(bizModelDim.getNumber());
                }
            }
        } else {
            uniqueCheckSet = bizModelBean.getBizModelDimCollection()
                    .stream()
                    .filter(b -> !b.isMetric() && b.getDimType() != DimTypeEnum.Route && b.getDimType() != DimTypeEnum.From)
                    .map(IBaseBizModelDim::getNumber)
                    .collect(Collectors.toSet());
        }
        return uniqueCheckSet;
    }

    /**
     * 获取 cell 对应的字段值信息
     *
     * @param cellInfo
     * @param bizModelBean 单元格所属的业务模型
     * @return
     */
    public Map<String, Object> getCellInfoAllFieldValue(CellInfo cellInfo, BizModelBean bizModelBean) {
        // Later putAll calls override earlier ones: hidden viewpoint values first, then row and
        // column field members, then all dimension members.
        Map<String, Object> allFieldValueMap = new HashMap<>(16);
        if (bizModelBean != null && bizModelBean.isRelationModelOrExtMultiModel()) {
            addHiddenViewFieldValue(cellInfo, bizModelBean, allFieldValueMap);
            allFieldValueMap.putAll(cellInfo.getRCFieldMemMap());
        }
        allFieldValueMap.putAll(cellInfo.getAllDimMemMap());
        return allFieldValueMap;
    }

    /**
     * 维度字段和默认值
     * @param cellInfo 单元格中的详细信息
     * @param bizModelBean 关系模型
     * @param allFieldValueMap 字段值
     */
    private void addHiddenViewFieldValue(CellInfo cellInfo, BizModelBean bizModelBean, Map<String, Object> allFieldValueMap) {
        // Only viewpoint entries without a fixed member are handled; the values come from the
        // area's field scope or the model defaults.
        IDataAreaSetting areaSetting = cellInfo.getAreaSetting();
        if (areaSetting != null) {
            Map<String, Object> allFieldDefVals = RelationDataPermService.getDefaultVals(bizModelBean);
            final boolean isEdit = DataAreaUsageEnum.EDIT == areaSetting.getUsage();
            areaSetting.getAreaViewpointmembentry().forEach(v -> {
                if (v.getMember() != null) return ;
                FieldScope fieldScope = v.getFieldScope();
                // A sum scope stores the FieldScope itself, which checkCellEqual treats as a range
                // hit.
                boolean isSum = null != fieldScope ? fieldScope.isSum() : false;
                String fieldNumber = v.getNumber();
                if (!isSum) {
                    //选择了数字范围,且可编辑才需要去取值覆盖
                    Object val = CondFilterHelper.getSingleValue(fieldScope);
                    // A scope counts as single-valued when it yields a value or explicitly selects
                    // null.
                    boolean isSingleVal = val != null || CondFilterHelper.isNullValue(fieldScope);
                    // Read-only areas skip fields without a single value; edit areas fall back to
                    // the model default, which may be null.
                    if (!isEdit && !isSingleVal) {
                        return ;
                    }
                    if (isSingleVal && fieldScope != null ) {
                        allFieldValueMap.put(fieldNumber, val);
                    } else {
                        Object defValue = allFieldDefVals.get(fieldNumber);
                        allFieldValueMap.put(fieldNumber, defValue);
                    }
                } else {
                    allFieldValueMap.put(fieldNumber, fieldScope);
                }
            });
        }
    }

    /**
     * Converts a rule string to the type the cell values use, keeping the raw string when the type
     * is null, unhandled or parsing throws. Examples: "2024.00" as DECIMAL becomes "2024", "abc"
     * as INTEGER stays "abc", and any BOOLEAN text other than "true" becomes false.
     */
    private Object convertValue(BizModelErDataTypeEnum dataType, String value) {
        if (dataType == null) return value;
        DbFieldDateTypeEnum dbDataType = dataType.getDbFieldDateTypeEnum();
        try {
            if (dbDataType == DbFieldDateTypeEnum.DATETIME) {
                Date date = ShareRuleHelper.parseDate(value);
                if (date != null) {
                    return DateTimeUtils.format(date);
                }
                return value;
            } else if (dbDataType == DbFieldDateTypeEnum.DECIMAL) {
                BigDecimal bigDecimal = new BigDecimal(value);
                return bigDecimal.stripTrailingZeros().toPlainString();
            } else if (dbDataType == DbFieldDateTypeEnum.LONG) {
                return Long.parseLong(value);
            } else if (dbDataType == DbFieldDateTypeEnum.INTEGER) {
                return Integer.parseInt(value);
            } else if (dbDataType == DbFieldDateTypeEnum.BOOLEAN) {
                return Boolean.parseBoolean(value);
            } else {
                return value;
            }
        } catch (Exception e) {
            return value;
        }
    }


    /**
     * Splits on commas without trimming, so in "2024, 2023" for an INTEGER field the item " 2023"
     * fails to parse and stays a string; trailing empty items are dropped by String.split.
     */
    private Set<Object> parseIncludeValues(BizModelErDataTypeEnum dataType, String valueStr) {
        String[] split = valueStr.split(",");
        Set<Object> objects = new HashSet<>(split.length);
        for (String o : split) {
            objects.add(this.convertValue(dataType, o));
        }
        return objects;
    }

}
