package kd.epm.emr.formplugin.rules.edit;

import com.google.common.collect.Sets;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.container.Container;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.epm.emr.business.enums.ShareFactorTypeEnum;
import kd.epm.emr.business.enums.ShareRuleShareTypeEnum;
import kd.epm.emr.business.rules.sharerule.enums.ShareFactorAmortizeInputTypeEnum;
import kd.epm.emr.formplugin.AbstractEmrBaseListPlugin;
import kd.epm.emr.formplugin.rules.base.EmrRuleHelper;
import kd.epm.epbs.common.enums.RuleStatusEnum;
import kd.epm.epbs.common.enums.model.BizModelTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.LongUtil;

/**
 * Edit form plugin for share rules. It filters the F7 pickers by model, domain and rule settings,
 * sets up new rules, and keeps the logic card grid's selected row across data binds.
 */
public class ShareRulePlugin extends AbstractEmrBaseListPlugin implements RowClickEventListener {
    private static final String TEMPLATES = "templates";
    private static final String RULESCOMMITSTATUS = "rulescommitstatus";
    private static final String SCOPEDF7 = "ScopedF7";

    private static final String CARD_ENTRYENTITY = "entryentity";
    /*页面缓存中保存的当前选中行号*/
    private static final String PAGE_CACHEROWIDX = "pageCacheRowIdx";
    /*规则逻辑卡片*/
    private static final String CARD_LOGICID = "cardlogicid";
    private static final String CARD_LOGICNUMBERNAME = "cardlogicnumbername";
    private static final String CARD_LOGICNUMBER = "cardlogicnumber";
    private static final String CARD_LOGICNAME = "cardlogicname";
    private static final String CARD_CONTENTJSON = "cardcontentjson";
    private static final String CARDORIGIN_LOGICIMPORT = "cardorigin_logicimport";
    /*规则逻辑*/
    public static final String LOGICNUMBER = "logicnumber";
    public static final String LOGICNAME = "logicname";
    private static final String LOGICDESC = "logicdesc";

    private static final String EXECUTECOND = "executecond";

    public static final String ORIGIN_MODEL = "origin_model";
    private static final String ORIGIN_FIELD = "origin_field";
    private static final String ORIGIN_LOGICIMPORT = "origin_logicimport";
    private static final String ORIGIN_REVERSTORAGE = "origin_reverstorage";
    private static final String ORIGIN_RANGEENTITY = "origin_rangeentity";
    private static final String ORIGIN_DIMFIELD = "origin_dimfield";
    private static final String ORIGIN_DIMFIELDID = "origin_dimfieldid";
    private static final String ORIGIN_DIMENSIONID = "origin_dimensionid";
    private static final String ORIGIN_DATATYPE = "origin_datatype";
    private static final String ORIGIN_RANGE = "origin_range";
    private static final String ORIGIN_REFMODEL = "origin_refmodel";
    private static final String ORIGIN_REFCONDITION = "origin_refcondition";

    public static final String FACTOR_SHARETYPE = "factor_sharetype";
    public static final String FACTOR_TYPE = "factor_type";
    private static final String FACTOR_SHAREFACTOR = "factor_sharefactor";
    private static final String ORIGIN_CUSTOMNUMBER = "origin_customnumber";
    private static final String FACTOR_DIMFIELDENTITY = "factor_dimfieldentity";
    private static final String FACTOR_DIMFIELD = "factor_dimfield";
    private static final String FACTOR_DIMFIELDID = "factor_dimfieldid";
    private static final String FACTOR_DATATYPE = "factor_datatype";
    private static final String FACTOR_DIMENSIONID = "factor_dimensionid";
    private static final String FACTOR_GROUPACCORD = "factor_groupaccord";
    private static final String FACTOR_CONDRANGE = "factor_condrange";
    private static final String FACTOR_REFORIGINDIM = "factor_reforigindim";
    private static final String FACTOR_DIMFIELD_TOOL = "factor_dimfield_tool";
    public static final String FACTOR_ISGROUPDIMFIELDIDS = "factor_isgroupdimfieldids";
    private static final String FACTOR_DIMFLEX = "factordimflex";
    /*摊销相关字段*/
    private static final String FACTOR_AMORTIZEFLEX = "factoramortizeflex";
    private static final String FACTOR_AMORTIZE_ENTITYFLEX = "amortizeentityflex";
    private static final String FACTOR_AMORTIZEMETHOD = "amortizemethod";
    private static final String FACTOR_ISSPECSTART = "isspecstart";
    private static final String FACTOR_STARTPERIOD = "startperiod";
    private static final String FACTOR_AMORTIZENUM = "amortizenum";
    private static final String FACTOR_AMORTIZESPECMETHOD = "specmethod";
    private static final String FACTOR_AMORTIZERATIOENTITY = "amortizeratioentity";

