/*
 * Drives the filter panel of a list form used to pick conditions over one business model's
 * historical data; the list never loads rows. Initialization binds the list and filter container
 * to the model's dynamic form and keeps the default scheme's filter in the page cache. Container
 * init maps form properties to model dimensions, fills dropdowns, captions and lookup maps, and
 * sends the default filter once on first load. Searches and the default filter become (model
 * dimension number, lowercase operator, member or enum numbers or values) tuples, sent as JSON
 * under "cache_tuple_filter" to the form named by the targetFormId parameter. F7 lookups read the
 * cached maps to stay within the model, its views and the user's permitted members.
 */
package kd.epm.emr.formplugin.dataadjust;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.entity.filter.FilterUtil;
import kd.bos.entity.filter.PermissionFilterUtil;
import kd.bos.entity.list.QueryResult;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FastSearchGridView;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.events.CloseQueryByOrEvent;
import kd.bos.filter.events.CloseQueryByOrListener;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.SearchClickListener;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.service.TimeService;
import kd.bos.servicehelper.filter.FilterServiceHelper;
import kd.bos.servicehelper.user.UserService;
import kd.epm.emr.business.filterGrid.FilterGridHelper;
import kd.epm.emr.business.rules.utils.RuleUtil;
import kd.epm.emr.common.model.cache.EmrMemberCache;
import kd.epm.emr.common.model.cache.EmrMemberCacheHelper;
import kd.epm.emr.common.model.cache.EmrModelCache;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.epbs.business.permission.data.context.EpbsPermContext;
import kd.epm.epbs.business.permission.data.context.PermContext;
import kd.epm.epbs.business.permission.data.factory.DimPermFactory;
import kd.epm.epbs.business.spi.IPluginProviderService;
import kd.epm.epbs.common.bean.EpbsContext;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.DataPermTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.enums.model.MemberStorageTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelDomainBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.EnumBean;
import kd.epm.epbs.common.model.bean.EnumValueBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsEnumCache;
import kd.epm.epbs.common.model.cache.EpbsEnumCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.DateTimeUtils;
import kd.epm.epbs.common.util.DynamicObjectUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.Tuple;
import kd.epm.epbs.formplugin.listf7.AbstractListF7Plugin;

public class EmrDataFilterPlugin extends AbstractListF7Plugin implements FilterContainerInitListener, SearchClickListener, IPluginProviderService {

    /**
     * Key of the filter container control; initialize and afterCreateNewData both look it up and
     * do nothing when the form has no such control.
     */
    private static final String DATAFILTERCONTAINERAP = "datafiltercontainerap";
    /**
     * Currency member numbers left out of both the F7 lookup on the currency structure entity and
     * the dropdowns built for Currency-type dimensions.
     */
    private static final Set<String> FILTER_CURRENCY_SET = Sets.newHashSet("DC", "EC");
    /**
     * Page cache key for a JSON map from bare property name to model dimension number, written in
     * initFilterContainer; click returns without sending anything while it is absent.
     */
    private static final String CACHE_PROPERTY2MODELNAME_MAP = "cache_property2modelname_map";
    /**
     * Page cache key for a JSON map from "property.number" to the member entity of the property's
     * dimension, used when an F7 event carries no reference entity.
     */
    private static final String CACHE_PROPERTY2ENTITYID_MAP = "cache_property2entityid_map";
    /**
     * Page cache key for the JSON array of the default scheme's recombined QFilters, parsed back
     * by initFilterContainer on first load.
     */
    private static final String CACHE_DEFAULT_FILTER = "cache_default_filter";
    /**
     * Page cache key for the "true" flag set in afterCreateNewData; initFilterContainer sends the
     * default filter only while it is set and then removes it, so this happens once.
     */
    private static final String CACHE_ISINIT = "cache_isinit";
    /**
     * Page cache key recording "true" or "false" for whether the dynamic form has a default filter
     * scheme.
     */
    private static final String CACHE_HASDEFAULTSCHEME = "cache_hasdefaultscheme";

