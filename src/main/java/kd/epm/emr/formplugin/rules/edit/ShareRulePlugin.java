/*
 * Runs the edit page of a share rule. A rule holds an ordered list of logic cards, and the page
 * shows the origin, factor and target settings of one card at a time. Loading parses each stored
 * logic's segment expression into a ShareRulePageVo, keeps its JSON in the card row's
 * cardcontentjson column, and puts the selected card on the page through pageVo2Data. Switching
 * cards first writes the page back into the old card with pageData2Card, then restores the new
 * one. Field handlers, confirm callbacks and popup callbacks keep dependent values consistent, and
 * they coordinate through page-cache flags such as isclear_params, is_autoref_operate,
 * cache_isfillfactor and isclear_factor. Saving copies the page into its card, validates, builds a
 * ShareRuleDto and hands it to the business ShareRuleHelper.
 */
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
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.BillList;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.rules.sharerule.models.ShareRuleOriginPageVo;
import kd.epm.emr.business.rules.sharerule.models.ShareRulePageVo;
import kd.epm.emr.business.rules.sharerule.models.ShareRuleTargetValueVo;
import kd.epm.emr.formplugin.rules.base.ShareRuleHelper;
import kd.epm.epbs.business.rules.models.RuleBean;
import kd.epm.epbs.common.bean.IOperationTypeInfo;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.enums.RuleLogTypeEnum;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.OpenStyleUtil;
import kd.epm.epbs.common.util.OperationMsgUtil;
import kd.epm.epbs.common.util.StringUtils;
import java.util.ArrayList;
import java.util.Collections;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.epbs.business.rules.models.RuleScopeDim;
import kd.epm.epbs.common.model.bean.IBaseBizModelDim;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import java.math.BigDecimal;
import kd.bos.entity.datamodel.IDataModel;
import kd.epm.emr.business.enums.ShareRuleSourceEnum;
import kd.epm.epbs.common.util.Pair;
import com.google.common.collect.Lists;
import java.util.Collection;
import java.util.Objects;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.ListFilterParameter;
import kd.epm.epbs.common.member.f7.BosListF7Utils;
import kd.epm.epbs.common.model.bean.BaseBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import com.alibaba.fastjson.JSONObject;
import java.util.HashMap;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.epm.emr.business.dataadjust.FieldInfo;
import kd.epm.emr.business.rules.sharerule.models.ShareFactorScopeDim;
import kd.epm.emr.business.rules.sharerule.models.ShareRefDimFieldVO;
import kd.epm.emr.business.rules.sharerule.models.ShareRuleTargetPageVo;
import kd.epm.emr.business.rules.sharerule.models.ShareRuleTargetStoragePageVo;
import kd.epm.epbs.common.bean.IBean;
import kd.epm.epbs.formplugin.model.memberf7.bean.MultiF7Result;
import kd.bos.form.IPageCache;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.EntryGridOperate;
import kd.bos.form.operate.MoveEntryDown;
import kd.bos.form.operate.MoveEntryUp;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.form.operate.formop.NewEntry;
import kd.epm.emr.business.rules.sharerule.models.ShareRuleOriginDataRangeVo;
import kd.epm.epbs.business.olap.FacTabFieldDefEnum;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.emr.business.enums.ShareRuleRuleProcessOrderEnum;
import kd.epm.emr.business.enums.ShareRuleTailProcessMethodEnum;
import kd.epm.emr.business.rules.sharerule.models.ShareRuleFactorFieldPageVo;
import kd.epm.emr.business.rules.sharerule.models.ShareRuleFactorPageVo;
import kd.bos.exception.KDBizException;
import kd.epm.emr.business.enums.ShareFactorAmortizeMethodEnum;
import kd.epm.emr.business.enums.ShareFactorAmortizeSpecMethodEnum;
import kd.epm.emr.common.model.cache.EmrModelCache;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.model.EnumSelectTypeEnum;
import kd.epm.epbs.common.model.bean.EnumBean;
import kd.epm.epbs.common.model.cache.EpbsEnumCache;
import kd.epm.epbs.common.model.cache.EpbsEnumCacheHelper;
import kd.epm.epbs.formplugin.model.enumman.EnumValueF7Util;
import kd.epm.epbs.formplugin.treelist.TreeListF7Context;
import kd.epm.emr.business.enums.ShareFactorValueTypeEnum;
import kd.epm.emr.business.rules.sharerule.sharefactor.ShareFactorHelper;
import kd.epm.emr.business.rules.utils.RuleSaveHelper;
import kd.epm.epbs.common.constant.DimConstant;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.util.Tuple;
import com.google.common.base.Strings;
import kd.epm.emr.business.enums.ShareFactorAllZeroValueHandleMethodEnum;
import kd.epm.emr.business.enums.ShareFactorNegativeValueHandleMethodEnum;
import kd.epm.emr.business.rules.sharerule.dto.ShareRuleDto;
import kd.epm.emr.business.rules.sharerule.dto.ShareRuleLogicDto;
import kd.epm.emr.business.rules.sharerule.models.ShareRuleTargetCondtionExpressPageVo;
import kd.epm.epbs.business.rules.models.RuleLogic;
import kd.epm.epbs.common.cache.helper.AppCacheServiceHelper;
import kd.epm.epbs.common.enums.model.BizModelCreateTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelDomainBean;
import kd.epm.epbs.common.model.bean.ModelBean;
import kd.epm.epbs.common.util.NumberUtil;

/**
 * 分成分摊规则列表插件
 */
/**
 * description: 分摊规则
 */
public class ShareRulePlugin extends AbstractEmrBaseListPlugin implements RowClickEventListener {
    /**
     * Key of the multi-select template field. beforeF7Select limits its list to the current model
     * and domain, and getRule reads every selected row's fbasedataid into the DTO.
     */
    private static final String TEMPLATES = "templates";
    /**
     * Key of the header field that shows the logic commit status. Only setStatus writes it, under
     * beginInit, so the write does not fire propertyChanged and does not mark the page modified.
     */
    private static final String RULESCOMMITSTATUS = "rulescommitstatus";
    /**
     * Primary-key marker passed as the primaryKey custom parameter to the scope and field selector
     * forms that this page opens.
     */
    private static final String SCOPEDF7 = "ScopedF7";

    /**
     * Key of the card entry. Each row is one rule logic, and the full page state of that logic is
     * kept in the row's cardcontentjson column.
     */
    private static final String CARD_ENTRYENTITY = "entryentity";
    /*页面缓存中保存的当前选中行号*/
    private static final String PAGE_CACHEROWIDX = "pageCacheRowIdx";
    /*规则逻辑卡片*/
    private static final String CARD_LOGICID = "cardlogicid";
    /**
     * Card display column. It is filled with the logic name, not the number, by initPageData,
     * pageData2Card and the logicname handler.
     */
    private static final String CARD_LOGICNUMBERNAME = "cardlogicnumbername";
    private static final String CARD_LOGICNUMBER = "cardlogicnumber";
    private static final String CARD_LOGICNAME = "cardlogicname";
    private static final String CARD_CONTENTJSON = "cardcontentjson";
    /**
     * Card column with the number of the logic that this card imports. beforeDoOperation passes it
     * to ShareRuleHelper.checkLogicCanMove when cards are moved.
     */
    private static final String CARDORIGIN_LOGICIMPORT = "cardorigin_logicimport";
    /*规则逻辑*/
    public static final String LOGICNUMBER = "logicnumber";
    public static final String LOGICNAME = "logicname";
    private static final String LOGICDESC = "logicdesc";

    /**
     * Execution-condition display field. Its hidden _value sibling holds the RuleScopeDim list as
     * JSON.
     */
    private static final String EXECUTECOND = "executecond";

    /**
     * Origin business-model F7. It is one of MODEL_CONTROL, so beforeF7Select applies the shared
     * model filter to it.
     */
    public static final String ORIGIN_MODEL = "origin_model";
    private static final String ORIGIN_FIELD = "origin_field";
    /**
     * Display of the imported logic's name. The hidden _value sibling holds the imported logic
     * number, which findCardLogicByNumber resolves.
     */
    private static final String ORIGIN_LOGICIMPORT = "origin_logicimport";
    /**
     * Origin reversal storage scopes. checkLogicParams requires it when origin and target are the
     * same model and their metrics overlap.
     */
    private static final String ORIGIN_REVERSTORAGE = "origin_reverstorage";
    private static final String ORIGIN_RANGEENTITY = "origin_rangeentity";
    private static final String ORIGIN_DIMFIELD = "origin_dimfield";
    private static final String ORIGIN_DIMFIELDID = "origin_dimfieldid";
    private static final String ORIGIN_DIMENSIONID = "origin_dimensionid";
    private static final String ORIGIN_DATATYPE = "origin_datatype";
    private static final String ORIGIN_RANGE = "origin_range";
    private static final String ORIGIN_REFMODEL = "origin_refmodel";
    /**
     * Display of the reference condition. The hidden _value sibling keeps the ShareRefDimFieldVO
     * list as JSON.
     */
    private static final String ORIGIN_REFCONDITION = "origin_refcondition";

    /**
     * Share type selector. SHARE_FACTOR means a share factor must be chosen (isNeedSelectFactor),
     * and AVERAGE blocks the factor F7.
     */
    public static final String FACTOR_SHARETYPE = "factor_sharetype";
    /**
     * Type code of the chosen share factor, mirrored from the factor object whenever
     * factor_sharefactor changes.
     */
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
    /**
     * Custom parameter name under which the factor rows' field ids go to the target value form as
     * JSON.
     */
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

    /**
     * Target business-model F7, filtered like the origin model by beforeF7Select.
     */
    public static final String TARGET_MODEL = "target_model";
    private static final String TARGET_FIELD = "target_field";
    private static final String TARGET_STORAGEENTITY = "target_storageentity";
    /**
     * Storage-row dimension/field display. Clearing it resets the row's id, dimension, source,
     * import setting, system flag, type and member value.
     */
    public static final String TARGET_DIMFIELD = "target_dimfield";
    public static final String TARGET_DIMFIELDID = "target_dimfieldid";
    public static final String TARGET_DATATYPE = "target_datatype";
    /**
     * Marks storage rows created by fillTargetStorageEntity. Such rows cannot be deleted, their
     * dim field is locked, and autoRef may overwrite their member value.
     */
    private static final String TARGET_ISSYSTEM = "target_issystem";
    private static final String TARGET_MEMBERVALUE = "target_membervalue";
    public static final String TARGET_DIMENSIONID = "target_dimensionid";
    /**
     * Where a storage row's member value came from (origin, factor, condition and so on). The
     * clear helpers select the rows to clear by this value.
     */
    private static final String TARGET_SOURCE = "target_source";
    private static final String TARGET_IMPORTSETTINGID = "target_importsettingid";
    /**
     * Decimal precision of results. clearLogicParams resets it to DEFAULT_RESULTPRECISION.
     */
    private static final String RESULTPRECISION = "resultprecision";
    private static final String TAILPROCESSMETHOD = "tailprocessmethod";

    private static final String ISIMPORTRULE = "isimportrule";
    private static final String IMPORTRULE = "importrule";
    private static final String IMPORTRULEEXECUTE = "importruleexecute";

    private static final String SPECIAL_METHOD = "special_method";
    private static final String FACTORVALNEGATIVE = "factorvalnegative";
    private static final String FACTORVALALLZERO = "factorvalallzero";

    /**
     * Compiled pattern for one or more ASCII letters, digits, underscores or hyphens.
     */
    private static final Pattern PATTERN = Pattern.compile("[0-9a-zA-Z_-]+");
    /**
     * The three business-model F7 fields. registerListener hooks them all, and beforeF7Select
     * gives them the same base filter: same model, enabled, current domain, and the current value
     * preselected.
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
    /**
     * Prefix of generated logic numbers. entryClick builds numbers as "R" followed by a global
     * long id.
     */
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
    /**
     * Page-cache key for the previous hidden id value, snapshotted by beforePropertyChanged so
     * that a cancelled confirm can restore it and the factor handler can clear imports tied to the
     * old field.
     */
    private static final String CACHE_LAST_FIELDID = "cache_fieldid";
    private static final String CHANGE_ORIGIN_FIELD = "change_origin_field";
    private static final String CHANGE_TARGET_FIELD = "change_target_field";
    private static final String CACHE_CLEAR_ROWINDEX = "cache_clear_rowindex";
    /**
     * Set while shareFactorFillFactorDimFiledEntity rebuilds factor rows, so the factor_dimfield
     * handler skips its clear-and-reload logic.
     */
    private static final String CACHE_ISFILLFACTOR = "cache_isfillfactor";
    private static final String ORIGIN_RANGEENTITYTOOL = "origin_rangeentitytool";
    private static final String SHARE_RULE_IS_MODIFY = "shareRuleIsModify";

    private static final String CARD_BTNCOPY = "btncopy";
    private static final String BTN_AUTOREF = "btn_autoref";
    private static final String IS_AUTOREF_OPERATE = "is_autoref_operate";
    /**
     * Set for the whole of initPageData. While present, setModify does nothing, so loading never
     * marks the rule as modified.
     */
    private static final String CACHE_ISINITDATA = "cache_isinitdata";

    private static final String CHANGE_ORIGIN_REFMODEL = "change_origin_refmodel";
    private static final String DELETE_LOGIC = "deletelogic";
	
  /**
   * Default result precision restored when the page is cleared for another logic.
   */
  private static final Integer DEFAULT_RESULTPRECISION = 15;
    /**
     * Panels that afterCreateNewData expands when the form opens. Keys with no matching control
     * are skipped.
     */
    private static final Set<String> FLEX_SET = Sets.newHashSet("flexpanelapbasic", "basicinfo", "logiccontent", "flexpanelap16");
    /**
     * Set while a confirmed factor change refills the factor content, so the factor_groupaccord
     * handler ignores the bulk writes.
     */
    private static final String CACHE_IS_CHANGEFACTOR = "cache_is_changefactor";
    public static final String SAVERESULTTYPE = "saveresulttype";
    /**
     * Set after a card is deleted. The next entryClick then skips pageData2Card, because the
     * remembered row index no longer points at the logic shown on the page.
     */
    public static final String CACHE_IS_DELETEROW = "cache_is_deleterow";
    private static final String KEEPNOHITSOURCE = "keepnohitsource";
    private static final String TARGET_NOHIT_MEMBERVALUE = "target_nohitsource";
    /**
     * Hidden column holding the no-hit member value as ShareRuleTargetValueVo JSON. It is not
     * named by getHiddenControlKey because its display key differs.
     */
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
        // Registers this plugin for the model F7 fields, so that beforeF7Select can narrow their
        // lists before they open.
        this.addF7SelectListener(this, MODEL_CONTROL.toArray(new String[0]));
        // The template, share factor and import rule F7s get their own filters in beforeF7Select.
        this.addF7SelectListener(this, "templates", "factor_sharefactor", "importrule");
        // These keys open custom popups from click() rather than standard F7 lists. Each popup's
        // result returns through closedCallBack.
        this.addClickListeners("origin_field", "target_field", "origin_logicimport", "executecond", "origin_reverstorage",
                "origin_dimfield", "origin_range", "factor_dimfield",
                "factor_condrange", "origin_refcondition", "target_dimfield", "target_membervalue",
                CARD_BTNCOPY, "factor_reforigindim", SPECIAL_METHOD, "target_nohitsource");
        // Item clicks from this toolbar reach itemClick, which dispatches on the item key.
        this.addItemClickListeners("advcontoolbarap111");
        EntryGrid entryGrid = this.getView().getControl(CARD_ENTRYENTITY);
        // Row clicks on the card grid go to entryRowClick and entryRowDoubleClick, which both
        // delegate to entryClick, the card-switching logic.
        entryGrid.addRowClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Expands the panels in FLEX_SET, then either loads an existing rule or prepares a new
        // one, and finally sets factor and import visibility.
        super.afterCreateNewData(e);
        for (String flex : FLEX_SET) {
            Container flexPanel = this.getView().getControl(flex);
            if (flexPanel != null) {
                flexPanel.setCollapse(false);
            }
        }
        // A ruleid custom parameter means an existing rule is being edited, so everything is
        // loaded from storage. Without it a new rule is started from the caller's model, domain
        // and category parameters.
        Long ruleId = (Long) this.getFormCustomParam("ruleid");
        if(IDUtils.isNotNull(ruleId)){
            initPageData(ruleId);
        } else {
            // beginInit suppresses propertyChanged for these initial values, so they neither mark
            // the page modified nor start the model cascades.
            getModel().beginInit();
            this.getModel().setValue("model",this.getFormCustomParam("model"));
            this.getModel().setValue("domain", this.getFormCustomParam("domain"));
            this.getModel().setValue("rulecategory", this.getFormCustomParam("categoryName"));
            // A new rule starts in the EditUnSave state until it is first saved.
            this.getModel().setValue(RULESCOMMITSTATUS, RuleStatusEnum.RuleLogicStatusEnum.EditUnSave.getValue());
            // The categoryId custom parameter must be present: toString on a missing value throws
            // before the page finishes loading.
            this.getPageCache().put("categoryId", this.getFormCustomParam("categoryId").toString());
            this.getPageCache().put("categoryEntity", (String)this.getFormCustomParam("categoryEntity"));
            // 初始化时更新控件可见性
            this.getView().setVisible(false, "logicflex");
            // 新建时默认触发新增按钮
            Vector vector = this.getView().getControl("btnadd");
            if (vector != null) {
                // Clicking the control programmatically runs its configured action as if the user
                // had pressed it.
                vector.click();
            }
            // 初始化时更新特殊处理方式
            this.getModel().setValue(SPECIAL_METHOD, getSpecialMethodName());
            getModel().endInit();
            // Pushes the values written inside the init block to the client, since they were set
            // without change events.
            this.getView().updateView();
        }
        // 初始化页面时系数修正展示
        showFactorCorrectContent();
        // 初始化时设置导入规则的显隐
        showImportRule();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Builds list filters per field. Returning after setCancel(true) prevents the list from
        // opening at all.
        super.beforeF7Select(evt);
        String name = evt.getProperty().getName();
        // The three model F7s share one filter: the current model, enabled entries, the current
        // business domain, and the current value preselected.
        if(MODEL_CONTROL.contains(name)){
            ListShowParameter param = (ListShowParameter)evt.getFormShowParameter();
            QFilter modelFilter = new QFilter("model", "=", this.getModelId());
            modelFilter.and(new QFilter("enable", "=", "1"));
            // 设置F7数据过滤
            modelFilter.and(new QFilter("businessdomainid", "=", getDomainId()));
            // Preselects the current id so the list opens on the existing choice.
            param.setSelectedRows(new Object[] { getF7ControlId(name) });
            // 源数据模型和目标模型过滤掉不含指标的业务模型
            if(ORIGIN_MODEL.equals(name) || TARGET_MODEL.equals(name)){
                // Origin and target lists exclude the business models that EmrRuleHelper reports
                // as having no metrics; if none are reported, no extra clause is added.
                Set<Long> notContainMetricBizModelIds = EmrRuleHelper.getNotContainMetricBizModelIds(this.getModelId());
                if (CollectionUtils.isNotEmpty(notContainMetricBizModelIds)) {
                    modelFilter.and(new QFilter("id", "not in", notContainMetricBizModelIds));
                }
            }
            // 参照模型
            if(ORIGIN_REFMODEL.equals(name)){
                // The reference model depends on the origin model. Without an origin the user is
                // told to choose one and the list is cancelled.
                Long originModelId =  LongUtil.toLong(getModel().getValue(ORIGIN_MODEL + "_id"));
                Set<Long> expressModelIds = new HashSet<>(16);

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
                // Reference models are supported only when the origin is an extended
                // multidimensional model; any other origin cancels the list with a tip.
                if (!originModel.isExtMultiModel()) {
                    this.getView()
                            .showTipNotification(
                                    ResManager.loadKDString("目前仅支持拓展多维模型设置。",
                                            "ShareRulePlugin_2",  "epm-emr-formplugin" ));
                    evt.setCancel(true);
                    return;
                }
                // Starts the exclusion set with the origin id so a model cannot reference itself.
                // Example: origin 100 gives the filter id not in {100}.
                expressModelIds.add(originModelId);
                modelFilter.and(new QFilter("type", "=", BizModelTypeEnum.MUITL.getValue())
                        .and("isextmulti", "=", true));
                // Removing the current reference id changes the set only when that id equals the
                // origin id, so a stored self-reference still shows as selectable.
                Long originRefModelId = getF7ControlId(ORIGIN_REFMODEL);
                if(IDUtils.isNotNull(originRefModelId)){
                    expressModelIds.remove(originRefModelId);
                }
                // The reference list thus holds multidimensional, extended models other than the
                // origin.
                modelFilter.and(new QFilter("id", "not in", expressModelIds));
            }
            param.getListFilterParameter().setFilter(modelFilter);
        }else if(TEMPLATES.equals(name)){
            evt.addCustomQFilter(new QFilter("model", "=", this.getModelId()).and("businessdomain", "=", this.getDomainId()));
        } else if (FACTOR_SHAREFACTOR.equals(name)) {
            // 平均分摊时不可选择分摊因子
            String factorShareType = (String) this.getModel().getValue(FACTOR_SHARETYPE);
            // With AVERAGE sharing there is no factor to choose, so the factor list never opens.
            if (ShareRuleShareTypeEnum.AVERAGE.getCode().equals(factorShareType)) {
                evt.setCancel(true);
                return;
            }
            // 先获取目标模型和源数据模型
            Long targetModelId = getF7ControlId(TARGET_MODEL);
            Long originModelId = getF7ControlId(ORIGIN_MODEL);

            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            QFilter ownFilter = new QFilter("model", "=", this.getModelId());
            ownFilter.and(new QFilter("status", "=", "1"));
            ownFilter.and(new QFilter("domain", "=", this.getDomainId()));
            // 分摊因子为动态类型
            QFilter factorFilter = new QFilter("type", "=", ShareFactorTypeEnum.DYNAMIC.getCode());
            // 分摊因子为摊销类型，且录入方式不为关联指标
            QFilter amortizeNotAssociateFilter = new QFilter("type", "=", ShareFactorTypeEnum.AMORTIZE.getCode()).and("amortizeinputtype", "!=", ShareFactorAmortizeInputTypeEnum.ASSOCIATE_METRIC.getCode());
            factorFilter.or(amortizeNotAssociateFilter);
            // 分摊因子为摊销类型，录入方式为关联指标，且业务模型为当前源数据模型
            if (IDUtils.isNotNull(originModelId)) {
                // Amortize factors linked to a metric qualify only when their business model is
                // the chosen origin. Example: origin 100 admits linked factors whose bizmodel is
                // 100.
                QFilter amortizeAssociateFilter = new QFilter("type", "=", ShareFactorTypeEnum.AMORTIZE.getCode()).and("amortizeinputtype", "=", ShareFactorAmortizeInputTypeEnum.ASSOCIATE_METRIC.getCode()).and("bizmodel", "=", originModelId);
                factorFilter.or(amortizeAssociateFilter);
            }
            // 分摊因子为静态类型，且业务模型为当前目标模型
            if (IDUtils.isNotNull(targetModelId)) {
                // Static factors are tied to the target model, so they appear only when a target
                // is chosen and only for that target.
                QFilter staticFilter = new QFilter("type", "=", ShareFactorTypeEnum.STATIC.getCode()).and("bizmodel", "=", targetModelId);
                factorFilter.or(staticFilter);
            }
            // With neither origin nor target chosen, only dynamic and non-linked amortize factors
            // remain.
            param.getListFilterParameter().setFilter(ownFilter.and(factorFilter));
        } else if (IMPORTRULE.equals(name)) {
            ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
            // Joins rules to their categories so that system allocation categories (long number
            // prefix systemShareAllocate) are excluded.
            QFilter filter = QFilter.join("emr_rule_entity.rulecategory", "emr_rule_category.id")
                    .and("emr_rule_category.longnumber", "not like", "systemShareAllocate%");
            // A category qualifies when its model and domain are 0 or the current ids, while the
            // rule itself must be status 1 in the current model and domain.
            filter.and("emr_rule_category.model", "in", Arrays.asList(0L, this.getModelId()));
            filter.and("emr_rule_category.domain", "in", Arrays.asList(0L, getDomainId()));
            filter.and("emr_rule_entity.status", "=", "1");
            filter.and("emr_rule_entity.model", "=", this.getModelId());
            filter.and("emr_rule_entity.domain", "=", this.getDomainId());
            param.getListFilterParameter().setFilter(filter);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // After every data bind, reselects the card row remembered in the page cache, or row 0 if
        // none, so a rebind does not lose the current card.
        super.afterBindData(e);
        String oldIdxStr = getPageCache().get(PAGE_CACHEROWIDX);
        int oldRowIndex = oldIdxStr == null ? 0 : Integer.parseInt(oldIdxStr);
        EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");
        entryGrid.selectRows(oldRowIndex);
    }
    /*
     * 工具栏点击事件
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        // Dispatches toolbar items. Save and submit share beforeSave, getRule and afterSave, but
        // only submit runs checkSave first.
        super.itemClick(evt);
        switch (evt.getItemKey()) {
            case "bar_save": //保存
                // Copies the page into the selected card before getRule, which reads logic data
                // only from the cards.
                beforeSave();
                // getRule throws KDBizException when validation fails, which aborts this case
                // before afterSave, the status change and the success message.
                RuleBean rule = this.getRule(false);
                this.afterSave(rule);
                this.setStatus(RuleStatusEnum.RuleLogicStatusEnum.SaveUnSubmit);
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "ShareRulePlugin_3", "epm-emr-formplugin", new Object[0]));
                break;
            case "bar_submit": //提交
                // Submitting needs confirmation. The work itself happens in confirmCallBack under
                // commitCallBack.
                this.getView().showConfirm(ResManager.loadKDString("提交后调试版内容将会覆盖到运行版，确定提交？", "ShareRulePlugin_4", "epm-emr-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("commitCallBack", this));
                break;
            case "bar_enable": //启用
                // switchRuleStatus refuses with a tip when there are unsaved changes; otherwise it
                // updates the stored status.
                this.switchRuleStatus(RuleStatusEnum.ENABLE);
                this.writeLog((IOperationTypeInfo) OperationTypeEnum.ENABLE, OperationMsgUtil.getEnableSucWithNumber((String) this.getModelValue("rulenumber")));
                break;
            case "bar_disable": //禁用
                this.switchRuleStatus(RuleStatusEnum.DISABLE);
                this.writeLog((IOperationTypeInfo) OperationTypeEnum.DISABLE, OperationMsgUtil.getEnableFailWithNumber((String) this.getModelValue("rulenumber")));
                break;
            case "bar_executelog": //执行日志
                // The log page id combines this page id, the item key and the rule id, so a second
                // click reactivates and refreshes the existing log tab instead of opening another.
                String ruleId = (String) this.getModelValue("ruleid");
                IFormView view = this.getView();
                IFormView mainPageView = view.getMainView();
                ListShowParameter formShowParameter = new ListShowParameter();
                if (StringUtils.isNotEmpty(ruleId)) {
                    String pageId = this.getView().getPageId() + evt.getItemKey() + ruleId;
                    if (null != mainPageView && null != mainPageView.getView(pageId)) {
                        IFormView childView = mainPageView.getView(pageId);
                        childView.activate();
                        BillList billList = childView.getControl("billlistap");
                        billList.refresh();
                        view.sendFormAction(childView);
                        return;
                    } else {
                        formShowParameter.setPageId(pageId);
                    }
                }
                formShowParameter.setBillFormId("emr_rule_log");
                OpenStyleUtil.setRightOpenStyle4MainNewTabPage(formShowParameter, this.getView(), this.getBizAppId());
                formShowParameter.setCustomParam("model", this.getModelId());
                formShowParameter.setCustomParam("domain", this.getDomainId());
                formShowParameter.setCustomParam("type", RuleLogTypeEnum.RULE_DEBUG.getValue());
                // triggerIds is the JSON of a one-element set holding this rule id.
                formShowParameter.setCustomParam("triggerIds", SerializationUtils.toJsonString(Sets.newHashSet(LongUtil.toLong(ruleId))));
                this.getView().showForm(formShowParameter);
                break;
            case "bar_refresh": //刷新
                // With unsaved changes, refreshing asks first through refreshConfirm; otherwise it
                // reloads at once.
                if(this.isModify()){
                    //需要弹出是否刷新确认框
                    this.getView().showConfirm(ResManager.loadKDString("存在未保存的内容，是否刷新？", "ShareRulePlugin_5", "epm-emr-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("refreshConfirm", this));
                    break;
                }
                Long ruleid = LongUtil.toLong(this.getModelValue("ruleid"));
                if(IDUtils.isNotNull(ruleid)){
                    // Clears the cards and the remembered row before reloading, so the reload
                    // shows the first logic with fresh defaults.
                    this.getModel().deleteEntryData("entryentity");
                    this.getPageCache().remove("pageCacheRowIdx");
                    this.clearLogicParams();
                    this.initPageData(ruleid);
                }
                this.getView().showSuccessNotification(ResManager.loadKDString("刷新成功。", "ShareRulePlugin_6", "epm-emr-formplugin", new Object[0]));
                break;
            case "bar_close": //关闭
                // Closing with unsaved changes asks first; the closeConfirm callback closes on OK.
                if(this.isModify()){
                    //需要弹出是否退出确认框
                    this.getView().showConfirm(ResManager.loadKDString("存在未保存的内容，是否退出？", "ShareRulePlugin_7", "epm-emr-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("closeConfirm", this));
                    break;
                }
                this.getView().close();
                break;
            case "btn_autoref": // 自动引用
                this.autoRef();
                break;
            case "bar_debug": //调试
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
                // Debugging needs a saved rule with at least one card and no pending edits, since
                // the debug page reads the stored rule.
                if (CollectionUtils.isEmpty(entryEntity) || this.isModify()) {
                    this.getView().showTipNotification(ResManager.loadKDString("请保存规则。", "ShareRulePlugin_8", "epm-emr-formplugin", new Object[0]));
                    return;
                }
                Long ruleid1 = LongUtil.toLong(this.getModel().getValue("ruleid"));
                if (IDUtils.isNull(ruleid1)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请保存规则。", "ShareRulePlugin_8", "epm-emr-formplugin", new Object[0]));
                    return;
                }
                this.openDebugPage(ruleid1);
                break;
            default:
                break;
        }
    }

    /**
     * 自动引用
     */
    private void autoRef() {
        // Fills target storage member values from helper suggestions. A target model is required,
        // and the is_autoref_operate flag is held while the values are written.
        Long autoRef_targetModelId = this.getF7ControlId("target_model");
        if (IDUtils.isNull(autoRef_targetModelId)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择目标模型。", "ShareRulePlugin_9", "epm-emr-formplugin", new Object[0]));
            return;
        }
        // The flag tells the target_membervalue and target_nohitsource handlers not to clear
        // hidden values while autoRef writes display and hidden values itself.
        this.getPageCache().put("is_autoref_operate","true");
        Long autoRef_originModelId = this.getF7ControlId("origin_model");
        Long autoRef_shareFactorId = this.getF7ControlId("factor_sharefactor");
        long modelId = this.getModelId();
        // 因子中属于分组维度的维度字段
        List<Long> factorIsGroupDimFieldIdList = this.getFactorIsGroupDimFieldId();
        List<ShareRuleTargetValueVo> shareRuleTargetValueVos = ShareRuleHelper.autoRef(modelId, autoRef_targetModelId, autoRef_originModelId, autoRef_shareFactorId, new HashSet<>(factorIsGroupDimFieldIdList), this.isNeedSelectFactor());
        if (CollectionUtils.isNotEmpty(shareRuleTargetValueVos)) {
            // Suggestions are keyed by target dim field id. Collectors.toMap throws
            // IllegalStateException if two suggestions share an id.
            Map<Long, ShareRuleTargetValueVo> targetFieldIdMap = shareRuleTargetValueVos.stream().collect(Collectors.toMap(ShareRuleTargetValueVo::getTargetDimFieldId, Function.identity()));
            DynamicObjectCollection targetStorageEntity = this.getModel().getEntryEntity("target_storageentity");
            if (CollectionUtils.isNotEmpty(targetStorageEntity)) {
                // When no-hit source data is kept, origin-only suggestions are also fetched to
                // fill the no-hit column.
                boolean keepNoHitSource = Boolean.TRUE.equals(this.getModel().getValue("keepnohitsource"));
                Map<Long, ShareRuleTargetValueVo> noHitTargetFieldIdMap = null;
                if (keepNoHitSource) {
                    List<ShareRuleTargetValueVo> originOnlyVos = ShareRuleHelper.autoRefOriginOnly(modelId, autoRef_targetModelId, autoRef_originModelId);
                    if (CollectionUtils.isNotEmpty(originOnlyVos)) {
                        noHitTargetFieldIdMap = originOnlyVos.stream().collect(Collectors.toMap(ShareRuleTargetValueVo::getTargetDimFieldId, Function.identity()));
                    }
                }
                // Row index is tracked by hand so that model setValue calls address the same row
                // as the loop.
                int rowIndex = -1;
                for (DynamicObject dynamicObject : targetStorageEntity) {
                    rowIndex++;
                    long targetDimFieldId = dynamicObject.getLong("target_dimfieldid");
                    // Rows with no dim field chosen have nothing to match.
                    if (IDUtils.isNull(targetDimFieldId)) {
                        continue;
                    }
                    // 已存在值不自动引用
                    if (StringUtils.isNotEmpty(dynamicObject.getString("target_membervalue")) && !dynamicObject.getBoolean("target_issystem")) {
                        continue;
                    }
                    ShareRuleTargetValueVo shareRuleTargetValueVo = targetFieldIdMap.get(targetDimFieldId);
                    if(shareRuleTargetValueVo == null){
                        continue;
                    }
                    // 成员值使用映射关系展示
                    this.setControlValue("target_membervalue", ShareRuleHelper.getTargetValueShowValue(modelId, autoRef_targetModelId, shareRuleTargetValueVo), JSONUtils.toString(shareRuleTargetValueVo),rowIndex);
                    String source = shareRuleTargetValueVo.getSource();
                    this.getModel().setValue("target_source", source, rowIndex);
                    this.getModel().setValue("target_importsettingid", shareRuleTargetValueVo.getImportSettingId(), rowIndex);
                    // A no-hit value is filled only when that row has none yet, so user choices
                    // survive.
                    if (keepNoHitSource && noHitTargetFieldIdMap != null && StringUtils.isEmpty(dynamicObject.getString("target_nohitsource_value"))) {
                        ShareRuleTargetValueVo noHitVo = noHitTargetFieldIdMap.get(targetDimFieldId);
                        if (noHitVo != null) {
                            this.setControlValue("target_nohitsource", ShareRuleHelper.getTargetValueShowValue(modelId, autoRef_targetModelId, noHitVo), JSONUtils.toString(noHitVo), rowIndex);
                        }
                    }
                }
            }
        }
        // Cleared on the normal path so later user edits are handled again.
        this.getPageCache().remove("is_autoref_operate");
    }