    public static final String TARGET_MODEL = "target_model";
    private static final String TARGET_FIELD = "target_field";
    private static final String TARGET_STORAGEENTITY = "target_storageentity";
    public static final String TARGET_DIMFIELD = "target_dimfield";
    public static final String TARGET_DIMFIELDID = "target_dimfieldid";
    public static final String TARGET_DATATYPE = "target_datatype";
    private static final String TARGET_ISSYSTEM = "target_issystem";
    private static final String TARGET_MEMBERVALUE = "target_membervalue";
    public static final String TARGET_DIMENSIONID = "target_dimensionid";
    private static final String TARGET_SOURCE = "target_source";
    private static final String TARGET_IMPORTSETTINGID = "target_importsettingid";
    private static final String RESULTPRECISION = "resultprecision";
    private static final String TAILPROCESSMETHOD = "tailprocessmethod";

    private static final String ISIMPORTRULE = "isimportrule";
    private static final String IMPORTRULE = "importrule";
    private static final String IMPORTRULEEXECUTE = "importruleexecute";

    private static final String SPECIAL_METHOD = "special_method";
    private static final String FACTORVALNEGATIVE = "factorvalnegative";
    private static final String FACTORVALALLZERO = "factorvalallzero";

    /**
     * Matches one or more ASCII letters, digits, underscores or hyphens.
     */
    private static final Pattern PATTERN = Pattern.compile("[0-9a-zA-Z_-]+");
    /**
     * Model pickers that take the shared model, enabled and domain filter in beforeF7Select.
     */
    private static final Set<String> MODEL_CONTROL = Sets.newHashSet(ORIGIN_MODEL, ORIGIN_REFMODEL, TARGET_MODEL);
    private static final String CALLBACK_ORIGINFIELD_SELECT = "callback_originfield_select";
    private static final String CALLBACK_TARGETFIELD_SELECT = "callback_targetfield_select";
    private static final String CALLBACK_TARGETMEMBER_SELECT = "callback_targetmember_select";
    private static final String CALLBACK_SPECIALFACTORMETHOD_SELECT = "callback_specialfactormethod_select";
    private static final String ISIGNORE_ROWCLICK = "isignore_rowclick";
    private static final String ISIGNORE_ROWCLICK_CHECKPARAMS = "isignore_rowclick_checkparams";

    private static final String NEW_REFRANGEENTITY = "new_refrangeentity";
    private static final String NEW_DIMFIELDENTITY = "new_dimfieldentity";
    private static final String NEW_STORAGEENTITY = "new_storageentity";
    private static final String NEWCARDENTRY_OPERATE = "newcardentry";
    private static final String MOVECARDENTRYUP_OPERATE = "movecardentryup";
    private static final String COPYENTRYROW_OPERATE = "copyentryrow";
    private static final String MOVECARDENTRYDOWN_OPERATE = "movecardentrydown";
    private static final String DELETECARDENTRY_OPERATE = "deletecardentry";
    private static final String NEWFACTORDIMFIELD_OPERATE = "new_dimfieldentity";
    private static final String DELETE_STORAGEENTITY = "delete_storageentity";
    private static final String DELETE_DIMFIELDENTITY = "delete_dimfieldentity";
    private static final String LOGICNUMBER_PREFIX = "R";
    private static final String ISADD_ROWCLICK = "isadd_rowclick";
    private static final String CHANGE_ORIGINMODEL = "change_originmodel";
    private static final String CHANGE_TARGETMODEL = "change_targetmodel";
    private static final String ISCLEAR_FACTOR = "isclear_factor";
    private static final String CALLBACK_EXECUTECOND_SELECT = "callback_executecond_select";
    private static final String CALLBACK_ORIGIN_LOGICIMPORT_SELECT = "callback_origin_logicimport_select";
    private static final String ISCLEAR_PARAMS = "isclear_params";
    private static final String CALLBACK_ORIGIN_REVERSTORAGE_SELECT = "callback_origin_reverstorage_select";
    private static final String CALLBACK_ORIGIN_DIMFIELD = "callback_origin_dimfield";
    private static final String EMR_RULE_FACTORS_SELECT = "emr_rule_factors_select";
    private static final String CALLBACK_ORIGIN_MEMBER_SELECT = "callback_origin_member_select";
    private static final String CALLBACK_FACTOR_MEMBER_SELECT = "callback_factor_member_select";
    private static final String CALLBACK_ORIGIN_FIELD_SELECT = "callback_origin_field_select";
    private static final String CALLBACK_FACTOR_FIELD_SELECT = "callback_factor_field_select";
    private static final String CALLBACK_FACTOR_DIMFIELD = "callback_factor_dimfield";
    private static final String CALLBACK_FACTOR_REFORIGINDIM = "callback_factor_reforigindim";
    private static final String CALLBACK_ORIGIN_REFCONDTION = "callback_origin_refcondtion";
    private static final String CHANGE_FACTOR_SHAREFACTOR = "change_factor_sharefactor";
    private static final String CHANGE_FACTORTYPE = "change_factortype";