    /**
     * Resolves the dynamic form of the business model passed in the "bizmodel" parameter. When
     * there is no model id or the model has no form id, it points the container at the empty base
     * data form and throws. Otherwise it binds list and container, caches the default filter and
     * registers listeners.
     */
    @Override
    public void initialize() {
        super.initialize();
        FilterContainer filterContainer = this.getControl(DATAFILTERCONTAINERAP);
        if (filterContainer != null) {
            Long selectBizModelId = getSelectBizModelId();
            String dynFormId = null;
            if (IDUtils.isNotNull(selectBizModelId)) {
                EmrModelCache emrModelCache = EmrModelCacheHelper.get(this.getModelId());
                BizModelBean bizModelBean = emrModelCache.getBizModelById(selectBizModelId);
                dynFormId = bizModelBean.getDynFormId();
            }
            //模型不可用时，使用空表单并提示重新启用
            if (!StringUtils.isNotEmpty(dynFormId)) {
                // The empty form is set before throwing, so the container still has a valid form
                // id.
                filterContainer.setBillFormId("emr_emptybasedata");
                throw new KDBizException(ResManager.loadKDString("历史数据模型需要重新启用。", "EmrDataFilterPlugin_1", "epm-emr-formplugin"));
            }
            BillList billList = this.getControl("billlistap");
            billList.setBillFormId(dynFormId);
            filterContainer.setBillFormId(dynFormId);
            try {
                // The default scheme is evaluated with org isolation on and an empty app id, so an
                // org permission filter is added to its conditions.
                FilterScheme defaultScheme = FilterServiceHelper.getDefaultScheme(dynFormId);
                // Written before the filter is evaluated; a failure below removes it again, so a
                // failed scheme reads as having no default scheme.
                this.getPageCache().put(CACHE_HASDEFAULTSCHEME, String.valueOf(defaultScheme != null));
                QFilter qFiltersByFilterScheme = this.getQFiltersByFilterScheme(defaultScheme, dynFormId, null, true, "");
                if (qFiltersByFilterScheme != null) {
                    //转缓存
                    this.getPageCache().put(CACHE_DEFAULT_FILTER, JSONUtils.toString(qFiltersByFilterScheme.recombine()));
                }
            } catch (Exception ignore) {
                // Any failure while evaluating the scheme clears both keys, so first load sends an
                // empty tuple list and afterCreateNewData reads no default scheme.
                this.getPageCache().remove(CACHE_DEFAULT_FILTER);
                this.getPageCache().remove(CACHE_HASDEFAULTSCHEME);
            }
            filterContainer.addFilterContainerInitListener(this);
            filterContainer.addSearchClickListener(this);
            // Passes F7 selections in the filter panel to filterContainerBeforeF7Select below.
            filterContainer.addBeforeF7SelectListener(this::filterContainerBeforeF7Select);
            filterContainer.setCollapse(false);//默认是否展开过滤器面板
            filterContainer.setNeedShareScheme(true);//默认方案共享
            // The listener turns off OR queries, so the panel's conditions reach click only
            // combined with AND.
            filterContainer.addQueryByOrListener(new CloseQueryByOrListener() {
                public void setQueryByOr(CloseQueryByOrEvent closeQueryByOrEvent) {
                    //关闭按或查询
                    closeQueryByOrEvent.setQueryByOr(false);
                }
            });
        }
    }

    /**
     * Limits F7 choices in the filter panel to the current model. Enum values are restricted to
     * the field's enum, other members to stored ones. The currency entity drops the two excluded
     * numbers. A dimension field is further limited to its views and, when permission-controlled,
     * to permitted member numbers. The list passed to setQfilters holds only this one combined
     * filter.
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        String refEntityId = args.getRefEntityId();
        //未指定引用实体时，从缓存中取字段对应的成员实体
        if (StringUtils.isEmpty(refEntityId)) {
            String fieldName = args.getFieldName();
            Map<String, String> propertyName2EntityIdMap =
                    (Map<String, String>) JSONUtils.parse(this.getPageCache().get(CACHE_PROPERTY2ENTITYID_MAP), Map.class);
            if (propertyName2EntityIdMap != null && propertyName2EntityIdMap.containsKey(fieldName)) {
                refEntityId = propertyName2EntityIdMap.get(fieldName);
                args.setRefEntityId(refEntityId);
            }
        }
        // The parent handler runs after the reference entity is filled in, so it sees the resolved
        // id.
        super.filterContainerBeforeF7Select(args);
        Long selectBizModelId = getSelectBizModelId();
        // 只取当前模型下的数据
        QFilter qFilter = new QFilter("model", "=", this.getModelId());
        //枚举维度的值
        if (StringUtils.equals(getModelCache().getMetaDataEntity("epbs_enum_val"), refEntityId)) {
            BizModelFieldBean relationFieldBean = FilterGridHelper.findRelationField(getModelId(), selectBizModelId, args.getFieldName());
            if (relationFieldBean != null) {
                // No model field for this name leaves the enum values unrestricted apart from the
                // model filter.
                qFilter.and(new QFilter("enumitemid", "=", relationFieldBean.getEnumId()));
            }
        } else {
            qFilter.and(new QFilter("storagetype", "=", MemberStorageTypeEnum.STORED.getValue()));
        }
        //特殊处理本位币的币
        if ("emr_structofcurrency".equals(refEntityId)) {
            qFilter.and(new QFilter("number", "not in", FILTER_CURRENCY_SET));
        }
        Map<String, String> propertyName2BizModelDimNumberMap =
                (Map<String, String>) JSONUtils.parse(this.getPageCache().get(CACHE_PROPERTY2MODELNAME_MAP), Map.class);
        // The dimension map is keyed by bare property name, so "entity1.number" is looked up as
        // "entity1".
        String realPropertyName = getRealPropertyName(args.getFieldName());
        if (propertyName2BizModelDimNumberMap != null && propertyName2BizModelDimNumberMap.containsKey(realPropertyName)) {
            EmrModelCache emrModelCache = EmrModelCacheHelper.get(this.getModelId());
            BizModelBean bizModelBean = emrModelCache.getBizModelById(selectBizModelId);
            String bizModelDimNumber = propertyName2BizModelDimNumberMap.get(realPropertyName);
            IBizModelDim bizModelDim = bizModelBean.getBizModelDim(bizModelDimNumber);
            if (bizModelDim != null
                    && IDUtils.isNotNull(bizModelDim.getDimensionId())) {
                //限定成员视图
                if (CollectionUtils.isNotEmpty(bizModelDim.getViewIds())) {
                    // A model dimension with an empty view list adds no view restriction.
                    qFilter.and("view", "in", bizModelDim.getViewIds());
                }
                //维度来源成员进行权限过滤
                PermContext ctx = new EpbsPermContext(getModelId(), DataPermTypeEnum.READ_WRITE);
                //获取受权限控制的维度
                Collection<String> permControlDims = DimPermFactory.getInstance().getPermControlDims(ctx);
                String dimNum = bizModelDim.getDimensionBean().getNumber();
                //有权限控制
                if (permControlDims.contains(dimNum)) {
                    Collection<String> hasPermMembs = DimPermFactory.getInstance().getAllMembNums(ctx, dimNum);
                    // A null result from the permission factory leaves the members unrestricted by
                    // number.
                    if (hasPermMembs != null) {
                        qFilter.and("number", "in", hasPermMembs);
                    }
                }
            }
        }

        List<QFilter> filters = Collections.singletonList(qFilter);
        args.setQfilters(filters);
    }

    /**
     * Runs when the form's new data is created: switches the container to scheme mode, raises the
     * first-load flag, and tells the parent form through its page cache key "cache_ischangemodel".
     * For example, with a default scheme cached as "true" the parent gets "false"; with no scheme,
     * or a failed one whose key was removed, parseBoolean(null) is false and the parent gets
     * "true".
     */
    public void afterCreateNewData(EventObject e) {
        FilterContainer filterContainer = this.getControl(DATAFILTERCONTAINERAP);
        if (filterContainer != null) {
            //切换方案
            filterContainer.switchFilterMode(1, "scheme", "");
        }
        this.getPageCache().put(CACHE_ISINIT, "true");
        this.getView().getParentView().getPageCache().put("cache_ischangemodel", !Boolean.parseBoolean(this.getPageCache().get(CACHE_HASDEFAULTSCHEME)) + "");
    }