    /**
     * 打开调试页面
     */
    private void openDebugPage(Long ruleId) {
        // Opens or reactivates the debug tab for a rule. The tab page id is this page id plus
        // "bar_debug" plus the rule id.
        IFormView view = this.getView();
        IFormView mainPageView = view.getMainView();
        FormShowParameter fsp = new FormShowParameter();
        // 标签标识
        if (IDUtils.isNotNull(ruleId)) {
            String pageId = this.getView().getPageId() + "bar_debug" + ruleId;
            if (null != mainPageView && null != mainPageView.getView(pageId)) {
                IFormView childView = mainPageView.getView(pageId);
                childView.activate();
                view.sendFormAction(childView);
                return;
            } else {
                fsp.setPageId(pageId);
            }
        }
        fsp.setCaption(ResManager.loadKDString("%s-分成分摊规则调试", "ShareRulePlugin_10", "epm-emr-formplugin", new Object[]{this.getModel().getValue("rulename")}));
        fsp.setFormId("emr_sharerule_debug");
        OpenStyleUtil.setRightOpenStyle4MainNewTabPage(fsp, this.getView(), this.getBizAppId());
        fsp.setCustomParam("ruleid", ruleId);
        // Passes the selected card index as text. getSelectRowIndex throws when no card row is
        // selected.
        fsp.setCustomParam("logicIndex", String.valueOf(this.getSelectRowIndex("entryentity")));
        this.getView().showForm(fsp);
    }

    /**
     * 初始化界面数据。
     */
    private void initPageData(Long ruleId) {
        // Loads a stored rule into the page inside one init block. cache_isinitdata keeps
        // setModify silent until the whole load, including visibility refreshes, is done.
        this.getModel().beginInit();
        this.getPageCache().put("cache_isinitdata", "true");
        // Default status, overwritten by each logic's segment_status, so the last logic's status
        // wins unless a restore step reports deleted references.
        String rulesCommitStatus = RuleStatusEnum.RuleLogicStatusEnum.SaveUnSubmit.getValue();
        DynamicObject ruleDyn = BusinessDataServiceHelper.loadSingle(ruleId, "emr_rule_entity");
        String categoryId = ruleDyn.getDynamicObject("rulecategory").getString("id");
        String categoryName = ruleDyn.getDynamicObject("rulecategory").getString("name");
        String categoryEntity = (String) this.getFormCustomParam("categoryEntity");
        this.getModel().setValue("model", ruleDyn.getLong("model_id"));
        this.getModel().setValue("domain", ruleDyn.getLong("domain_id"));
        this.getModel().setValue("ruleid", ruleId);
        this.getModel().setValue("rulenumber", ruleDyn.getString("number"));
        this.getModel().setValue("rulename", ruleDyn.getString("name"));
        this.getModel().setValue("rulesource", ruleDyn.getString("sourcetype"));
        this.getModel().setValue("rulestatus", ruleDyn.getString("status"));
        this.getModel().setValue("ruledesc", ruleDyn.getString("description"));
        this.getPageCache().put("sequence", String.valueOf(ruleDyn.getInt("sequence")));

        // Reads the template assignments, then loads the full template entities to fill the
        // multi-basedata templates field.
        DynamicObjectCollection ruleAssignTemplates = QueryServiceHelper.query("emr_rule_assigntemplate", "template,templategroup", new QFilter("rule", "=", ruleDyn.getLong("id")).toArray());
        if (CollectionUtils.isNotEmpty(ruleAssignTemplates)) {
            DynamicObjectCollection templates = new DynamicObjectCollection();
            DynamicObject[] assignTemplates = BusinessDataServiceHelper.load(ruleAssignTemplates.stream().map(ruleAssignTemplate -> ruleAssignTemplate.getLong("template")).toArray(), EntityMetadataCache.getDataEntityType("emr_templateentity"));
            for (DynamicObject assignTemplate : assignTemplates) {
                templates.add(assignTemplate);
            }
            if (CollectionUtils.isNotEmpty(templates)) {
                this.getModel().setValue("templates", templates);
            }
        }
        // Removes existing cards so repeated loads do not duplicate rows.
        this.getModel().deleteEntryData("entryentity");
        DynamicObjectCollection logics = ruleDyn.getDynamicObjectCollection("entryentity");
        if (CollectionUtils.isNotEmpty(logics)) {
            String cacheRowIndex = this.getPageCache().get("pageCacheRowIdx");
            // Chooses which logic is put on the page. It is 0 when the cache was cleared, as
            // refresh does.
            int logicIndex = (StringUtils.isEmpty(cacheRowIndex) ? 0 : Integer.parseInt(cacheRowIndex));
            // 多条逻辑优化，批量创建
            int logicListIndex = 0;
            // Rows are created in one batch and filled by index. A logic whose expression is blank
            // or unparsable leaves its row empty but still advances the index.
            this.getModel().batchCreateNewEntryRow("entryentity", logics.size());
            // 处理逻辑
            for (DynamicObject logic : logics) {
                rulesCommitStatus = logic.getString("segment_status");
                String segmentExpression = logic.getString("segment_expression");
                if (StringUtils.isNotBlank(segmentExpression)) {
                    ShareRulePageVo pageVo = kd.epm.emr.business.rules.sharerule.utils.ShareRuleHelper.parseShareRulePageVo(segmentExpression);
                    long logicId = logic.getLong("id");
                    if (pageVo != null) {
                        pageVo.setLogicId(logicId);
                        // 切换到指定逻辑展示
                        if (logicListIndex == logicIndex) {
                            // Only the chosen logic fills the page fields; every logic fills its
                            // own card row.
                            this.pageVo2Data(pageVo);
                        }
                        this.getModel().setValue("cardlogicid", logicId, logicListIndex);
                        this.getModel().setValue("cardlogicnumbername", pageVo.getLogicName(), logicListIndex);
                        // The display column gets the logic name, matching pageData2Card.
                        this.getModel().setValue("cardlogicname", pageVo.getLogicName(), logicListIndex);
                        this.getModel().setValue("cardlogicnumber", pageVo.getLogicNumber(), logicListIndex);
                        ShareRuleOriginPageVo shareRuleOriginPageVo = pageVo.getShareRuleOriginPageVo();
                        if (shareRuleOriginPageVo != null) {
                            this.getModel().setValue("cardorigin_logicimport", shareRuleOriginPageVo.getLogicImportValue(), logicListIndex);
                        }
                        // The card keeps the full page state as JSON; contentJson2Page later
                        // restores it when the card is clicked.
                        this.getModel().setValue("cardcontentjson", JSONUtils.toString(pageVo), logicListIndex);
                    }
                }
                logicListIndex++;
            }
        }
        this.getModel().setValue("rulecategory", categoryName);
        String finalRulesCommitStatus = rulesCommitStatus;
        // Restore steps put EditUnSave into ThreadCache when a referenced model or factor was
        // deleted. Otherwise the supplier supplies the status of the last logic.
        this.getModel().setValue("rulescommitstatus", ThreadCache.get("rulescommitstatus",()->finalRulesCommitStatus));
        this.getPageCache().put("categoryId", categoryId);
        this.getPageCache().put("categoryEntity", categoryEntity);
        this.getModel().endInit();
        this.getView().updateView();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        // The logic panel is shown only when at least one card exists.
        if (CollectionUtils.isNotEmpty(entryEntity)) {
            this.setLogicSetVisible(true);
        }
        // For multidimensional non-extended models this locks the metric fields and forces them to
        // the money field name with hidden value "0"; otherwise it enables them.
        this.setModelField(this.getF7ControlId("origin_model"), "origin_field", null);
        this.setModelField(this.getF7ControlId("target_model"), "target_field", null);
        this.showFactorCorrectContent();
        this.showImportRule();
        // Removed only after the refresh calls above, so any setModify they trigger is still
        // ignored.
        this.getPageCache().remove("cache_isinitdata");
        // Clears the status override so it cannot leak into a later request on the same thread.
        ThreadCache.remove("rulescommitstatus");
    }

	@Override
	public void click(EventObject evt) {
		// Opens a popup for the clicked control. The shared modal parameter already carries the
		// model id, and each case adds its form id, parameters and callback key.
		super.click(evt);
		String controlKey = ((Control) evt.getSource()).getKey();
		FormShowParameter fsp = new FormShowParameter();
		fsp.getOpenStyle().setShowType(ShowType.Modal);
		fsp.setCustomParam("modelid", getModelId());

		switch (controlKey) {
			case "executecond": {
				openExecuteCondPage(fsp);
				break;
			}
			// Copying needs a saved state. The whole page is copied into a new card appended at
			// the end.
			case "btncopy": {
				if (isModify()) {
					getView().showTipNotification(ResManager.loadKDString("存在未保存的内容，请先执行保存。",
							"ShareRulePlugin_25", "epm-emr-formplugin", new Object[0]));
					return;
				}
				DynamicObjectCollection cardEntity = this.getModel().getDataEntity(true)
						.getDynamicObjectCollection("entryentity");
				// The new row is added straight to the data entity, without the card grid's
				// new-entry operation.
				DynamicObject newCardEntity = cardEntity.addNew();

				ShareRulePageVo shareRulePageVo = getShareRulePageVo();
				// 清除逻辑ID、编码和名称
				shareRulePageVo.setLogicId(null);
				shareRulePageVo.setLogicNumber(null);
				shareRulePageVo.setLogicName(null);
				newCardEntity.set("cardcontentjson", JSONUtils.toString(shareRulePageVo));
				newCardEntity.set("cardorigin_logicimport",
						shareRulePageVo.getShareRuleOriginPageVo().getLogicImportValue());

				this.getView().updateView("entryentity");

				// 选中新行
				EntryGrid entryGrid = this.getControl("entryentity");
				// Selects the appended row, whose index is the new card count minus one.
				entryGrid.selectRows(this.getModel().getEntryEntity("entryentity").size() - 1);
				break;
			}
			case "origin_field":
			case "origin_reverstorage":
			case "origin_dimfield":
			case "origin_refmodel":
			case "factor_reforigindim": {
				// All origin-based pickers need an origin model first.
				Long originModelId = getF7ControlId("origin_model");
				if (IDUtils.isNull(originModelId)) {
					this.getView()
							.showTipNotification(
									ResManager.loadKDString("请选择“源-数据模型”。", "ShareRulePlugin_11",
											"epm-emr-formplugin", new Object[0]));
					return;
				}

				// Domain-level fields of the origin model are excluded in the pickers below.
				Set<Long> domainFieldIds = getDomainFieldIds(
						EmrModelCacheHelper.get(this.getModelId()).getBizModelById(originModelId));

				switch (controlKey) {
					case "origin_field": {// 源度量字段
						// Opens the multi-select list of decimal metric fields, preselecting the
						// ids stored as JSON in the hidden sibling.
						showFormSelectFields(originModelId,
								(String) this.getModelValue(getHiddenControlKey("origin_field")),
								ResManager.loadKDString("源度量字段", "ShareRulePlugin_12",
										"epm-emr-formplugin", new Object[0]),
								new CloseCallBack(this, "callback_originfield_select"));
						break;
					}
					case "origin_reverstorage": { // 源冲销存储设置
						// Opens the scope selector for reversal storage with a locked, nullable
						// range and single-select dimensions, passing any saved scopes back in.
						fsp.setFormId("emr_rule_factors_select");
						fsp.setCustomParam("primaryKey", "ScopedF7");
						fsp.setCustomParam("bizmodelid", originModelId);
						fsp.setCustomParam("isFieldFillIn", true);
						fsp.setCustomParam("isLockRange", "true");
						fsp.setCustomParam("nullable", "true");
						fsp.setCustomParam("isOpenF7", "true");
						fsp.setCustomParam("dimMultiSelect", false);

						String originReverStorage = (String) this.getModel()
								.getValue(getHiddenControlKey("origin_reverstorage"));
						if (StringUtils.isNotEmpty(originReverStorage)) {
							List<RuleScopeDim> ruleScopeDimList = JSONUtils.parseArray(originReverStorage,
									RuleScopeDim.class);
							if (CollectionUtils.isNotEmpty(ruleScopeDimList)) {
								fsp.setCustomParam("scopes", JSONUtils.toString(ruleScopeDimList));
							}
						}

						// Excludes the chosen origin metric fields and the domain fields from the
						// reversal dimensions.
						List<Long> reverExpressIds = new ArrayList<>(16);

						// 排除已选的源度量字段
						List<Long> fieldIdList = JSONUtils.parseArray(
								(String) this.getModel().getValue(getHiddenControlKey("origin_field")), Long.class);
						if (CollectionUtils.isNotEmpty(fieldIdList))
							reverExpressIds.addAll(fieldIdList);
						// 排除域维度属性字段
						if (CollectionUtils.isNotEmpty(domainFieldIds))
							reverExpressIds.addAll(domainFieldIds);
						fsp.setCustomParam("expressIds", reverExpressIds);

						fsp.setCloseCallBack(new CloseCallBack(this, "callback_origin_reverstorage_select"));
						fsp.setCaption(
								ResManager.loadKDString("源冲销存储设置", "ShareRulePlugin_13", "epm-emr-formplugin", new Object[0]));
						this.getView().showForm(fsp);
						break;
					}
					case "origin_dimfield":
					case "factor_reforigindim": {
						String entityName;
						String dimFieldIdKey;
						String callbackKey;
						String caption;
						String fieldKey = "";
						// One picker serves two entries: origin range rows and factor rows that
						// link to an origin dimension. Only the id, callback and caption differ.
						if ("origin_dimfield".equals(controlKey)) {// 源-数据范围设置-维度/字段
							entityName = "origin_rangeentity";

							dimFieldIdKey = "origin_dimfieldid";
							fieldKey = "origin_field";
							callbackKey = "callback_origin_dimfield";
							caption = ResManager.loadKDString("数据范围设置维度/字段", "ShareRulePlugin_14",
									"epm-emr-formplugin", new Object[0]);
						} else { // 因子关联源模型维度
							entityName = "factor_dimfieldentity";
							dimFieldIdKey = this.getHiddenControlKey("factor_reforigindim");
							callbackKey = "callback_factor_reforigindim";
							caption = ResManager.loadKDString("因子关联源模型维度", "ShareRulePlugin_15",
									"epm-emr-formplugin", new Object[0]);
						}

						// getSelectRowIndex throws when no row is selected, which aborts the
						// click.
						Integer originDimFieldSelectRow = this.getSelectRowIndex(entityName);
						Long beanId = LongUtil.toLong(
								this.getModel().getValue(dimFieldIdKey, originDimFieldSelectRow.intValue()));
						// Preselects the row's current id, if any, in the single-select picker.
						List<Long> selectId = IDUtils.isNull(beanId) ? Collections.emptyList()
								: Collections.singletonList(beanId);
						Set<Long> expressIds = new HashSet<>(16);
						if ("origin_dimfield".equals(controlKey)) {// 源-数据范围设置-维度/字段
							String originFieldIdStr = (String) this.getModel()
									.getValue(getHiddenControlKey(fieldKey));
							List<Long> originFieldIdList = JSONUtils.parseArray(originFieldIdStr, Long.class);

							// 排除本行，获取其他行所有已选对象
							expressIds.addAll(getRangeEntitySelectIds(entityName));

							if (CollectionUtils.isNotEmpty(originFieldIdList)) {
								expressIds.addAll(originFieldIdList);
							}
							if (CollectionUtils.isNotEmpty(domainFieldIds)) {
								expressIds.addAll(domainFieldIds);
							}

						} else { // factor_reforigindim 因子关联源模型维度
							// 拿到因子的维度,来判断源模型要过滤的维度或度量的范围
							Long factorScopeBizModelId = getFactorScopeBizModelId();
							if (IDUtils.isNotNull(factorScopeBizModelId)) {
								BizModelBean factorBizModelBean = EmrModelCacheHelper.get(this.getModelId())
										.getBizModelById(factorScopeBizModelId);
								IBizModelDim bizModelDim = factorBizModelBean.getBizModelDim(
										LongUtil.toLong(this.getModel().getValue("factor_dimfieldid")).longValue());
								// The click ends silently when the factor row's field is not found
								// in the factor's model.
								if (bizModelDim == null)
									return;

								boolean isDim = IDUtils.isNotNull(bizModelDim.getDimensionId());
								BizModelBean originBizModelBean = EmrModelCacheHelper.get(this.getModelId())
										.getBizModelById(originModelId);
								// For a dimension, every origin field of any other dimension is
								// excluded. Example: factor field on D, origin fields a(D), b(E),
								// c(D) gives the exclusions {b}.
								if (isDim) {
									Set<Long> originBizModelDimIds = originBizModelBean.getBizModelDimCollection()
											.stream().map(IBaseBizModelDim::getId).collect(Collectors.toSet());

									Set<Long> originBizModelDimIdsByDimId = originBizModelBean
											.getBizModelDimCollection(bizModelDim.getDimensionId().longValue()).stream()
											.map(IBaseBizModelDim::getId).collect(Collectors.toSet());
									originBizModelDimIds.removeAll(originBizModelDimIdsByDimId);

									expressIds = originBizModelDimIds;
								} else {
									expressIds = originBizModelBean.getBizModelDimCollection().stream()
											.filter(IBaseBizModelDim::isMetric).map(IBaseBizModelDim::getId)
											.collect(Collectors.toSet());
								}

								// Origin dims already linked by any factor row are also excluded.
								DynamicObjectCollection entryEntity = this.getModel()
										.getEntryEntity("factor_dimfieldentity");
								if (CollectionUtils.isNotEmpty(entryEntity)) {
									expressIds.addAll(entryEntity.stream()
											.map(b -> LongUtil
													.toLong(b.getString(getHiddenControlKey("factor_reforigindim"))))
											.collect(Collectors.toList()));
								}
							}
						}

						// Keeps the current row's own choice selectable.
						expressIds.remove(beanId);
						openDimFieldSelectPage(fsp, caption, originModelId, selectId, expressIds, callbackKey);
						break;
					}
				}
				break;
			}
			case "origin_range": {
				// A range value needs the row's dim or field. Without a dimension id, the plain
				// field-value picker opens; with one, the member F7 opens.
				Integer originRangeSelectRowIndex = this.getSelectRowIndex("origin_rangeentity");
				String originDimField = (String) this.getModel().getValue("origin_dimfield",
						originRangeSelectRowIndex.intValue());
				if (StringUtils.isBlank(originDimField)) {
					this.getView()
							.showTipNotification(
									ResManager.loadKDString("请选择源-数据范围设置第%s行的“维度/字段”。", "ShareRulePlugin_17",
											"epm-emr-formplugin",
											new Object[] { Integer.valueOf(originRangeSelectRowIndex.intValue() + 1) }));
					return;
				}
				Long originDimensionId = LongUtil.toLong(
						this.getModel().getValue("origin_dimensionid", originRangeSelectRowIndex.intValue()));
				if (IDUtils.isNull(originDimensionId)) {
					openFieldSelect(getF7ControlId("origin_model"), "origin_rangeentity",
							originRangeSelectRowIndex, false);
					break;
				}
				openF7(getF7ControlId("origin_model"), "origin_rangeentity", originRangeSelectRowIndex, false);
				break;
			}
			case "origin_refcondition": {
				// Reference conditions need the reference model chosen.
				Long originRefRangeModelId = getF7ControlId("origin_refmodel");
				if (IDUtils.isNull(originRefRangeModelId)) {
					this.getView().showTipNotification(ResManager.loadKDString("请选择”关联数据模型“。",
							"ShareRulePlugin_18", "epm-emr-formplugin", new Object[0]));
					return;
				}
				openRefConditionPage(fsp, getF7ControlId("origin_model"), originRefRangeModelId);
				break;
			}
			case "origin_logicimport": {
				Integer cardSelectRowIndex = this.getSelectRowIndex("entryentity");
				// The first card has no earlier logic to import from; openShareRuleLogicPage
				// offers only the cards before the selected one.
				if (cardSelectRowIndex.intValue() == 0) {
					this.getView().showTipNotification(
							ResManager.loadKDString("第一条逻辑不可设置。", "ShareRulePlugin_16", "epm-emr-formplugin", new Object[0]));
					return;
				}
				openShareRuleLogicPage(cardSelectRowIndex.intValue());
				break;

			}
			case "special_method": {
				openSpecialMethodPage();
				break;
			}
			case "factor_dimfield": { // 因子维度/字段
				// When a factor is chosen through SHARE_FACTOR, factor rows come from the factor
				// and cannot be edited here, so the click does nothing.
				if (isNeedSelectFactor()) {
					return;
				}
				Long targetModelId2 = getF7ControlId("target_model");
				if (IDUtils.isNull(targetModelId2)) {
					this.getView()
							.showTipNotification(ResManager.loadKDString("请选择“目标-数据模型”。",
									"ShareRulePlugin_19", "epm-emr-formplugin", new Object[0]));
					return;
				}
				Integer factorDimFieldSelectRow = this.getSelectRowIndex("factor_dimfieldentity");
				Long beanId = LongUtil
						.toLong(this.getModel().getValue("factor_dimfieldid", factorDimFieldSelectRow.intValue()));
				List<Long> selectId = IDUtils.isNull(beanId) ? Collections.emptyList()
						: Collections.singletonList(beanId);
				// 排除本行，获取其他行所有已选对象
				Set<Long> expressIds = getRangeEntitySelectIds("factor_dimfieldentity");
				// 排除目标模型的度量字段
				expressIds.addAll(EmrRuleHelper.getBizModelMetricIds(this.getModelId(), targetModelId2));
				expressIds.remove(beanId);

				openDimFieldSelectPage(fsp,
						ResManager.loadKDString("因子维度/字段", "ShareRulePlugin_20", "epm-emr-formplugin",
								new Object[0]),
						targetModelId2, selectId, expressIds, "callback_factor_dimfield");
				break;
			}
			case "factor_condrange": { // 因子条件范围
				// Same split as origin_range, but the value lists come from the factor scope
				// model: the factor's model, or the target when no factor is needed.
				Integer factorDimFieldSelectRowIndex = this.getSelectRowIndex("factor_dimfieldentity");
				String factorDimField = (String) this.getModel().getValue("factor_dimfield",
						factorDimFieldSelectRowIndex.intValue());
				if (StringUtils.isBlank(factorDimField)) {
					this.getView()
							.showTipNotification(
									ResManager.loadKDString("请选择因子-因子维度/字段第%s行的“维度/字段”。", "ShareRulePlugin_21",
											"epm-emr-formplugin",
											new Object[] { Integer.valueOf(factorDimFieldSelectRowIndex.intValue() + 1) }));
					return;
				}
				Long factorDimensionId = LongUtil.toLong(
						this.getModel().getValue("factor_dimensionid", factorDimFieldSelectRowIndex.intValue()));
				if (IDUtils.isNull(factorDimensionId)) {
					openFieldSelect(getFactorScopeBizModelId(), "factor_dimfieldentity",
							factorDimFieldSelectRowIndex, false);
					break;
				}
				openF7(getFactorScopeBizModelId(), "factor_dimfieldentity",
						factorDimFieldSelectRowIndex, false);
				break;
			}
			case "target_field":
			case "target_dimfield": {
				// Target metric and storage pickers need a target model.
				Long targetModelId = getF7ControlId("target_model");
				if (IDUtils.isNull(targetModelId)) {
					this.getView()
							.showTipNotification(ResManager.loadKDString("请选择“目标-数据模型”。",
									"ShareRulePlugin_19", "epm-emr-formplugin", new Object[0]));
					return;
				}

				if ("target_field".equals(controlKey)) {// 目标度量字段
					showFormSelectFields(targetModelId,
							(String) this.getModelValue(getHiddenControlKey("target_field")),
							ResManager.loadKDString("目标度量字段", "ShareRulePlugin_22", "epm-emr-formplugin",
									new Object[0]),
							new CloseCallBack(this, "callback_targetfield_select"));

				} else { // target_dimfield

					Integer targetDimFieldSelectRow = this.getSelectRowIndex("target_storageentity");
					Long beanId = LongUtil
							.toLong(this.getModel().getValue("target_dimfieldid", targetDimFieldSelectRow.intValue()));
					List<Long> selectId = IDUtils.isNull(beanId) ? Collections.emptyList()
							: Collections.singletonList(beanId);
					// Chosen target metrics are excluded from storage dims, matching the removal
					// done by the target_field handler.
					String targetFieldStr = (String) this.getModel().getValue(getHiddenControlKey("target_field"));
					List<Long> targetFieldIds = JSONUtils.parseArray(targetFieldStr, Long.class);

					// 排除本行，获取其他行所有已选对象
					Set<Long> expressIds = getRangeEntitySelectIds("target_storageentity");

					if (CollectionUtils.isNotEmpty(targetFieldIds))
						expressIds.addAll(targetFieldIds);
					expressIds.remove(beanId);

					openDimFieldSelectPage(fsp, ResManager.loadKDString("目标存储设置维度/字段",
							"ShareRulePlugin_23", "epm-emr-formplugin", new Object[0]),
							targetModelId, selectId, expressIds, "callback_target_dimfield");
				}
				break;
			}
			case "target_membervalue": {
				// A member value needs the row's dim or field first. The tip names the row
				// 1-based.
				Integer targetStorageSelectRowIndex = this.getSelectRowIndex("target_storageentity");
				String targetDimField = (String) this.getModel().getValue("target_dimfield",
						targetStorageSelectRowIndex.intValue());
				if (StringUtils.isBlank(targetDimField)) {
					this.getView()
							.showTipNotification(
									ResManager.loadKDString("请选择目标-结果存储设置第%s行的“维度/字段”。", "ShareRulePlugin_24",
											"epm-emr-formplugin",
											new Object[] { Integer.valueOf(targetStorageSelectRowIndex.intValue() + 1) }));
					return;
				}
				openTargetValuePage(fsp, targetStorageSelectRowIndex);
				break;
			}
			case "target_nohitsource": {
				// The no-hit value likewise needs the row's dim or field.
				Integer noHitSelectRowIndex = this.getSelectRowIndex("target_storageentity");
				String noHitTargetDimField = (String) this.getModel().getValue("target_dimfield", noHitSelectRowIndex.intValue());
				if (StringUtils.isBlank(noHitTargetDimField)) {
					this.getView().showTipNotification(
							ResManager.loadKDString("请选择未命中存储设置第%s行的“维度/字段”。", "ShareRulePlugin_26", "epm-emr-formplugin",
									new Object[] { Integer.valueOf(noHitSelectRowIndex.intValue() + 1) }));
					return;
				}
				openNoHitTargetValuePage(fsp, noHitSelectRowIndex);
				break;
			}
		}
	}

	/**
	 * Opens the special factor value dialog with the current negative and all-zero codes. Its
	 * callback stores the new codes and rebuilds the special_method summary.
	 */
	private void openSpecialMethodPage() {
		FormShowParameter fsp = new FormShowParameter();
		fsp.setFormId("emr_specialsharefactorval");
		fsp.getOpenStyle().setShowType(ShowType.Modal);

		fsp.setCustomParam("negative", this.getModel().getValue("factorvalnegative"));
		fsp.setCustomParam("allZero", this.getModel().getValue("factorvalallzero"));
		fsp.setCloseCallBack(new CloseCallBack(this, "callback_specialfactormethod_select"));
		fsp.setCaption(ResManager.loadKDString("特殊分摊因子值处理方式", "ShareRulePlugin_27", "epm-emr-formplugin", new Object[0]));
		this.getView().showForm(fsp);
	}