    private static final String CALLBACK_TARGET_DIMFIELD = "callback_target_dimfield";
    private static final String CACHE_LAST_FIELDID = "cache_fieldid";
    private static final String CHANGE_ORIGIN_FIELD = "change_origin_field";
    private static final String CHANGE_TARGET_FIELD = "change_target_field";
    private static final String CACHE_CLEAR_ROWINDEX = "cache_clear_rowindex";
    private static final String CACHE_ISFILLFACTOR = "cache_isfillfactor";
    private static final String ORIGIN_RANGEENTITYTOOL = "origin_rangeentitytool";
    private static final String SHARE_RULE_IS_MODIFY = "shareRuleIsModify";

    private static final String CARD_BTNCOPY = "btncopy";
    private static final String BTN_AUTOREF = "btn_autoref";
    private static final String IS_AUTOREF_OPERATE = "is_autoref_operate";
    private static final String CACHE_ISINITDATA = "cache_isinitdata";

    private static final String CHANGE_ORIGIN_REFMODEL = "change_origin_refmodel";
    private static final String DELETE_LOGIC = "deletelogic";
    /**
     * Result precision used when none is given.
     */
    private static final Integer DEFAULT_RESULTPRECISION = 15;
    /**
     * Panels expanded when a form is opened.
     */
    private static final Set<String> FLEX_SET = Sets.newHashSet("flexpanelapbasic", "basicinfo", "logiccontent", "flexpanelap16");
    private static final String CACHE_IS_CHANGEFACTOR = "cache_is_changefactor";
    public static final String SAVERESULTTYPE = "saveresulttype";
    public static final String CACHE_IS_DELETEROW = "cache_is_deleterow";
    private static final String KEEPNOHITSOURCE = "keepnohitsource";
    private static final String TARGET_NOHIT_MEMBERVALUE = "target_nohitsource";
    private static final String TARGET_NOHIT_MEMBERVALUE_VALUE = "target_nohitsource_value";
    private static final String CALLBACK_NOHIT_MEMBERVALUE = "callback_nohit_membervalue";
    private static final String CONFIRM_CLEAR_NOHIT = "confirm_clear_nohit";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The model pickers are registered from MODEL_CONTROL so beforeF7Select can match them by
        // the same names.
        this.addF7SelectListener(this, MODEL_CONTROL.toArray(new String[0]));
        this.addF7SelectListener(this, "templates", "factor_sharefactor", "importrule");
        this.addClickListeners("origin_field", "target_field", "origin_logicimport", "executecond", "origin_reverstorage",
                "origin_dimfield", "origin_range", "factor_dimfield",
                "factor_condrange", "origin_refcondition", "target_dimfield", "target_membervalue",
                CARD_BTNCOPY, "factor_reforigindim", SPECIAL_METHOD, "target_nohitsource");
        this.addItemClickListeners("advcontoolbarap111");
        EntryGrid entryGrid = this.getView().getControl(CARD_ENTRYENTITY);
        // Row clicks on the logic card grid are delivered to this plugin as a
        // RowClickEventListener.
        entryGrid.addRowClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The listed panels are expanded on every open. Any panel not on the layout is skipped.
        for (String flex : FLEX_SET) {
            Container flexPanel = this.getView().getControl(flex);
            if (flexPanel != null) {
                flexPanel.setCollapse(false);
            }
        }
        // With a ruleid, the existing rule is loaded. Without one, a new rule is prepared from the
        // caller's parameters.
        Long ruleId = (Long) this.getFormCustomParam("ruleid");
        if(IDUtils.isNotNull(ruleId)){
            initPageData(ruleId);
        } else {
            // Defaults are written between beginInit and endInit so they count as initial data
            // rather than user edits. Because of that, updateView is called afterwards to push
            // them to the page.
            getModel().beginInit();
            this.getModel().setValue("model",this.getFormCustomParam("model"));
            this.getModel().setValue("domain", this.getFormCustomParam("domain"));
            this.getModel().setValue("rulecategory", this.getFormCustomParam("categoryName"));
            // A new rule starts in the EditUnSave logic state.
            this.getModel().setValue(RULESCOMMITSTATUS, RuleStatusEnum.RuleLogicStatusEnum.EditUnSave.getValue());
            // A new rule needs categoryId from the caller. Without it, toString throws and the
            // form fails to open.
            this.getPageCache().put("categoryId", this.getFormCustomParam("categoryId").toString());
            this.getPageCache().put("categoryEntity", (String)this.getFormCustomParam("categoryEntity"));
            // 初始化时更新控件可见性
            this.getView().setVisible(false, "logicflex");
            // 新建时默认触发新增按钮
            Vector vector = this.getView().getControl("btnadd");
            // Clicking the add button creates the first logic card, so a new rule never opens with
            // an empty card list. The control may be absent from the layout, which is why it is
            // null-checked.
            if (vector != null) {
                vector.click();
            }
            // 初始化时更新特殊处理方式
            this.getModel().setValue(SPECIAL_METHOD, getSpecialMethodName());
            getModel().endInit();
            this.getView().updateView();
        }
        // 初始化页面时系数修正展示
        showFactorCorrectContent();
        // 初始化时设置导入规则的显隐
        showImportRule();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        super.beforeF7Select(evt);
        String name = evt.getProperty().getName();
        // The three model pickers share one filter: current model, enabled, and current business
        // domain.
        if(MODEL_CONTROL.contains(name)){
            ListShowParameter param = (ListShowParameter)evt.getFormShowParameter();
            param.getListFilterParameter().setFilter(new QFilter("model", "=", this.getModelId()));
            param.getListFilterParameter().setFilter(new QFilter("enable", "=", "1"));
            // 设置F7数据过滤
            param.getListFilterParameter().setFilter(new QFilter("businessdomainid", "=", getDomainId()));
            // The current value is preselected in the list.
            param.setSelectedRows(new Object[] { getF7ControlId(name) });
            // 源数据模型和目标模型过滤掉不含指标的业务模型
            if(ORIGIN_MODEL.equals(name) || TARGET_MODEL.equals(name)){
                // Only the source and target pickers hide business models that contain no metrics.
                Set<Long> notContainMetricBizModelIds = EmrRuleHelper.getNotContainMetricBizModelIds(this.getModelId());
                // The not-in filter is added only when there is something to exclude. An empty or
                // null set leaves the list unfiltered by id.
                if (CollectionUtils.isNotEmpty(notContainMetricBizModelIds)) {
                    param.getListFilterParameter().setFilter(new QFilter("id", "not in", notContainMetricBizModelIds));
                }
            }
            // 参照模型
            if(ORIGIN_REFMODEL.equals(name)){
                // The id is read through the "_id" suffix of the base data field. A missing value
                // yields a null id.
                Long originModelId =  LongUtil.toLong(getModel().getValue(ORIGIN_MODEL + "_id"));
                Set<Long> expressModelIds = new HashSet<>(16);

                // A reference model can be picked only after a source model, and only if that
                // source is an extended multidimensional model. Otherwise the tip is shown and the
                // list does not open.
                if(IDUtils.isNull(originModelId)){
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请选择“源数据模型”。",
                                    "ShareRulePlugin_1",  "epm-emr-formplugin" ));
                    evt.setCancel(true);
                    return;
                }
                // 判断源数据模型是否为拓展多维模型
                EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(this.getModelId());
                BizModelBean originModel = epbsModelCache.getBizModelById(originModelId);
                if (!originModel.isExtMultiModel()) {
                    this.getView()
                            .showTipNotification(
                                    ResManager.loadKDString("目前仅支持拓展多维模型设置。",
                                            "ShareRulePlugin_2",  "epm-emr-formplugin" ));
                    evt.setCancel(true);
                    return;
                }
                expressModelIds.add(originModelId);
                // Reference candidates are limited to extended multidimensional models of the
                // MUITL type.
                param.getListFilterParameter().setFilter(new QFilter("type", "=", BizModelTypeEnum.MUITL.getValue())
                        .and("isextmulti", "=", true));
                Long originRefModelId = getF7ControlId(ORIGIN_REFMODEL);
                if(IDUtils.isNotNull(originRefModelId)){
                    // Only the currently chosen reference model is removed from the exclusion set.
                    // The set holds just the source model, so this matters only when both are the
                    // same model. Example: source 100 and current reference 100 leave an empty
                    // set, and the preselected row stays listable.
                    expressModelIds.remove(originRefModelId);
                }
                // The source model itself is excluded so it cannot reference itself. The one case
                // where it stays is described above.
                param.getListFilterParameter()
                        .setFilter(new QFilter("id", "not in", expressModelIds));
            }
        }else if(TEMPLATES.equals(name)){
            // Templates are limited to the current model and business domain.
            evt.addCustomQFilter(new QFilter("model", "=", this.getModelId()).and("businessdomain", "=", this.getDomainId()));
        } else if (FACTOR_SHAREFACTOR.equals(name)) {
            // 平均分摊时不可选择分摊因子
            String factorShareType = (String) this.getModel().getValue(FACTOR_SHARETYPE);
            // Average sharing uses no factor, so the picker is cancelled silently.
            if (ShareRuleShareTypeEnum.AVERAGE.getCode().equals(factorShareType)) {
                evt.setCancel(true);
                return;
            }
            // 先获取目标模型和源数据模型
            Long targetModelId = getF7ControlId(TARGET_MODEL);
            Long originModelId = getF7ControlId(ORIGIN_MODEL);

            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            // Factors must belong to the current model and domain and have status 1.
            param.getListFilterParameter().setFilter(new QFilter("model", "=", this.getModelId()));
            param.getListFilterParameter().setFilter(new QFilter("status", "=", "1"));
            param.getListFilterParameter().setFilter(new QFilter("domain", "=", this.getDomainId()));
            // 分摊因子为动态类型
            QFilter factorFilter = new QFilter("type", "=", ShareFactorTypeEnum.DYNAMIC.getCode());
            // 分摊因子为摊销类型，且录入方式不为关联指标
            QFilter amortizeNotAssociateFilter = new QFilter("type", "=", ShareFactorTypeEnum.AMORTIZE.getCode()).and("amortizeinputtype", "!=", ShareFactorAmortizeInputTypeEnum.ASSOCIATE_METRIC.getCode());
            // The value returned by or is discarded. The combined filter therefore depends on or
            // extending factorFilter in place. The result is dynamic factors, or amortize factors
            // not tied to a metric, plus the model-bound branches added below.
            factorFilter.or(amortizeNotAssociateFilter);
            // 分摊因子为摊销类型，录入方式为关联指标，且业务模型为当前源数据模型
            if (IDUtils.isNotNull(originModelId)) {
                // Amortize factors that are tied to a metric are offered only when they belong to
                // the chosen source model. With no source model chosen, none of them appear.
                QFilter amortizeAssociateFilter = new QFilter("type", "=", ShareFactorTypeEnum.AMORTIZE.getCode()).and("amortizeinputtype", "=", ShareFactorAmortizeInputTypeEnum.ASSOCIATE_METRIC.getCode()).and("bizmodel", "=", originModelId);
                factorFilter.or(amortizeAssociateFilter);
            }
            // 分摊因子为静态类型，且业务模型为当前目标模型
            if (IDUtils.isNotNull(targetModelId)) {
                // Static factors are offered only once a target model is chosen, and only those
                // bound to that model.
                QFilter staticFilter = new QFilter("type", "=", ShareFactorTypeEnum.STATIC.getCode()).and("bizmodel", "=", targetModelId);
                factorFilter.or(staticFilter);
            }
            param.getListFilterParameter().setFilter(factorFilter);
        } else if (IMPORTRULE.equals(name)) {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            // Rule categories whose long number starts with systemShareAllocate are never offered.
            // Categories stored with model or domain 0 qualify alongside the current ones.
            QFilter filter = QFilter.join("emr_rule_entity.rulecategory", "emr_rule_category.id")
                    .and("emr_rule_category.longnumber", "not like", "systemShareAllocate%");
            filter.and("emr_rule_category.model", "in", Arrays.asList(0L, this.getModelId()));
            filter.and("emr_rule_category.domain", "in", Arrays.asList(0L, getDomainId()));
            // The rule itself must have status 1 and belong to the current model and domain.
            filter.and("emr_rule_entity.status", "=", "1");
            filter.and("emr_rule_entity.model", "=", this.getModelId());
            filter.and("emr_rule_entity.domain", "=", this.getDomainId());
            param.getListFilterParameter().setFilter(filter);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String oldIdxStr = getPageCache().get(PAGE_CACHEROWIDX);
        // The selected entry row is restored from the page cache, and row 0 is used when nothing
        // is cached. A cached value such as "3" reselects the fourth row. A non-numeric value
        // makes parseInt throw.
        int oldRowIndex = oldIdxStr == null ? 0 : Integer.parseInt(oldIdxStr);
        EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
        // Selection is reapplied after every bind because binding data resets the grid selection
        // shown to the user.
        entryGrid.selectRows(oldRowIndex);
    }
}