    /**
     * Builds the panel through initFilterContainer whenever the container is initialized.
     */
    public void filterContainerInit(FilterContainerInitEvent filterContainerInitEvent) {
        initFilterContainer(filterContainerInitEvent);
    }

    /**
     * Turns the current search into tuples and sends them to the target form. Fast filter values
     * come first, then the panel's other conditions ANDed and recombined, each mapped through
     * qFilters2TupleFilterList. For example, fast values A and B on "entity1.number", where
     * entity1 maps to model dimension ENT, give the tuple (ENT, "in", [A, B]).
     */
    @Override
    public void click(SearchClickEvent searchClickEvent) {
        //查询条件
        Map<String, String> propertyName2BizModelDimNumberMap =
                (Map<String, String>) JSONUtils.parse(this.getPageCache().get(CACHE_PROPERTY2MODELNAME_MAP), Map.class);
        if (propertyName2BizModelDimNumberMap == null) {
            return;
        }
        Long selectBizModelId = getSelectBizModelId();
        if (IDUtils.isNull(selectBizModelId)) {
            //请选择数据模型
            this.getView().showTipNotification(ResManager.loadKDString("请选择数据模型。", "EmrDataFilterPlugin_2", "epm-emr-formplugin"));
            return;
        }
        EmrModelCache emrModelCache = EmrModelCacheHelper.get(this.getModelId());
        BizModelBean bizModelBean = emrModelCache.getBizModelById(selectBizModelId);
        final List<Tuple<String, String, Object>> filterTupleList = new ArrayList<>(16);
        //快速过滤条件
        List<Map<String, List<Object>>> fastFilterValues = searchClickEvent.getFastFilterValues();
        if (CollectionUtils.isNotEmpty(fastFilterValues)) {
            // Only the first entry's field name is read, and all entries' values are merged under
            // it, so the fast filter is taken to cover one dimension.
            List<Object> fieldNameList = fastFilterValues.get(0).get("FieldName");
            if (CollectionUtils.isNotEmpty(fieldNameList) && fieldNameList.get(0) instanceof String) {
                // Field names without a dot add no fast filter tuple.
                if (((String) fieldNameList.get(0)).contains(".")) {
                    String propertyName = ((String) fieldNameList.get(0)).split("\\.")[0];
                    List<Object> fastValueList = new ArrayList<>(fastFilterValues.size());
                    for (Map<String, List<Object>> fastFilterValue : fastFilterValues) {
                        fastValueList.addAll(fastFilterValue.get("Value"));
                    }
                    String bizModelDimNumber = propertyName2BizModelDimNumberMap.get(propertyName);
                    IBizModelDim bizModelDim = bizModelBean.getBizModelDim(bizModelDimNumber);
                    filterTupleList.add(new Tuple<>(bizModelDim.getNumber(), "in", fastValueList));
                }
            }
        }

        FilterParameter searchFilterParameter = searchClickEvent.getFilterParameter();
        Optional.ofNullable(searchFilterParameter).ifPresent(filterParameter -> {
            //普通过滤条件
            List<QFilter> qFilters = filterParameter.getQFilters();
            //将多个合并
            if (CollectionUtils.isNotEmpty(qFilters)) {
                // The first QFilter is extended in place with AND, so it ends up holding every
                // condition.
                QFilter qFilter = qFilters.get(0);
                for (int i = 1; i < qFilters.size(); i++) {
                    qFilter.and(qFilters.get(i));
                }
                // 重组过滤条件
                QFilter[] recombineFilters = qFilter.recombine();
                qFilters2TupleFilterList(Arrays.asList(recombineFilters), propertyName2BizModelDimNumberMap, bizModelBean, filterTupleList);
            }
        });
        // The list is sent even when empty, with the target form id taken from the "targetFormId"
        // parameter.
        this.sendMessage((String) getFormCustomParam("targetFormId"), new EpbsContext("cache_tuple_filter", JSONUtils.toString(filterTupleList)));
    }