    /**
     * Opens the target value form for the selected storage row. Model ids are sent as strings, so
     * a missing id arrives as the text null.
     */
    private void openTargetValuePage(FormShowParameter fsp, Integer targetStorageSelectRowIndex) {
        fsp.setFormId("emr_share_targetvalue");
        fsp.setCustomParam("origin_model", getF7ControlId("origin_model") + "");
        fsp.setCustomParam("target_model", getF7ControlId("target_model") + "");
        fsp.setCustomParam("factor_sharefactor", getF7ControlId("factor_sharefactor") + "");
        // Passes the row's hidden ShareRuleTargetValueVo JSON so the form opens on the current
        // setting.
        fsp.setCustomParam("datas", this.getModel().getValue(getHiddenControlKey("target_membervalue"), targetStorageSelectRowIndex.intValue()));
        fsp.setCustomParam("target_dimfieldid", LongUtil.toLong(this.getModel().getValue("target_dimfieldid", targetStorageSelectRowIndex.intValue()) + ""));
        fsp.setCustomParam("target_dimensionid", LongUtil.toLong(this.getModel().getValue("target_dimensionid", targetStorageSelectRowIndex.intValue())));
        fsp.setCustomParam("target_dimfield", this.getModel().getValue("target_dimfield", targetStorageSelectRowIndex.intValue()));
        fsp.setCustomParam("target_datatype", this.getModel().getValue("target_datatype", targetStorageSelectRowIndex.intValue()));
        // Passes the factor scope model: the factor's business model, 0 when a factor is needed
        // but not chosen, or the target model otherwise.
        fsp.setCustomParam("factor_model", this.getFactorScopeBizModelId());
        List<Long> factorIsGroupDimFieldId = getFactorIsGroupDimFieldId();
        fsp.setCustomParam("factor_isgroupdimfieldids", JSONUtils.toString(factorIsGroupDimFieldId));
        fsp.setCloseCallBack(new CloseCallBack(this, "callback_targetmember_select"));
        fsp.setCaption(ResManager.loadKDString("目标成员/字段值", "ShareRulePlugin_28", "epm-emr-formplugin", new Object[0]));
        getView().showForm(fsp);
    }

    /**
     * Opens the same target value form in no-hit mode. No factor is passed, and the existing data
     * comes from target_nohitsource_value instead of the member value's hidden sibling.
     */
    private void openNoHitTargetValuePage(FormShowParameter fsp, Integer noHitSelectRowIndex) {
        fsp.setFormId("emr_share_targetvalue");
        fsp.setCustomParam("origin_model", getF7ControlId("origin_model") + "");
        fsp.setCustomParam("target_model", getF7ControlId("target_model") + "");
        fsp.setCustomParam("factor_sharefactor", "0");
        fsp.setCustomParam("datas", this.getModel().getValue("target_nohitsource_value", noHitSelectRowIndex.intValue()));
        fsp.setCustomParam("target_dimfieldid", LongUtil.toLong(this.getModel().getValue("target_dimfieldid", noHitSelectRowIndex.intValue()) + ""));
        fsp.setCustomParam("target_dimensionid", LongUtil.toLong(this.getModel().getValue("target_dimensionid", noHitSelectRowIndex.intValue())));
        fsp.setCustomParam("target_dimfield", this.getModel().getValue("target_dimfield", noHitSelectRowIndex.intValue()));
        fsp.setCustomParam("target_datatype", this.getModel().getValue("target_datatype", noHitSelectRowIndex.intValue()));
        fsp.setCustomParam("factor_model", null);
        fsp.setCustomParam("isNoHitMode", true);
        fsp.setCloseCallBack(new CloseCallBack(this, "callback_nohit_membervalue"));
        fsp.setCaption(ResManager.loadKDString("未命中存储设置-目标成员/字段值", "ShareRulePlugin_29", "epm-emr-formplugin", new Object[0]));
        getView().showForm(fsp);
    }

    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
        // Snapshots the old hidden value before a change. The confirm Cancel branches restore the
        // hidden ids from this snapshot, and the factor_dimfield handler uses it to find imports
        // tied to the old field.
        super.beforePropertyChanged(e);

        String name = e.getProperty().getName();