    /**
     * The business model id from the "bizmodel" form parameter, checked with IDUtils before use.
     */
    private Long getSelectBizModelId() {
        return LongUtil.toLong(this.getFormCustomParam("bizmodel"));
    }

    /**
     * The business domain id from the "domain" form parameter, used only for the common filter
     * dropdowns.
     */
    private Long getSelectDomainId() {
        return LongUtil.toLong(this.getFormCustomParam("domain"));
    }

    /**
     * 过滤初始化
     *
     * @param filterContainerInitEvent 过滤容器初始化事件
     */
    private void initFilterContainer(FilterContainerInitEvent filterContainerInitEvent) {
        // Without a selected business model the container keeps its defaults and no maps are
        // cached, which also makes click and F7 dimension filtering skip their dimension steps.
        Long selectBizModelId = getSelectBizModelId();
        if (IDUtils.isNull(selectBizModelId)) {
            return;
        }
        long modelId = this.getModelId();

        EmrModelCache modelCache = EmrModelCacheHelper.get(modelId);
        BizModelBean bizModelBean = modelCache.getBizModelById(selectBizModelId);
        // Keyed by lowercased model dimension number, the form used for property names when the
        // model is not split by dimension.
        Map<String, IBizModelDim> bizModelDimMap = (Map) bizModelBean.getBizModelDimCollection().stream().collect(Collectors.toMap(b -> b.getNumber().toLowerCase(), Function.identity()));
        FilterContainer filterContainer = (FilterContainer) filterContainerInitEvent.getSource();
        // The container's entity type is the dynamic form bound in initialize, so these are that
        // form's fields.
        DataEntityPropertyCollection properties = filterContainer.getEntityType().getProperties();
        //维度短号与维度映射map
        Collection<DimensionBean> dimensionCollection = modelCache.getDimensionCollection();
        Map<String, DimensionBean> dimShortNumberMap = new HashMap<>(dimensionCollection.size());
        for (DimensionBean dimension : dimensionCollection) {
            // Short numbers are lowercased with the English locale so they compare equal to the
            // property names of dimension-split forms.
            dimShortNumberMap.put(dimension.getShortNumber().toLowerCase(Locale.ENGLISH), dimension);
        }
        //模型字段映射
        Map<String, IBizModelDim> propertyName2BizModelDimMap = createPropertyName2BizModelDim(properties, bizModelBean, dimShortNumberMap, bizModelDimMap);
        //构建快速过滤
        filterContainerInitEvent.getFastFilterColumns().add(initFastFilter(modelId, propertyName2BizModelDimMap));
        //常规过滤
        List<FilterColumn> commonFilterColumns = filterContainerInitEvent.getCommonFilterColumns();
        buildCommonFilter(modelId, getSelectDomainId(), propertyName2BizModelDimMap, commonFilterColumns);
        //方案过滤列处理, 名称从模型走，与常规过滤一致
        List<FilterColumn> schemeFilterColumns = filterContainerInitEvent.getSchemeFilterColumns();
        // Scheme columns show the model dimension's name, matched through the bare property name,
        // and columns with no dimension keep their caption.
        for (FilterColumn schemeFilterColumn : schemeFilterColumns) {
            String propertyName = getRealPropertyName(schemeFilterColumn.getFieldName());
            Optional.ofNullable(propertyName2BizModelDimMap.get(propertyName)).ifPresent(bizModelDim -> {
                schemeFilterColumn.setCaption(new LocaleString(bizModelDim.getNameString()));
            });
        }
        // Only dimension numbers are kept so the map can be cached as JSON and resolved again
        // through the business model later.
        Map<String, String> propertyName2BizModelDimNumberMap =
                propertyName2BizModelDimMap.entrySet().stream()
                        .collect(Collectors.toMap(Map.Entry::getKey, v -> v.getValue().getNumber()));
        Map<String, String> propertyNameEntityIdMap = new HashMap<>(16);
        EmrModelCache emrModelCache = EmrModelCacheHelper.get(getModelId());
        propertyName2BizModelDimMap.forEach((propertyName, bizModelDim) -> {
            boolean isDim = IDUtils.isNotNull(bizModelDim.getDimensionId());
            // Non-dimension fields such as enums or dates get no entity entry; F7 for them keeps
            // the event's own reference entity.
            if (isDim) {
                DimensionBean dimension = emrModelCache.getDimensionById(bizModelDim.getDimensionId());
                // The key carries ".number" to match the field names that F7 events report for
                // reference properties.
                propertyNameEntityIdMap.put(propertyName + ".number", dimension.getDimType().getMemberTreemodel());
            }
        });
        this.getPageCache().put(CACHE_PROPERTY2ENTITYID_MAP, JSONUtils.toString(propertyNameEntityIdMap));
        this.getPageCache().put(CACHE_PROPERTY2MODELNAME_MAP, JSONUtils.toString(propertyName2BizModelDimNumberMap));

        //首次加载时按默认方案发送过滤条件
        if (Boolean.parseBoolean(this.getPageCache().get(CACHE_ISINIT))) {
            String defaultFilter = this.getPageCache().get(CACHE_DEFAULT_FILTER);
            final List<Tuple<String, String, Object>> filterTupleList = new ArrayList<>();
            // A missing default filter still sends an empty tuple list, so the target form always
            // gets a first message.
            if (StringUtils.isNotEmpty(defaultFilter)) {
                List<QFilter> qFilters = JSONUtils.parseArray(defaultFilter, QFilter.class);
                qFilters2TupleFilterList(qFilters, propertyName2BizModelDimNumberMap, bizModelBean, filterTupleList);
            }
            this.sendMessage((String) getFormCustomParam("targetFormId"), new EpbsContext("cache_tuple_filter", JSONUtils.toString(filterTupleList)));
            // Removing the flag keeps later container inits in this page from resending the
            // default filter over the user's search.
            this.getPageCache().remove(CACHE_ISINIT);
        }

        //隐藏快速过滤视图
        List<Control> items = filterContainer.getItems();
        if (CollectionUtils.isNotEmpty(items)) {
            String[] fastViewKeys = items.stream().filter(v -> v instanceof FastSearchGridView).map(Control::getKey).toArray(String[]::new);
            // Only the view is hidden; the fast filter column added above still exists, and click
            // still reads its values.
            this.getView().setVisible(false, fastViewKeys);
        }
    }

    /**
     * 构建常规过滤条件的下拉成员
     *
     * @param modelId                  模型ID
     * @param selectDomainId           业务域
     * @param propertyName2BizModelDimMap 动态实体字段名字 -> 模型维度映射
     * @param commonFilterColumns      常规过滤条件
     */
    private static void buildCommonFilter(long modelId, Long selectDomainId, Map<String, IBizModelDim> propertyName2BizModelDimMap, List<FilterColumn> commonFilterColumns) {
        EmrModelCache emrModelCache = EmrModelCacheHelper.get(modelId);
        BizModelDomainBean domainBean = emrModelCache.getBizModelDomainById(selectDomainId);
        Set<Long> dimensionIds = domainBean.getDimensions();
        Map<Long, Set<Long>> dimensionViewIdsMap = new HashMap<>(16);
        for (Long dimensionId : dimensionIds) {
            // The domain's view ids are copied into a set per dimension so each member test is a
            // set lookup.
            dimensionViewIdsMap.put(dimensionId, new HashSet<>(domainBean.getDimViewIds(dimensionId)));
        }
        for (FilterColumn filterColumn : commonFilterColumns) {
            if (filterColumn instanceof CommonFilterColumn) {
                CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
                String propertyName = commonFilterColumn.getFieldName();
                propertyName = getRealPropertyName(propertyName);
                //维度过滤
                Optional.ofNullable(propertyName2BizModelDimMap.get(propertyName)).ifPresent(bizModelDim -> {
                    Long dimensionId = bizModelDim.getDimensionId();
                    // Dimensions outside the domain, and non-dimension fields, keep their original
                    // combo items.
                    if (dimensionIds.contains(dimensionId)) {
                        DimensionBean dimension = emrModelCache.getDimensionById(dimensionId);
                        Set<Long> dimViewIds = dimensionViewIdsMap.get(dimensionId);
                        // 可选成员为该维度在业务域视图范围内的存储成员
                        EmrMemberCache emrMemberCache = EmrMemberCacheHelper.get(modelId, dimensionId);
                        // A dimension with no member cache keeps its original dropdown.
                        if (emrMemberCache != null) {
                            Collection<MemberBean> memberCollection = emrMemberCache.getMemberCollection();
                            List<ComboItem> combos = new ArrayList<>(memberCollection.size());
                            for (MemberBean memberBean : memberCollection) {
                                //成员视图是否包含在模型参与的维度范围内
                                if ((CollectionUtils.isEmpty(dimViewIds) || dimViewIds.contains(memberBean.getViewId())) && memberBean.getStorageType()
                                        .equals(MemberStorageTypeEnum.STORED.getValue())) {
                                    // 特殊处理本位币的币
                                    if (dimension.getDimType().getDimTypeEnum() == DimTypeEnum.Currency
                                            && FILTER_CURRENCY_SET.contains(memberBean.getNumber())) {
                                        continue;
                                    }
                                    ComboItem item = new ComboItem();
                                    // The member id is stored as text, so the filter carries ids
                                    // that qFilters2TupleFilterList maps back to member numbers.
                                    item.setValue(memberBean.getId() + "");
                                    item.setCaption(new LocaleString(ResManager.loadKDString("%s", "EmrDataFilterPlugin_6", "epm-eb-formplugin", memberBean.getNameString())));
                                    item.setCaption(new LocaleString(ResManager.loadKDString("%s", "EmrDataFilterPlugin_6", "epm-emr-formplugin", memberBean.getNameString())));
                                    combos.add(item);
                                }
                            }
                            commonFilterColumn.setComboItems(combos);
                        }
                    }
                });
            }
        }
    }