        switch (name) {
            // Keyed on the hidden sibling. Pickers write the hidden ids before the display text,
            // so this captures the ids from before the dialog.
            case "origin_field_value":
                this.getPageCache().put("cache_fieldid", (String) getModel().getValue(getHiddenControlKey("origin_field")));
                break;

            case "target_field_value":
                this.getPageCache().put("cache_fieldid", (String) getModel().getValue(getHiddenControlKey("target_field")));
                break;
            case "factor_dimfield":
                Object dimFieldId = getModel().getValue("factor_dimfieldid");
                // Only a Long id is cached, so a cleared or differently typed value leaves the
                // snapshot unchanged.
                if (dimFieldId instanceof Long) {
                    this.getPageCache().put("cache_fieldid", String.valueOf(dimFieldId));
                }
                break;
            default:
                break;
        }
    }

	@Override
	public void propertyChanged(final PropertyChangedArgs e) {
		// Reacts to field changes on the logic page. Writes made inside beginInit never reach this
		// method.
		super.propertyChanged(e);
		final String name = e.getProperty().getName();
		// Every change except the logic number and the card display name marks the page modified.
		// setModify is silent while a rule loads.
		if(!"logicnumber".equals(name) && !"cardlogicnumbername".equals(name)){
			this.setModify(true);
		}
		// Only the first change-set entry is read; for row fields it belongs to the row being
		// edited.
		final Object oldValue = e.getChangeSet()[0].getOldValue();
		final Object newValue = e.getChangeSet()[0].getNewValue();
		final IDataModel dataModel = this.getModel();
		switch (name) {
			case "isimportrule": {
				this.showImportRule();
				break;
			}
			case "logicname": {
				// Mirrors the logic name into the selected card's display column, but only when
				// cards exist.
				if (CollectionUtils.isNotEmpty(this.getModel().getEntryEntity("entryentity"))) {
					final Integer selectCardEntityRowIndex = this.getSelectRowIndex("entryentity");
					final String logicName = (String) dataModel.getValue("logicname");
					dataModel.setValue("cardlogicnumbername", logicName, (int) selectCardEntityRowIndex);
					break;
				}
				break;
			}
			case "origin_reverstorage":
			case "executecond":
			case "origin_range":
			case "factor_condrange":
			case "origin_refcondition":
			case "factor_reforigindim": {
				// When the display text is blanked, the hidden JSON is dropped too, so stale
				// scopes are not saved.
				if (newValue == null || StringUtils.isBlank(newValue.toString())) {
					dataModel.setValue(getHiddenControlKey(name), null);
				}
				break;
			}
			case "origin_logicimport": {
				final boolean isClearParams = Boolean.parseBoolean(this.getPageCache().get("isclear_params"));
				// Clearing the import name clears the imported origin: hidden number, range rows,
				// origin model and metric fields.
				if (newValue == null || StringUtils.isBlank(newValue.toString())) {
					// the flag keeps the cascading change handlers from reacting while the origin is cleared
					if (!isClearParams) {
						this.getPageCache().put("isclear_params", "true");
					}
					dataModel.setValue(getHiddenControlKey(name), null);
					dataModel.deleteEntryData("origin_rangeentity");
					dataModel.setValue("origin_model", null);
					this.setControlValue("origin_field", null, null, null);
					this.lockOrUnLocKOrigin();
					// The flag is removed only if this branch set it, so a flag owned by an outer
					// clearLogicParams or clearOrigin stays until that caller removes it.
					if (!isClearParams) {
						this.getPageCache().remove("isclear_params");
					}
					break;
				}
				break;
			}
			case "origin_model": {
				// Cascades are skipped while the page is being cleared, because those writes are
				// not user choices.
				if (!Boolean.parseBoolean(this.getPageCache().get("isclear_params"))) {
					final Long targetModelId = this.getF7ControlId("target_model");
					// A first origin choice also fills an empty target model with the same model,
					// which starts the target_model handler.
					if (IDUtils.isNull(targetModelId) && newValue instanceof DynamicObject) {
						final DynamicObject originModel = (DynamicObject) newValue;
						dataModel.setValue("target_model", originModel.getLong("id"));
					}
					// Replacing an origin asks first. The old id is passed as the custom value so
					// Cancel can restore it.
					if (oldValue != null) {
						final DynamicObject oldDyn = (DynamicObject) oldValue;
						final String factorShareType = (String) this.getModel().getValue("factor_sharetype");
						if (ShareRuleShareTypeEnum.SHARE_FACTOR.getCode().equals(factorShareType)) {
							final DynamicObject factor = (DynamicObject) this.getModel().getValue("factor_sharefactor");
							// An amortize factor linked to a metric depends on the origin model,
							// so isclear_factor is set and the OK path also clears the factor.
							if (factor != null && ShareFactorTypeEnum.AMORTIZE.getCode().equals(factor.getString("type"))
									&& ShareFactorAmortizeInputTypeEnum.ASSOCIATE_METRIC.getCode()
											.equals(factor.getString("amortizeinputtype"))) {
								this.getPageCache().put("isclear_factor", "true");
								this.getView().showConfirm("",
										ResManager.loadKDString(
												"当前分摊因子是根据源数据模型来设置的，若修改源数据模型,因子内容和源内容会被清空。确认修改源数据模型？",
												"ShareRulePlugin_30", "epm-emr-formplugin", new Object[0]),
										null, MessageBoxOptions.OKCancel, null,
										new ConfirmCallBackListener("change_originmodel", this), null,
										oldDyn.getString("id"));
								break;
							}
						}
						this.getView().showConfirm("",
								ResManager.loadKDString("修改源-数据模型会清空所有已设置的源内容，是否确认修改？",
										"ShareRulePlugin_31", "epm-emr-formplugin", new Object[0]),
								null, MessageBoxOptions.OKCancel, null,
								new ConfirmCallBackListener("change_originmodel", this), null,
								oldDyn.getString("id"));
						break;
					}
					// First choice, with no old value: lock or default the metric fields, clear
					// factor links to origin dims, and relock the factor rows.
					this.setModelField(this.getF7ControlId("origin_model"), "origin_field", null);
					this.clearFactorRefOriginDim();
					this.lockOrUnLockFactorEntity();
					break;
				}
				break;
			}
			case "origin_field": {
				if (newValue != null && !StringUtils.isBlank(newValue.toString())) {
					// New metric ids are checked against the reversal storage scopes; any overlap
					// requires confirmation, because the reversal settings would be cleared.
					final List<Long> fieldIds = JSONUtils.parseArray((String) dataModel.getValue(getHiddenControlKey("origin_field")),
							Long.class);
					final List<RuleScopeDim> ruleScopeDimList = JSONUtils.parseArray(
							(String) this.getModel().getValue(getHiddenControlKey("origin_reverstorage")),
							RuleScopeDim.class);
					final List<Long> intersectIds = ShareRuleHelper.getScopeDimIntersectFiledIds(fieldIds,
							ruleScopeDimList);
					if (CollectionUtils.isNotEmpty(intersectIds)) {
						this.getView().showConfirm("",
								ResManager.loadKDString("源冲销存储设置与度量字段存在交集，修改度量字段会清空源冲销存储设置，是否确认修改？",
										"ShareRulePlugin_32", "epm-emr-formplugin", new Object[0]),
								null, MessageBoxOptions.OKCancel, null,
								new ConfirmCallBackListener("change_origin_field", this), null,
								(oldValue == null) ? "" : ((String) oldValue));
						break;
					}
					final String targetField = (String) this.getModel().getValue("target_field");
					final Long originModelId = this.getF7ControlId("origin_model");
					final Long targetModelId = this.getF7ControlId("target_model");
					// If the target metric is empty and both sides use the same model, the origin
					// metrics are copied. Example: origin and target 100, target blank, origin
					// [11,12] gives target [11,12] with the same names.
					if (StringUtils.isBlank(targetField) && originModelId.equals(targetModelId)) {
						// Hidden ids are set before the display text so the target_field handler
						// reads the new ids.
						dataModel.setValue(getHiddenControlKey("target_field"),
								(String) dataModel.getValue(getHiddenControlKey("origin_field")));
						dataModel.setValue("target_field", dataModel.getValue("origin_field"));
					}
					// The snapshot is no longer needed once the change is accepted.
					this.getPageCache().remove("cache_fieldid");
					break;
				}
				// Blank metric text also clears the hidden id list.
				dataModel.setValue(getHiddenControlKey(name), null);
				break;
			}
			case "origin_refmodel": {
				// Changing the reference model asks first only when a condition is set; the old id
				// goes as the custom value for Cancel.
				if (oldValue instanceof DynamicObject) {
					final DynamicObject oldDyn = (DynamicObject) oldValue;
					if (StringUtils.isNotEmpty((String) this.getModel().getValue("origin_refcondition"))) {
						this.getView().showConfirm("",
								ResManager.loadKDString("修改关联数据模型会清空关联条件设置，是否确认修改？",
										"ShareRulePlugin_33", "epm-emr-formplugin", new Object[0]),
								null, MessageBoxOptions.OKCancel, null,
								new ConfirmCallBackListener("change_origin_refmodel", this), null,
								oldDyn.getLong("id") + "");
						break;
					}
					break;
				}
				break;
			}
			case "origin_customnumber": {
				// A zero share ratio is rejected and reset to null. Example: 0.00 compares equal
				// to zero and is rejected.
				if (newValue instanceof BigDecimal && ((BigDecimal) newValue).compareTo(BigDecimal.ZERO) == 0) {
					this.getView().showErrorNotification(
							ResManager.loadKDString("分成分摊比例不能为0。", "ShareRulePlugin_34",
									"epm-emr-formplugin", new Object[0]));
					this.getModel().setValue("origin_customnumber", null);
					return;
				}
				break;
			}
			case "factor_sharefactor": {
				// factor_type mirrors the chosen factor's type code and is nulled when the factor
				// is cleared.
				if (newValue instanceof DynamicObject) {
					this.getModel().setValue("factor_type", ((DynamicObject) newValue).getString("type"));
				} else {
					this.getModel().setValue("factor_type", null);
				}
				// A first factor choice fills the factor content, visibility and target
				// suggestions without confirmation.
				if (oldValue == null) {
					this.fillFactorContent();
					this.showFactorCorrectContent();
					this.autoRef();
					break;
				}
				final DynamicObjectCollection factorDimFieldEntity = this.getModel()
						.getEntryEntity("factor_dimfieldentity");
				// Replacing a factor that already has rows asks first; the confirm's OK branch
				// does the refill.
				if (CollectionUtils.isNotEmpty(factorDimFieldEntity)) {
					final DynamicObject oldDyn2 = (DynamicObject) oldValue;
					this.getView().showConfirm("",
							ResManager.loadKDString("修改分摊因子选择会清空已设置的因子维度/字段，是否确认修改？",
									"ShareRulePlugin_35", "epm-emr-formplugin", new Object[0]),
							null, MessageBoxOptions.OKCancel, null,
							new ConfirmCallBackListener("change_factor_sharefactor", this), null,
							oldDyn2.getString("id"));
				}
				break;
			}
			case "factor_sharetype": {
				final DynamicObjectCollection factorDimFieldEntity = this.getModel()
						.getEntryEntity("factor_dimfieldentity");
				// With factor rows present, a new share type must be confirmed, and Cancel
				// restores the old type text.
				if (CollectionUtils.isNotEmpty(factorDimFieldEntity)) {
					this.getView().showConfirm("",
							ResManager.loadKDString("修改因子类型会清空已设置的因子维度/字段，是否确认修改？",
									"ShareRulePlugin_36", "epm-emr-formplugin", new Object[0]),
							null, MessageBoxOptions.OKCancel, null,
							new ConfirmCallBackListener("change_factortype", this), null,
							oldValue.toString());
					break;
				}
				// Without rows the factor and its type are cleared directly and the visibility is
				// recomputed.
				this.getModel().setValue("factor_sharefactor", null);
				this.getModel().setValue("factor_type", null);
				this.showFactorCorrectContent();
				break;
			}
			case "factor_groupaccord": {
				// Ignored during a confirmed factor refill. Otherwise unchecking clears the row's
				// origin link, and checking auto-links the origin field of the same number.
				if (newValue instanceof Boolean
						&& !Boolean.parseBoolean(this.getPageCache().get("cache_is_changefactor"))) {
					final Integer factorSelectRowIndex = this.getSelectRowIndex("factor_dimfieldentity");
					if (!(Boolean) newValue) {
						final Long factorDimFieldId = LongUtil
								.toLong(this.getModel().getValue("factor_dimfieldid", factorSelectRowIndex.intValue()));
						// The link is cleared only on rows that have a factor field.
						if (IDUtils.isNotNull(factorDimFieldId)) {
							this.getModel().setValue("factor_reforigindim", null, factorSelectRowIndex.intValue());
							this.getModel().setValue(getHiddenControlKey("factor_reforigindim"), null,
									factorSelectRowIndex.intValue());
						}
					} else {
						this.fillFactorRefOriginDim(factorSelectRowIndex);
					}
					// Relocking may switch the group value back, for example for year or period
					// dimensions.
					this.lockOrUnLockFactorEntity();
					break;
				}
				break;
			}
			case "target_model": {
				final DynamicObject oldDyn = (DynamicObject) oldValue;
				// Skipped while clearing. A first choice locks or defaults the metric fields,
				// builds the storage rows and runs autoRef.
				if (!Boolean.parseBoolean(this.getPageCache().get("isclear_params"))) {
					if (oldValue == null) {
						this.setModelField(this.getF7ControlId("target_model"), "target_field", null);
						this.fillTargetStorageEntity();
						this.autoRef();
						break;
					}
					final String factorShareType = (String) this.getModel().getValue("factor_sharetype");
					if (ShareRuleShareTypeEnum.SHARE_FACTOR.getCode().equals(factorShareType)) {
						final DynamicObject factor = (DynamicObject) this.getModel().getValue("factor_sharefactor");
						// Static factors are bound to the target model, so a change asks first and
						// sets isclear_factor so OK also clears the factor.
						if (factor != null && ShareFactorTypeEnum.STATIC.getCode().equals(factor.getString("type"))) {
							this.getPageCache().put("isclear_factor", "true");
							this.getView().showConfirm("",
									ResManager.loadKDString(
											"当前分摊因子是根据目标模型来设置的，若修改目标数据模型,因子内容和目标内容会被清空。确认修改目标数据模型？",
											"ShareRulePlugin_37", "epm-emr-formplugin", new Object[0]),
									null, MessageBoxOptions.OKCancel, null,
									new ConfirmCallBackListener("change_targetmodel", this), null,
									oldDyn.getString("id"));
							break;
						}
						// Amortize factors rebuild the storage rows at once without asking.
						if (factor != null && ShareFactorTypeEnum.AMORTIZE.getCode().equals(factor.getString("type"))) {
							this.resetTargetStorageEntity(dataModel);
							break;
						}
						// Set target metrics, or any row with a member value, require confirmation
						// before the target content is discarded.
						if (StringUtils.isNotEmpty((String) this.getModel().getValue("target_field"))) {
							this.getView().showConfirm("",
									ResManager.loadKDString("修改目标数据模型会清空所有已设置的目标内容，是否确认修改？",
											"ShareRulePlugin_38", "epm-emr-formplugin", new Object[0]),
									null, MessageBoxOptions.OKCancel, null,
									new ConfirmCallBackListener("change_targetmodel", this), null,
									oldDyn.getString("id"));
							break;
						}
						boolean needconfirm = false;
						final DynamicObjectCollection entryEntity = this.getModel()
								.getEntryEntity("target_storageentity");
						if (CollectionUtils.isNotEmpty(entryEntity)) {
							for (final DynamicObject dynamicObject : entryEntity) {
								if (StringUtils.isNotEmpty(dynamicObject.getString("target_membervalue"))) {
									needconfirm = true;
									break;
								}
							}
						}
						if (needconfirm) {
							this.getView().showConfirm("",
									ResManager.loadKDString("修改目标数据模型会清空所有已设置的目标内容，是否确认修改？",
											"ShareRulePlugin_38", "epm-emr-formplugin", new Object[0]),
									null, MessageBoxOptions.OKCancel, null,
									new ConfirmCallBackListener("change_targetmodel", this), null,
									oldDyn.getString("id"));
							break;
						}
						// Nothing user-set would be lost, so the rows are rebuilt directly.
						this.resetTargetStorageEntity(dataModel);
						break;
					} else {
						// AVERAGE sharing also depends on the target model, so it asks with
						// isclear_factor set. Other non-factor types change the model with no
						// further action.
						if (ShareRuleShareTypeEnum.AVERAGE.getCode().equals(factorShareType)) {
							this.getPageCache().put("isclear_factor", "true");
							this.getView().showConfirm("",
									ResManager.loadKDString(
											"平均比例类型因子是根据目标数据模型来设置的，若修改目标数据模型,因子内容和目标内容会被清空。确认修改目标数据模型？",
											"ShareRulePlugin_39", "epm-emr-formplugin", new Object[0]),
									null, MessageBoxOptions.OKCancel, null,
									new ConfirmCallBackListener("change_targetmodel", this), null,
									oldDyn.getString("id"));
							break;
						}
						break;
					}
				}
				break;
			}
			case "target_field": {
				// Storage rows whose dim field is now one of the chosen metrics must go. Example:
				// metrics [5,7], rows with dims [3,5,9] and row 1 valued give equal [1], tips [1],
				// and message row "2".
				if (newValue != null && !StringUtils.isBlank(newValue.toString())) {
					final String fieldStr = (String) dataModel.getValue(getHiddenControlKey("target_field"));
					final Pair<List<Integer>, List<Integer>> equalAndNeedTipRows = this.getEqualRows(fieldStr,
							"target_storageentity", "target_dimfieldid", new String[] { "target_membervalue" });
					final List<Integer> equalFieldIds = (List<Integer>) equalAndNeedTipRows.p1;
					final List<Integer> needTipsFieldIds = (List<Integer>) equalAndNeedTipRows.p2;
					if (CollectionUtils.isNotEmpty(equalFieldIds)) {
						if (CollectionUtils.isNotEmpty(needTipsFieldIds)) {
							// Row indexes are cached for the confirm's OK branch, which deletes
							// them and rebuilds.
							this.getPageCache().put("cache_clear_rowindex", JSONUtils.toString(equalFieldIds));
							final String equalRowStr = needTipsFieldIds.stream()
									.map(r -> String.valueOf(r + 1))
									.collect(Collectors.joining(","));
							this.getView().showConfirm("",
									ResManager.loadKDString(
											"目标结果存储设置第%s行的维度字段与度量字段一致，修改度量字段会清空该行设置的内容，是否确认修改？",
											"ShareRulePlugin_40", "epm-emr-formplugin", new Object[] { equalRowStr }),
									null, MessageBoxOptions.OKCancel, null,
									new ConfirmCallBackListener("change_target_field", this), null,
									(oldValue == null) ? "" : ((String) oldValue));
							break;
						}
						// Matching rows with no values are deleted without asking.
						this.getModel().deleteEntryRows("target_storageentity",
								equalFieldIds.stream().mapToInt(Integer::intValue)
										.toArray());
						this.getPageCache().remove("cache_fieldid");
						break;
					} else {
						// With no overlap, the rows are rebuilt so the new metric exclusions take
						// effect.
						this.fillTargetStorageEntity();
						break;
					}
				} else {
					// Cleared metrics: drop the hidden ids and rebuild, so previously excluded
					// metric fields can come back as rows.
					dataModel.setValue(getHiddenControlKey(name), null);
					this.fillTargetStorageEntity();
					break;
				}
			}
			case "target_membervalue": {
				// During auto-reference writes the hidden value is written by the caller, so this
				// cleanup is skipped.
				if (!Boolean.parseBoolean(this.getPageCache().get("is_autoref_operate"))) {
					final Integer targetStorgeEntitySelectRowIndex = this.getSelectRowIndex("target_storageentity");
					if (newValue == null || StringUtils.isBlank(newValue.toString())) {
						// A blank member text clears the hidden value of the selected storage row.
						dataModel.setValue(getHiddenControlKey(name), null,
								(int) targetStorgeEntitySelectRowIndex);
						break;
					}
					break;
				}
				break;
			}
			case "target_nohitsource": {
				if (!Boolean.parseBoolean(this.getPageCache().get("is_autoref_operate"))) {
					final Integer targetStorgeEntitySelectRowIndex = this.getSelectRowIndex("target_storageentity");
					if (newValue == null || StringUtils.isBlank(newValue.toString())) {
						dataModel.setValue("target_nohitsource_value", null,
								(int) targetStorgeEntitySelectRowIndex);
						break;
					}
					break;
				}
				break;
			}
			case "keepnohitsource": {
				// Turning the switch off while no-hit values exist asks first; Cancel switches it
				// back on.
				if (Boolean.FALSE.equals(newValue) || "0".equals(newValue)) {
					final DynamicObjectCollection targetEntity = dataModel.getEntryEntity("target_storageentity");
					boolean hasNoHitData =
							CollectionUtils.isNotEmpty(targetEntity)
									&& targetEntity.stream().anyMatch(r -> StringUtils.isNotEmpty(
											r.getString("target_nohitsource_value")));
					if (hasNoHitData) {
						this.getView().showConfirm("",
								ResManager.loadKDString("关闭“保留未命中源数据”开关将清空已设置的未命中存储设置，是否确认关闭？",
										"ShareRulePlugin_41", "epm-emr-formplugin", new Object[0]),
								null, MessageBoxOptions.OKCancel, null,
								new ConfirmCallBackListener("confirm_clear_nohit", this), null,
								"");
					}
				}
				// Visibility of the no-hit column follows the current switch value. The
				// String.valueOf form also handles a null value.
				this.getView().setVisible(Boolean.parseBoolean(String.valueOf(this.getModel().getValue("keepnohitsource"))),
						new String[] { "target_nohitsource" });
				break;
			}
			case "factor_dimfield": {
				// Runs only for user edits, not while factor rows are being rebuilt.
				if (!Boolean.parseBoolean(this.getPageCache().get("cache_isfillfactor"))) {
					if (newValue == null || StringUtils.isBlank(newValue.toString())) {
						// A blanked dim field resets the row's condition, id, dimension, type,
						// group and origin link.
						final Integer selectRowIndex = this.getSelectRowIndex("factor_dimfieldentity");
						this.setControlValue("factor_condrange", null, null, selectRowIndex);
						dataModel.setValue("factor_dimfieldid", null, selectRowIndex.intValue());
						dataModel.setValue("factor_dimensionid", null, selectRowIndex.intValue());
						dataModel.setValue("factor_datatype", null, selectRowIndex.intValue());
						dataModel.setValue("factor_groupaccord", null, selectRowIndex.intValue());
						this.setControlValue("factor_reforigindim", null, null, selectRowIndex);
					}
					// Target members imported for the previous factor field are cleared, using the
					// id cached by beforePropertyChanged.
					final Long lastDimFieldId = LongUtil.toLong(this.getPageCache().get("cache_fieldid"));
					if (IDUtils.isNotNull(lastDimFieldId)) {
						this.clearTargetStorageEntityImportMemberValue(ShareRuleSourceEnum.FACTOR.getCode(),
								lastDimFieldId);
					}
					this.getPageCache().remove("cache_fieldid");
					this.lockOrUnLockFactorEntity();
					this.autoRef();
					break;
				}
				// while the factor content is being filled, falls through to the target_dimfield handling
			}
			case "target_dimfield": {
				// A blanked storage dim field resets every dependent column of the selected
				// storage row, including the member value and its hidden JSON.
				if (newValue == null || StringUtils.isBlank(newValue.toString())) {
					final Integer selectRowIndex = this.getSelectRowIndex("target_storageentity");
					this.getModel().setValue("target_dimfieldid", null, selectRowIndex.intValue());
					this.getModel().setValue("target_dimensionid", null, selectRowIndex.intValue());
					this.getModel().setValue("target_source", null, selectRowIndex.intValue());
					this.getModel().setValue("target_importsettingid", null, selectRowIndex.intValue());
					this.getModel().setValue("target_issystem", null, selectRowIndex.intValue());
					this.getModel().setValue("target_datatype", null, selectRowIndex.intValue());
					this.setControlValue("target_membervalue", null, null, selectRowIndex);
					break;
				}
				break;
			}
			case "origin_dimfield": {
				// A blanked origin range dim field resets its id, dimension, type and range.
				if (newValue == null || StringUtils.isBlank(newValue.toString())) {
					final Integer selectRowIndex = this.getSelectRowIndex("origin_rangeentity");
					this.getModel().setValue("origin_dimfieldid", null, selectRowIndex.intValue());
					this.getModel().setValue("origin_dimensionid", null, selectRowIndex.intValue());
					this.getModel().setValue("origin_datatype", null, selectRowIndex.intValue());
					this.setControlValue("origin_range", null, null, selectRowIndex);
					break;
				}
				break;
			}
			default:
				break;
		}
	}

    /**
     * 填充分摊因子相关信息内容
     */
    public void fillFactorContent() {
        // Amortize factors fill their amortize settings, which also rebuilds the factor rows;
        // other types only rebuild the factor rows.
        String factorShareType = (String) getModel().getValue("factor_type");
        if (ShareFactorTypeEnum.AMORTIZE.getCode().equals(factorShareType)) {
            fillShareFactorAmortizeContent();
        } else {
            shareFactorFillFactorDimFiledEntity();
        }
    }

    /**
     * 填充因子对原模型的引用取数维度
     */
    private void fillFactorRefOriginDim(Integer factorSelectRowIndex) {
        // Links a factor row to the origin field with the same number, searching only the same
        // dimension when the factor field is a dimension and all origin fields otherwise. Nothing
        // happens unless both models and the factor field exist.
        long factorDimFieldId = LongUtil.toLong(getModel().getValue("factor_dimfieldid", factorSelectRowIndex));
        Long originModelId = getF7ControlId("origin_model");
        Long factorScopeBizModelId = getFactorScopeBizModelId();
        BizModelBean bizModelBean = IDUtils.isNotNull(originModelId) ?
                EmrModelCacheHelper.get(getModelId()).getBizModelById(originModelId) : null;
        BizModelBean factorBizModelBean = IDUtils.isNotNull(factorScopeBizModelId) ?
                EmrModelCacheHelper.get(getModelId()).getBizModelById(factorScopeBizModelId) : null;
        if (bizModelBean == null || factorBizModelBean == null) {
            return;
        }

        IBizModelDim factorBizModelDim = factorBizModelBean.getBizModelDim(factorDimFieldId);
        if (factorBizModelDim == null) {
            return;
        }
        boolean isDim = IDUtils.isNotNull(factorBizModelDim.getDimensionId());
        Collection<IBizModelDim> originBizModelDimCollection = isDim ?
                bizModelBean.getBizModelDimCollection(factorBizModelDim.getDimensionId()) :
                bizModelBean.getBizModelDimCollection();
        //同一个维度名称只取第一个
        if (CollectionUtils.isNotEmpty(originBizModelDimCollection)) {
            // Example: factor field number "acct" on dimension D, origin fields acct(D) and
            // acct2(D) gives acct.
            originBizModelDimCollection.stream()
                    .filter(b -> b.getNumber().equals(factorBizModelDim.getNumber()))
                    .findFirst().ifPresent(originBizModelDim -> {
                        DynamicObjectCollection entryEntity = getModel().getEntryEntity("factor_dimfieldentity");
                        if (CollectionUtils.isNotEmpty(entryEntity)) {
                            // The set also holds the current row's own link, so re-linking to the
                            // same origin dim does nothing.
                            Set<Long> selectedIds = entryEntity.stream()
                                    .map(b -> LongUtil.toLong(b.getString(getHiddenControlKey("factor_reforigindim"))))
                                    .collect(Collectors.toSet());
                            //已存在的不处理。
                            if (selectedIds.contains(originBizModelDim.getId())) {
                                return;
                            }
                        }
                        // Writes the display name and then the hidden id of the linked origin
                        // field on the given row.
                        getModel().setValue("factor_reforigindim", originBizModelDim.getNameString(), factorSelectRowIndex);
                        getModel().setValue(getHiddenControlKey("factor_reforigindim"), originBizModelDim.getId(), factorSelectRowIndex);
                    });
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // Handles confirm results. A Cancel branch restores the old value inside beginInit so no
        // change handler runs again, then refreshes that control; OK runs the clearing.
        super.confirmCallBack(event);
        IDataModel dataModel = getModel();
        switch (event.getCallBackId()) {
            case "change_originmodel": {
                if (MessageBoxResult.Cancel == event.getResult()) {
                    dataModel.beginInit();
                    // The custom value is the old id as a string.
                    dataModel.setValue("origin_model", LongUtil.toLong(event.getCustomVaule()));
                    dataModel.endInit();
                    this.getView().updateView("origin_model");
                    return;
                }
                // OK on an origin change clears the range rows, metrics, reversal storage and
                // reference settings, then target members and conditions that came from the
                // origin.
                dataModel.deleteEntryData("origin_rangeentity");
                setControlValue("origin_field", null, null, null);
                setControlValue("origin_reverstorage", null, null, null);
                // Locks or defaults the metric field for the newly chosen origin model.
                setModelField(getF7ControlId("origin_model"), "origin_field", null);
                this.getModel().setValue("origin_refcondition", null);
                this.getModel().setValue("origin_refmodel", null);
                clearTargetStorageEntityImportMemberValue(ShareRuleSourceEnum.ORIGIN.getCode());
                clearTargetConditionValue(true);

                // Clears factor links to origin dims and, when isclear_factor was set, the whole
                // factor.
                clearFactorRefOriginDim();
                lockOrUnLockFactorEntity();
                break;
            }
            case "change_origin_field": {
                if (MessageBoxResult.Cancel == event.getResult()) {
                    dataModel.beginInit();
                    dataModel.setValue("origin_field", event.getCustomVaule());
                    // Restores the hidden ids from the snapshot, since the hidden field had
                    // already changed before the confirm.
                    dataModel.setValue(getHiddenControlKey("origin_field"), getPageCache().get("cache_fieldid"));
                    dataModel.endInit();
                    this.getView().updateView("origin_field");
                    return;
                }
                // Accepting the metric change drops the reversal storage that overlapped it.
                setControlValue("origin_reverstorage", null, null, null);
                getPageCache().remove("cache_fieldid");
                break;
            }
            case "change_origin_refmodel": {
                if (MessageBoxResult.Cancel == event.getResult()) {
                    dataModel.beginInit();
                    dataModel.setValue("origin_refmodel", LongUtil.toLong(event.getCustomVaule()));
                    dataModel.endInit();
                    this.getView().updateView("origin_refmodel");
                    return;
                }
                setControlValue("origin_refcondition", null, null, null);
                break;
            }
            case "change_target_field": {
                if (MessageBoxResult.Cancel == event.getResult()) {
                    dataModel.beginInit();
                    // Restores both the old metric text and the snapshot ids.
                    dataModel.setValue("target_field", event.getCustomVaule());
                    dataModel.setValue(getHiddenControlKey("target_field"), getPageCache().get("cache_fieldid"));
                    dataModel.endInit();
                    this.getView().updateView("target_field");
                    return;
                }
                // Deletes the rows cached when the confirm was raised, then rebuilds the rows for
                // the new metrics.
                String clearRowIndexStr = getPageCache().get("cache_clear_rowindex");
                if (StringUtils.isNotEmpty(clearRowIndexStr)) {
                    List<Integer> clearRowIndexs = JSONUtils.parseArray(clearRowIndexStr, Integer.class);
                    if (CollectionUtils.isNotEmpty(clearRowIndexs)){
                        getModel().deleteEntryRows("target_storageentity", clearRowIndexs.stream().mapToInt(Integer::intValue).toArray());
                    }
                }
                getPageCache().remove("cache_fieldid");
                getPageCache().remove("cache_clear_rowindex");
                fillTargetStorageEntity();
                break;
            }
            case "change_factor_sharefactor": {
                if (MessageBoxResult.Cancel == event.getResult()) {
                    dataModel.beginInit();
                    // setValue inside beginInit does not run the factor handler, so factor_type is
                    // re-synced by hand below.
                    dataModel.setValue("factor_sharefactor", LongUtil.toLong(event.getCustomVaule()));
                    dataModel.endInit();
                    this.getView().updateView("factor_sharefactor");
                    DynamicObject shareFactor = (DynamicObject) getModel().getValue("factor_sharefactor");
                    dataModel.setValue("factor_type", shareFactor == null ? null : shareFactor.getString("type"));
                    return;
                }
                // Marks the refill so the factor_groupaccord handler ignores it, then clears
                // target values and conditions that came from the factor.
                getPageCache().put("cache_is_changefactor", "true");
                fillFactorContent();
                showFactorCorrectContent();
                clearTargetStorageEntityImportMemberValue(ShareRuleSourceEnum.FACTOR.getCode());
                clearTargetConditionValue(false);
                autoRef();
                getPageCache().remove("cache_is_changefactor");
                break;
            }
            case "change_factortype": {
                if (MessageBoxResult.Cancel == event.getResult()) {
                    dataModel.beginInit();
                    dataModel.setValue("factor_sharetype", event.getCustomVaule());
                    dataModel.endInit();
                    this.getView().updateView("factor_sharetype");
                    return;
                }
                // A confirmed share type change clears all factor content and the target members
                // it imported.
                clearFactorContent();
                showFactorCorrectContent();
                clearTargetStorageEntityImportMemberValue(ShareRuleSourceEnum.FACTOR.getCode());
                break;
            }
            case "change_targetmodel": {
                if (MessageBoxResult.Cancel == event.getResult()) {
                    dataModel.beginInit();
                    dataModel.setValue("target_model", LongUtil.toLong(event.getCustomVaule()));
                    dataModel.endInit();
                    this.getView().updateView("target_model");
                    return;
                }
                // Rebuilds the target rows, and also clears the factor if isclear_factor was set
                // when the confirm was raised.
                resetTargetStorageEntity(dataModel);
                break;
            }
            case "refreshConfirm":
                if (Objects.equals(event.getResult(), MessageBoxResult.Yes)) {
                    Long ruleid = LongUtil.toLong(getModelValue("ruleid"));
                    // Reload discards cards, the remembered row and page fields before loading
                    // from storage.
                    if (IDUtils.isNotNull(ruleid)) {
                        getModel().deleteEntryData("entryentity");
                        this.getPageCache().remove("pageCacheRowIdx");
                        clearLogicParams();
                        initPageData(LongUtil.toLong(getModelValue("ruleid")));
                    }
                    this.getView().showSuccessNotification(ResManager.loadKDString("刷新成功。", "ShareRulePlugin_6", "epm-emr-formplugin", new Object[0]));
                }
                break;
            case "commitCallBack": {
                // Submitting runs checkSave first; getRule(true) saves with the commit flag.
                if (Objects.equals(event.getResult(), MessageBoxResult.Yes) && checkSave()) {
                    beforeSave();
                    RuleBean rule = getRule(true);
                    afterSave(rule);
                    setStatus(RuleStatusEnum.RuleLogicStatusEnum.Submited);
                    this.getView().showSuccessNotification(ResManager.loadKDString("提交成功。", "ShareRulePlugin_42", "epm-emr-formplugin", new Object[0]));
                    // Logs the submit with the rule number from the built RuleBean.
                    writeLog((IOperationTypeInfo) OperationTypeEnum.SUBMIT, OperationMsgUtil.getSubmitSucWithNumber(rule.getNumber()));
                }
                break;
            }
            case "closeConfirm": {
                if (Objects.equals(event.getResult(), MessageBoxResult.Yes)) {
                    getView().close();
                }
                break;
            }
            case "deletelogic":
            {
                if (Objects.equals(event.getResult(), MessageBoxResult.Yes)) {
                    // Deletes the selected card. When the first card is removed and others remain,
                    // the new row 0 is selected.
                    Integer selectRowIndex = getSelectRowIndex("entryentity");
                    getModel().deleteEntryRow("entryentity", selectRowIndex);
                    if (selectRowIndex.equals(0) && CollectionUtils.isNotEmpty(getModel().getEntryEntity("entryentity"))) {
                        CardEntry cardEntry = getControl("entryentity");
                        if (cardEntry != null) {
                            cardEntry.selectRows(new int[]{selectRowIndex}, selectRowIndex);
                        }
                    }
                    // The next row click skips the parameter check and the copy back into the
                    // deleted card's stale index.
                    getPageCache().put("isignore_rowclick_checkparams", "true");
                    getPageCache().put("cache_is_deleterow", "true");
                    this.setModify(true);
                    this.setLogicSetVisible(CollectionUtils.isNotEmpty(getModel().getEntryEntity("entryentity")));
                }
                break;
            }
            case "confirm_clear_nohit":
                if (Objects.equals(event.getResult(), MessageBoxResult.Yes)) {
                    //执行清空无命中相关数据相关
                    DynamicObjectCollection targetEntity = getModel().getEntryEntity("target_storageentity");
                    // Clears both no-hit columns for every row inside init, then refreshes the
                    // grid.
                    if (CollectionUtils.isNotEmpty(targetEntity)) {
                        getModel().beginInit();
                        for (int i = 0; i < targetEntity.size(); i++) {
                            getModel().setValue("target_nohitsource", null, i);
                            getModel().setValue("target_nohitsource_value", null, i);
                        }
                        getModel().endInit();
                    }
                    getView().updateView("target_storageentity");
                } else {
                    // Cancel turns the switch back on without firing its handler.
                    getModel().beginInit();
                    getModel().setValue("keepnohitsource", true);
                    getModel().endInit();
                    getView().updateView("keepnohitsource");
                }
                // Both branches end by syncing the no-hit column's visibility to the switch.
                getView().setVisible(Boolean.parseBoolean(String.valueOf(getModel().getValue("keepnohitsource"))), "target_nohitsource");
                break;
        }
    }

    /**
     * 清空分摊因子内容
     */
    private void clearFactorContent() {
        // Resets factor choice, amortize settings and factor rows inside one init block, so none
        // of the related handlers run; the view is refreshed afterwards.
        this.getModel().beginInit();
        this.getModel().setValue("factor_sharefactor", null);
        this.getModel().deleteEntryData("amortizeratioentity");
        this.getModel().setValue("amortizemethod", null);
        this.getModel().setValue("isspecstart", false);
        this.getModel().setValue("startperiod", null);
        this.getModel().setValue("amortizenum", null);

        this.getModel().setValue("factor_type", null);
        this.getModel().deleteEntryData("factor_dimfieldentity");
        this.getModel().endInit();

        // 更新视图
        this.getView().updateView();

    }

    /**
     * 弹出选择字段表单
     */
    private void showFormSelectFields(Long bizModelId, String fieldIdStr, String title, CloseCallBack closeCallBack) {
        // Overload with no excluded ids.
        showFormSelectFields(bizModelId, fieldIdStr, title, null, closeCallBack);
    }

    /**
     * 弹出选择字段表单，排除 expressIds 中的字段
     */
    private void showFormSelectFields(Long bizModelId, String fieldIdStr, String title, Set<Long> expressIds, CloseCallBack closeCallBack) {
        // Only relational or extended multidimensional models have a field list; for others
        // nothing opens.
        BizModelBean bizModel = EpbsModelCacheHelper.get(getModelId()).getBizModelById(bizModelId);
        if (bizModel == null || !bizModel.isRelationModelOrExtMultiModel()) {
            return;
        }
        ListShowParameter param = BosListF7Utils.createListShowParameter("emr_relationmodelentity", closeCallBack);
        param.setShowTitle(true);
        // 字段多选
        ListFilterParameter listFilter = new ListFilterParameter();

        // Every dim of these models is treated as a BizModelFieldBean.
        Collection<BizModelFieldBean> fields = bizModel.getBizModelDimCollection().stream()
                .map(dim -> (BizModelFieldBean) dim)
                .collect(Collectors.toList());

        // Offers only decimal metric fields, minus any excluded ids, ordered by dseq.
        Set<Long> fieldIds = fields.stream().filter(f -> f.isDecimal() && f.isMetric()).map(BaseBean::getId)
                .filter(v -> CollectionUtils.isEmpty(expressIds) || !expressIds.contains(v))
                .collect(Collectors.toSet());

        listFilter.setQFilters(Lists.newArrayList(new QFilter("id", "in", fieldIds)));
        listFilter.setOrderBy("dseq");
        param.setListFilterParameter(listFilter);
        // Preselects the ids stored as JSON in the hidden sibling.
        if (StringUtils.isNotBlank(fieldIdStr)) {
            List<Long> fieldIdList = JSONUtils.parseArray(fieldIdStr, Long.class);
            if (CollectionUtils.isNotEmpty(fieldIdList)) {
                param.setSelectedRows(fieldIdList.toArray());
            }
        }
        param.setCaption(title);
        param.setMultiSelect(true);
        getView().showForm(param);
    }

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		// Receives popup results keyed by the callback id. A null return, as from a closed dialog,
		// changes nothing.
		super.closedCallBack(evt);
		final String actionKey = evt.getActionId();
		Object e = evt.getReturnData();
		if(e == null){
			return;
		}
		final long modelId =	getModelId();

		switch (actionKey) {
		case "callback_originfield_select" :
		case "callback_targetfield_select" :{
			// 选择关联字段

			String modelKey = null;
			String fieldKey = null;
			if("callback_originfield_select".equals(actionKey)){
				modelKey = "origin_model";
				fieldKey = "origin_field";
			}else{
				modelKey = "target_model";
				fieldKey = "target_field";
			}

			// Maps selected rows to fields of the chosen model, keeping selection order.
			if(e instanceof ListSelectedRowCollection){
				ListSelectedRowCollection rows = (ListSelectedRowCollection)e;
				if(CollectionUtils.isNotEmpty(rows)){
					BizModelBean bizModelBean	 = EpbsModelCacheHelper.get(modelId).getBizModelById(LongUtil.toLong(getModel().getValue(modelKey+"_id")));
					List<BizModelFieldBean> relationFieldBeanList = rows.stream().map(r-> ((BizModelFieldBean)bizModelBean.getBizModelDim(LongUtil.toLong(r.getPrimaryKeyValue())))).collect(Collectors.toList());

					if(CollectionUtils.isNotEmpty(relationFieldBeanList)){
						List<Long> fieldIds = relationFieldBeanList.stream().map(BaseBean::getId).collect(Collectors.toList());
						String fieldShowName = relationFieldBeanList.stream().map(IBean::getNameString).collect(Collectors.joining(","));

						// Hidden ids are written before the names so the display handler reads the
						// new ids. Example: rows 11 and 12 named Amount and Tax give [11,12] and
						// "Amount,Tax".
						getModel().setValue(getHiddenControlKey(fieldKey), JSONUtils.toString(fieldIds));
						getModel().setValue(fieldKey,fieldShowName);
					}
				}
			}
			break;
		}
		case "callback_origin_logicimport_select" :{
			dealImportLogic(e);
			break;
		}
		case "callback_origin_dimfield" :
		case "callback_factor_dimfield" :
		case "callback_target_dimfield" :{
			// 选择维度字段
			if(e instanceof List){
				@SuppressWarnings("unchecked")
				List<FieldInfo> fieldInfos = (List<FieldInfo>)e;
				if(CollectionUtils.isNotEmpty(fieldInfos)){

					String entityName = null;
					String dimfieldIdKey = null;
					String dimfieldKey = null;
					String dataTypeKey = null;
					String rangeKey = null;
					String dimensionIdKey = null;

					// Each callback maps to the column keys of its own entry.
					if("callback_origin_dimfield".equals(actionKey)){
						entityName = "origin_rangeentity";
						dimfieldIdKey = "origin_dimfieldid";
						dimfieldKey = "origin_dimfield";
						dataTypeKey = "origin_datatype";
						rangeKey = "origin_range";
						dimensionIdKey = "origin_dimensionid";
					}else if("callback_factor_dimfield".equals(actionKey)){
						entityName = "factor_dimfieldentity";
						dimfieldIdKey = "factor_dimfieldid";
						dimfieldKey = "factor_dimfield";
						dataTypeKey = "factor_datatype";
						rangeKey = "factor_condrange";
						dimensionIdKey = "factor_dimensionid";
					}else{
						entityName = "target_storageentity";
						dimfieldIdKey = "target_dimfieldid";
						dimfieldKey = "target_dimfield";
						dataTypeKey = "target_datatype";
						rangeKey = "target_membervalue";
						dimensionIdKey = "target_dimensionid";
					}

					// The picker is single-select, so only the first returned field is used.
					FieldInfo fieldInfo = fieldInfos.get(0);
					Long dimId = fieldInfo.getDimId();

					Integer selectRowIndex = getSelectRowIndex(entityName);
					Long dimFieldId = fieldInfo.getId();
					Long oldFieldId = LongUtil.toLong(getModel().getValue(dimfieldIdKey, selectRowIndex));
					// Choosing a different field clears the row's value column, since values of
					// the old field no longer apply.
					if(dimFieldId != null && !dimFieldId.equals(oldFieldId)){
						// 清空值字段
						setControlValue(rangeKey,null,null,selectRowIndex);
						if("callback_target_dimfield".equals(actionKey)){
							// 清空值字段
							setControlValue("target_membervalue",null,null,selectRowIndex);
							setControlValue("target_membervalue",null,null,selectRowIndex);
						}
						if("callback_factor_dimfield".equals(actionKey)){
							// 清除原维度字段引入的目标成员值
							this.clearTargetStorageEntityImportMemberValue(ShareRuleSourceEnum.FACTOR.getCode(),oldFieldId);
						}
					}

					// Writes id, name, dimension and data type onto the selected row.
					getModel().setValue(dimfieldIdKey, dimFieldId,selectRowIndex);
					getModel().setValue(dimfieldKey, fieldInfo.getName(), selectRowIndex);
					getModel().setValue(dimensionIdKey, dimId, selectRowIndex);
					getModel().setValue(dataTypeKey, fieldInfo.getType().getCode(), selectRowIndex);

					if("callback_factor_dimfield".equals(actionKey)){
						// A new factor field may change which rows can group, so the rows are
						// relocked.
						lockOrUnLockFactorEntity();
					}
				}
			}
			break;
		}
		case "callback_origin_member_select":
		case "callback_factor_member_select": {
			// Member F7 results become the display text and JSON for the range or condition.
			this.setMembers(actionKey, e, false);
			break;
		}
		case "callback_origin_field_select":
		case "callback_factor_field_select": {
			this.setFields(actionKey, e);
			break;
		}
		case "callback_origin_refcondtion" : {
			// Builds the reference condition VOs and a display such as "RefDim.member -> <origin
			// label>.Dim", joined by commas. Non-dimension fields show their field text instead of
			// the member.
			DynamicObjectCollection dynamicObjects = (DynamicObjectCollection)e;
			if(CollectionUtils.isNotEmpty(dynamicObjects)){
				StringBuilder sb = new StringBuilder();
				List<ShareRefDimFieldVO> refDimFieldVOList = new ArrayList<>(dynamicObjects.size());
				String originString = ResManager.loadKDString("源","ShareRulePlugin_43","epm-emr-formplugin", new Object[0]);

				for (DynamicObject dynamicObject : dynamicObjects) {
					ShareRefDimFieldVO refDimFieldVO = new ShareRefDimFieldVO();
					long dimensionId = dynamicObject.getLong("refdimensionid");
					refDimFieldVO.setBeanId(dynamicObject.getLong("beanid"));
					refDimFieldVO.setRefBeanId(dynamicObject.getLong("refbeanid"));
					refDimFieldVO.setRefDimensionId(dimensionId);
					refDimFieldVO.setRefMember(dynamicObject.getString("refmember"));
					refDimFieldVO.setRefMemberValue(JSONUtils.parse(dynamicObject.getString("refmember_value"), RuleScopeDim.class));
					refDimFieldVO.setRefFieldText(dynamicObject.getString("reffieldtext"));
					refDimFieldVOList.add(refDimFieldVO);

					if(sb.length() > 0){
						sb.append(",");
					}
					sb.append(dynamicObject.getString("refdimfield")).append(".").append(IDUtils.isNull(dimensionId)?dynamicObject.getString("reffieldtext"):dynamicObject.getString("refmember"));
					sb.append(" -> ");
					sb.append(originString).append(".").append(dynamicObject.getString("dimfield"));
				}
				getModel().setValue(getHiddenControlKey("origin_refcondition"),JSONUtils.toString(refDimFieldVOList));
				getModel().setValue("origin_refcondition", sb.toString());
			}
			break;
		}
		case "callback_executecond_select" :
		case "callback_origin_reverstorage_select" : {

			// Execution conditions are shown at domain level, with no business model; reversal
			// storage uses the origin model.
			boolean isExecuteCond = "callback_executecond_select".equals(actionKey);
			//获取 数据模型
			Long bizModelId = getF7ControlId("origin_model");

			String controlKeyName = isExecuteCond ? "executecond" : "origin_reverstorage";

			DynamicObjectCollection collection = (DynamicObjectCollection)((JSONObject)e).get("collection");

			List<RuleScopeDim> scopes = EmrRuleHelper.createFromDoc(collection);
			String showName = EmrRuleHelper.getScopeDimsShowName(modelId,
					isExecuteCond ? null : bizModelId,scopes,false,isExecuteCond);
			//替换维度编码
			if("callback_origin_reverstorage_select".equals(actionKey)){
				// Reversal storage scopes have their dimension numbers rewritten after the display
				// name is built, and before they are stored as JSON.
				EmrRuleHelper.changeRuleScopeDimNumber(modelId,bizModelId,scopes);
			}
			setControlValue(controlKeyName, showName, JSONUtils.toString(scopes), null);
			break;
		}
		case "callback_targetmember_select":{
			// The returned JSON string is stored as the hidden value. The row is marked non-system
			// so autoRef keeps the user's choice.
			if(e instanceof String){
				ShareRuleTargetValueVo shareRuleTargetValueVo = JSONUtils.parse((String)e, ShareRuleTargetValueVo.class);
				if(shareRuleTargetValueVo != null){
					Integer selectRowIndex = getSelectRowIndex("target_storageentity");
					setControlValue("target_membervalue", ShareRuleHelper.getTargetValueShowValue(modelId,getF7ControlId("target_model"),shareRuleTargetValueVo),e,selectRowIndex);
					getModel().setValue("target_source",shareRuleTargetValueVo.getSource(),selectRowIndex);
					getModel().setValue("target_importsettingid",shareRuleTargetValueVo.getImportSettingId(),selectRowIndex);
					getModel().setValue("target_issystem",false,selectRowIndex.intValue());
				}
			}
			break;
		}
		case "callback_nohit_membervalue":{
			if(e instanceof String){
				ShareRuleTargetValueVo noHitTargetValueVo = JSONUtils.parse((String)e, ShareRuleTargetValueVo.class);
				if(noHitTargetValueVo != null){
					// Writes the no-hit display and raw JSON onto the selected storage row.
					Integer noHitRowIndex = getSelectRowIndex("target_storageentity");
					String showValue = ShareRuleHelper.getTargetValueShowValue(modelId,getF7ControlId("target_model"),noHitTargetValueVo);
					getModel().setValue("target_nohitsource",showValue,noHitRowIndex);
					getModel().setValue("target_nohitsource_value",e,noHitRowIndex);
				}
			}
			break;
		}
		case "callback_factor_reforigindim":{
			if(e instanceof List){
				@SuppressWarnings("unchecked")
				List<FieldInfo> fieldInfos = (List<FieldInfo>)e;
				if(CollectionUtils.isNotEmpty(fieldInfos)){
					Integer factorSelectRowIndex = getSelectRowIndex("factor_dimfieldentity");

					FieldInfo fieldInfo = fieldInfos.get(0);

					// Stores the chosen origin field's name and id as the factor row's link.
					getModel().setValue("factor_reforigindim",fieldInfo.getName(),factorSelectRowIndex);
					getModel().setValue(getHiddenControlKey("factor_reforigindim"),fieldInfo.getId(),factorSelectRowIndex);
				}
			}
			break;
		}
		case "callback_specialfactormethod_select" :{
			if(e instanceof Map){

				@SuppressWarnings("unchecked")
				Map<String,String> returnDataMap = (Map<String,String>)e;
				// 设置特殊因子方法参数
				getModel().setValue("factorvalnegative", returnDataMap.get("negative"));
				getModel().setValue("factorvalallzero", returnDataMap.get("allZero"));
				getModel().setValue("special_method", getSpecialMethodName());
			}
			break;
		}case "origin_range" :
		case "factor_condrange" :{
			if(e instanceof ListSelectedRowCollection){
				boolean isOriginRange = "origin_range".equals(actionKey);
				// Uses the entry's current row rather than the grid selection.
				int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex(isOriginRange ? "origin_rangeentity" : "factor_dimfieldentity");

				// 获取源维度字段
				Long originDimFieldId = (Long)getModel().getValue(isOriginRange ? "origin_dimfieldid" : "factor_dimfieldid", entryCurrentRowIndex);
				Pair<String, String> memberPair = ShareRuleHelper.getFieldPair(originDimFieldId, (ListSelectedRowCollection)e);
				setControlValue(actionKey, memberPair.p1, memberPair.p2, entryCurrentRowIndex);
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * 处理引入逻辑
	 */
	private void dealImportLogic(Object e) {
		// Imports an earlier logic as this logic's origin: the imported logic's target becomes the
		// origin. Other return types are ignored.
		if(e instanceof Map){
			// clearOrigin runs under isclear_params, so clearing does not start the origin
			// cascades or their confirms.
			clearOrigin();
			@SuppressWarnings("unchecked")
			Map<String,String> logicMap = (Map<String,String>)e;
			String logicNumber = logicMap.get("logicnumber");
			setControlValue("origin_logicimport", logicMap.get("logicname"), logicNumber, null);
			getView().updateView("origin_logicimport");
			
			// 查找引入的逻辑卡片
			DynamicObject cardDyn = this.findCardLogicByNumber(logicNumber);
			
			if(cardDyn != null){
				String contentJson = cardDyn.getString("cardcontentjson");
				ShareRulePageVo shareRulePageVo = JSONUtils.parse(contentJson, ShareRulePageVo.class);
				if(shareRulePageVo != null){
					ShareRuleTargetPageVo shareRuleTargetPageVo = shareRulePageVo.getShareRuleTargetPageVo();
					Long bizModelId = shareRuleTargetPageVo.getBizModelId();
					// The origin_model handler runs with an empty old value, so no confirm
					// appears.
					getModel().setValue("origin_model",bizModelId);
					getModel().setValue(getHiddenControlKey("origin_field"),JSONUtils.toString(shareRuleTargetPageVo.getFieldIdList()));
					getModel().setValue("origin_field",shareRuleTargetPageVo.getField());
					getModel().deleteEntryData("origin_rangeentity");
					// 源数据范围
					DynamicObjectCollection originRangeEntity	= getModel().getDataEntity(true).getDynamicObjectCollection("origin_rangeentity");
					// Range rows are rebuilt from the imported target's storage rows.
					List<ShareRuleTargetStoragePageVo> shareRuleTargetStoragePageVoList = shareRuleTargetPageVo.getShareRuleStoragePageVoList();
					if(CollectionUtils.isNotEmpty(shareRuleTargetStoragePageVoList)){
						EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(getModelId());
						BizModelBean bizModel = epbsModelCache.getBizModelById(bizModelId);
						Set<Long> domainFieldIds = getDomainFieldIds(bizModel);

						for (ShareRuleTargetStoragePageVo shareRuleTargetStoragePageVo : shareRuleTargetStoragePageVoList) {
							// 非条件的源范围
							ShareRuleTargetValueVo shareRuleTargetValueVo =  shareRuleTargetStoragePageVo.getMemberValueValue();
							if(shareRuleTargetValueVo != null){
								String source = shareRuleTargetValueVo.getSource();
								// Condition-sourced values have no range form and are skipped.
								// Values whose source counts as a target source become range rows
								// when the field exists in the model and is not a domain field.
								if(ShareRuleSourceEnum.CONDITION.getCode().equals(source)){
									// 条件来源不处理
								}else if(ShareRuleHelper.isSourceTarget(source)){
									// 来源为目标
									Long fieldId =	shareRuleTargetValueVo.getTargetDimFieldId();
									IBizModelDim bizModelDim = bizModel.getBizModelDim(fieldId);
									if(bizModelDim != null && !domainFieldIds.contains(bizModelDim.getId())){
										DynamicObject dyn = originRangeEntity.addNew();
										dyn.set("origin_dimfieldid",  fieldId);
										dyn.set("origin_dimfield", bizModelDim.getNameString());
										dyn.set("origin_dimensionid", bizModelDim.getDimensionId());
										dyn.set("origin_datatype", getBizModelDimDataType(bizModelDim).getCode());

										// 范围
										RuleScopeDim memberValueValue = shareRuleTargetValueVo.getMemberValueValue();
										dyn.set("origin_range", EmrRuleHelper.getScopeDimShowName(getModelId(),bizModelId,memberValueValue,false));
										dyn.set(getHiddenControlKey("origin_range"), JSONUtils.toString(memberValueValue));
									}
								}
							}
						}
					}
					getView().updateView("origin_rangeentity");
				}
			}
			
			// Locks or enables the metric fields to match the new origin model.
			lockOrUnLocKOrigin();
		}
	}

	/**
	 * Opens the member F7 for a range or factor condition row. Factor rows parse their scope as
	 * ShareFactorScopeDim and get an empty one when none is stored; origin rows pass null.
	 */
	private void openF7(Long bizModelId,String entityName,Integer selectRowIndex,boolean isLockRange){
		final long modelId = getModelId();

		DynamicObject rowObj = getModel().getEntryRowEntity(entityName, selectRowIndex);
		String dimFieldIdKey = null;
		String memberKey = null;
		String callBackKey = null;

		if("origin_rangeentity".equals(entityName)){
			dimFieldIdKey = "origin_dimfieldid";
			memberKey = "origin_range";
			callBackKey = "callback_origin_member_select";
		}else{
			dimFieldIdKey = "factor_dimfieldid";
			memberKey = "factor_condrange";
			callBackKey = "callback_factor_member_select";
		}

		Long fieldId = rowObj.getLong(dimFieldIdKey);// 维度字段id

		RuleScopeDim scopeDim = null;
		String memStr = rowObj.getString(getHiddenControlKey(memberKey));// 范围值
		if (StringUtils.isNotBlank(memStr)) {
			scopeDim = "factor_dimfieldentity".equals(entityName) ? JSONUtils.parse(memStr, ShareFactorScopeDim.class) : JSONUtils.parse(memStr, RuleScopeDim.class);
		}
		if (scopeDim == null && "factor_dimfieldentity".equals(entityName)) {
			scopeDim = new ShareFactorScopeDim();
		}

		CloseCallBack callBack = new CloseCallBack(this, callBackKey);
		// The last argument is true when no share factor is needed.
		ShareRuleHelper.openF7(getView(),modelId,bizModelId,fieldId, scopeDim, callBack,false,!isNeedSelectFactor());
	}

	private void openShareRuleLogicPage(int cardSelectRowIndex){
		// Lists only the cards before the selected one, so a logic can import only an earlier
		// logic. Example: index 2 lists cards 0 and 1.
		List<Map<String,String>> logicList = new ArrayList<>(cardSelectRowIndex);
		for (int i=0; i< cardSelectRowIndex; i++){
			Map<String,String> logic = new HashMap<>(2);
			String logicNumber = (String)getModel().getValue("cardlogicnumber", i);
			logic.put("logicnumber",logicNumber);
			String logicName = (String)getModel().getValue("cardlogicname", i);
			// A blank name falls back to the number.
			if(StringUtils.isBlank(logicName)){
				logicName = logicNumber;
			}
			logic.put("logicname", logicName);
			logicList.add(logic);
		}

		FormShowParameter fsp = new FormShowParameter();
		fsp.getOpenStyle().setShowType(ShowType.Modal);
		fsp.setFormId("emr_sharerule_logic");
		fsp.setCustomParam("logicListStr", JSONUtils.toString(logicList));
		fsp.setCloseCallBack(new CloseCallBack(this, "callback_origin_logicimport_select"));
		fsp.setCaption(ResManager.loadKDString("按逻辑引入选择","ShareRulePlugin_44","epm-emr-formplugin", new Object[0]));
		getView().showForm(fsp);
	}

	/**
	 * 设置成员
	 */
	private void setMembers(String actionKey, Object e,boolean isLockRange){

		String memberKey = null;
		Long bizModelId = null;
		Integer selectRowIndex = null;
		Long fieldId = null;

		if("callback_origin_member_select".equals(actionKey)){
			bizModelId = getF7ControlId("origin_model");
			// getSelectRowIndex throws when no row is selected, even before the null check on the
			// result.
			selectRowIndex = getSelectRowIndex("origin_rangeentity");
			fieldId = LongUtil.toLong(getModel().getValue("origin_dimfieldid", selectRowIndex));
			memberKey = "origin_range";
		}else{
			bizModelId = getFactorScopeBizModelId();
			selectRowIndex = getSelectRowIndex("factor_dimfieldentity");
			fieldId = LongUtil.toLong(getModel().getValue("factor_dimfieldid", selectRowIndex));
			memberKey = "factor_condrange";
		}

		if(e == null) {
			return;
		}

		if(e instanceof MultiF7Result){
			final Pair<String,String> memberPair = ShareRuleHelper.getMemberPair(getModelId(),bizModelId,fieldId,(MultiF7Result)e,"factor_condrange".equals(memberKey),false);
			if(memberPair != null){
				setControlValue(memberKey,memberPair.p1,memberPair.p2, selectRowIndex);
			}else{
				setControlValue(memberKey,null,null, selectRowIndex);
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		// After card and factor row operations, marks the page modified and refreshes the logic
		// panel or the factor row locks.
		super.afterDoOperation(args);
		String operationKey = args.getOperateKey();
		switch (operationKey){
			case "newcardentry":{
				setModify(true);
				setLogicSetVisible(true);
				break;
			}
			case "deletecardentry":{
				setModify(true);
				// The logic panel hides once the last card is deleted.
				setLogicSetVisible(CollectionUtils.isNotEmpty(getModel().getEntryEntity("entryentity")));
				break;
			}
			case "new_dimfieldentity":{
				setModify(true);
				lockOrUnLockFactorEntity();
				break;
			}
		}
	}

	@Override
	public void entryRowDoubleClick(RowClickEvent evt) {
		entryClick(evt);
	}

	@Override
	public void entryRowClick(RowClickEvent evt) {
		entryClick(evt);
	}

	/**
	 * Switches the page between cards. The old card is saved from the page and the new card's JSON
	 * is restored without firing handlers.
	 */
	private void entryClick(RowClickEvent evt) {
        IFormView view = getView();
        IPageCache pageCache = view.getPageCache();
        String oldIdxStr = pageCache.get("pageCacheRowIdx");
        int oldRowIndex = oldIdxStr == null ? 0 : Integer.parseInt(oldIdxStr);
        int curIdx = evt.getRow();
        // After a card move, the clicked row is only recorded as current. The page already shows
        // that logic, so nothing is reloaded.
        if (Boolean.parseBoolean(getPageCache().get("isignore_rowclick"))) {
            pageCache.put("pageCacheRowIdx", String.valueOf(curIdx));
            getPageCache().remove("isignore_rowclick");
            return;
        }
        // Clicking the current row does nothing unless a forced switch was requested.
        if (curIdx == oldRowIndex && !Boolean.parseBoolean(getPageCache().get("isignore_rowclick_checkparams"))) {
            return;
        }
        if (CollectionUtils.isEmpty(this.getModel().getEntryEntity("entryentity"))){
            return;
        }
        // A forced switch consumes its flag and skips validation. Otherwise unsaved changes or
        // invalid logic data keep the old row selected.
        if (Boolean.parseBoolean(getPageCache().get("isignore_rowclick_checkparams"))){
            getPageCache().remove("isignore_rowclick_checkparams");
        }else {
            if (isModify() || !checkLogicParams()) {
                // Example: modified page, old row 0, click row 2 shows a tip and row 0 is
                // reselected.
                if (oldRowIndex != curIdx) {
                    if (isModify()) {
                        getView().showTipNotification(ResManager.loadKDString("存在未保存的内容，请先执行保存。",
                                "ShareRulePlugin_25", "epm-emr-formplugin"));
                    }
                    EntryGrid entryGrid = this.<EntryGrid>getControl("entryentity");
                    entryGrid.selectRows(oldRowIndex);
                    return;
                }
            }
        }
        EntryGrid entryGrid = (EntryGrid) evt.getSource();
        String entryKey = entryGrid.getEntryKey();
        IDataModel model = getModel();
        if ("entryentity".equals(entryKey)) {
            pageCache.put("pageCacheRowIdx", String.valueOf(curIdx));
            DynamicObject[] dataEntitys = entryGrid.getEntryData().getDataEntitys();
            // Inside init, the old card is updated from the page unless it was just deleted or
            // does not exist, then the new card's JSON is restored.
            model.beginInit();
            if (!Boolean.parseBoolean(getPageCache().get("cache_is_deleterow"))
                    && dataEntitys != null && (oldRowIndex != curIdx) && dataEntitys.length > oldRowIndex){
                //逻辑参数页面数据转换卡片数据  只有切换时  oldRowIndex才会发生变化。
                pageData2Card(oldRowIndex);
            }
            // The deletion flag is consumed once, whether or not it was set.
            getPageCache().remove("cache_is_deleterow");
            String cardContentJson = (String) model.getValue("cardcontentjson", curIdx);
            contentJson2Page(cardContentJson);
            model.endInit();
            view.updateView("logicflex");
        }
        // Locks and visibility are refreshed after endInit, since restored values fired no
        // handlers.
        lockOrUnLocKOrigin();
        showImportRule();
        showFactorCorrectContent();
        // Every shown logic gets a number. A missing one is generated as "R" plus a global id and
        // marks the page modified.
        if (CollectionUtils.isNotEmpty(this.getModel().getEntryEntity("entryentity"))){
            String logicnumber = (String) this.getModel().getValue("logicnumber");
            if (StringUtils.isEmpty(logicnumber)) {
                logicnumber = "R" + GlobalIdUtil.genGlobalLongId();
                this.setModify(true);
                this.getModel().setValue("logicnumber", logicnumber);
            }
        }
	}

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Vets grid operations before they run. The source is cast to EntryGridOperate, so every
        // operation routed here must be an entry-grid operation.
        super.beforeDoOperation(args);
        Object source = args.getSource();
        EntryGridOperate entryGridOperate = (EntryGridOperate) args.getSource();
        String gridOperateKey = entryGridOperate.getOperateKey();
        // Adding or moving cards with unsaved changes is cancelled. Otherwise the next row click
        // skips the parameter check.
        if ("newcardentry".equals(gridOperateKey)
                || "movecardentryup".equals(gridOperateKey)
                || "movecardentrydown".equals(gridOperateKey)) {
            if (CollectionUtils.isNotEmpty(this.getModel().getEntryEntity("entryentity"))) {
                if (isModify()) {
                    getView().showTipNotification(ResManager.loadKDString("存在未保存的内容，请先执行保存。",
                            "ShareRulePlugin_25", "epm-emr-formplugin"));
                    // 操作取消
                    args.setCancel(true);
                    return;
                }
            }
            getPageCache().put("isignore_rowclick_checkparams","true");
        }
        if (source instanceof NewEntry) {
            String operateKey = ((NewEntry) source).getOperateKey();
            if ("new_dimfieldentity".equals(operateKey)) {
                // Factor rows come from the chosen factor when one is needed, so adding rows is
                // refused; otherwise a target model is required.
                boolean isNeedSelectFactor = isNeedSelectFactor();
                if (isNeedSelectFactor) {
                    args.setCancel(true);
                } else {
                    Long targetModelId = getF7ControlId("target_model");
                    if (IDUtils.isNull(targetModelId)){
                        getView().showTipNotification(ResManager.loadKDString("请选择“目标数据模型”。", "ShareRulePlugin_45", "epm-emr-formplugin"));
                        args.setCancel(true);
                    }
                }
            } else if ("new_storageentity".equals(operateKey)) {
                Long targetModelId = getF7ControlId("target_model");
                if (IDUtils.isNull(targetModelId)){
                    getView().showTipNotification(ResManager.loadKDString("请选择“目标数据模型”。", "ShareRulePlugin_45", "epm-emr-formplugin"));
                    args.setCancel(true);
                }
            }
        } else if (source instanceof MoveEntryUp || source instanceof MoveEntryDown) {
            if ("movecardentryup".equals(gridOperateKey) || "movecardentrydown".equals(gridOperateKey)) {
                DynamicObjectCollection doc = this.getModel().getEntryEntity("entryentity");
                if (CollectionUtils.isNotEmpty(doc)) {
                    boolean moveUp = source instanceof MoveEntryUp;
                    Integer cardSelectRowIndex = getSelectRowIndex("entryentity");
                    // Finds the neighbour card in the move direction. At the first or last row
                    // there is no neighbour, and the platform's move goes ahead unchecked.
                    cardSelectRowIndex = cardSelectRowIndex + (moveUp ? -1 : 1);
                    // 首行上移或末行下移时没有相邻的逻辑可比较
                    if (cardSelectRowIndex < 0 || cardSelectRowIndex >= doc.size()) {
                        return;
                    }
                    DynamicObject dynamicObject = doc.get(cardSelectRowIndex);
                    // The helper compares numbers, import links and names of the two cards and
                    // returns a message when the move would break import order.
                    String message = ShareRuleHelper.checkLogicCanMove(
                            (String) this.getModel().getValue("logicnumber"),
                            (String) this.getModel().getValue(getHiddenControlKey("origin_logicimport")),
                            dynamicObject.getString("cardlogicnumber"),
                            dynamicObject.getString("cardorigin_logicimport"),
                            (String) this.getModel().getValue("logicname"),
                            dynamicObject.getString("cardlogicname"),
                            moveUp
                    );
                    if (StringUtils.isNotEmpty(message)) {
                        args.setCancel(true);
                        getView().showTipNotification(message);
                        return;
                    }
                    // The move shifts the selection, so the next row click only records the index.
                    getPageCache().put("isignore_rowclick", "true");
                }
            }
        } else if (source instanceof DeleteEntry) {
            String operateKey = ((DeleteEntry) source).getOperateKey();
            if ("deletecardentry".equals(operateKey)) {
                //删除卡片,判断一下必须保证卡片不被其它卡片引用了。
                String logicnumber = (String) this.getModel().getValue("logicnumber");
                // A card imported by other cards cannot be deleted; the helper returns the
                // importing logic numbers for the message.
                String importLogicNumbers = ShareRuleHelper.checkLogicBeImport(logicnumber, this.getModel().getEntryEntity("entryentity"));
                if (StringUtils.isNotEmpty(importLogicNumbers)) {
                    getView().showTipNotification(ResManager.loadKDString("当前逻辑已被【%s】引入，无法删除。", "ShareRulePlugin_46", "epm-emr-formplugin", importLogicNumbers));
                    // 操作取消
                    args.setCancel(true);
                    return;
                }
                // A non-empty logic is deleted only after confirmation. The platform delete is
                // cancelled, and the deletelogic callback removes the row itself.
                boolean loicPageIsEmpty = checkLoicPageIsEmpty();
                if (!loicPageIsEmpty) {
                    this.getView().showConfirm(ResManager.loadKDString("是否确认删除？", "ShareRulePlugin_47", "epm-emr-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("deletelogic", this));
                    // 操作取消
                    args.setCancel(true);
                    return;
                }
                // An empty logic is deleted directly, and the next row click skips validation.
                getPageCache().put("isignore_rowclick_checkparams","true");
            } else if ("delete_storageentity".equals(operateKey)) {
                //目标分录界面的删除按钮。删除时必须保证不是系统带出的。系统带出的不让删除
                EntryGrid paramGrid = this.<EntryGrid>getControl("target_storageentity");
                int[] selectRows = paramGrid.getSelectRows();
                // System-created storage rows cannot be deleted. The tip gives the first such row,
                // 1-based.
                for (int selectRow : selectRows) {
                    Object isSystem = this.getModel().getValue("target_issystem", selectRow);
                    if (isSystem != null && (boolean) isSystem) {
                        getView().showTipNotification(ResManager.loadKDString("第%s行维度/字段由系统带出，不可删除。", "ShareRulePlugin_48",
                                        "epm-emr-formplugin", selectRow + 1));
                        // 操作取消
                        args.setCancel(true);
                        return;
                    }

                }
            } else if ("delete_dimfieldentity".equals(operateKey)) {
                //试算维度/字段分录的删除按钮，同时清除目标分录中由试算引入的成员
                EntryGrid paramGrid = this.<EntryGrid>getControl("factor_dimfieldentity");
                int[] selectRows = paramGrid.getSelectRows();
                if (selectRows != null && selectRows.length > 0) {
                    // Reads the current factor row's field id and clears the target members
                    // imported for it before the row goes.
                    Long factorDimFieldId = (Long) this.getModel().getValue("factor_dimfieldid");
                    if (IDUtils.isNotNull(factorDimFieldId)) {
                        this.clearTargetStorageEntityImportMemberValue(ShareRuleSourceEnum.FACTOR.getCode(), factorDimFieldId);
                    }
                }
            }
        }
    }

    /**
     * Always clears the page first, so empty or unparsable JSON leaves default values.
     */
    private void contentJson2Page(String contentJson) {
        clearLogicParams();
        if (StringUtils.isEmpty(contentJson)){
            return;
        }
        //1、加载转化为pageVo对象
        ShareRulePageVo shareRulePageVo = JSONUtils.parse(contentJson, ShareRulePageVo.class);
        if (shareRulePageVo == null) {
            return;
        }
        pageVo2Data(shareRulePageVo);
    }

    /**
     * Restores a logic in order: header, origin, factor and then target. The factor step takes its
     * origin and target ids straight from the VO.
     */
    private void pageVo2Data(ShareRulePageVo shareRulePageVo) {
        this.getModel().setValue("logicnumber", shareRulePageVo.getLogicNumber());
        this.getModel().setValue("logicname", shareRulePageVo.getLogicName());
        this.getModel().setValue("logicdesc", shareRulePageVo.getLogicDesc());
        List<RuleScopeDim> executeCondValue = shareRulePageVo.getExecuteCondValue();
        // Execution conditions are shown at domain level, with the domain id given as the model
        // id.
        this.setControlValue("executecond",
                EmrRuleHelper.getScopeDimsShowName(getModelId(), getDomainId(), executeCondValue, false, true),
                JSONUtils.toString(executeCondValue), null);
        //源数据页面数据还原
        ShareRuleOriginPageVo shareRuleOriginPageVo = shareRulePageVo.getShareRuleOriginPageVo();
        originPageVo2Data(shareRuleOriginPageVo);
        ShareRuleTargetPageVo shareRuleTargetPageVo = shareRulePageVo.getShareRuleTargetPageVo();
        //源模型id
        Long originBizModelId = shareRuleOriginPageVo.getBizModelId();
        Long targetBizModelId = shareRuleTargetPageVo.getBizModelId();
        //试算页面数据还原
        factorPageVo2Data(originBizModelId, targetBizModelId, shareRulePageVo.getShareRuleFactorPageVO());
        //目标数据页面数据还原
        targetPageVo2Data(shareRuleTargetPageVo);
        // 计算结果精度
        getModel().setValue("resultprecision", shareRulePageVo.getResultPrecision());
        // 尾差处理方法
        getModel().setValue("tailprocessmethod", shareRulePageVo.getTailProcessMethod());
        // 是否引入规则
        getModel().setValue("isimportrule", shareRulePageVo.getIsImportRule());
        // 引入的规则
        getModel().setValue("importrule", shareRulePageVo.getImportRuleId());
        // 引入规则的执行时机
        getModel().setValue("importruleexecute", shareRulePageVo.getImportRuleExecute());
        // 试算值为负数
        getModel().setValue("factorvalnegative", shareRulePageVo.getFactorNegativeVal());
        // 试算值全部为0
        getModel().setValue("factorvalallzero", shareRulePageVo.getFactorAllZeroVal());
        // Rebuilds the summary from the restored negative and all-zero codes.
        getModel().setValue("special_method", getSpecialMethodName());
        // 计算结果类型
        getModel().setValue("saveresulttype", shareRulePageVo.getSaveResultType());
    }

    /**
     * Restores origin settings. A deleted origin model shows an error and records EditUnSave in
     * ThreadCache instead of filling fields.
     */
    private void originPageVo2Data(ShareRuleOriginPageVo shareRuleOriginPageVo) {
        if (shareRuleOriginPageVo == null) {
            return;
        }
        long modelId = getModelId();
        EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(modelId);
        // 数据模型
        Long originBizModelId = shareRuleOriginPageVo.getBizModelId();
        BizModelBean originBizModelBean = epbsModelCache.getBizModelById(originBizModelId);
        String rulesCommitStatus = null;
        if (IDUtils.isNotNull(originBizModelId) && originBizModelBean == null) {
            getView().showErrorNotification(ResManager.loadKDString("“源-数据模型”已被删除，请重新设置有效内容。", "ShareRulePlugin_49", "epm-emr-formplugin"));
            rulesCommitStatus = RuleStatusEnum.RuleLogicStatusEnum.EditUnSave.getValue();
        } else {
            IDataModel dataModel = this.getModel();
            dataModel.setValue("origin_model", originBizModelId);

            // 取值字段
            List<Long> fieldIdList = shareRuleOriginPageVo.getFieldIdList();
            String metricNameString = EmrRuleHelper.getMetricName(modelId, originBizModelId, fieldIdList);
            // Multidimensional non-extended models show the money field name instead of metric
            // names.
            boolean isMultl = originBizModelBean.isMultiAndNotExtModel();
            this.setControlValue("origin_field", isMultl ? FacTabFieldDefEnum.FIELD_MONEY.getField()
                    : metricNameString, JSONUtils.toString(fieldIdList), null);
            //引入逻辑
            String logicImportValue = shareRuleOriginPageVo.getLogicImportValue();
            if (StringUtils.isNotEmpty(logicImportValue)) {
                DynamicObject cardLogicByNumber = findCardLogicByNumber(logicImportValue);
                // The import display takes the current name of the referenced card; an unknown
                // number leaves it empty.
                if (cardLogicByNumber != null) {
                    this.setControlValue("origin_logicimport", cardLogicByNumber.getString("cardlogicname"), logicImportValue, null);
                }
            }

            // 反算结构
            List<RuleScopeDim> reverStorageValue = shareRuleOriginPageVo.getReverStorageValue();
            this.setControlValue("origin_reverstorage",
                    EmrRuleHelper.getScopeDimsShowName(modelId, originBizModelId, reverStorageValue, true),
                    JSONUtils.toString(reverStorageValue), null);

            // 取数范围
            List<ShareRuleOriginDataRangeVo> shareRuleOriginDataRangeVoList = shareRuleOriginPageVo.getShareRuleDataRangeVoList();
            this.getModel().deleteEntryData("origin_rangeentity");
            if (CollectionUtils.isNotEmpty(shareRuleOriginDataRangeVoList)) {
                // Rows are batch-created and filled by index. The id is always kept, but the name,
                // dimension and type only when the field still exists.
                getModel().batchCreateNewEntryRow("origin_rangeentity", shareRuleOriginDataRangeVoList.size());
                int rowNum = 0;
                for (ShareRuleOriginDataRangeVo shareRuleOriginDataRangeVo : shareRuleOriginDataRangeVoList) {

                    Long fieldId = shareRuleOriginDataRangeVo.getFieldId();
                    IBizModelDim bizModelDim = originBizModelBean.getBizModelDim(fieldId);

                    dataModel.setValue("origin_dimfieldid", fieldId, rowNum);
                    if (bizModelDim != null) {
                        dataModel.setValue("origin_dimensionid", bizModelDim.getDimensionId(), rowNum);
                        dataModel.setValue("origin_dimfield", bizModelDim.getNameString(), rowNum);
                        dataModel.setValue("origin_datatype", getBizModelDimDataType(bizModelDim).getCode(), rowNum);
                    }

                    // 字段值
                    RuleScopeDim rangeValue = shareRuleOriginDataRangeVo.getRangeValue();
                    this.setControlValue("origin_range",
                            EmrRuleHelper.getScopeDimShowName(modelId, originBizModelId, rangeValue, false),
                            JSONUtils.toString(rangeValue), rowNum);
                    rowNum++;
                }
            }

            // 关联范围的数据模型
            Long refBizModelId = shareRuleOriginPageVo.getRefBizModelId();
            if (IDUtils.isNotNull(refBizModelId)) {
                BizModelBean originRefBizModelBean = epbsModelCache.getBizModelById(refBizModelId);
                // A deleted reference model is reported and marks EditUnSave without restoring the
                // condition.
                if (originRefBizModelBean == null) {
                    getView().showErrorNotification(ResManager.loadKDString("“源-关联数据范围的数据模型”已被删除，请重新设置有效内容。", "ShareRulePlugin_50", "epm-emr-formplugin"));
                    rulesCommitStatus = RuleStatusEnum.RuleLogicStatusEnum.EditUnSave.getValue();
                } else {
                    // 关联条件
                    List<ShareRefDimFieldVO> refConditionValue = shareRuleOriginPageVo.getRefConditionValue();
                    this.getModel().setValue("origin_refmodel", refBizModelId);
                    this.setControlValue("origin_refcondition",
                            ShareRuleHelper.getShareRefDimFieldVosShowValue(modelId, originBizModelId, refBizModelId, refConditionValue),
                            JSONUtils.toString(refConditionValue), null);
                }
            }
        }
        // Runs in both branches. Zero or unparsable ratios become null, matching the zero check in
        // propertyChanged.
        this.getModel().setValue("origin_customnumber", convertCustomerNumber(shareRuleOriginPageVo.getCustomNumber()));
        if (rulesCommitStatus != null) {
            // 更新逻辑状态
            ThreadCache.put("rulescommitstatus", rulesCommitStatus);
        }
    }

  /**
   * Restores factor settings and rows. A missing factor or target model reports an error, records
   * EditUnSave and returns before any rows are built.
   */
  private void factorPageVo2Data(Long originBizModelId, Long targetBizModelId, ShareRuleFactorPageVo shareRuleFactorPageVO) {
    if(shareRuleFactorPageVO == null) {
      return;
    }
    IDataModel dataModel = getModel();
    String rulesCommitStatus = null;

    dataModel.setValue("factor_sharetype", shareRuleFactorPageVO.getFactorShareType());
    String factorShareType = (String) getModel().getValue("factor_sharetype");
    boolean isFactor = ShareRuleShareTypeEnum.SHARE_FACTOR.getCode().equals(factorShareType);
    if(isFactor) {
      Long shareFactorId = shareRuleFactorPageVO.getShareFactorId();
      if(IDUtils.isNotNull(shareFactorId)) {
        QFilter idFilter = new QFilter("id", "=", shareFactorId);
        // Checks that the saved factor still exists and reads its type.
        DynamicObject factorDyn = QueryServiceHelper.queryOne("emr_sharefactor_entity", "id,type", new QFilter[]{idFilter});
        if(factorDyn == null) {// 分摊因子已删除
          getView().showErrorNotification(ResManager.loadKDString("“因子-分摊因子选择”已被删除，请重新设置有效内容。", "ShareRulePlugin_51", "epm-emr-formplugin", new Object[0]));
          rulesCommitStatus = RuleStatusEnum.RuleLogicStatusEnum.EditUnSave.getValue();
          ThreadCache.put("rulescommitstatus", rulesCommitStatus);
          return;
        }
        dataModel.setValue("factor_sharefactor", shareFactorId);
        String type = factorDyn.getString("type");
        dataModel.setValue("factor_type", type);
        // Amortize factors also restore their amortize panel, which fills rows that the saved rows
        // below replace.
        if(ShareFactorTypeEnum.AMORTIZE.getCode().equals(type)) {
          fillShareFactorAmortizeContent();
        }
      }
    } else if(ShareRuleShareTypeEnum.AVERAGE.getCode().equals(factorShareType)) {
      BizModelBean targetBizModelBean = EmrModelCacheHelper.get(getModelId()).getBizModelById(targetBizModelId);
      if(IDUtils.isNotNull(targetBizModelId) && targetBizModelBean == null) {// 目标数据模型已删除
        getView().showErrorNotification(ResManager.loadKDString("“目标-数据模型”已被删除，请重新设置有效内容。", "ShareRulePlugin_52", "epm-emr-formplugin", new Object[0]));
        rulesCommitStatus = RuleStatusEnum.RuleLogicStatusEnum.EditUnSave.getValue();
        ThreadCache.put("rulescommitstatus", rulesCommitStatus);
        return;
      }
    }

    // Rows use the factor's model when a factor is needed, otherwise the saved target model.
    Long factorScopeBizModelId = getFactorScopeBizModelId(targetBizModelId);
    getModel().deleteEntryData("factor_dimfieldentity");
    Set<Long> metricIds = new HashSet<>(EmrRuleHelper.getBizModelMetricIds(Long.valueOf(getModelId()), factorScopeBizModelId));
    List<ShareRuleFactorFieldPageVo> shareRuleFactorFieldPageVoList = shareRuleFactorPageVO.getShareRuleFactorFieldPageVoList();
    if(CollectionUtils.isNotEmpty(shareRuleFactorFieldPageVoList)) {
      // 度量字段不作为因子维度行
      shareRuleFactorFieldPageVoList = shareRuleFactorFieldPageVoList.stream()
          .filter(s -> !metricIds.contains(s.getFieldId())).collect(Collectors.toList());
      if(!shareRuleFactorFieldPageVoList.isEmpty()) {
        getModel().batchCreateNewEntryRow("factor_dimfieldentity", shareRuleFactorFieldPageVoList.size());
        int rowNum = 0;
        EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(getModelId());
        BizModelBean bizModel = epbsModelCache.getBizModelById(factorScopeBizModelId);
        BizModelBean originBizModel = epbsModelCache.getBizModelById(originBizModelId);
        for(ShareRuleFactorFieldPageVo shareRuleFactorFieldPageVo : shareRuleFactorFieldPageVoList) {
          Long fieldId = shareRuleFactorFieldPageVo.getFieldId();
          Long originDimfieldId = shareRuleFactorFieldPageVo.getOriginDimFieldId();
          IBizModelDim bizModelDim = bizModel.getBizModelDim(fieldId.longValue());
          IBizModelDim originBizModelDim = IDUtils.isNull(originDimfieldId) ? null : originBizModel.getBizModelDim(originDimfieldId.longValue());
          dataModel.setValue("factor_dimfieldid", fieldId, rowNum);
          dataModel.setValue(getHiddenControlKey("factor_reforigindim"), originDimfieldId, rowNum);
          if(null != bizModelDim) {
            dataModel.setValue("factor_dimensionid", bizModelDim.getDimensionId(), rowNum);
            dataModel.setValue("factor_dimfield", bizModelDim.getNameString(), rowNum);
            dataModel.setValue("factor_datatype", getBizModelDimDataType(bizModelDim).getCode(), rowNum);
          }
          if(null != originBizModelDim) {
            dataModel.setValue("factor_reforigindim", originBizModelDim.getNameString(), rowNum);
          }
          // Group is restored only when it was saved true and an origin link exists; true with no
          // link becomes false.
          dataModel.setValue("factor_groupaccord",
              Boolean.valueOf(shareRuleFactorFieldPageVo.getGroupAccord().booleanValue() && IDUtils.isNotNull(originDimfieldId)), rowNum);
          ShareFactorScopeDim condRangeValue = shareRuleFactorFieldPageVo.getCondRangeValue();
          setControlValue("factor_condrange",
              EmrRuleHelper.getScopeDimShowName(Long.valueOf(getModelId()), factorScopeBizModelId, condRangeValue, false),
              JSONUtils.toString(condRangeValue), rowNum);
          rowNum++;
        }
      }
    }

    if (rulesCommitStatus != null){
      ThreadCache.put("rulescommitstatus", rulesCommitStatus);
    }
  }
  
  /**
   * Restores target settings and storage rows. A deleted target model reports an error and records
   * EditUnSave instead.
   */
  private void targetPageVo2Data(ShareRuleTargetPageVo shareRuleTargetPageVO) {
    if(shareRuleTargetPageVO == null) {
      return;
    }
    IDataModel dataModel = getModel();
    String rulesCommitStatus = null;
    
    Long targetBizModelId = shareRuleTargetPageVO.getBizModelId();
    long modelId = getModelId();
    Map<Long, BizModelBean> bizModelMap = EpbsModelCacheHelper.get(modelId).getBizModelMap();
    BizModelBean targetBizModelBean = bizModelMap.get(targetBizModelId);
    
    if(IDUtils.isNotNull(targetBizModelId) && targetBizModelBean == null) {// 目标数据模型已删除
      getView().showErrorNotification(ResManager.loadKDString("“目标-数据模型”已被删除，请重新设置有效内容。", "ShareRulePlugin_52", "epm-emr-formplugin", new Object[0]));
      rulesCommitStatus = RuleStatusEnum.RuleLogicStatusEnum.EditUnSave.getValue();
    } else {
      getModel().deleteEntryData("target_storageentity");
      getModel().setValue("target_model", targetBizModelId);
      List<Long> fieldIdList = shareRuleTargetPageVO.getFieldIdList();
      String metricNameString;
      
      metricNameString = EmrRuleHelper.getMetricName(modelId, targetBizModelId, fieldIdList);
      // Multidimensional non-extended targets show the money field name.
      boolean isMultl = targetBizModelBean.isMultiAndNotExtModel();
      setControlValue("target_field", isMultl ? FacTabFieldDefEnum.FIELD_MONEY.getField() : metricNameString, JSONUtils.toString(fieldIdList), null);
      
      List<ShareRuleTargetStoragePageVo> shareRuleTargetStoragePageVoList = shareRuleTargetPageVO.getShareRuleStoragePageVoList();
      if(CollectionUtils.isNotEmpty(shareRuleTargetStoragePageVoList)) {
        getModel().batchCreateNewEntryRow("target_storageentity", shareRuleTargetStoragePageVoList.size());
        EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(modelId);
        BizModelBean bizModel = epbsModelCache.getBizModelById(targetBizModelId);
        int rowNum = 0;
        Long fieldId;
        IBizModelDim bizModelDim;
        for(ShareRuleTargetStoragePageVo shareRuleTargetStoragePageVo : shareRuleTargetStoragePageVoList) {
          fieldId = shareRuleTargetStoragePageVo.getFieldId();
          bizModelDim = bizModel.getBizModelDim(fieldId);
          dataModel.setValue("target_dimfieldid", fieldId, rowNum);
          if(null != bizModelDim) {
            dataModel.setValue("target_dimensionid", bizModelDim.getDimensionId(), rowNum);
            dataModel.setValue("target_dimfield", bizModelDim.getNameString(), rowNum);
            dataModel.setValue("target_datatype", getBizModelDimDataType(bizModelDim).getCode(), rowNum);
          }
          // Restores the system flag, so autoRef and the delete and lock rules treat the row as
          // before.
          dataModel.setValue("target_issystem", shareRuleTargetStoragePageVo.getSystem(), rowNum);
          ShareRuleTargetValueVo memberValueValue = shareRuleTargetStoragePageVo.getMemberValueValue();
          if (memberValueValue != null) {
        	  getModel().setValue("target_source", memberValueValue.getSource(), rowNum);
        	  getModel().setValue("target_importsettingid", memberValueValue.getImportSettingId(), rowNum);
          }
          setControlValue("target_membervalue", 
        		  ShareRuleHelper.getTargetValueShowValue(modelId, targetBizModelId, memberValueValue), JSONUtils.toString(memberValueValue), rowNum);
          
          rowNum++;
        }
      }
      
      String keepNoHitSourceData = shareRuleTargetPageVO.getKeepNoHitSourceData();
      // Only the text "1" turns no-hit keeping on.
      boolean keepNoHitSource = "1".equals(keepNoHitSourceData);
      dataModel.setValue("keepnohitsource", keepNoHitSource);
      
      List<ShareRuleTargetStoragePageVo> noHitFactorStoragePageVoList = shareRuleTargetPageVO.getNoHitFactorStoragePageVoList();
      if(keepNoHitSource && CollectionUtils.isNotEmpty(noHitFactorStoragePageVoList) && CollectionUtils.isNotEmpty(shareRuleTargetStoragePageVoList)) {
        DynamicObjectCollection targetEntity = getModel().getEntryEntity("target_storageentity");
        // Each no-hit VO is matched to the first storage row with the same field id.
        for (ShareRuleTargetStoragePageVo noHitVo : noHitFactorStoragePageVoList) {
          Long noHitFieldId = noHitVo.getFieldId();
          for (int i = 0; i < targetEntity.size(); i++) {
            DynamicObject rowObj = (DynamicObject) targetEntity.get(i);
            if (noHitFieldId != null && noHitFieldId.equals(rowObj.getLong("target_dimfieldid"))) {
              ShareRuleTargetValueVo noHitMemberValue = noHitVo.getMemberValueValue();
              String showValue = null;
              if (noHitMemberValue != null) {
                	  showValue = ShareRuleHelper.getTargetValueShowValue(
                    		  modelId, targetBizModelId, noHitMemberValue);
                  }
              dataModel.setValue("target_nohitsource", showValue, i);
              dataModel.setValue("target_nohitsource_value", (noHitMemberValue != null ? JSONUtils.toString(noHitMemberValue) : null), i);
              break;
            }
          }
        }
      }
    }

    if (rulesCommitStatus != null){
      ThreadCache.put("rulescommitstatus", rulesCommitStatus);
    }
  }
  

  /**
   * Resets every logic field to defaults under isclear_params, so the origin and target handlers
   * neither cascade nor ask. The page ends unmodified.
   */
  private void clearLogicParams(){
    getPageCache().put("isclear_params", "true");
    
    getModel().setValue("logicnumber", null);
    getModel().setValue("logicname", null);
    getModel().setValue("logicdesc", null);

    setControlValue("executecond", null,  null,null);

    getModel().setValue("origin_model", null);
    setControlValue("origin_field", null, null, null);
    setControlValue("origin_logicimport", null,null, null);
    setControlValue("origin_reverstorage", null,null, null);
    setControlValue("origin_refcondition",null, null,null);
    getModel().setValue("origin_refmodel", null);
    getModel().setValue("origin_customnumber", null);
    getModel().deleteEntryData("origin_rangeentity");

    getModel().deleteEntryData("factor_dimfieldentity");
    // The default share type is SHARE_FACTOR.
    getModel().setValue("factor_sharetype", ShareRuleShareTypeEnum.SHARE_FACTOR.getCode());
    getModel().setValue("factor_sharefactor", null);
    getModel().setValue("origin_customnumber", null);

    getModel().deleteEntryData("target_storageentity");
    getModel().setValue("target_model", null);
    setControlValue("target_field", null, null,null);
    getModel().setValue("keepnohitsource", Boolean.valueOf(false));


    // Precision 15, tail handling NOT_HANDLE, import off with BEFORE_LOGIC order.
    getModel().setValue("resultprecision", DEFAULT_RESULTPRECISION);
    getModel().setValue("tailprocessmethod", ShareRuleTailProcessMethodEnum.NOT_HANDLE.getCode());
    getModel().setValue("isimportrule", false);
    getModel().setValue("importrule", null);
    getModel().setValue("importruleexecute", ShareRuleRuleProcessOrderEnum.BEFORE_LOGIC.getCode());

    getPageCache().remove("isignore_rowclick_checkparams");
    getPageCache().remove("isclear_params");
    getPageCache().remove("cache_fieldid");
    
    setModify(false);
  }

    /**
     * Checks the logic on the page, in order, and stops at the first failure with an error
     * notification, returning false.
     */
    private boolean checkLogicParams() {
        // 名称验证
        if (StringUtils.isBlank((CharSequence) this.getModelValue("logicname"))) {
            this.getView().showErrorNotification(ResManager.loadKDString("\u903b\u8f91\u540d\u79f0\u4e0d\u80fd\u4e3a\u7a7a\u3002", "ShareRulePlugin_53", "epm-emr-formplugin", new Object[0]));
            return false;
        }
        // 校验源数据模型
        IDataModel dataModel = getModel();
        Long originBizModelId = getF7ControlId("origin_model");
        Long targetBizModelId = getF7ControlId("target_model");
        if (IDUtils.isNull(originBizModelId)) {
            this.getView().showErrorNotification(ResManager.loadKDString("\u6e90\u6570\u636e\u6a21\u578b\u4e0d\u80fd\u4e3a\u7a7a\u3002", "ShareRulePlugin_54", "epm-emr-formplugin", new Object[0]));
            return false;
        }
        if (IDUtils.isNull(targetBizModelId)) {
            this.getView().showErrorNotification(ResManager.loadKDString("\u76ee\u6807\u6570\u636e\u6a21\u578b\u4e0d\u80fd\u4e3a\u7a7a\u3002", "ShareRulePlugin_55", "epm-emr-formplugin", new Object[0]));
            return false;
        }
        // 校验源目标度量
        if (StringUtils.isBlank((String) dataModel.getValue("origin_field"))) {
            this.getView().showErrorNotification(ResManager.loadKDString("\u6e90\u5ea6\u91cf\u4e0d\u80fd\u4e3a\u7a7a\u3002", "ShareRulePlugin_56", "epm-emr-formplugin", new Object[0]));
            return false;
        }
        if (StringUtils.isBlank((String) dataModel.getValue("target_field"))) {
            this.getView().showErrorNotification(ResManager.loadKDString("\u76ee\u6807\u5ea6\u91cf\u4e0d\u80fd\u4e3a\u7a7a\u3002", "ShareRulePlugin_57", "epm-emr-formplugin", new Object[0]));
            return false;
        }

        String originFieldStr = (String) getModel().getValue(getHiddenControlKey("origin_field"));
        String targetFieldStr = (String) getModel().getValue(getHiddenControlKey("target_field"));
        List<Long> originFieldIdList = JSONUtils.parseArray(originFieldStr, Long.class);
        List<Long> targetFieldIdList = JSONUtils.parseArray(targetFieldStr, Long.class);
        // Origin and target metric counts must match when both are set. Example: two origin and
        // one target fails.
        if (CollectionUtils.isNotEmpty(originFieldIdList) && CollectionUtils.isNotEmpty(targetFieldIdList)
                && originFieldIdList.size() != targetFieldIdList.size()) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("\u6e90\u5ea6\u91cf\u548c\u76ee\u6807\u5ea6\u91cf\u6570\u91cf\u5fc5\u987b\u4e00\u81f4\u3002", "ShareRulePlugin_58", "epm-emr-formplugin", new Object[0]));
            return false;
        }
        // 尾差处理方式
        Object tailProcessMethod = getModel().getValue("tailprocessmethod");
        // Tail handling may hold a non-string value; only null or an empty string fails.
        if (tailProcessMethod == null || (tailProcessMethod instanceof String && StringUtils.isEmpty((String) tailProcessMethod))) {
            this.getView().showErrorNotification(ResManager.loadKDString("\u5c3e\u5dee\u5904\u7406\u65b9\u5f0f\u4e0d\u80fd\u4e3a\u7a7a\u3002", "ShareRulePlugin_59", "epm-emr-formplugin", new Object[0]));
            return false;
        }
        Boolean isImportRule = (Boolean) getModel().getValue("isimportrule");
        if (isImportRule != null && isImportRule) {
            // 验证引入规则
            if (IDUtils.isNull(getF7ControlId("importrule"))) {
                this.getView().showErrorNotification(ResManager.loadKDString("\u5f15\u5165\u89c4\u5219\u9009\u62e9\u4e0d\u80fd\u4e3a\u7a7a\u3002", "ShareRulePlugin_60", "epm-emr-formplugin", new Object[0]));
                return false;
            }
            if (StringUtils.isEmpty((String) getModel().getValue("importruleexecute"))) {
                this.getView().showErrorNotification(ResManager.loadKDString("\u5f15\u5165\u89c4\u5219\u6267\u884c\u4e0d\u80fd\u4e3a\u7a7a\u3002", "ShareRulePlugin_61", "epm-emr-formplugin", new Object[0]));
                return false;
            }
        }

        String specialMethod = (String) getModel().getValue("special_method");
        if (StringUtils.isEmpty(specialMethod)) {
            this.getView()
                    .showErrorNotification(ResManager.loadKDString("\u7279\u6b8a\u5206\u644a\u56e0\u5b50\u503c\u5904\u7406\u65b9\u5f0f\u4e0d\u80fd\u4e3a\u7a7a\u3002", "ShareRulePlugin_62", "epm-emr-formplugin", new Object[0]));
            return false;
        }

        EmrModelCache cache = EmrModelCacheHelper.get(getModelId());
        BizModelBean originModel = cache.getBizModelById(originBizModelId);
        BizModelBean targetModel = cache.getBizModelById(targetBizModelId);
        // 校验源模型-源度量
        if (originBizModelId.equals(targetBizModelId) && StringUtils.isEmpty((String) dataModel.getValue("origin_reverstorage"))) {
            // 源模型和目标模型均为多重且非扩展模型
            boolean isMultiNotExtModel = originModel.isMultiAndNotExtModel() && targetModel.isMultiAndNotExtModel();
            // 或源度量和目标度量中存在相同的度量Id
            boolean isFieldIdSetEqual = CollectionUtils.isNotEmpty(originFieldIdList) && CollectionUtils.isNotEmpty(targetFieldIdList)
                    && !Collections.disjoint(originFieldIdList, targetFieldIdList);
            if (isMultiNotExtModel || isFieldIdSetEqual) {
                this.getView()
                        .showErrorNotification(
                                ResManager.loadKDString("\u6e90\u6a21\u578b\u548c\u76ee\u6807\u6a21\u578b\u4e00\u81f4\u4e14\u5ea6\u91cf\u76f8\u540c\uff0c\u9700\u8bbe\u7f6e\u6e90\u51b2\u9500\u5b58\u50a8\u8bbe\u7f6e\u3002", "ShareRulePlugin_63", "epm-emr-formplugin", new Object[0]));
                return false;
            }
        }
        // 校验源模型-数据范围维度/字段
        DynamicObjectCollection originRangeEntity = getModel().getEntryEntity("origin_rangeentity");
        // Every origin range row needs a dim or field and a range; messages give 1-based rows.
        if (CollectionUtils.isNotEmpty(originRangeEntity)) {
            int rowIndex = 0;
            for (DynamicObject dynamicObject : originRangeEntity) {
                if (StringUtils.isEmpty(dynamicObject.getString("origin_dimfield"))) {
                    this.getView()
                            .showErrorNotification(ResManager.loadKDString("\u6570\u636e\u8303\u56f4\u8bbe\u7f6e\u7b2c%s\u884c\u7684\u7ef4\u5ea6/\u5b57\u6bb5\u4e0d\u80fd\u4e3a\u7a7a\u3002", "ShareRulePlugin_64", "epm-emr-formplugin", new Object[] {rowIndex + 1}));
                    return false;
                }

                if (StringUtils.isEmpty(dynamicObject.getString("origin_range"))) {
                    this.getView().showErrorNotification(ResManager.loadKDString("\u6570\u636e\u8303\u56f4\u8bbe\u7f6e\u7b2c%s\u884c\u7684\u8303\u56f4\u9009\u62e9\u4e0d\u80fd\u4e3a\u7a7a\u3002", "ShareRulePlugin_65", "epm-emr-formplugin", new Object[] {rowIndex + 1}));
                    return false;
                }
                rowIndex++;
            }
        }
        // 校验源关联模型
        Long originRefModelId = getF7ControlId("origin_refmodel");
        // A reference model needs its condition.
        if (IDUtils.isNotNull(originRefModelId) && StringUtils.isEmpty((String) dataModel.getValue("origin_refcondition"))) {
            this.getView().showErrorNotification(ResManager.loadKDString("\u6e90\u5173\u8054\u6761\u4ef6\u8bbe\u7f6e\u4e0d\u80fd\u4e3a\u7a7a\u3002", "ShareRulePlugin_66", "epm-emr-formplugin", new Object[0]));
            return false;
        }

        // 校验因子选择
        if (isNeedSelectFactor()) {
            Long factorId = getF7ControlId("factor_sharefactor");
            if (IDUtils.isNull(factorId)) {
                this.getView().showErrorNotification(ResManager.loadKDString("\u56e0\u5b50\u9009\u62e9\u4e0d\u80fd\u4e3a\u7a7a\u3002", "ShareRulePlugin_67", "epm-emr-formplugin", new Object[0]));
                return false;
            }
        }

        // 校验因子维度字段
        DynamicObjectCollection factorDimFieldEntity = getModel().getEntryEntity("factor_dimfieldentity");
        // At least one factor row is required even when no factor is chosen.
        if (CollectionUtils.isEmpty(factorDimFieldEntity)) {
            this.getView().showErrorNotification(ResManager.loadKDString("\u56e0\u5b50\u7ef4\u5ea6/\u5b57\u6bb5\u4e0d\u80fd\u4e3a\u7a7a\u3002", "ShareRulePlugin_68", "epm-emr-formplugin", new Object[0]));
            return false;
        }
        int factorDimFieldRowIndex = 0;
        // 记录设置了按映射关系取分摊因子的行
        List<Integer> mappingRows = new ArrayList<>(16);
        for (DynamicObject factorDimField : factorDimFieldEntity) {
            if (StringUtils.isEmpty(factorDimField.getString("factor_dimfield"))) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("\u56e0\u5b50\u7ef4\u5ea6/\u5b57\u6bb5\u7b2c%s\u884c\u7684\u7ef4\u5ea6/\u5b57\u6bb5\u4e0d\u80fd\u4e3a\u7a7a\u3002", "ShareRulePlugin_69", "epm-emr-formplugin", new Object[] {factorDimFieldRowIndex + 1}));
                return false;
            }
            // 分组依据不能为空
            if (factorDimField.getBoolean("factor_groupaccord")) {
                // A grouped row must be linked to an origin dim.
                if (IDUtils.isNull(LongUtil.toLong(factorDimField.getString(getHiddenControlKey("factor_reforigindim"))))) {
                    this.getView().showErrorNotification(ResManager.loadKDString("\u56e0\u5b50\u7ef4\u5ea6/\u5b57\u6bb5\u7b2c%s\u884c\u52fe\u9009\u4e86\u5206\u7ec4\u4f9d\u636e\uff0c\u5173\u8054\u6e90\u6a21\u578b\u7ef4\u5ea6\u4e0d\u80fd\u4e3a\u7a7a\u3002", "ShareRulePlugin_70",
                            "epm-emr-formplugin", new Object[] {factorDimFieldRowIndex + 1}));
                    return false;
                }
            }
            // 不允许选择多个因子维度字段在按映射关系取分摊因子
            ShareFactorScopeDim shareFactorScopeDim =
                    (ShareFactorScopeDim) JSONUtils.parse(factorDimField.getString(getHiddenControlKey("factor_condrange")), ShareFactorScopeDim.class);

            // Records 1-based rows whose condition uses a mapping id; more than one fails.
            // Example: rows 1 and 3 give "1,3".
            if (shareFactorScopeDim != null && IDUtils.isNotNull(shareFactorScopeDim.getMappingId())) {
                mappingRows.add(factorDimFieldRowIndex + 1);
            }

            factorDimFieldRowIndex++;
        }
        if (mappingRows.size() > 1) {
            String rows = mappingRows.stream().map(String::valueOf).collect(Collectors.joining(","));
            this.getView().showErrorNotification(
                    ResManager.loadKDString("\u56e0\u5b50\u7ef4\u5ea6/\u5b57\u6bb5\u7b2c%s\u884c\u8bbe\u7f6e\u4e86\u6309\u6620\u5c04\u5173\u7cfb\u83b7\u53d6\u5206\u644a\u56e0\u5b50\uff0c\u53ea\u5141\u8bb8\u9488\u5bf9\u4e00\u4e2a\u56e0\u5b50\u7ef4\u5ea6\u8bbe\u7f6e\u6309\u6620\u5c04\u5173\u7cfb\u83b7\u53d6\u5206\u644a\u56e0\u5b50\u3002", "ShareRulePlugin_71",
                            "epm-emr-formplugin", new Object[] {rows}));
            return false;
        }

        // 校验目标的结果存储设置
        DynamicObjectCollection targetStorageEntity = getModel().getEntryEntity("target_storageentity");
        // Target storage needs at least one row, each with a dim or field and a member value.
        if (CollectionUtils.isEmpty(targetStorageEntity)) {
            this.getView().showErrorNotification(ResManager.loadKDString("\u76ee\u6807\u7684\u7ed3\u679c\u5b58\u50a8\u8bbe\u7f6e\u4e0d\u80fd\u4e3a\u7a7a\u3002", "ShareRulePlugin_72", "epm-emr-formplugin", new Object[0]));
            return false;
        }
        int targetStorageRowIndex = 0;
        for (DynamicObject targetStorage : targetStorageEntity) {
            // 目标模型维度
            if (StringUtils.isEmpty(targetStorage.getString("target_dimfield"))) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("\u76ee\u6807\u7ed3\u679c\u5b58\u50a8\u8bbe\u7f6e\u7b2c%s\u884c\u7684\u7ef4\u5ea6/\u5b57\u6bb5\u4e0d\u80fd\u4e3a\u7a7a\u3002", "ShareRulePlugin_73", "epm-emr-formplugin", new Object[] {targetStorageRowIndex + 1}));
                return false;
            }
            // 目标存储设置
            String targetMemberValue = targetStorage.getString("target_membervalue");
            if (StringUtils.isEmpty(targetMemberValue)) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("\u76ee\u6807\u7ed3\u679c\u5b58\u50a8\u8bbe\u7f6e\u7b2c%s\u884c\u7684\u5b58\u50a8\u8bbe\u7f6e\u4e0d\u80fd\u4e3a\u7a7a\u3002", "ShareRulePlugin_74", "epm-emr-formplugin", new Object[] {targetStorageRowIndex + 1}));
                return false;
            }
            targetStorageRowIndex++;
        }

        // 目标的保留无命中源开启后，判断强制输入的维度是否选择了存储
        Boolean keepNoHitSource = (Boolean) getModel().getValue("keepnohitsource");
        // With no-hit keeping on, each must-input target field also needs a no-hit value.
        if (Boolean.TRUE.equals(keepNoHitSource)) {
            BizModelBean targetBizModelBean = EmrModelCacheHelper.get(getModelId()).getBizModelById(targetBizModelId);
            int noHitStorageRowIndex = 0;
            for (DynamicObject targetStorage : targetStorageEntity) {
                Long dimFieldId = targetStorage.getLong("target_dimfieldid");
                if (IDUtils.isNotNull(dimFieldId)) {
                    IBizModelDim bizModelDim = targetBizModelBean.getBizModelDim(dimFieldId);
                    if (bizModelDim != null && Boolean.TRUE.equals(bizModelDim.getMustInput())) {
                        if (StringUtils.isEmpty(targetStorage.getString("target_nohitsource"))) {
                            this.getView().showErrorNotification(
                                    ResManager.loadKDString("\u76ee\u6807\u7ed3\u679c\u5b58\u50a8\u8bbe\u7f6e\u7b2c%s\u884c\u7684\u672a\u547d\u4e2d\u5b58\u50a8\u8bbe\u7f6e\u4e0d\u80fd\u4e3a\u7a7a\u3002", "ShareRulePlugin_75", "epm-emr-formplugin",
                                            new Object[] {noHitStorageRowIndex + 1}));
                            return false;
                        }
                    }
                }
                noHitStorageRowIndex++;
            }
        }
        return true;
    }

    // 改变逻辑集选择框是否可见
    private void setLogicSetVisible(boolean flag) {
        this.getView().setVisible(flag, "logicflex");
    }

    private Long getDomainId() {
        // Reads the domain id as a Long; callers such as getRule unbox it.
        return (Long) this.getModelValue("domain_id");
    }

    /**
     * Returns the first selected row of the grid. With no selection it throws KDBizException,
     * which ends the calling handler.
     */
    private Integer getSelectRowIndex(String entryKey) {
        EntryGrid paramGrid = this.getControl(entryKey);
        int[] selectRows = paramGrid.getSelectRows();
        if (selectRows == null || selectRows.length < 1) {
            throw new KDBizException(ResManager.loadKDString("\u8bf7\u9009\u62e9\u9700\u8981\u64cd\u4f5c\u7684\u6570\u636e\u884c\u3002", "ShareRulePlugin_76", "epm-emr-formplugin", new Object[0]));
        }
        return selectRows[0];
    }

    private Long getF7ControlId(String controlKey) {
        return this.getF7ControlId(controlKey, null);
    }

    /**
     * Reads the basedata id through the "<key>_id" property, optionally on a row.
     */
    private Long getF7ControlId(String controlKey, Integer rowIndex) {
        if (rowIndex == null) {
            return LongUtil.toLong(getModel().getValue(controlKey + "_id"));
        }
        return LongUtil.toLong(getModel().getValue(controlKey + "_id", rowIndex));
    }

    /**
     * Each display control has a hidden sibling "<key>_value" for ids or JSON. Example:
     * origin_field pairs with origin_field_value.
     */
    private static String getHiddenControlKey(String controlKey) {
        return controlKey + "_value";
    }

    /**
     * Writes the display first and the hidden value second. If a display handler clears the hidden
     * value on blank text, the explicit hidden value written afterwards still wins.
     */
    private void setControlValue(String controlKey, String value, Object hiddenValue, Integer rowIndex) {
        if (rowIndex != null) {
            getModel().setValue(controlKey, value, rowIndex);
            getModel().setValue(getHiddenControlKey(controlKey), hiddenValue, rowIndex);
        } else {
            getModel().setValue(controlKey, value);
            getModel().setValue(getHiddenControlKey(controlKey), hiddenValue);
        }
    }

    private void showImportRule() {
        // Treats an unset flag as false.
        Boolean isImportRule = (Boolean) getModel().getValue("isimportrule");
        if (isImportRule == null) {
            isImportRule = Boolean.FALSE;
        }
        this.getView().setVisible(isImportRule, "importrule", "importruleexecute");
    }

    /**
     * 根据分摊因子类型、因子类型显隐因子设置内容
     */
    private void showFactorCorrectContent() {
        // Sets factor visibility: the factor picker for SHARE_FACTOR, the special method only for
        // non-amortize factors, and the amortize panel only for amortize factors.
        DynamicObject shareFactor = (DynamicObject) getModel().getValue("factor_sharefactor");
        String factorShareType = (String) getModel().getValue("factor_sharetype");
        String factorType = (String) getModel().getValue("factor_type");

        boolean isFactorType = ShareRuleShareTypeEnum.SHARE_FACTOR.getCode().equals(factorShareType);
        boolean isAmortizeType = ShareFactorTypeEnum.AMORTIZE.getCode().equals(factorType);
        // 特殊分摊因子值处理方式，仅针对普通因子类型生效
        this.getView().setVisible(isFactorType, "factor_sharefactor");
        this.getView().setVisible(isFactorType && (!isAmortizeType), "special_method");
        this.getView().setVisible(!isFactorType, "factor_dimfield_tool");
        this.getView().setVisible(!isAmortizeType, "factordimflex");
        this.getView().setVisible(isAmortizeType, "factoramortizeflex");

        // Non-factor types cannot use special handling, so the codes are reset and the summary
        // rebuilt.
        if (!isFactorType) {
            // 非分摊因子类型时重置分摊因子独有的属性
            getModel().setValue("factorvalallzero", null);
            getModel().setValue("factorvalnegative", null);
            getModel().setValue("special_method", getSpecialMethodName());
        }
        // Amortize detail controls follow the chosen factor's own settings.
        if (isAmortizeType && shareFactor != null) {
            boolean isspecstart = shareFactor.getBoolean("isspecstart");
            String specMethod = shareFactor.getString("specmethod");
            this.getView().setVisible(isspecstart, "specmethod");
            this.getView().setVisible(isspecstart && ShareFactorAmortizeSpecMethodEnum.SPEC.getCode().equals(specMethod), "startperiod");
            this.getView().setVisible(ShareFactorAmortizeMethodEnum.CUSTOM.getCode().equals(shareFactor.getString("amortizemethod")), "amortizeratioentity");
        }
        // Relocks factor rows, since lock rules depend on the factor type.
        lockOrUnLockFactorEntity();

        // 目标的未命中存储设置是否显示
        this.getView().setVisible(Boolean.parseBoolean(String.valueOf(getModel().getValue("keepnohitsource"))), "target_nohitsource");
    }

    /**
     * Snapshots the page into a card: number, name, full JSON and imported logic number. Callers
     * run it inside init blocks so column writes fire no handlers.
     */
    private void pageData2Card(Integer selectCardEntityRowIndex) {
        ShareRulePageVo shareRulePageVo = this.getShareRulePageVo();
        String logicNumber = (String) getModel().getValue("logicnumber");
        String logicName = (String) getModel().getValue("logicname");
        String contentJson = JSONUtils.toString(shareRulePageVo);
        getModel().setValue("cardlogicnumbername", logicName, selectCardEntityRowIndex);
        getModel().setValue("cardlogicnumber", logicNumber, selectCardEntityRowIndex);
        getModel().setValue("cardlogicname", logicName, selectCardEntityRowIndex);
        getModel().setValue("cardcontentjson", contentJson, selectCardEntityRowIndex);
        getModel().setValue("cardorigin_logicimport", shareRulePageVo.getShareRuleOriginPageVo().getLogicImportValue(), selectCardEntityRowIndex);
    }

    /**
     * Builds the page VO from current values. Null JSON lists become empty lists, and the logic id
     * is left for getShareRulePageVoList to set.
     */
    private ShareRulePageVo getShareRulePageVo() {
        ShareRulePageVo shareRulePageVo = new ShareRulePageVo();

        shareRulePageVo.setLogicNumber((String) getModel().getValue("logicnumber"));
        shareRulePageVo.setLogicName((String) getModel().getValue("logicname"));
        shareRulePageVo.setLogicDesc((String) getModel().getValue("logicdesc"));

        String executeCondValueStr = (String) getModel().getValue(getHiddenControlKey("executecond"));
        List<RuleScopeDim> ruleScopeDimList = JSONUtils.parseArray(executeCondValueStr, RuleScopeDim.class);
        shareRulePageVo.setExecuteCondValue(ruleScopeDimList == null ? new ArrayList<>(16) : ruleScopeDimList);

        ShareRuleOriginPageVo shareRuleOriginPageVo = getShareRuleOriginPageVo();
        shareRulePageVo.setShareRuleOriginPageVo(shareRuleOriginPageVo);

        ShareRuleFactorPageVo shareRuleFactorPageVo = getShareRuleFactorPageVo();
        shareRulePageVo.setShareRuleFactorPageVO(shareRuleFactorPageVo);

        ShareRuleTargetPageVo shareRuleTargetPageVo = getShareRuleTargetPageVo();
        shareRulePageVo.setShareRuleTargetPageVo(shareRuleTargetPageVo);

        shareRulePageVo.setResultPrecision((Integer) getModel().getValue("resultprecision"));
        shareRulePageVo.setTailProcessMethod((String) getModel().getValue("tailprocessmethod"));
        shareRulePageVo.setIsImportRule((Boolean) getModel().getValue("isimportrule"));
        shareRulePageVo.setImportRuleId(getF7ControlId("importrule"));
        shareRulePageVo.setImportRuleExecute((String) getModel().getValue("importruleexecute"));

        shareRulePageVo.setFactorNegativeVal((String) getModel().getValue("factorvalnegative"));
        shareRulePageVo.setFactorAllZeroVal((String) getModel().getValue("factorvalallzero"));
        shareRulePageVo.setSaveResultType((String) getModel().getValue("saveresulttype"));

        return shareRulePageVo;
    }

    /**
     * Parses every card's JSON in row order and sets logic ids from the card rows. Unparsable
     * cards are skipped, and the page must already be copied into its card.
     */
    private List<ShareRulePageVo> getShareRulePageVoList() {
        List<ShareRulePageVo> shareRulePageVoList = new ArrayList<>(16);

        DynamicObjectCollection cardEntryEntity = getModel().getEntryEntity("entryentity");
        if (CollectionUtils.isEmpty(cardEntryEntity)) {
            return shareRulePageVoList;
        }

        for (DynamicObject cardDyn : cardEntryEntity) {
            String contentJson = cardDyn.getString("cardcontentjson");
            ShareRulePageVo shareRulePageVo = JSONUtils.parse(contentJson, ShareRulePageVo.class);
            if (shareRulePageVo == null) {
                continue;
            }
            shareRulePageVo.setLogicId(cardDyn.getLong("cardlogicid"));
            shareRulePageVoList.add(shareRulePageVo);
        }
        return shareRulePageVoList;
    }

    /**
     * Builds the origin VO from the page, including range rows and reference conditions.
     */
    private ShareRuleOriginPageVo getShareRuleOriginPageVo() {
        ShareRuleOriginPageVo shareRuleOriginPageVo = new ShareRuleOriginPageVo();

        shareRuleOriginPageVo.setBizModelId(getF7ControlId("origin_model"));

        shareRuleOriginPageVo.setField((String) getModel().getValue("origin_field"));
        String fieldValue = (String) getModel().getValue(getHiddenControlKey("origin_field"));
        List<Long> fieldIdList = JSONUtils.parseArray(fieldValue, Long.class);
        shareRuleOriginPageVo.setFieldIdList(fieldIdList == null ? new ArrayList<>(16) : fieldIdList);

        shareRuleOriginPageVo.setLogicImportValue((String) getModel().getValue(getHiddenControlKey("origin_logicimport")));

        String reverStorageValue = (String) getModel().getValue(getHiddenControlKey("origin_reverstorage"));
        List<RuleScopeDim> ruleScopeDimList = JSONUtils.parseArray(reverStorageValue, RuleScopeDim.class);
        shareRuleOriginPageVo.setReverStorageValue(ruleScopeDimList == null ? new ArrayList<>(16) : ruleScopeDimList);

        DynamicObjectCollection originRangeEntity = getModel().getEntryEntity("origin_rangeentity");

        List<ShareRuleOriginDataRangeVo> shareRuleRangeDataVoList = new ArrayList<>(16);
        if (CollectionUtils.isNotEmpty(originRangeEntity)) {
            for (DynamicObject originRange : originRangeEntity) {
                ShareRuleOriginDataRangeVo shareRuleOriginDataRangeVo = new ShareRuleOriginDataRangeVo();

                shareRuleOriginDataRangeVo.setFieldId(originRange.getLong("origin_dimfieldid"));

                String originRangeValue = originRange.getString(getHiddenControlKey("origin_range"));
                shareRuleOriginDataRangeVo.setRangeValue(JSONUtils.parse(originRangeValue, RuleScopeDim.class));

                shareRuleRangeDataVoList.add(shareRuleOriginDataRangeVo);
            }
        }

        shareRuleOriginPageVo.setShareRuleDataRangeVoList(shareRuleRangeDataVoList);

        shareRuleOriginPageVo.setRefBizModelId(getF7ControlId("origin_refmodel"));
        String originRefConditionValue = (String) getModel().getValue(getHiddenControlKey("origin_refcondition"));
        List<ShareRefDimFieldVO> shareRefDimFieldVOList = JSONUtils.parseArray(originRefConditionValue, ShareRefDimFieldVO.class);
        shareRuleOriginPageVo.setRefConditionValue(shareRefDimFieldVOList == null ? new ArrayList<>(16) : shareRefDimFieldVOList);

        Object customerNumber = getModel().getValue("origin_customnumber");
        // The ratio is saved as plain text without trailing zeros, for example 1.500 as "1.5".
        // Without a BigDecimal it is "0", which convertCustomerNumber maps back to null.
        if (customerNumber instanceof BigDecimal) {
            shareRuleOriginPageVo.setCustomNumber(((BigDecimal) customerNumber).stripTrailingZeros().toPlainString());
        } else {
            shareRuleOriginPageVo.setCustomNumber("0");
        }

        return shareRuleOriginPageVo;
    }

    /**
     * Builds the factor VO; each row keeps its field, group flag, condition JSON and origin link
     * id.
     */
    private ShareRuleFactorPageVo getShareRuleFactorPageVo() {
        ShareRuleFactorPageVo shareRuleFactorPageVo = new ShareRuleFactorPageVo();

        shareRuleFactorPageVo.setFactorShareType((String) getModel().getValue("factor_sharetype"));
        shareRuleFactorPageVo.setShareFactorId(getF7ControlId("factor_sharefactor"));

        List<ShareRuleFactorFieldPageVo> shareRuleFactorFieldPageVoList = new ArrayList<>(16);
        DynamicObjectCollection factorDimFieldEntity = getModel().getEntryEntity("factor_dimfieldentity");

        if (CollectionUtils.isNotEmpty(factorDimFieldEntity)) {
            for (DynamicObject factorDimField : factorDimFieldEntity) {
                ShareRuleFactorFieldPageVo shareRuleFactorFieldPageVo = new ShareRuleFactorFieldPageVo();

                shareRuleFactorFieldPageVo.setFieldId(factorDimField.getLong("factor_dimfieldid"));
                shareRuleFactorFieldPageVo.setGroupAccord(factorDimField.getBoolean("factor_groupaccord"));

                shareRuleFactorFieldPageVo.setCondRangeValue(JSONUtils.parse(factorDimField.getString(getHiddenControlKey("factor_condrange")), ShareFactorScopeDim.class));
                shareRuleFactorFieldPageVo.setOriginDimFieldId(LongUtil.toLong(factorDimField.getString(getHiddenControlKey("factor_reforigindim"))));

                shareRuleFactorFieldPageVoList.add(shareRuleFactorFieldPageVo);
            }
        }

        shareRuleFactorPageVo.setShareRuleFactorFieldPageVoList(shareRuleFactorFieldPageVoList);

        return shareRuleFactorPageVo;
    }

    /**
     * Builds the target VO, with no-hit keeping saved as "1" or "0".
     */
    private ShareRuleTargetPageVo getShareRuleTargetPageVo() {
        ShareRuleTargetPageVo shareRuleTargetPageVo = new ShareRuleTargetPageVo();

        shareRuleTargetPageVo.setBizModelId(getF7ControlId("target_model"));

        shareRuleTargetPageVo.setField((String) getModel().getValue("target_field"));
        String fieldValue = (String) getModel().getValue(getHiddenControlKey("target_field"));
        List<Long> fieldIdList = JSONUtils.parseArray(fieldValue, Long.class);
        shareRuleTargetPageVo.setFieldIdList(fieldIdList == null ? new ArrayList<>(16) : fieldIdList);

        List<ShareRuleTargetStoragePageVo> shareRuleTargetStoragePageVoList = new ArrayList<>(16);
        DynamicObjectCollection targetStorageEntity = getModel().getEntryEntity("target_storageentity");
        if (CollectionUtils.isNotEmpty(targetStorageEntity)) {
            ShareRuleTargetStoragePageVo shareRuleTargetStoragePageVo;
            for (DynamicObject targetStorage : targetStorageEntity) {
                shareRuleTargetStoragePageVo = new ShareRuleTargetStoragePageVo();

                shareRuleTargetStoragePageVo.setFieldId(targetStorage.getLong("target_dimfieldid"));
                shareRuleTargetStoragePageVo.setSystem(targetStorage.getBoolean("target_issystem"));

                shareRuleTargetStoragePageVo.setMemberValueValue(JSONUtils.parse(targetStorage.getString(getHiddenControlKey("target_membervalue")), ShareRuleTargetValueVo.class));

                shareRuleTargetStoragePageVoList.add(shareRuleTargetStoragePageVo);
            }
        }
        shareRuleTargetPageVo.setShareRuleStoragePageVoList(shareRuleTargetStoragePageVoList);

        Object saveNoHitSourceVal = getModel().getValue("keepnohitsource");
        shareRuleTargetPageVo.setKeepNoHitSourceData(Boolean.TRUE.equals(saveNoHitSourceVal) ? "1" : "0");

        // 目标成员未命中时，需要取的数据
        List<ShareRuleTargetStoragePageVo> noHitStoragePageVoList = new ArrayList<>(16);
        // Only rows with a no-hit value become no-hit entries, always marked non-system.
        if (CollectionUtils.isNotEmpty(targetStorageEntity)) {
            for (DynamicObject targetRow : targetStorageEntity) {
                String noHitValueStr = targetRow.getString("target_nohitsource_value");
                if (StringUtils.isNotEmpty(noHitValueStr)) {
                    ShareRuleTargetStoragePageVo noHitStorageVo = new ShareRuleTargetStoragePageVo();
                    noHitStorageVo.setFieldId(targetRow.getLong("target_dimfieldid"));
                    noHitStorageVo.setSystem(false);
                    noHitStorageVo.setMemberValueValue(JSONUtils.parse(noHitValueStr, ShareRuleTargetValueVo.class));
                    noHitStoragePageVoList.add(noHitStorageVo);
                }
            }
        }
        shareRuleTargetPageVo.setNoHitFactorStoragePageVoList(noHitStoragePageVoList);

        return shareRuleTargetPageVo;
    }

    /**
     * True only for SHARE_FACTOR; other types never need a factor.
     */
    private boolean isNeedSelectFactor() {
        String factorShareType = (String) getModel().getValue("factor_sharetype");
        return ShareRuleShareTypeEnum.SHARE_FACTOR.getCode().equals(factorShareType);
    }

    private String getFactorValueType() {
        DynamicObject shareFactor = (DynamicObject) getModel().getValue("factor_sharefactor");
        // Returns an empty string when no factor is chosen.
        return shareFactor == null ? "" : shareFactor.getString("valuetype");
    }

    /**
     * Collects the non-null dim field ids of all rows, including the current one, which callers
     * remove. Unknown entry names use the target key.
     */
    private Set<Long> getRangeEntitySelectIds(String entityName) {
        String dimFieldIdKey;

        if ("origin_rangeentity".equals(entityName)) {
            dimFieldIdKey = "origin_dimfieldid";

        } else if ("factor_dimfieldentity".equals(entityName)) {
            dimFieldIdKey = "factor_dimfieldid";

        } else {
            dimFieldIdKey = "target_dimfieldid";
        }

        Set<Long> selectIds = new HashSet<>(16);
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(entityName);

        if (CollectionUtils.isNotEmpty(entryEntity)) {
            selectIds = entryEntity.stream().filter(e -> IDUtils.isNotNull(e.getLong(dimFieldIdKey))).map(e -> e.getLong(dimFieldIdKey)).collect(Collectors.toSet());
        }

        return selectIds;
    }

    private void openExecuteCondPage(FormShowParameter fsp) {
        // 执行条件选择
        fsp.setFormId("emr_rule_factors_select");
        fsp.setCustomParam("primaryKey", "ScopedF7");
        // The domain id is passed as bizmodelid, and isDomain marks the scope as domain level.
        fsp.setCustomParam("bizmodelid", getDomainId());
        fsp.setCustomParam("isShareConfig", true);
        fsp.setCustomParam("isDomain", "true");
        fsp.setCustomParam("isLockExclude", "false");
        fsp.setCustomParam("nullable", "true");
        fsp.setCustomParam("scopes", getModelValue(getHiddenControlKey("executecond")));
        fsp.setCloseCallBack(new CloseCallBack(this, "callback_executecond_select"));
        fsp.setCaption(ResManager.loadKDString("执行条件数据范围", "ShareRulePlugin_77", "epm-emr-formplugin", new Object[0]));
        getView().showForm(fsp);
    }

    /**
     * Opens a value picker for a range or factor condition row. Enums with F7 selection open a
     * multi-select tree; everything else opens the generic field selector.
     */
    private void openFieldSelect(Long bizModelId, String entityName, Integer selectRowIndex, boolean isSingleSelect) {
        Long fieldId;
        String dataTypeKey;
        String fieldKey;
        String callBackKey;
        String dimFieldKey;

        if ("origin_rangeentity".equals(entityName)) {
            fieldId = LongUtil.toLong(getModel().getValue("origin_dimfieldid", selectRowIndex));
            dataTypeKey = "origin_datatype";
            fieldKey = "origin_range";
            callBackKey = "callback_origin_field_select";
            dimFieldKey = "origin_dimfield";
        } else {
            // 维度字段设置
            fieldId = LongUtil.toLong(getModel().getValue("factor_dimfieldid", selectRowIndex));
            dataTypeKey = "factor_datatype";
            fieldKey = "factor_condrange";
            callBackKey = "callback_factor_field_select";
            dimFieldKey = "factor_dimfield";
        }

        IBizModelDim bizModelDim = getSelectField(bizModelId, fieldId);
        boolean isEnum = Objects.nonNull(bizModelDim) && bizModelDim.getDataType() == BizModelErDataTypeEnum.ENUMTP;
        //枚举F7
        if (isEnum) {
            EpbsEnumCache epbsEnumCache = EpbsEnumCacheHelper.get(getModelId(), bizModelDim.getEnumId());
            EnumBean enumBean = epbsEnumCache.getEnum();
            if (EnumSelectTypeEnum.F7.getType().equals(enumBean.getSelectType())) {
                //枚举树形列表
                TreeListF7Context treeListF7Context = EnumValueF7Util.getTreeListF7Context(getModelId(), bizModelDim.getEnumId());
                treeListF7Context.setMultiSelect(true);
                //只是叶子节点可选，则加上过滤条件
                if (enumBean.getAllowDetail()) {
                    treeListF7Context.setqFilters(new QFilter("isleaf", "=", true).toArray());
                }
                Object value = getModel().getValue(getHiddenControlKey(fieldKey), selectRowIndex);
                RuleScopeDim ruleScopeDim = value == null ? null : JSONUtils.parse(value.toString(), RuleScopeDim.class);
                if (Objects.nonNull(ruleScopeDim)) {
                    // Preselects enum values by splitting each member range on commas. Example:
                    // ranges "A,B" and "C" give the ids of A, B and C.
                    List<Object> memberIds = ruleScopeDim.getMembers().stream().flatMap(e -> Arrays.stream(e.getRange().split(","))).filter(StringUtils::isNotBlank).map(number -> epbsEnumCache.getEnumValue(number).getId()).collect(Collectors.toList());
                    treeListF7Context.setSelectRecords(memberIds);
                }
                // The callback key is the field key, handled by the origin_range and
                // factor_condrange case in closedCallBack.
                EnumValueF7Util.openF7(getView(), getModelId(), treeListF7Context, new CloseCallBack(this, fieldKey));
                return;
            }
        }

        FormShowParameter param = new FormShowParameter();
        param.setFormId("emr_rule_field_select");
        param.getOpenStyle().setShowType(ShowType.Modal);

        String fieldStr = getHiddenControlKey(fieldKey);
        String fieldJson = (String) getModel().getValue(fieldStr, selectRowIndex);
        param.setCustomParam("fieldstr", fieldJson);
        param.setCustomParam("name", getModel().getValue(dimFieldKey, selectRowIndex));
        param.setCustomParam("datatype", getModel().getValue(dataTypeKey, selectRowIndex));
        param.setCustomParam("isShareConfig", !isSingleSelect);
        param.setCustomParam("isExcludeConfig", "true");
        param.setCustomParam("primaryKey", WebRulePlugin.SCOPEDF7);

        param.setCustomParam("bizModelId", bizModelId);
        param.setCustomParam("fieldId", fieldId);
        param.setCustomParam("isEnum", "" + isEnum);
        param.setCustomParam("isSingleSelect", "" + isSingleSelect);
        if (bizModelDim != null) {
            param.setCustomParam("enumId", bizModelDim.getEnumId());
            param.setCustomParam("isDigital", bizModelDim.isDecimal());
        }
        param.setCustomParam("modelid", getModelId());
        param.setCloseCallBack(new CloseCallBack(this, callBackKey));
        // 因子维度的条件参数：映射锁定、接收对象、取值方式与映射关系
        if ("factor_dimfieldentity".equals(entityName)) {
            // Factor conditions lock the mapping when no factor is needed, and pass any saved
            // accept object, value method and mapping id.
            if (!isNeedSelectFactor()) {
                param.setCustomParam("is_lockmapping", "true");
            }
            param.setCustomParam("is_enableacceptobject", String.valueOf(true));

            ShareFactorScopeDim scopeDim = JSONUtils.parse(fieldJson, ShareFactorScopeDim.class);
            if (scopeDim != null) {
                param.setCustomParam("acceptobject", scopeDim.getAcceptObject());
                param.setCustomParam("factorvaluemethod", scopeDim.getValueMethod());
                param.setCustomParam("mappingrelation", scopeDim.getMappingId());
            }

        }
        getView().showForm(param);
    }

    /**
     * Looks up a dim or field in a business model; the field id must be non-null because it is
     * unboxed.
     */
    private IBizModelDim getSelectField(Long bizModelId, Long fieldId) {
        BizModelBean bizModelBean = EpbsModelCacheHelper.get(getModelId()).getBizModelById(bizModelId);
        return bizModelBean.getBizModelDim(fieldId.longValue());
    }

    /**
     * Opens the single-select dim/field picker. Exclusions are sent only when there are any.
     */
    private void openDimFieldSelectPage(FormShowParameter fsp, String caption, Long bizModelId, List<Long> selectId, Set<Long> expressIds, String callBackKey) {
        fsp.setFormId("emr_sharedimfield_select");
        fsp.setCustomParam("bizmodelid", bizModelId);
        fsp.setCustomParam("dimfield_selectids", JSONUtils.toString(selectId));
        fsp.setCustomParam("ismul", "false");//单选
        fsp.setCaption(caption);
        if (CollectionUtils.isNotEmpty(expressIds)) {
            fsp.setCustomParam("expressIds", expressIds);
        }
        fsp.setCloseCallBack(new CloseCallBack(this, callBackKey));
        getView().showForm(fsp);
    }

    private void openRefConditionPage(FormShowParameter fsp, Long originModelId, Long refModelId) {
        fsp.setFormId("emr_relate_dimfield");
        fsp.setCustomParam("bizmodel", originModelId);

        fsp.setCustomParam("refbizmodel", refModelId);
        fsp.setCustomParam("datas", getModel().getValue(getHiddenControlKey("origin_refcondition")));
        fsp.setCaption(ResManager.loadKDString("关联条件设置", "ShareRulePlugin_78", "epm-emr-formplugin", new Object[0]));
        fsp.setCloseCallBack(new CloseCallBack(this, "callback_origin_refcondtion"));
        getView().showForm(fsp);
    }

    //根据分摊系数填充系数维度字段分录
    private void shareFactorFillFactorDimFiledEntity() {
        // The flag is set before the entry is cleared and is removed again before the method ends.
        getPageCache().put("cache_isfillfactor", "true");
        DynamicObject shareFactor = (DynamicObject) this.getModel().getValue("factor_sharefactor");
        // 清空系数维度分录
        this.getModel().deleteEntryData("factor_dimfieldentity");


        // 没有数据的话 直接初始化完成
        if (shareFactor == null) {
            getPageCache().remove("cache_isfillfactor");
            return;
        }

        // 给分摊系数的维度信息填充
        DynamicObjectCollection dimFields = shareFactor.getDynamicObjectCollection("emr_sharefactor_dimfield");
        if (CollectionUtils.isNotEmpty(dimFields)) {
            //分摊系数维度设置-维度
            long modelId = shareFactor.getLong("model.id");
            long bizModelId = shareFactor.getLong("bizmodel.id");
            // 排除指标
            List<Long> bizModelMetricIds = EmrRuleHelper.getBizModelMetricIds(modelId, bizModelId);
            List<Long> dimFieldIds = dimFields.stream().map(d -> d.getLong("beanid"))
                    .filter(fieldId -> !bizModelMetricIds.contains(fieldId))
                    .collect(Collectors.toList());

            // The helper turns the remaining ids into field infos, and each becomes one row.
            List<FieldInfo> fieldInfoList = ShareFactorHelper.buildFields(modelId, bizModelId, dimFieldIds);

            if (CollectionUtils.isNotEmpty(fieldInfoList)) {
                this.getModel().batchCreateNewEntryRow("factor_dimfieldentity", fieldInfoList.size());
                int rowIndex = 0;
                boolean isAmortizeAssociateMetric = isAmortizeAssociateMetric();
                for (FieldInfo fieldInfo : fieldInfoList) {
                    this.getModel().setValue("factor_dimfieldid", fieldInfo.getId(), rowIndex);
                    this.getModel().setValue("factor_dimensionid", fieldInfo.getDimId(), rowIndex);
                    this.getModel().setValue("factor_dimfield", fieldInfo.getName(), rowIndex);
                    this.getModel().setValue("factor_datatype", fieldInfo.getType().getCode(), rowIndex);
                    //摊销量化方式为关联度量时，默认分组并关联源维度
                    if (isAmortizeAssociateMetric) {
                        this.getModel().setValue("factor_groupaccord", true, rowIndex);
                        this.getModel().setValue(getHiddenControlKey("factor_reforigindim"), fieldInfo.getId(), rowIndex);
                    }
                    rowIndex++;

                }
            }

        }
        //锁定分摊系数维度条件
        lockOrUnLockFactorEntity();
        getPageCache().remove("cache_isfillfactor");
    }

    //分摊系数的摊销量化方式是否为关联度量
    private boolean isAmortizeAssociateMetric() {
        // True only when the chosen factor's amortize input type is ASSOCIATE_METRIC.
        DynamicObject shareFactor = (DynamicObject) this.getModel().getValue("factor_sharefactor");
        if (shareFactor == null) {
            return false;
        }
        String inputType = shareFactor.getString("amortizeinputtype");
        return ShareFactorAmortizeInputTypeEnum.ASSOCIATE_METRIC.getCode().equals(inputType);

    }

    //把分摊系数的摊销配置值填充到控件中
    private void fillShareFactorAmortizeContent() {
        // Copies the chosen factor's amortize settings into the page and rebuilds its rows.
        // Without a factor it only clears the rows.
        DynamicObject shareFactor = (DynamicObject) this.getModel().getValue("factor_sharefactor");
        //初始化摊销设置中的维度信息
        this.getModel().deleteEntryData("factor_dimfieldentity");
        //空时，不处理
        if (shareFactor == null) {
            return;
        }
        //摊销设置-基本信息
        String amortizeMethod = shareFactor.getString("amortizemethod");
        this.getModel().setValue("amortizemethod", amortizeMethod);
        this.getModel().setValue("isspecstart", shareFactor.get("isspecstart"));
        this.getModel().setValue("startperiod", shareFactor.get("periodmemberid"));
        this.getModel().setValue("amortizenum", shareFactor.get("amortizenum"));
        this.getModel().setValue("specmethod", shareFactor.get("specmethod"));

        this.getModel().deleteEntryData("amortizeratioentity");
        // Custom amortization lists its ratios, one row per period. Example: three ratios are
        // labelled periods 1, 2 and 3.
        if (ShareFactorAmortizeMethodEnum.CUSTOM.getCode().equals(amortizeMethod)) {
            DynamicObjectCollection amortizeratioentity = shareFactor.getDynamicObjectCollection("amortizeratioentity");
            if (CollectionUtils.isNotEmpty(amortizeratioentity)) {
                this.getModel().batchCreateNewEntryRow("amortizeratioentity", amortizeratioentity.size());
                int rowNum = 0;
                for (DynamicObject dynamicObject : amortizeratioentity) {
                    this.getModel().setValue("amortizeperiod", String.format(ResManager.loadKDString("第%d期", "ShareRulePlugin_79", "epm-emr-formplugin", new Object[0]), rowNum + 1), rowNum);
                    this.getModel().setValue("amortizeratio", dynamicObject.getBigDecimal("ratio"), rowNum);
                    rowNum++;
                }

            }
        }
        //1.摊销设置中的维度信息 与分摊系数中的维度信息同步
        shareFactorFillFactorDimFiledEntity();


        //2.显示摊销-关联度量
        String inputType = shareFactor.getString("amortizeinputtype");
        // A blank input type is shown as MANUAL.
        this.getModel().setValue("amortizeinputtype", StringUtils.isBlank(inputType) ? ShareFactorAmortizeInputTypeEnum.MANUAL.getCode() : inputType);
        //摊销-关联度量显示
        if (ShareFactorAmortizeInputTypeEnum.ASSOCIATE_METRIC.getCode().equals(inputType)) {
            long modelId = shareFactor.getLong("model.id");
            long bizmodelId = shareFactor.getLong("bizmodel.id");
            String metricNumber = shareFactor.getString("amortizemetricnumber");
            // The metric display shows the metric's name; the special measure key shows a
            // localized label instead.
            IBizModelDim bizModelDim = EpbsModelCacheHelper.get(modelId).getBizModelById(bizmodelId).getBizModelDim(metricNumber);
            if (Objects.nonNull(bizModelDim)) {
                this.getModel().setValue("amortizemetricnumber", bizModelDim.getNameString());
            } else if( DimConstant.MEASURE_KEY.equals(metricNumber)){
                this.getModel().setValue("amortizemetricnumber",ResManager.loadKDString("度量","ShareRulePlugin_80","epm-emr-formplugin", new Object[0]));
            }
        }
    }

    //获取分摊系数业务模型id==维度设置时选择业务模型id 还是指标范围 业务模型id
    private Long getFactorScopeBizModelId() {
        // Uses the current target model when no factor is needed.
        return getFactorScopeBizModelId(null);

    }

    //获取分摊系数业务模型id==维度设置时选择业务模型id 还是指标范围 业务模型id
    private Long getFactorScopeBizModelId(Long targetBizModelId) {
        // With SHARE_FACTOR, returns the factor's business model, or 0 with no factor. Otherwise
        // returns the given target id or the current one. Example: AVERAGE, target 300, null
        // argument gives 300.
        long scopeBizModelId;
        //需要选择分摊系数时，跟随分摊系数的业务模型
        if (isNeedSelectFactor()) {
            DynamicObject factor = (DynamicObject) getModel().getValue("factor_sharefactor");
            if (factor == null) {
                return 0L;
            }
            scopeBizModelId = factor.getLong("bizmodel.id");
        } else {
            //否则跟随分摊规则所选择的指标范围
            scopeBizModelId = IDUtils.isNull(targetBizModelId) ? getF7ControlId("target_model") : targetBizModelId;
        }

        return scopeBizModelId;

    }

    //锁定分摊系数维度条件
    private void lockOrUnLockFactorEntity() {
        DynamicObjectCollection factorEntity = this.getModel().getEntryEntity("factor_dimfieldentity");
        Long originModelId = getF7ControlId("origin_model");
        Long factorScopeBizModelId = getFactorScopeBizModelId();
        //获取源范围对应的业务模型信息
        BizModelBean bizModelBean = IDUtils.isNotNull(originModelId) ? EmrModelCacheHelper.get(getModelId()).getBizModelById(originModelId) : null;
        BizModelBean factorBizModelBean = IDUtils.isNotNull(factorScopeBizModelId) ? EmrModelCacheHelper.get(getModelId()).getBizModelById(factorScopeBizModelId) : null;
        //分摊系数值类型
        String valueType = getFactorValueType();
        //系数值类型为百分比，或为摊销且量化方式不为关联度量时，锁定系数维度条件
        boolean isPrecentOrAmortize = ShareFactorValueTypeEnum.PERCENT.getCode().equals(valueType) ||
                ShareFactorTypeEnum.AMORTIZE.getCode().equals(getModel().getValue("factor_type")) && !isAmortizeAssociateMetric();
        if (CollectionUtils.isNotEmpty(factorEntity)) {
            //待批量执行的setValue
            List<Tuple<String, Object, Integer>> updateValueCommandList = new ArrayList<>(16);
            List<Integer> fillFactorRefOriginDim = new ArrayList<>(16);

            boolean isNeedSelectFactor = isNeedSelectFactor();

            int rowNum = 0;
            for (DynamicObject factor : factorEntity) {
                //显示设置
                this.getView().setEnable(!isNeedSelectFactor, rowNum, new String[]{"factor_dimfield"});
                //显示与原维度匹配的条件
                this.getView().setEnable(factor.getBoolean("factor_groupaccord"), rowNum, new String[]{"factor_reforigindim"});
                //系数值类型
                this.getView().setEnable(!isPrecentOrAmortize, rowNum, new String[]{"factor_condrange"});

                boolean isGroupAccordEnable = false;
                boolean isYearOrPeriodDim = false;
                //非 百分比且非摊销
                if (!isPrecentOrAmortize && bizModelBean != null && factorBizModelBean != null) {
                    long factorDimFieldId = factor.getLong("factor_dimfieldid");
                    IBizModelDim factorBizModelDim = factorBizModelBean.getBizModelDim(factorDimFieldId);
                    if (factorBizModelDim != null) {
                        // 字段无维度，或源范围的业务模型含有同一维度时，分组生效
                        if (IDUtils.isNull(factorBizModelDim.getDimensionId())
                                || CollectionUtils.isNotEmpty(bizModelBean.getBizModelDimCollection(factorBizModelDim.getDimensionId()))) {
                            //分组生效
                            isGroupAccordEnable = true;
                            DimensionBean dimensionBean = factorBizModelDim.getDimensionBean();
                            if (dimensionBean != null) {
                                DimTypeEnum dimTypeEnum = dimensionBean.getDimType().getDimTypeEnum();
                                if (dimTypeEnum == DimTypeEnum.Year || dimTypeEnum == DimTypeEnum.Period) {
                                    isYearOrPeriodDim = true;
                                }
                            }
                        }
                    }
                }

                //设置是否生效
                //分组不生效时，重置分组的值 取消选中
                this.getView().setEnable(isGroupAccordEnable, rowNum, new String[]{"factor_groupaccord"});
                // Rows that cannot group are queued to be ungrouped, and their link is disabled.
                if (!isGroupAccordEnable) {
                    //不能分摊的时候，则默认不勾选
                    updateValueCommandList.add(new Tuple<>("factor_groupaccord", false, rowNum));
                    this.getView().setEnable(false, rowNum, new String[]{"factor_reforigindim"});
                }
                // 维度为年、期间,默认选中分组，且不可编辑，且清空并锁定维度条件
                if (isYearOrPeriodDim) {
                    this.getModel().beginInit();
                    updateValueCommandList.add(new Tuple<>("factor_groupaccord", true, rowNum));
                    this.getView().setEnable(false, rowNum, new String[]{"factor_groupaccord"});
                    updateValueCommandList.add(new Tuple<>("factor_condrange", null, rowNum));
                    this.getView().setEnable(false, rowNum, new String[]{"factor_condrange"});
                    this.getModel().endInit();
                }

                //自动填充匹配的条件为源模型对应的字段
                if (isYearOrPeriodDim || factor.getBoolean("factor_groupaccord")){
                    fillFactorRefOriginDim.add(rowNum);
                }
                rowNum++;
            }
            this.getView().updateView("factor_dimfieldentity");

            // Applies the queued values, then the auto-links, all without firing handlers.
            this.getModel().beginInit();
            //批量执行setValue
            for (Tuple<String, Object, Integer> commandTuple : updateValueCommandList) {
                this.getModel().setValue(commandTuple.p1, commandTuple.p2, commandTuple.p3);
            }

            fillFactorRefOriginDim.forEach(this::fillFactorRefOriginDim);

            this.getModel().endInit();

            this.getView().updateView("factor_dimfieldentity");
        }
    }

    //填充规则影响范围
    private void fillTargetStorageEntity() {
        Set<Long> expressIds = new HashSet<>();
        String targetFieldStr = (String) this.getModel().getValue(getHiddenControlKey("target_field"));
        if (StringUtils.isNotEmpty(targetFieldStr)) {
            List<Long> targetFieldIds = JSONUtils.parseArray(targetFieldStr, Long.class);
            if (CollectionUtils.isNotEmpty(targetFieldIds)) {
                expressIds.addAll(targetFieldIds);
            }
        }
        Long targetModelId = getF7ControlId("target_model");
        //如果指标范围 为空时，不处理
        if (IDUtils.isNotNull(targetModelId)) {
            EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(getModelId());
            BizModelBean targetModel = epbsModelCache.getBizModelById(targetModelId);

            if (targetModel != null) {
                DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection("target_storageentity");
                // The old rows are mapped by field id before the entry is cleared, so user
                // settings for fields that remain can be copied onto the rebuilt rows. For
                // duplicate target_dimfieldid values the first row is kept.
                Map<Long, DynamicObject> fieldIdMap = entryEntity.stream().collect(Collectors.toMap(d -> d.getLong("target_dimfieldid"), Function.identity(), (a, b) -> a));
                entryEntity.clear();
                // Multidimensional non-extended models get one row per dimension, with the
                // dimension id used as the field id and a string type.
                if (targetModel.isMultiAndNotExtModel()) {
                    Collection<DimensionBean> dimBeans = targetModel.getBizModelDimCollection().stream()
                            .map(bizModelDim -> (DimensionBean) epbsModelCache.getDimensionById(bizModelDim.getDimensionId()))
                            .filter(dimBean -> dimBean != null && !expressIds.contains(dimBean.getId()))
                            .collect(Collectors.toList());

                    for (DimensionBean dimension : dimBeans) {
                        Long dimId = dimension.getId();
                        DynamicObject addNew = entryEntity.addNew();
                        addNew.set("target_dimfieldid", dimId);
                        addNew.set("target_dimensionid", dimId);
                        addNew.set("target_dimfield", dimension.getName());
                        addNew.set("target_issystem", true);
                        addNew.set("target_datatype", BizModelErDataTypeEnum.STRING.getCode());
                        //填充其他字段
                        fillTargetStorageEntityValue(fieldIdMap, dimId, addNew);
                    }
                } else if (targetModel.isRelationModelOrExtMultiModel()) {

                    Collection<BizModelFieldBean> fields = targetModel.getBizModelDimCollection().stream()
                            .map(bizModelDim -> (BizModelFieldBean) bizModelDim)
                            .filter(relationFieldBean -> relationFieldBean != null
                                    && !expressIds.contains(relationFieldBean.getId()))
                            .collect(Collectors.toList());

                    // Extended models get every field except metrics that are not must-input.
                    if (targetModel.isExtMultiModel()) {
                        for (BizModelFieldBean field : fields) {
                            //指标需要输入时才能使用
                            if (field.isMetric() && !field.getMustInput()) {
                                continue;
                            }
                            DynamicObject addNew = entryEntity.addNew();
                            Long fieldId = field.getId();
                            addNew.set("target_dimfieldid", fieldId);
                            addNew.set("target_dimensionid", field.getDimensionId());
                            addNew.set("target_dimfield", field.getName());
                            addNew.set("target_datatype", field.getDataType().getCode());
                            addNew.set("target_issystem", true);
                            //填充其他字段
                            fillTargetStorageEntityValue(fieldIdMap, fieldId, addNew);
                        }
                    } else {
                        // Relational models get the unique-check fields plus must-input fields.
                        // Example: "11, 12," gives {11, 12}; non-numeric parts throw
                        // NumberFormatException.
                        String uniquecheck = targetModel.getUniquecheck();
                        if (StringUtils.isNotEmpty(uniquecheck)) {

                            Set<Long> unikeySet = Arrays.stream(uniquecheck.split(","))
                                    .map(String::trim)
                                    .filter(s -> !s.isEmpty())
                                    .mapToLong(Long::parseLong)
                                    .boxed()
                                    .collect(Collectors.toSet());
                            for (BizModelFieldBean field : fields) {
                                Long fieldId = field.getId();
                                if (unikeySet.contains(fieldId) || field.getMustInput()) {
                                    DynamicObject addNew = entryEntity.addNew();
                                    addNew.set("target_dimfieldid", field.getId());
                                    addNew.set("target_dimensionid", field.getDimensionId());
                                    addNew.set("target_dimfield", field.getName());
                                    addNew.set("target_datatype", field.getDataType().getCode());
                                    addNew.set("target_issystem", true);
                                    //填充其他字段
                                    fillTargetStorageEntityValue(fieldIdMap, fieldId, addNew);
                                }
                            }
                        }

                    }
                }
                this.getView().updateView("target_storageentity");
            }
        }
        //锁定字段维度
        lockTargetStorageEntity();

    }

    /**
     * Copies the user's source, import setting, member and no-hit values from the old row with the
     * same id, if there was one.
     */
    private static void fillTargetStorageEntityValue(Map<Long, DynamicObject> fieldIdMap, Long id, DynamicObject addNew) {
        DynamicObject dynamicObject = fieldIdMap.get(id);

        if (dynamicObject != null) {
            addNew.set("target_source", dynamicObject.getString("target_source"));
            addNew.set("target_importsettingid", dynamicObject.get("target_importsettingid"));
            //添加成员值隐藏字段
            addNew.set("target_membervalue", dynamicObject.getString("target_membervalue"));
            addNew.set(getHiddenControlKey("target_membervalue"), dynamicObject.getString(getHiddenControlKey("target_membervalue")));
            addNew.set("target_nohitsource", dynamicObject.getString("target_nohitsource"));
            addNew.set("target_nohitsource_value", dynamicObject.getString("target_nohitsource_value"));
        }
    }

    //锁定字段
    private void lockTargetStorageEntity() {
        DynamicObjectCollection targetStorageEntity = this.getModel().getEntryEntity("target_storageentity");
        if (CollectionUtils.isEmpty(targetStorageEntity)) {
            return;
        }
        int rowIndex = 0;
        for (DynamicObject dynamicObject : targetStorageEntity) {
            if (dynamicObject.getBoolean("target_issystem")) {
                this.getView().setEnable(false, rowIndex, new String[]{"target_dimfield"});
                this.getView().updateView("target_dimfield", rowIndex);
            }
            rowIndex++;
        }

    }

    /**
     * Stores a field-value result for a range or factor condition row. Only JSONObject results are
     * handled.
     */
    private void setFields(String callbackKey, Object returnData) {
        String memberKey;
        String entityName;
        String dimFieldId;

        Long bizModelId;

        if ("callback_origin_field_select".equals(callbackKey)) {
            memberKey = "origin_range";
            entityName = "origin_rangeentity";
            dimFieldId = "origin_dimfieldid";

            bizModelId = getF7ControlId("origin_model");
        } else {
            memberKey = "factor_condrange";
            entityName = "factor_dimfieldentity";
            dimFieldId = "factor_dimfieldid";
            //分摊系数按照上面的标记获取 vs  目标，源跟随分摊规则选择的范围
            bizModelId = getFactorScopeBizModelId();
        }
        if (returnData == null) {
            return;
        }
        if (returnData instanceof JSONObject) {
            Integer entitySelectRowIndex = getSelectRowIndex(entityName);

            Long fieldId = LongUtil.toLong(this.getModel().getValue(dimFieldId, entitySelectRowIndex));


            IBizModelDim selectField = getSelectField(bizModelId, fieldId);
            Pair<String, String> fieldPair = ShareRuleHelper.getFieldPair((JSONObject) returnData, selectField, "factor_dimfieldentity".equals(entityName));
            String showValue = fieldPair.p1;
            String dataStr = fieldPair.p2;

            setControlValue(memberKey, showValue, dataStr, entitySelectRowIndex);
        }
    }

    /**
     * Finds the card with a logic number. If it is the logic on the page, the page is copied into
     * the selected card first so the result is current.
     */
    private DynamicObject findCardLogicByNumber(String logicNumber) {
        //本身逻辑被选中时，需要更新entryRow里面内容
        String pageLogicNumber = (String) this.getModel().getValue("logicnumber");
        if (pageLogicNumber != null && pageLogicNumber.equals(logicNumber)) {
            pageData2Card(getSelectRowIndex("entryentity"));
        }

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        if (CollectionUtils.isEmpty(entryEntity)) {
            return null;
        }
        // Card numbers must be distinct, since Collectors.toMap throws IllegalStateException on a
        // repeated key.
        Map<String, DynamicObject> logicNumberMap = entryEntity.stream()
                .collect(Collectors.toMap(d -> d.getString("cardlogicnumber"),
                        Function.identity()));
        return logicNumberMap.get(logicNumber);
    }

    /**
     * Locks or enables the origin and target metric fields without overwriting their values.
     */
    private void lockOrUnLocKOrigin() {
        Long originModelId = getF7ControlId("origin_model");
        setModelField(originModelId, "origin_field", null, false);

        Long targetModelId = getF7ControlId("target_model");
        setModelField(targetModelId, "target_field", null, false);


    }

    /**
     * Records the modified flag in the page cache, except during rule loading. Marking modified
     * also sets the EditUnSave status.
     */
    private void setModify(boolean isModify) {
        if (Boolean.parseBoolean(getPageCache().get("cache_isinitdata"))) {
            return;
        }
        getPageCache().put("shareRuleIsModify", String.valueOf(isModify));
        if (isModify) {
            setStatus(RuleStatusEnum.RuleLogicStatusEnum.EditUnSave);
        }
    }

    /**
     * Writes the status inside init so it does not mark the page modified.
     */
    private void setStatus(RuleStatusEnum.RuleLogicStatusEnum status) {
        this.getModel().beginInit();
        this.getModel().setValue("rulescommitstatus", status.getValue());
        this.getModel().endInit();
        this.getView().updateView("rulescommitstatus");
    }

    private boolean isModify() {
        String flagStr = getPageCache().get("shareRuleIsModify");
        if (StringUtils.isNotBlank(flagStr)) {
            return Boolean.parseBoolean(flagStr);
        }
        return false;
    }

    /**
     * Refused while changes are unsaved; otherwise the stored rule status and the page field are
     * updated.
     */
    private void switchRuleStatus(RuleStatusEnum status) {

        if (isModify()) {
            this.getView().showTipNotification(ResManager.loadKDString("存在未保存的内容，请先执行保存。", "ShareRulePlugin_25",
                    "epm-emr-formplugin", new Object[0]));
            return;
        }
        Object ruleId = this.getModel().getValue("ruleid");
        RuleSaveHelper.updateRuleStatus(LongUtil.toLong(ruleId), status.getStatus());
        this.getModel().beginInit();
        this.getModel().setValue("rulestatus", status.getStatus());
        this.getModel().endInit();
        this.getView().updateView("rulestatus");
        this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "ShareRulePlugin_81",
                "epm-emr-formplugin", new Object[0]));
    }
    /**
     * Writes the page data of the selected line back to its card row.
     */
    private void beforeSave() {
        String oldIdxStr = (String) this.getPageCache().get("pageCacheRowIdx");
        // Copies into the remembered card, or row 0, only if that row exists, and inside init so
        // no handler fires.
        int rowIndex = oldIdxStr == null ? 0 : Integer.parseInt(oldIdxStr);
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentity");
        DynamicObject[] dataEntitys = entryGrid.getEntryData().getDataEntitys();
        getModel().beginInit();
        if (dataEntitys != null && dataEntitys.length > rowIndex) {
            pageData2Card(rowIndex);
        }
        getModel().endInit();
    }

    /**
     * Verifies that the rule data meets the save requirements.
     * @return
     */
    private boolean checkSave() {
       // Rule-level checks come first; then only the logic on the page is checked, and getRule
       // checks all logics.
       if (StringUtils.isBlank((CharSequence)this.getModelValue("rulenumber"))) {
            this.getView().showErrorNotification(ResManager.loadKDString("规则编码不能为空。", "ShareRulePlugin_82", "epm-emr-formplugin", new Object[0]));
            return false;
        }else
        if (StringUtils.isBlank((CharSequence)this.getModelValue("rulename"))) {
            this.getView().showErrorNotification(ResManager.loadKDString("规则名称不能为空。", "ShareRulePlugin_83", "epm-emr-formplugin", new Object[0]));
            return false;
        }else
        if(IDUtils.isNull(LongUtil.toLong(this.getModelValue("model_id")))){
            this.getView().showErrorNotification(ResManager.loadKDString("体系不能为空。", "ShareRulePlugin_84", "epm-emr-formplugin", new Object[0]));
            return false;
        }else
        if(IDUtils.isNull(LongUtil.toLong(this.getModelValue("domain_id")))){
            this.getView().showErrorNotification(ResManager.loadKDString("业务模型不能为空。", "ShareRulePlugin_85", "epm-emr-formplugin", new Object[0]));
            return false;
        } else if (StringUtils.isBlank((CharSequence)this.getModelValue("rulecategory"))) {
            this.getView().showErrorNotification(ResManager.loadKDString("规则分类不能为空。", "ShareRulePlugin_86", "epm-emr-formplugin", new Object[0]));
            return false;
        }else
            if (CollectionUtils.isEmpty(getModel().getEntryEntity("entryentity"))) {
                this.getView().showErrorNotification(ResManager.loadKDString("逻辑列表不能为空。", "ShareRulePlugin_87", "epm-emr-formplugin", new Object[0]));
                return false;
            }
            return this.checkLogicParams();

    }


    /**
     * Builds and validates the rule, then saves it.
     * @param isCommit
     * @return
     */
    private RuleBean getRule(boolean isCommit) {
        // The rule id is read as a String; an empty id saves as a new rule.
        String id = (String) getModelValue("ruleid");
        ShareRuleDto dto = new ShareRuleDto();
        if (!Strings.isNullOrEmpty(id)) {
            dto.setId(id);
        }
        dto.setModelId(Long.toString(this.getModelId()));
        dto.setDomainId(Long.toString(this.getDomainId()));
        dto.setName((String) this.getModelValue("rulename"));
        dto.setNumber((String) this.getModelValue("rulenumber"));
        dto.setDescription((String) this.getModelValue("ruledesc"));
        dto.setSourceType((String) this.getModelValue("rulesource"));
        dto.setStatus((String)this.getModelValue("rulestatus"));
        dto.setCategoryId(this.getPageCache().get("categoryId"));
        dto.setSequence(NumberUtil.toInt(this.getPageCache().get("sequence")));
        dto.setCommit(isCommit);

        DynamicObjectCollection templates = (DynamicObjectCollection) this.getModel().getValue("templates");
        List<ShareRuleDto.TemplateDto> templateDtos = new ArrayList<>();
        // The templates value must be a collection, since forEach is called on it; each row's
        // fbasedataid gives the template id and group.
        templates.forEach(template -> {
            ShareRuleDto.TemplateDto templateDto = new ShareRuleDto.TemplateDto();
            templateDto.setTemplateId(template.getDynamicObject("fbasedataid").getLong("id"));
            templateDto.setTemplateGroupId(template.getDynamicObject("fbasedataid").getLong("group"));
            templateDtos.add(templateDto);
        });
        dto.setTemplates(templateDtos);

        List<ShareRulePageVo> shareRulePageVOList = this.getShareRulePageVoList();
        List<ShareRuleLogicDto> logicDtos = new ArrayList<>(shareRulePageVOList.size());
        for (ShareRulePageVo shareRulePageVo : shareRulePageVOList) {
            ShareRuleLogicDto logicDto = new ShareRuleLogicDto();
            logicDto.setLogicId(shareRulePageVo.getLogicId());
            logicDto.setLogicCode(shareRulePageVo.getLogicNumber());
            logicDto.setLogicName(shareRulePageVo.getLogicName());
            logicDto.setComment(shareRulePageVo.getLogicDesc());
            logicDto.setPageVo(shareRulePageVo);
            logicDtos.add(logicDto);
        }
        dto.setLogics(logicDtos);

        // 规则,数据整体校验
        String error = kd.epm.emr.business.rules.sharerule.utils.ShareRuleHelper.checkRuleDto(dto);
        if (StringUtils.isNotEmpty(error)) {
            throw new KDBizException(error);
        }

        Long modelId = LongUtil.toLong(dto.getModelId());
        int logicIndex = 0;
        for (ShareRuleLogicDto shareRuleLogicDto : dto.getLogics()) {
            // 复校验逻辑详细参数
            ShareRulePageVo pageVo = shareRuleLogicDto.getPageVo();
            if (pageVo != null) {
                String logicErrMsg = kd.epm.emr.business.rules.sharerule.utils.ShareRuleHelper.checkLogicPageVo(pageVo, modelId);
                if (logicErrMsg != null) {
                    throw new KDBizException(ResManager.loadKDString("第%1$s条规则逻辑校验失败：%2$s", "ShareRulePlugin_88", "epm-emr-formplugin", new Object[]{logicIndex + 1, logicErrMsg}));
                }
            }
            logicIndex++;
        }

        // 保存
        RuleBean rule = kd.epm.emr.business.rules.sharerule.utils.ShareRuleHelper.toRuleBean(dto);
        String ruleId = kd.epm.emr.business.rules.sharerule.utils.ShareRuleHelper.saveRule(dto);
        rule.setId(ruleId);

        return rule;
    }

    private void afterSave(RuleBean rule) {
        // A new rule takes its id and sequence from the saved bean.
        if (!isEdit()) {
            this.getModel().setValue("ruleid", rule.getId());
            this.getPageCache().put("sequence", String.valueOf(rule.getSequence()));
        }

        List<RuleLogic> logics = rule.getLogics();
        if (CollectionUtils.isNotEmpty(logics)) {
            int rowIndex = 0;
            // Logic ids are written back by position, so saved logics are expected in card order.
            for (RuleLogic logic : logics) {
                this.getModel().setValue("cardlogicid", logic.getId(), rowIndex++);
            }
        }
        // A modified rule records its save time in the app cache under its id, with a timeout of
        // 12*60*60.
        if (this.isModify()) {
            Long ruleId = LongUtil.toLong(getModel().getValue("ruleid"));
            AppCacheServiceHelper.put(String.valueOf(ruleId), System.currentTimeMillis(), 12 * 60 * 60);
        }
        this.setModify(false);

        this.writeLog((IOperationTypeInfo) OperationTypeEnum.SAVE, OperationMsgUtil.getSaveSucTipWithNumber(rule.getNumber()));
    }

    /**
     * True when a non-blank rule id is present.
     */
    private boolean isEdit() {
        Object ruleId = this.getModel().getValue("ruleid");
        return ruleId != null && !StringUtils.isBlank(ruleId.toString());
    }

    private void setModelField(Long modelId, String field, Integer rowIndex) {
        setModelField(modelId, field, rowIndex, true);
    }

    /**
     * With a model id, multidimensional non-extended models lock the field and, when modify is
     * true, force it to the money field name with hidden value "0". Other models enable the field.
     */
    private void setModelField(Long modelId, String field, Integer rowIndex, boolean modify) {
        if(IDUtils.isNotNull(modelId)){
            boolean isMultl=getModelCache().getBizModelById(modelId).isMultiAndNotExtModel();
            if (isMultl && modify) {
                setControlValue(field, FacTabFieldDefEnum.FIELD_MONEY.getField(), "0", rowIndex);
            }
            if (rowIndex != null) {
                getView().setEnable(Boolean.valueOf(!isMultl), rowIndex, new String[]{field});
            } else {
                getView().setEnable(Boolean.valueOf(!isMultl), new String[]{field});
            }
        }
    }

    // region 获取相同字段的行
    /**
     * 比较字段
     * @param fieldStr     字段id集合
     * @param entityName      实体编号
     * @param fielIdKey    字段id编号
     * @param valueKeys    哪一列取值
     * @return model1: 有相同的维度的行索引集合 model2: 其中已有取值、需要提示的行索引集合
     */
    private Pair<List<Integer>, List<Integer>> getEqualRows(String fieldStr, final String entityName, final String fielIdKey, final String[] valueKeys) {
        // Example: fieldStr "[5]", rows with ids [3,5] and row 1 valued give ([1],[1]).
        List<Integer> equalFieldIds = new ArrayList<>(16);//相同字段的行号集合(行号从0开始)
        List<Integer> needTipFieldIds = new ArrayList<>(16);//需要清空维值成员的集合(索引号从0开始)
        List<Long> filedIdList = JSONUtils.parseArray(fieldStr, Long.class);
        Set<Long> fieldIdSet = new HashSet<>(16);
        if (CollectionUtils.isNotEmpty(filedIdList)) {
            fieldIdSet.addAll(filedIdList);
        }
        int rowIndex = 0;
        DynamicObjectCollection entity = this.getModel().getEntryEntity(entityName);
        if (CollectionUtils.isNotEmpty(entity)) {
            for (DynamicObject dynamicObject : entity) {
                if (fieldIdSet.contains(dynamicObject.getLong(fielIdKey))) {
                    equalFieldIds.add(rowIndex);
                    for (String valueKey : valueKeys) {
                        if (StringUtils.isNotEmpty(dynamicObject.getString(valueKey))) {
                            needTipFieldIds.add(rowIndex);
                            break;
                        }
                    }
                }
                rowIndex++;
            }
        }
        return new Pair<>(equalFieldIds, needTipFieldIds);
    }
    // endregion

    /**
     * 获取业务模型维度的数据类型。
     * @param bizModelDim
     * @return
     */
    private BizModelErDataTypeEnum getBizModelDimDataType(IBizModelDim bizModelDim) {
        // Falls back to STRING when the data type cannot be read.
        try {
            return bizModelDim.getDataType();
        } catch (Exception e) {
            return BizModelErDataTypeEnum.STRING;
        }
    }

    /**
     * 将自定义数值转为BigDecimal，为0或无法转换时返回null
     * @param customerNumber
     * @return
     */
    private BigDecimal convertCustomerNumber(String customerNumber) {
        // Examples: "2.5" gives 2.5, "0.00" gives null, and "abc" or null gives null via the
        // caught exception.
        try {
            BigDecimal bigDecimal = new BigDecimal(customerNumber);
            if (bigDecimal.compareTo(BigDecimal.ZERO) != 0) {
                return bigDecimal;
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 获取分摊因子维度分组的字段Id集合
     * @return
     */
    private List<Long> getFactorIsGroupDimFieldId() {
        // Collects every factor row's field id, including null ids from unset rows and regardless
        // of the group flag.
        List<Long> factorIsGroupDimFieldIdList = new ArrayList<>(16);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("factor_dimfieldentity");
        if (CollectionUtils.isNotEmpty(entryEntity)) {
            for (DynamicObject dynamicObject : entryEntity) {

                factorIsGroupDimFieldIdList.add(dynamicObject.getLong("factor_dimfieldid"));
            }
        }
        return factorIsGroupDimFieldIdList;
    }


    /**
     * 清空分摊目标导入值
     * @param source
     */
    private void clearTargetStorageEntityImportMemberValue(String source) {
        // 0 means rows are cleared for every import setting of the source.
        clearTargetStorageEntityImportMemberValue(source, 0L);
    }

    /**
     * 清空分摊目标导入值
     * @param source
     * @param importSettingId
     */
    private void clearTargetStorageEntityImportMemberValue(String source, Long importSettingId) {
        // Clears member value, source and import setting on rows with the given source, and with
        // the given import setting id unless that id is 0 or null. The auto-reference flag stops
        // handlers interfering.
        getPageCache().put("is_autoref_operate", "true");
        // 清空已设置导入维值
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("target_storageentity");
        if (CollectionUtils.isNotEmpty(entryEntity)) {
            int rowIndex = 0;
            for (DynamicObject dynamicObject : entryEntity) {
                // 按数据来源清空
                String targetSource = dynamicObject.getString("target_source");
                if (source.equals(targetSource) && (IDUtils.isNull(importSettingId) || importSettingId == dynamicObject.getLong("target_importsettingid"))) {
                    setControlValue("target_membervalue", null, (Object) null, rowIndex);
                    getModel().setValue("target_source", null, rowIndex);
                    getModel().setValue("target_importsettingid", null, rowIndex);
                }
                rowIndex++;
            }
        }
        getPageCache().remove("is_autoref_operate");
    }

    /**
     * 清空目标条件值
     * @param isOrigin
     */
    private void clearTargetConditionValue(boolean isOrigin) {
        // Clears condition-sourced member values whose conditions use origin (or factor) values,
        // or that are empty or unparsable.
        getPageCache().put("is_autoref_operate", "true");
        // 清空分摊因子引用生成目标按条件生成参数值
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("target_storageentity");
        if (CollectionUtils.isNotEmpty(entryEntity)) {
            int rowIndex = 0;
            for (DynamicObject dynamicObject : entryEntity) {
                if (ShareRuleSourceEnum.CONDITION.getCode().equals(dynamicObject.getString("target_source"))
                        && isClearTargetCondition(dynamicObject.getString(getHiddenControlKey("target_membervalue")), isOrigin)) {
                    setControlValue("target_membervalue", null, (Object) null, rowIndex);
                }
                rowIndex++;
            }
        }
        getPageCache().remove("is_autoref_operate");
    }

    /**
     * 清空出处相关数据
     */
    private void clearOrigin() {
        // Clears origin fields under isclear_params, then the target values, conditions and factor
        // links that came from the origin.
        getPageCache().put("isclear_params", "true");
        this.getModel().setValue("origin_model", null);
        this.setControlValue("origin_field", null, null, null);
        this.setControlValue("origin_logicimport", null, null, null);
        this.setControlValue("origin_reverstorage", null, null, null);
        this.setControlValue("origin_refcondition", null, null, null);
        this.getModel().setValue("origin_refmodel", null);
        this.getModel().setValue("origin_customnumber", null);
        this.getModel().deleteEntryData("origin_rangeentity");

        // 清空来源为出处的分摊目标导入值
        clearTargetStorageEntityImportMemberValue(ShareRuleSourceEnum.ORIGIN.getCode());
        clearTargetConditionValue(true);
        clearFactorRefOriginDim();
        getPageCache().remove("isclear_params");
    }

    /**
     * 校验规则页面各字段值是否为空
     *
     * @return true-空
     */
    public boolean checkLoicPageIsEmpty() {
        // 逻辑名称
        if (StringUtils.isNotBlank((CharSequence) getModelValue("logicname"))) {
            // Returns true only when name, description, condition, models, metrics and factor are
            // all empty and import is off; beforeDoOperation then deletes without asking.
            return false;
        }
        // 逻辑描述
        if (StringUtils.isNotBlank((CharSequence) getModelValue("logicdesc"))) {
            return false;
        }
        // 执行条件
        if (StringUtils.isNotBlank((CharSequence) getModelValue("executecond"))) {
            return false;
        }
        // 出处模型
        Long originBizModelId = this.getF7ControlId("origin_model");
        if (IDUtils.isNotNull(originBizModelId)) {
            return false;
        }
        // 出处字段
        if (StringUtils.isNotBlank((CharSequence)getModelValue("origin_field"))) {
            return false;
        }
        // 目标模型
        Long targetBizModelId = this.getF7ControlId("target_model");
        if (IDUtils.isNotNull(targetBizModelId)) {
            return false;
        }
        // 目标字段
        if (StringUtils.isNotBlank((CharSequence)getModelValue("target_field"))) {
            return false;
        }
        // 分摊因子
        if (StringUtils.isNotBlank((CharSequence)getModelValue("factor_sharefactor"))) {
            return false;
        }
        // 是否引入分摊规则
        Boolean isImportRule = (Boolean) this.getModel().getValue("isimportrule");
        if (isImportRule != null && isImportRule) {
            return false;
        }
        return true;
    }

    /**
     * 获取指定业务模型领域下所有的维度id
     * @param modelId
     * @param domainId
     * @return
     */
    private Set<Long> getDomainDimensionIds(Long modelId,Long domainId) {
        // Returns the dimension ids of the given domain from the model cache.
        EmrModelCache emrModelCache= EmrModelCacheHelper.get(modelId);
        return  emrModelCache.getBizModelDomainById(domainId).getDimensions();
    }

    /**
     * 获取显示范围内字段Id
     * @param bizModelBean
     * @return
     */
    private Set<Long> getDomainFieldIds(BizModelBean bizModelBean) {
        // Multidimensional non-extended models take fields whose dimension belongs to the domain.
        // Others take business-dimension fields, plus consolidation fields in consolidation
        // domains.
        BizModelDomainBean domainBean = bizModelBean.getDomainBean();
        if (bizModelBean.isMultiAndNotExtModel()) {
            // 按领域下的维度过滤
            Set<Long> domainDimensionIds = getDomainDimensionIds(((ModelBean) bizModelBean.getModelCache().getModel()).getId(), domainBean.getId());
            return bizModelBean.getBizModelDimCollection().stream().filter((b) -> {
                return domainDimensionIds.contains(b.getDimensionId());
            }).map(IBaseBizModelDim::getId).collect(Collectors.toSet());
        } else {
            return bizModelBean.getBizModelDimCollection().stream().filter((bizModelDim) -> {
                return bizModelDim instanceof BizModelFieldBean;
            }).map((bizModelDim) -> {
                return (BizModelFieldBean) bizModelDim;
            }).filter((fieldBean) -> {
                return BizModelCreateTypeEnum.BUSINESSDIM.getValue().equals(fieldBean.getCreateType()) || domainBean.isConsolidation() && BizModelCreateTypeEnum.CONSOLIDATION.getValue().equals(fieldBean.getCreateType());
            }).map(BaseBean::getId).collect(Collectors.toSet());
        }
    }

    /**
     * 取特殊方式
     * @return 特殊方式描述
     */
    private String getSpecialMethodName() {
        // Builds the localized summary from the names of the negative and all-zero handling codes.
        ShareFactorNegativeValueHandleMethodEnum factorNegativeVal = ShareFactorNegativeValueHandleMethodEnum.getEnumByCode((String) this.getModel().getValue("factorvalnegative"));
        ShareFactorAllZeroValueHandleMethodEnum factorAllZeroVal = ShareFactorAllZeroValueHandleMethodEnum.getEnumByCode((String) this.getModel().getValue("factorvalallzero"));
        return ResManager.loadKDString("分摊因子值为负数：%1$s;分摊因子值都为0：%2$s","ShareRulePlugin_89","epm-emr-formplugin",new Object[]{factorNegativeVal.getName(),factorAllZeroVal.getName()});
    }

    /**
     * 分摊因子维度值自动引用出处,清空维度对应的出处维度值。
     */
    private void clearFactorRefOriginDim() {
        // Clears every factor row's origin link. When isclear_factor is set, the flag is consumed
        // and the whole factor is cleared.
        DynamicObjectCollection factorEntity = this.getModel().getEntryEntity("factor_dimfieldentity");
        if (CollectionUtils.isNotEmpty(factorEntity)) {
            for (int i = 0; i < factorEntity.size(); i++) {
                this.setControlValue("factor_reforigindim", null, null, i);
            }
        }

        if (Boolean.parseBoolean(getPageCache().get("isclear_factor"))) {
            getPageCache().remove("isclear_factor");
            clearFactorContent();
            showFactorCorrectContent();
        }
    }

    /**
     * 重置分摊目标组
     * @param dataModel
     */
    private void resetTargetStorageEntity(IDataModel dataModel) {
        // Rows and factor are dropped before the factor is nulled, so the factor handler finds no
        // rows and asks nothing. Clearing target_field then rebuilds the rows again.
        dataModel.deleteEntryData("target_storageentity");
        if (Boolean.parseBoolean(getPageCache().get("isclear_factor"))) {
            getPageCache().remove("isclear_factor");
            // 分摊因子维度分组
            dataModel.deleteEntryData("factor_dimfieldentity");
            dataModel.setValue("factor_sharefactor", null);
        }
        fillTargetStorageEntity();
        setControlValue("target_field", null, null, null);
        setModelField(this.getF7ControlId("target_model"), "target_field", null);
        autoRef();
    }

    /**
     * 根据对象内容，判断是否需要清空
     * @param targetConditionStr
     * @param isOrigin
     * @return
     */
    private boolean isClearTargetCondition(String targetConditionStr, boolean isOrigin) {
        // Returns true when the value is empty or unparsable, or when any condition uses origin
        // values (isOrigin) or factor values.
        if (StringUtils.isEmpty(targetConditionStr)) {
            return true;
        }
        ShareRuleTargetValueVo targetValueVo = (ShareRuleTargetValueVo) JSONUtils.parse(targetConditionStr, ShareRuleTargetValueVo.class);
        if (targetValueVo == null || CollectionUtils.isEmpty(targetValueVo.getConditionExpressVoList())) {
            return true;
        }
        List<ShareRuleTargetCondtionExpressPageVo> conditionExpressVoList = targetValueVo.getConditionExpressVoList();
        for (ShareRuleTargetCondtionExpressPageVo shareRuleTargetCondtionExpressPageVo : conditionExpressVoList) {
            if (isOrigin && CollectionUtils.isNotEmpty(shareRuleTargetCondtionExpressPageVo.getOriginConditionValue())) {
                return true;
            } else if (!isOrigin && CollectionUtils.isNotEmpty(shareRuleTargetCondtionExpressPageVo.getFactorConditionValue())) {
                return true;
            }
        }
        return false;
    }
}