    //获取处理后的属性名
    private static String getRealPropertyName(String propertyName) {
        if (propertyName.contains(".") && propertyName.split("\\.").length > 0) {
            propertyName = propertyName.split("\\.")[0];
        }
        return propertyName;
    }

    /**
     * Supplies a clone of the original main entity type as the form's entity type; a
     * CloneNotSupportedException is rethrown unchecked.
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        super.getEntityType(e);
        try {
            MainEntityType mt = (MainEntityType) (e.getOriginalEntityType().clone());
            e.setNewEntityType(mt);
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * 构建快速过滤，一次只能过滤一个维度
     *
     * @param modelId                  模型ID
     * @param propertyName2BizModelDimMap 动态实体字段名字 -> 模型维度映射
     * @return 快速过滤列
     */
    private FilterColumn initFastFilter(long modelId, Map<String, IBizModelDim> propertyName2BizModelDimMap) {
        // Every property whose dimension is of Entity type overwrites the same column, so the last
        // such property in map order wins. With none, the column gets no field name or caption.
        // The caption is the dimension name followed by "编码".
        FilterColumn filterColumn = new FilterColumn();
        EmrModelCache emrModelCache = EmrModelCacheHelper.get(modelId);
        propertyName2BizModelDimMap.forEach((propertyName, bizModelDim) -> {
            Long dimensionId = bizModelDim.getDimensionId();
            if (IDUtils.isNotNull(dimensionId)) {
                DimensionBean dimension = emrModelCache.getDimensionById(dimensionId);
                DimTypeEnum dimTypeEnum = dimension.getDimType().getDimTypeEnum();
                if (dimTypeEnum == DimTypeEnum.Entity) {
                    filterColumn.setFieldName(propertyName + ".number");
                    filterColumn.setCaption(new LocaleString(ResManager.loadKDString("%s编码", "EmrDataFilterPlugin_4", "epm-emr-formplugin", bizModelDim.getNameString())));
                }
            }
        });
        return filterColumn;
    }

    /**
     * 创建动态实体字段属性名 -> 模型维度字典 映射
     *
     * @param properties              动态实体字段属性集
     * @param bizModelBean            业务模型
     * @param dimShortNumberMap       历史数据维度短号映射
     * @param bizModelDimNumberMap 模型维度编号映射
     * @return 动态实体字段名字 -> 模型维度映射
     */
    private Map<String, IBizModelDim> createPropertyName2BizModelDim(DataEntityPropertyCollection properties, BizModelBean bizModelBean, Map<String, DimensionBean> dimShortNumberMap, Map<String, IBizModelDim> bizModelDimNumberMap) {
        // A LinkedHashMap keeps the form's property order, which decides the Entity dimension
        // initFastFilter picks. Split models match property names to lowercased dimension short
        // numbers and take the first model dimension of that dimension. Other models match
        // lowercased model dimension numbers. Properties matching nothing are left out.
        Map<String, IBizModelDim> propertyName2BizModelDimNumberMap = new LinkedHashMap<>(16);
        for (IDataEntityProperty property : properties) {
            String name = property.getName();
            //查询条件按维度切分的，属性名为维度短号
            if (bizModelBean.isMultiAndNotExtModel()) {
                DimensionBean dimensionBean = dimShortNumberMap.get(name);
                if (dimensionBean != null) {
                    List<IBizModelDim> bizModelDimCollection = bizModelBean.getBizModelDimCollection(dimensionBean.getId());
                    // A dimension with no model dimension in this business model contributes no
                    // property.
                    if (CollectionUtils.isEmpty(bizModelDimCollection)) {
                        continue;
                    }
                    propertyName2BizModelDimNumberMap.put(name, bizModelDimCollection.get(0));
                }
            } else {
                //查询条件按维度编码追加的，属性名为模型内维度的编码
                IBizModelDim bizModelDim = bizModelDimNumberMap.get(name);
                if (bizModelDim != null) {
                    propertyName2BizModelDimNumberMap.put(name, bizModelDim);
                }
            }
        }
        return propertyName2BizModelDimNumberMap;
    }

    /**
     * Replaces the list's data provider with one whose page data is an empty collection of the
     * empty base data type and whose real count is zero, after clearing the selection, so the list
     * shows no rows and only the filter panel is used.
     */
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        final BillList billList = this.getBillList();
        billList.clearSelection();
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                final DynamicObject dynamicObject = DynamicObjectUtils.newDynamicObject("emr_emptybasedata");
                return new DynamicObjectCollection(dynamicObject.getDynamicObjectType(), null);
            }

            @Override
            public QueryResult getQueryResult() {
                return super.getQueryResult();
            }

            public int getRealCount() {
                return 0;
            }
        });
    }

    //将过滤条件转为元组列表
    private void qFilters2TupleFilterList(List<QFilter> recombineFilters, Map<String, String> propertyName2BizModelDimNumberMap, BizModelBean bizModelBean, List<Tuple<String, String, Object>> filterTupleList) {
        // A null or empty list adds nothing to the output list.
        if (CollectionUtils.isEmpty(recombineFilters)) {
            return;
        }
        for (QFilter recombineFilter : recombineFilters) {
            String propertyName = recombineFilter.getProperty();
            boolean isId = false;
            // Any dotted name, such as "entity1.id" or "entity1.number", is treated as a member
            // sub-property condition on the part before the dot.
            if (propertyName.contains(".")) {
                String[] split = propertyName.split("\\.");
                propertyName = split[0];
                if (split.length > 1) {
                    isId = true;
                }
            }
            String bizModelDimNumber = propertyName2BizModelDimNumberMap.get(propertyName);
            IBizModelDim bizModelDim = bizModelBean.getBizModelDim(bizModelDimNumber);
            // Properties with no model dimension are skipped.
            if (bizModelDim == null) {
                continue;
            }
            Object value = recombineFilter.getValue();
            // Member conditions hold ids that must be turned into member numbers; a dotted name on
            // a non-dimension field goes to the branch below.
            if (isId && IDUtils.isNotNull(bizModelDim.getDimensionId())) {
                //属性名为成员子属性条件的
                Long dimId = bizModelDim.getDimensionId();
                EmrMemberCache emrMemberCache = EmrMemberCacheHelper.get(this.getModelId(), dimId);
                // A single id with no member in the cache adds no tuple; value types other than
                // Long or List add none either.
                if (value instanceof Long) {
                    MemberBean member = emrMemberCache.getMember((Long) value);
                    if (member != null) {
                        filterTupleList.add(new Tuple<>(bizModelDim.getNumber(), recombineFilter.getCP().toLowerCase(Locale.ENGLISH), member.getNumber()));
                    }
                } else if (value instanceof List) {
                    // Each entry is tried as a member id first and then as a member number. For
                    // example, [1001L] where member 1001 is numbered E01 gives [E01]. An entry
                    // LongUtil cannot parse raises NumberFormatException and is looked up by
                    // number. An unresolved entry throws a business exception naming it, which
                    // stops the whole conversion.
                    List<String> realyValueList = new ArrayList<>(((List<?>) value).size());
                    for (Object valueUnit : (List<?>) value) {
                        try {
                            Long memberId = LongUtil.toLong(valueUnit);
                            MemberBean member = emrMemberCache.getMember(memberId);
                            member = member == null ? bizModelDim.getMember((String) valueUnit) : member;
                            if (member == null) {
                                throw new KDBizException(ResManager.loadKDString("无法解析成员%s，请修改后重新查询。", "EmrDataFilterPlugin_7", "epm-emr-formplugin", valueUnit));
                            }
                            realyValueList.add(member.getNumber());
                        } catch (NumberFormatException ignore) {
                            MemberBean member = bizModelDim.getMember((String) valueUnit);
                            if (member == null) {
                                throw new KDBizException(ResManager.loadKDString("无法解析成员%s，请修改后重新查询。", "EmrDataFilterPlugin_7", "epm-emr-formplugin", valueUnit));
                            }
                            realyValueList.add(member.getNumber());
                        }
                    }
                    filterTupleList.add(new Tuple<>(bizModelDim.getNumber(), recombineFilter.getCP().toLowerCase(Locale.ENGLISH), realyValueList));
                }
            } else {
                //非成员
                if (BizModelErDataTypeEnum.ENUMTP.equals(bizModelDim.getDataType())) {
                    //枚举映射到编码
                    EpbsEnumCache enumCache = EpbsEnumCacheHelper.get(this.getModelId(), bizModelDim.getEnumId());
                    if (enumCache != null) {
                        EnumBean enumBean = enumCache.getEnum();
                        if (enumBean != null) {
                            if (value instanceof Long) {
                                EnumValueBean enumValueBean = enumBean.getEnumValueBeanByIdMap().get((Long) value);
                                if (enumValueBean != null) {
                                    filterTupleList.add(new Tuple<>(bizModelDim.getNumber(), recombineFilter.getCP().toLowerCase(Locale.ENGLISH), enumValueBean.getNumber()));
                                }
                            } else if (value instanceof List) {
                                List<String> realyValueList = new ArrayList<>(((List<?>) value).size());
                                for (Object valueUnit : (List<?>) value) {
                                    try {
                                        Long memberId = LongUtil.toLong(valueUnit);
                                        EnumValueBean enumValueBean = enumBean.getEnumValueBeanByIdMap().get(memberId);
                                        enumValueBean = enumValueBean == null ? enumBean.getEnumValueBeanMap().get((String) valueUnit) : enumValueBean;
                                        if (enumValueBean == null) {
                                            throw new KDBizException(ResManager.loadKDString("无法解析成员%s，请修改后重新查询。", "EmrDataFilterPlugin_7", "epm-emr-formplugin", valueUnit));
                                        }
                                        realyValueList.add(enumValueBean.getNumber());
                                    } catch (NumberFormatException ignore) {
                                        EnumValueBean enumValueBean = enumBean.getEnumValueBeanMap().get((String) valueUnit);
                                        if (enumValueBean == null) {
                                            throw new KDBizException(ResManager.loadKDString("无法解析成员%s，请修改后重新查询。", "EmrDataFilterPlugin_7", "epm-emr-formplugin", valueUnit));
                                        }
                                        realyValueList.add(enumValueBean.getNumber());
                                    }
                                }
                                filterTupleList.add(new Tuple<>(bizModelDim.getNumber(), recombineFilter.getCP().toLowerCase(Locale.ENGLISH), realyValueList));
                            } else {
                                filterTupleList.add(new Tuple<>(bizModelDim.getNumber(), recombineFilter.getCP().toLowerCase(Locale.ENGLISH), value));
                            }
                        }
                    }
                    continue;
                } else if (BizModelErDataTypeEnum.DATETIME.equals(bizModelDim.getDataType())) {
                    //日期转为格式化字符串
                    Date date = RuleUtil.convertDate(value);
                    if (date == null) {
                        continue;
                    }
                    value = DateTimeUtils.format(date);
                }
                // All other fields keep their raw value, with the operator lowercased, for example
                // "IN" becomes "in".
                filterTupleList.add(new Tuple<>(bizModelDim.getNumber(), recombineFilter.getCP().toLowerCase(Locale.ENGLISH), value));
            }
        }
    }

    /**
     * 根据方案获取数据过滤条件
     *
     * @param fs            过滤方案
     * @param entityTypeId  实体类型
     * @param preFilter     预过滤条件
     * @param isolationOrg  是否追加组织权限过滤
     * @param appId         应用id
     * @return 合并后的过滤条件
     */
    public QFilter getQFiltersByFilterScheme(FilterScheme fs, String entityTypeId, QFilter preFilter, boolean isolationOrg, String appId) {
        // No scheme, or an entity id with no metadata, yields null, which initialize treats as no
        // default filter.
        if (fs == null) {
            return null;
        }
        // 根据实体类型ID获取实体元数据
        final MainEntityType dataType = EntityMetadataCache.getDataEntityType(entityTypeId);
        if (dataType == null) {
            return null;
        }
        final FilterCondition fc = new FilterCondition();
        // Each call gets a fresh FilterCondition, so builders never share condition state.
        final FilterBuilder fb = this.getFilterBuilder(dataType, fc);
        final List<QFilter> qFilters = this.getSchemeFilter(fs, entityTypeId, preFilter, isolationOrg, appId, fb, dataType);
        QFilter qFilterResult = null;
        final Iterator<QFilter> qFilterIterator = qFilters.iterator();
        // Conditions are folded left to right with FilterUtil.combineFilter, starting from null.
        while (qFilterIterator.hasNext()) {
            final QFilter qFilter = qFilterIterator.next();
            qFilterResult = FilterUtil.combineFilter(qFilterResult, qFilter);
        }
        return qFilterResult;
    }

    /**
     * Builds the FilterBuilder over the given metadata and condition with its third argument set
     * to true.
     */
    public FilterBuilder getFilterBuilder(final MainEntityType dataType, final FilterCondition fc) {
        return new FilterBuilder(dataType, fc, true);
    }

    /**
     * Deserializes the Base64 scheme into a list of maps keyed "id", "Value", "FieldName" and
     * "Compare" and adds one builder field per map. It then returns the built QFilters followed by
     * the pre-filter and, when isolationOrg is true, the org permission filter. A scheme that
     * deserializes to null gives an empty list.
     */
    public List<QFilter> getSchemeFilter(final FilterScheme fs, final String entityTypeId, final QFilter preFilter,
                                         final boolean isolationOrg, final String appId, final FilterBuilder fb, final MainEntityType dataType) {
        // The time and user services are set before any field is added or built.
        fb.setTimeService(new TimeService());
        fb.setUserService(new UserService());
        final List<Map<String, List<Object>>> lstFilter = (List<Map<String, List<Object>>>) SerializationUtils
                .deSerializeFromBase64(fs.getScheme());
        if (lstFilter == null) {
            return new ArrayList(8);
        } else {
            final Iterator iter = lstFilter.iterator();
            while (iter.hasNext()) {
                final Map<String, List<Object>> mapFilter = (Map<String, List<Object>>) iter.next();
                final List<Object> ids = mapFilter.get("id");
                final List<Object> values = mapFilter.get("Value");
                final List<Object> fieldNameList = mapFilter.get("FieldName");
                final List<Object> compareList = mapFilter.get("Compare");
                // Entries lacking a field name or operator are skipped, and only the first element
                // of each list is used.
                if (CollectionUtils.isEmpty(fieldNameList) || CollectionUtils.isEmpty(compareList)) {
                    continue;
                }
                final String fieldName = fieldNameList.get(0).toString();
                // 引用属性字段使用id，其余使用值
                fb.addFilterField(fieldName, compareList.get(0).toString(), null, null, fieldName.contains(".") ? ids : values, "");
            }
            fb.buildFilter();

            final List<QFilter> qFilters = fb.getQFilters();
            // The pre-filter is appended as given, including when the caller passes null as
            // initialize does.
            qFilters.add(preFilter);
            if (isolationOrg == true) {
                // The org filter is built from whether the builder saw the main org field and
                // whether that field was left unrestricted.
                final QFilter orgFilters = PermissionFilterUtil.buildPermOrgFilter(dataType, fb.isContainMainOrg(), fb.isMainOrgNoLimit(), entityTypeId, appId);
                qFilters.add(orgFilters);
            }

            return qFilters;
        }
    }
}
