/*
 * Drives a debug screen for one allocation rule: it loads the rule's logic rows into an entry
 * grid, builds a dynamic filter panel with one member picker per dimension of the business model,
 * and opens child list forms into content areas for source, reversal, factor and result data. A
 * fetch click must first pass beforeClick, which checks that the rule is unchanged since the page
 * opened and that the required members are chosen. click then caches the button key, and
 * showEditPage passes the model, domain, rule, logic, filter members and factor JSON to the child
 * form. Child forms reply through receiveMessage, which uses the cached click key to choose which
 * count label, export button and tip to show. The page cache holds the shared state: selected row,
 * logic id, no-reversal flag, multi-entity flag, open time and export file name. Chosen members
 * are also saved per user as JSON and restored on the next open.
 */
package kd.epm.emr.formplugin.rules.edit;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.emr.business.enums.ShareRuleDebugTabEnum;
import kd.epm.emr.business.enums.ShareRuleShareTypeEnum;
import kd.epm.emr.business.model.f7.EmrMemberF7Parameter;
import kd.epm.emr.business.rules.sharerule.models.ShareRuleFactorPageVo;
import kd.epm.emr.business.rules.sharerule.models.ShareRuleOriginPageVo;
import kd.epm.emr.business.rules.sharerule.models.ShareRulePageVo;
import kd.epm.emr.business.rules.sharerule.models.ShareRuleTargetPageVo;
import kd.epm.emr.business.rules.sharerule.utils.ShareRuleHelper;
import kd.epm.emr.common.constant.EmrRuleConstant;
import kd.epm.emr.common.model.cache.EmrModelCache;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.emr.formplugin.AbstractEmrBaseListPlugin;
import kd.epm.epbs.business.member.f7.NewF7Utils;
import kd.epm.epbs.business.page.model.Area;
import kd.epm.epbs.business.page.model.BaseEditElement;
import kd.epm.epbs.business.page.model.Element;
import kd.epm.epbs.business.page.model.Page;
import kd.epm.epbs.business.page.model.TextEditElement;
import kd.epm.epbs.business.page.model.util.PageManageUtil;
import kd.epm.epbs.business.spi.IConsumerService;
import kd.epm.epbs.business.spi.IPluginProviderService;
import kd.epm.epbs.business.userSelect.UserQuerySelectHelper;
import kd.epm.epbs.common.bean.EpbsContext;
import kd.epm.epbs.common.bean.IContext;
import kd.epm.epbs.common.cache.helper.AppCacheServiceHelper;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.RangeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.member.f7.SelectedData;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.page.InteractivePageUtil;
import kd.epm.epbs.common.user.UserMemoryBean;
import kd.epm.epbs.common.user.UserMemoryProp;
import kd.epm.epbs.common.user.UserMemoryService;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.model.memberf7.bean.EpbsSelectedMember;
import kd.epm.epbs.formplugin.model.memberf7.bean.MultiF7Result;
import kd.epm.epbs.formplugin.pageinteraction.DynamicPage;

/**
 * description: 分摊规则调试页面
 **/
public class ShareRuleDebugPlugin extends AbstractEmrBaseListPlugin implements RowClickEventListener, DynamicPage,
        TabSelectListener, IConsumerService, IPluginProviderService {
    /**
     * Keys of the fields on each logic row of the entry grid. initPageData fills them from the
     * rule's logics, and entryRowClick, getBizModelId and showEditPage read them back by row
     * index.
     */
    private final static String CARD_LOGICID = "cardlogicid";
    private final static String CARD_LOGICNUMBERNAME = "cardlogicnumbername";
    private final static String CARD_LOGICNUMBER = "cardlogicnumber";
    private final static String CARD_LOGICNAME = "cardlogicname";
    private final static String CARD_ISNORESERVE = "card_isnoreserve";
    private final static String CARD_ENTRYENTITY = "entryentity";
    private final static String CARD_ORIGINBIZMODEL = "cardoriginbizmodel";
    private final static String CARD_TARGETBIZMODEL = "cardtargetbizmodel";
    private final static String CARD_FACTORBIZMODEL = "cardfactorbizmodel";
    private final static String CARD_FACTORJSON = "cardfactorjson";
    /**
     * Page-cache key for the selected logic row index, stored as a decimal string.
     * afterCreateNewData seeds it from the logicIndex parameter, afterBindData defaults it to 0,
     * and entryRowClick updates it on each row click.
     */
    private final static String PAGE_CACHEROWIDX = "pageCacheRowIdx";
    /**
     * Name of the dynamic filter area. The area is always looked up by its user-defined sign,
     * which is this value passed through getHiddenKey, giving "filtercontent_value".
     */
    private final static String FILTERCONTENT = "filtercontent";
    /**
     * Field keys on this form. MODEL, DOMAIN, RULE, BIZMODEL and FACTORJSON also name entries in
     * the parameter map that showEditPage sends to the child list form. RULEID names the custom
     * parameter that brings the rule id into this form.
     */
    public final static String MODEL = "model";
    public final static String MODELID = "modelid";
    public final static String DOMAIN = "domain";
    public final static String DOMAINID = "domainid";
    public final static String RULE = "rule";
    public final static String RULEID = "ruleid";
    public final static String BIZMODEL = "bizmodel";
    public final static String FACTORJSON = "factorjson";
    /**
     * Two alternative panels, exactly one visible at a time. showCorrectFlex shows NORESERVEFLEX
     * when the cached IS_NORESERVE flag is "true" and RESERVEFLEX otherwise.
     */
    private final static String RESERVEFLEX = "reserveflex";
    private final static String NORESERVEFLEX = "noreserveflex";
    /**
     * Page-cache flag, "true" or "false", set when the current logic has no reversal storage
     * values. It selects the nr_ panel, the nr_ content areas and the nr_ total labels.
     */
    private final static String IS_NORESERVE = "is_noreserve";
    /**
     * Page-cache id of the current logic. It is set from the first parsed logic and from each row
     * click, and showEditPage sends it to the child form as logicId.
     */
    private final static String CACHE_LOGICID = "cache_logicid";
    private final static String GUIDECONTENT = "guidecontent";
    private final static String NR_GUIDECONTENT = "nr_guidecontent";

    /**
     * Tab keys reported by tabSelected. generateFileName maps each one to the localized data-kind
     * part of the export file name. Only the reversal tab has no nr_ variant.
     */
    private final static String ORIGIN_GETDATATAB = "origin_getdatatab";
    private final static String REVER_GENDATATAB = "rever_gendatatab";
    private final static String FACTOR_CALCDATATAB = "factor_calcdatatab";
    private final static String RESULT_GENDATATAB = "result_gendatatab";
    private final static String NR_ORIGIN_GETDATATAB = "nr_origin_getdatatab";
    private final static String NR_FACTOR_CALCDATATAB = "nr_factor_calcdatatab";
    private final static String NR_RESULT_GENDATATAB = "nr_result_gendatatab";

    /**
     * For each data kind there is a fetch button, a label showing the business model name, a
     * content area the child list opens in, a row-count label and an export button. The nr_
     * constants further down name the same controls on the no-reversal panel.
     */
    private final static String ORIGIN_GETDATA = "origin_getdata";
    private final static String ORIGIN_MODELNAME = "origin_modelname";
    private final static String ORIGIN_CONTENT = "origin_content";
    private final static String ORIGIN_COUNTKEY = "origin_countkey";
    private final static String ORIGIN_EXPORTDATA = "origin_exportdata";

    private final static String REVER_GENDATA = "rever_gendata";
    private final static String REVER_MODELNAME = "rever_modelname";
    private final static String REVER_CONTENT = "rever_content";
    private final static String REVER_COUNTKEY = "rever_countkey";
    private final static String REVER_EXPORTDATA = "rever_exportdata";

    private final static String FACTOR_CALCDATA = "factor_calcdata";
    private final static String FACTOR_CONTENT = "factor_content";
    private final static String FACTOR_COUNTKEY = "factor_countkey";
    private final static String FACTOR_EXPORTDATA = "factor_exportdata";

    private final static String RESULT_GENDATA = "result_gendata";
    private final static String RESULT_MODELNAME = "result_modelname";
    private final static String RESULT_CONTENT = "result_content";
    private final static String RESULT_COUNTKEY = "result_countkey";
    private final static String RESULT_EXPORTDATA = "result_exportdata";

    private final static String NR_PREFIX = "nr_";
    private final static String NR_ORIGIN_GETDATA = "nr_origin_getdata";
    private final static String NR_FACTOR_CALCDATA = "nr_factor_calcdata";
    private final static String NR_RESULT_GENDATA = "nr_result_gendata";

    private final static String NR_ORIGIN_COUNTKEY = "nr_origin_countkey";
    private final static String NR_FACTOR_COUNTKEY = "nr_factor_countkey";
    private final static String NR_RESULT_COUNTKEY = "nr_result_countkey";

    private final static String NR_ORIGIN_EXPORTDATA = "nr_origin_exportdata";
    private final static String NR_FACTOR_EXPORTDATA = "nr_factor_exportdata";
    private final static String NR_RESULT_EXPORTDATA = "nr_result_exportdata";

    /**
     * Tip labels, hidden at start. receiveMessage shows one only after a result or reversal fetch
     * whose reply sets IS_CONTAINDYN to "true".
     */
    private final static String RESULT_TIPS = "result_tips";
    private final static String REVER_RESULT_TIPS = "rever_result_tips";

    private final static String NR_RESULT_TIPS = "nr_result_tips";

    /**
     * Page-cache key for the time the page was created, in milliseconds, as a string.
     * checkRuleIsModiFy compares it with the rule's last change time.
     */
    private final static String PAGE_CACHEOPENTIME = "page_cacheopentime";

    // 清单视图传递的上下文信息
    public final static String ENTITY_CONTEXT = "entity_context";
    /**
     * ENTITY_COUNT and IS_CONTAINDYN are keys in the data map of an ENTITY_CONTEXT reply: the
     * count must be an Integer, and the flag is read as the string "true" or "false".
     * EXPORT_CONTEXT is the op key of the message this form sends to a child form to start an
     * export.
     */
    public final static String ENTITY_COUNT = "entity_count";
    public final static String IS_CONTAINDYN = "is_containdyn";
    public final static String EXPORT_CONTEXT = "export_context";

    // 缓存当前点击的控件标识
    private final static String CLICK_KEY = "click_key";
    /**
     * Upper bound on the serialized remembered-member JSON. An update that would reach 2000
     * characters or more is not saved, so the stored memory keeps its previous content.
     */
    private final static int MAX_LENGTH = 2000;
    /**
     * Page-cache flag set by initFilterContent. It is "true" when the business model has more than
     * one entity dimension, which makes every entity picker optional on its own.
     */
    private final static String CACHE_ISMULTIENTITY = "cache_ismultientity";
    /**
     * Page-cache key for the export file name of the tab in view. tabSelected rebuilds it, and
     * click sends it as fileName with each export request.
     */
    private final static String CACHE_CURRENTTABNAME = "cache_currenttabname";
    public final static String CACHE_TARGET_SUMROW = "cache_target_sumrow";

    // 分摊前目标值标签与值
    public final static String SUMBEFORESHARE = "sumbeforeshare";
    /**
     * Labels for the totals before and after allocation. receiveMessage fills either the nr_ pair
     * or the plain pair, depending on IS_NORESERVE.
     */
    public final static String NR_SUMBEFORESHARE = "nr_sumbeforeshare";
    public final static String SUMAFTERSHARE = "sumaftershare";
    public final static String NR_SUMAFTERSHARE = "nr_sumaftershare";
    /**
     * ORIGIN_BIZMODEL names the source-model parameter for the child form. DISPLAY_LABEL is the op
     * key of a totals reply. SUMROW is read from the parent view's page cache, not this form's
     * cache.
     */
    public final static String ORIGIN_BIZMODEL = "origin_bizmodel";
    public final static String DISPLAY_LABEL = "display_label";
    public final static String SUMROW = "sumRow";

    @Override
    public UserMemoryBean initUserMemoryBean() {
        // The memory is stored under this form's key and the application's number, with a single
        // tree entry named RULE; that entry holds the remembered picker members.
        UserMemoryProp userMemoryProp = new UserMemoryProp("emr_rule_debug", AppTypeEnum.EMR.getAppNum(),
                new UserMemoryProp.Tree(RULE, RULE));
        UserMemoryBean userMemoryBean = new UserMemoryBean(userMemoryProp);
        // query fills the bean for the given rule id and returns false when nothing is stored; in
        // that case the bean's model id is set to the rule id. The RULEID custom parameter must
        // hold a Long or null for the cast to work.
        if (!UserMemoryService.create().query(userMemoryBean, Collections.singleton(getFormCustomParam(RULEID)))) {
            userMemoryBean.setModelId((Long) getFormCustomParam(RULEID));
        }
        return userMemoryBean;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Order matters here. buildBasitData creates the page and the filter area that
        // addDimToPanel looks up, and initPageData sets the model and domain fields that
        // getDimensionList reads. Both must therefore run before initFilterContent.
        Long ruleId = (Long) getFormCustomParam(RULEID);
        // 构造页面基础数据
        buildBasitData();
        // 加载规则逻辑分录数据
        if (IDUtils.isNotNull(ruleId)) {
            initPageData(ruleId);
        }
        initFilterContent();
        // Copies the id of each base-data field into its paired id field. getF7ControlId returns 0
        // for an empty field, so when no rule was loaded all six fields end up as 0.
        getModel().setValue(MODEL, LongUtil.toLong(getF7ControlId(MODEL)));
        getModel().setValue(MODELID, LongUtil.toLong(getF7ControlId(MODEL)));
        getModel().setValue(DOMAIN, LongUtil.toLong(getF7ControlId(DOMAIN)));
        getModel().setValue(DOMAINID, LongUtil.toLong(getF7ControlId(DOMAIN)));
        getModel().setValue(RULE, LongUtil.toLong(getF7ControlId(RULE)));
        getModel().setValue(RULEID, LongUtil.toLong(getF7ControlId(RULE)));

        // 设置上次过滤条件参数
        UserMemoryBean userMemoryBean = getUserMemoryBean();
        // Restores the remembered members. The remembered JSON maps a picker sign to a member id;
        // for example, a dimension numbered "Entity" uses the sign "f7entity".
        JSONObject dimvalues = null;
        if (userMemoryBean != null) {
            dimvalues = userMemoryBean.getSrcJson(RULE);
        }
        if (dimvalues != null) {
            long modelId = getModelId();
            Page page = getPage(this.getView());
            // Only text elements with a dimension number are pickers. The locked model, domain and
            // rule fields are base-data elements, so the class check skips them.
            Area area = PageManageUtil.findAreaByUserDefindSign(page, getHiddenKey(FILTERCONTENT));
            List<Element> elementListList = area.getElementListList();
            for (Element element : elementListList) {
                if (element != null && TextEditElement.class.isAssignableFrom(element.getClass())) {
                    String number = ((TextEditElement) element).getNumber();
                    if (StringUtils.isNotEmpty(number)) {
                        // 维度值
                        String sign = buildF7Sign(number);
                        //维度值id
                        Long memId = dimvalues.getLong(sign);
                        // Ids that are null, zero or negative are skipped, and so are ids no
                        // longer found in the dimension's member cache. The picker then stays
                        // empty.
                        if (memId != null && memId > 0L) {
                            EpbsMemberCache epbsMemberCache = EpbsMemberCacheHelper.get(modelId, number);
                            MemberBean member = epbsMemberCache.getMember(memId);
                            if (member != null) {
                                // The visible field gets the member name, and its hidden "_value"
                                // twin gets the id as a string. getFilterMap and showMembersF7
                                // later read the id from the twin.
                                setValue(sign, member.getName());
                                setValue(getHiddenKey(sign), memId + "");
                            }
                        }
                    }
                }
            }
        }

        // 初始化页面状态
        getView().setVisible(false, new String[]{ORIGIN_COUNTKEY, REVER_COUNTKEY, FACTOR_COUNTKEY, RESULT_COUNTKEY,
                NR_ORIGIN_COUNTKEY, NR_FACTOR_COUNTKEY, NR_RESULT_COUNTKEY});
        getView().setVisible(false, new String[]{ORIGIN_EXPORTDATA, REVER_EXPORTDATA, FACTOR_EXPORTDATA,
                RESULT_EXPORTDATA, NR_ORIGIN_EXPORTDATA, NR_FACTOR_EXPORTDATA, NR_RESULT_EXPORTDATA});
        getView().setVisible(false, new String[]{RESULT_TIPS, NR_RESULT_TIPS, REVER_RESULT_TIPS});
        getView().setVisible(false, new String[]{SUMBEFORESHARE, NR_SUMBEFORESHARE, SUMAFTERSHARE, NR_SUMAFTERSHARE});
        // Relies on IS_NORESERVE, which initPageData has just set from the first parsed logic.
        showCorrectFlex();
        // 保存页面打开时候的时间戳
        getPageCache().put(PAGE_CACHEOPENTIME, System.currentTimeMillis() + "");

        // 缓存默认页签对应的导出文件名
        boolean isNoRever = Boolean.parseBoolean(getPageCache().get(IS_NORESERVE));
        getPageCache().put(CACHE_CURRENTTABNAME,
                generateFileName(isNoRever ? NR_ORIGIN_GETDATATAB : ORIGIN_GETDATATAB));
        // The logicIndex parameter must be a String or null for the cast to work. afterBindData
        // treats a missing value as row 0.
        getPageCache().put(PAGE_CACHEROWIDX, (String) getFormCustomParam("logicIndex"));
    }

    @Override
    public void initialize() {
        super.initialize();
        if (getPage(this.getView()) != null) {
            getPage(this.getView()).bindCtrlMapping(this.getView());
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = getView().getControl(CARD_ENTRYENTITY);
        entryGrid.addRowClickListener(this);
        Tab tab1 = (Tab) getControl(GUIDECONTENT);
        tab1.addTabSelectListener(this);
        Tab tab2 = (Tab) getControl(NR_GUIDECONTENT);
        tab2.addTabSelectListener(this);
        addClickListeners(
                new String[]{ORIGIN_GETDATA, NR_ORIGIN_GETDATA, REVER_GENDATA, FACTOR_CALCDATA, NR_FACTOR_CALCDATA,
                        RESULT_GENDATA, NR_RESULT_GENDATA});
        addClickListeners(new String[]{ORIGIN_EXPORTDATA, NR_ORIGIN_EXPORTDATA, REVER_EXPORTDATA, FACTOR_EXPORTDATA,
                NR_FACTOR_EXPORTDATA, RESULT_EXPORTDATA, NR_RESULT_EXPORTDATA});
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        if (getPage(this.getView()) != null) {
            Element c = getPage(this.getView()).findElementBySign(e.getKey());
            if (c != null && TextEditElement.class.isAssignableFrom(c.getClass())) {

                TextEdit edit = new TextEdit();
                edit.setKey(e.getKey());
                edit.setModel(getModel());
                edit.setView(getView());
                edit.addClickListener(this);
                e.setControl(edit);
            } else if (c != null) {
                e.setControl(c.getControl(getView()));
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        if (getPage(this.getView()) != null && changeSet.length > 0) {
            String oldValue = (String) changeSet[0].getOldValue();
            String newValue = (String) changeSet[0].getNewValue();
            if (StringUtils.isNotEmpty(oldValue) && StringUtils.isEmpty(newValue)) {
                Element c = getPage(this.getView()).findElementBySign(key);
                if (c != null && TextEditElement.class.isAssignableFrom(c.getClass())) {
                    TextEditElement textEditElement = (TextEditElement) c;
                    // Hidden twins are built with an empty entity in addDimToPanel, so clearing a
                    // twin below does not trigger this branch again.
                    if (StringUtils.isNotEmpty(textEditElement.getEntity())) {
                        // 将值置为空
                        setValue(getHiddenKey(key), null);
                        // 更新用户记忆付值
                        UserMemoryBean userMemoryBean = getUserMemoryBean();
                        if (userMemoryBean != null && userMemoryBean.getSrcJson(RULE) != null) {
                            JSONObject res = userMemoryBean.getSrcJson(RULE);
                            res.remove(key);
                            // Saves only while the JSON stays under MAX_LENGTH; above that, the
                            // removal is not stored.
                            if (res.toString().length() < MAX_LENGTH) {
                                userMemoryBean.replaceJson(RULE, res);
                                UserQuerySelectHelper.saveAndCache(userMemoryBean, getPageCache());
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        //规则是否发生了修改
        if (checkRuleIsModiFy()) {
            getView().showTipNotification(ResManager
                    .loadKDString("当前规则已发生修改，请重新加载调试页面。", "ShareRuleDebugPlugin_1", "epm-emr-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }
        Control eventSource = (Control) evt.getSource();
        String key = eventSource.getKey();

        EmrModelCache emrModelCache = EmrModelCacheHelper.get(getModelId());
        switch (key) {
            case ORIGIN_GETDATA:
            case NR_ORIGIN_GETDATA:
            case REVER_GENDATA:
            case FACTOR_CALCDATA:
            case NR_FACTOR_CALCDATA:
            case RESULT_GENDATA:
            case NR_RESULT_GENDATA:
                Page page = getPage(this.getView());
                Area area = PageManageUtil.findAreaByUserDefindSign(page, getHiddenKey(FILTERCONTENT));
                List<Element> elementListList = area.getElementListList();
                // isEntityFill turns true if any entity dimension has a member. With one entity
                // dimension, the loop already requires it. With several, each entity picker may be
                // empty, but the check after the loop still needs at least one filled. Example:
                // entities A and B with only B chosen passes, while neither chosen fails.
                boolean isEntityFill = false;
                boolean isMultiEntity = Boolean.parseBoolean(getPageCache().get(CACHE_ISMULTIENTITY));
                for (Element element : elementListList) {
                    if (element != null && TextEditElement.class.isAssignableFrom(element.getClass())) {
                        String number = ((TextEditElement) element).getNumber();
                        if (StringUtils.isNotEmpty(number)) {
                            String sign = buildF7Sign(number);
                            DimensionBean dimension = emrModelCache.getDimension(number);
                            // Reads the visible name field. Both it and the hidden id are set
                            // together in closedCallBack and in the restore step of
                            // afterCreateNewData.
                            boolean isMemberEmpty = StringUtils.isEmpty((String) getModel().getValue(sign));
                            boolean isEntityDim =
                                    dimension.getDimType().getDimTypeEnum() == DimTypeEnum.Entity;
                            if (isEntityDim && !isMemberEmpty) {
                                isEntityFill = true;
                            }
                            if (isMultiEntity && isEntityDim) {
                                // 运营实体有多个，运营实体维度可以为空
                                continue;
                            }
                            // The first non-entity dimension with no member stops the check. Its
                            // name goes into the tip, and the click is cancelled.
                            if (!isMemberEmpty) {
                                continue;
                            }
                            getView().showTipNotification(ResManager
                                    .loadKDString("%s不能为空。", "ShareRuleDebugPlugin_2", "epm-emr-formplugin",
                                            new Object[]{element.getName()}));
                            evt.setCancel(true);
                            return;
                        }
                    }
                }
                // 主体维度不能全部为空
                if (!isEntityFill) {
                    getView().showTipNotification(ResManager
                            .loadKDString("主体维度不能全都为空。", "ShareRuleDebugPlugin_9", "epm-emr-formplugin",
                                    new Object[0]));
                    evt.setCancel(true);
                    return;
                }
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();

        getView().getPageCache().put(CLICK_KEY, key);
        ShareRuleDebugTabEnum shareRuleDebugTabEnum = getShareRuleDebugTabEnum(key);
        switch (key) {
            case ORIGIN_GETDATA:
            case REVER_GENDATA:
            case FACTOR_CALCDATA:
            case RESULT_GENDATA:
            case NR_ORIGIN_GETDATA:
            case NR_FACTOR_CALCDATA:
            case NR_RESULT_GENDATA:
                // Opens the child list for the data kind. It passes the business model of the
                // selected row and the content area of whichever panel, reversal or no-reversal,
                // is active.
                if (shareRuleDebugTabEnum != null) {
                    showEditPage(shareRuleDebugTabEnum, getBizModelId(shareRuleDebugTabEnum),
                            getContenKey(shareRuleDebugTabEnum), shareRuleDebugTabEnum.getEditFormId());
                }
                break;
            case ORIGIN_EXPORTDATA:
            case REVER_EXPORTDATA:
            case FACTOR_EXPORTDATA:
            case RESULT_EXPORTDATA:
            case NR_ORIGIN_EXPORTDATA:
            case NR_FACTOR_EXPORTDATA:
            case NR_RESULT_EXPORTDATA:
                if (shareRuleDebugTabEnum != null) {
                    // 通知页面进行导出操作。需要导出的表单，此时根据标签页签的Key进行组装
                    Map<String, Object> contextData = new HashMap<>(1);
                    contextData.put("fileName", getPageCache().get(CACHE_CURRENTTABNAME));
                    contextData.put("sumRow",
                            getView().getParentView().getPageCache().get(ShareRuleDebugPlugin.SUMROW));
                    sendMessage(shareRuleDebugTabEnum.getEditFormId(),
                            new EpbsContext(ShareRuleDebugPlugin.EXPORT_CONTEXT, contextData));
                }
                break;
            // Any other key is a picker sign; its dimension number comes from the page element,
            // and a click on it opens the member F7.
            default:
                if (getPage(this.getView()) != null) {
                    Element c = getPage(this.getView()).findElementBySign(key);
                    if (c != null && TextEditElement.class.isAssignableFrom(c.getClass())) {
                        String number = ((TextEditElement) c).getNumber();

                        String sign = buildF7Sign(number);
                        showMembersF7(sign, number);
                    }
                }
                break;

        }
    }

    /**
     * 获取分摊调试页签枚举值
     */
    private ShareRuleDebugTabEnum getShareRuleDebugTabEnum(String key) {
        ShareRuleDebugTabEnum shareRuleDebugTabEnum = null;
        switch (key) {
            case ORIGIN_GETDATA:
            case ORIGIN_EXPORTDATA:
            case NR_ORIGIN_GETDATA:
            case NR_ORIGIN_EXPORTDATA:
                shareRuleDebugTabEnum = ShareRuleDebugTabEnum.ORIGIN;
                break;
            case REVER_GENDATA:
            case REVER_EXPORTDATA:
                shareRuleDebugTabEnum = ShareRuleDebugTabEnum.REVER;
                break;
            case FACTOR_CALCDATA:
            case FACTOR_EXPORTDATA:
            case NR_FACTOR_CALCDATA:
            case NR_FACTOR_EXPORTDATA:
                shareRuleDebugTabEnum = ShareRuleDebugTabEnum.FACTOR;
                break;
            case RESULT_GENDATA:
            case RESULT_EXPORTDATA:
            case NR_RESULT_GENDATA:
            case NR_RESULT_EXPORTDATA:
                shareRuleDebugTabEnum = ShareRuleDebugTabEnum.RESULT;
                break;
        }
        return shareRuleDebugTabEnum;
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String oldIdxStr = (String) getPageCache().get(PAGE_CACHEROWIDX);
        int oldRowIndex = oldIdxStr == null ? 0 : Integer.parseInt(oldIdxStr);
        getPageCache().put(PAGE_CACHEROWIDX, String.valueOf(oldRowIndex));
        EntryGrid entryGrid = getControl(CARD_ENTRYENTITY);
        entryGrid.selectRows(oldRowIndex);
    }

    /**
     * description:F7控件选择
     **/
    private void showMembersF7(String sign, String dimNumber) {
        // Opens a single-select member picker for one dimension. The current hidden id, if any, is
        // passed as the preselected member with range ONLY, and the business model's views for
        // this dimension are applied as a filter.
        EmrModelCache emrModelCache = EmrModelCacheHelper.get(getModelId());
        DimensionBean dimension = emrModelCache.getDimension(dimNumber);
        String memberId = (String) getModel().getValue(getHiddenKey(sign));
        List<SelectedData> selectedDataList = new ArrayList<>(16);
        Long dimId = dimension.getId();
        if (StringUtils.isNotBlank(memberId)) {
            selectedDataList.add(new SelectedData(dimId, LongUtil.toLong(memberId), RangeEnum.ONLY.getIndex()));
        }
        // 做一个视图过滤
        Long businessModelId = getF7ControlId(DOMAIN);
        EmrMemberF7Parameter f7params = new EmrMemberF7Parameter(getModelId(), dimNumber);
        f7params.setViewFilterList(
                EmrModelCacheHelper.get(getModelId()).getBizModelDomainById(businessModelId).getDimViewMap()
                        .get(dimId));
        if (CollectionUtils.isNotEmpty(selectedDataList)) {
            f7params.setSelectedMembers(selectedDataList);
        }
        // Views are enabled, and switching view clears the selection. Permissions are checked, and
        // the range choice is locked.
        f7params.setEnableView(true);
        // 视图变更后清除成员
        f7params.setClearSelectWhenChangeView(true);
        f7params.setReturnAllData(true);
        f7params.setVerifyPermission(true);
        f7params.setMultiSelect(false);
        f7params.setShowCustomProperty(false);
        f7params.setShowTextAndTimeProp(false);
        f7params.setLockRangeSelect(true);
        // The callback's action id is the picker sign; closedCallBack uses it to find the field to
        // fill.
        CloseCallBack closeCallBack = new CloseCallBack(this, sign);
        NewF7Utils.openF7(getView(), f7params, closeCallBack);
    }

    /**
     * 初始化维度信息
     */
    private void initFilterContent() {
        List<DimensionBean> dimensionList = getDimensionList();
        if (CollectionUtils.isNotEmpty(dimensionList)) {
            long entityDimensionsSize = dimensionList.stream()
                    .filter(d -> d.getDimType().getDimTypeEnum() == DimTypeEnum.Entity)
                    .count();
            // 是否多实体运营模型
            boolean isMultiEntity = entityDimensionsSize > 1;
            getPageCache().put(CACHE_ISMULTIENTITY, String.valueOf(isMultiEntity));
            for (DimensionBean dimensionBean : dimensionList) {
                addDimToPanel(dimensionBean.getNameString(), dimensionBean.getNumber(),
                        isMultiEntity && dimensionBean.getDimType().getDimTypeEnum() == DimTypeEnum.Entity);
            }
        }
    }

    /**
     * description: 添加维度控件
     **/
    private void addDimToPanel(String name, String number, boolean notMustInput) {
        Page page = getPage(this.getView());
        Area area = PageManageUtil.findAreaByUserDefindSign(page, getHiddenKey(FILTERCONTENT));
        String entityNumber =
                EpbsModelCacheHelper.get(LongUtil.toLong(getF7ControlId(MODEL))).getDimension(number).getDimType()
                        .getMemberTreeFrom();
        TextEditElement map_dim = new TextEditElement(name, buildF7Sign(number), entityNumber);
        map_dim.setNumber(number);
        // 多实体时实体维度不必录入
        map_dim.setMustInput(!notMustInput);
        setStyle(map_dim);
        TextEditElement hiddenMapDim = new TextEditElement(name, buildF7Sign(getHiddenKey(number)), "");
        hiddenMapDim.setVisible("audit");
        area.addElement(map_dim);
        area.addElement(hiddenMapDim);
        // 重新刷新
        page.getAreaList().remove(area);
        page.addArea(area);
        setPage(this.getView(), page);
        page.updatePage(this.getView());
    }

    /**
     * description:  构造f7控件
     **/
    private String buildF7Sign(String number) {
        return "f7" + number.toLowerCase(Locale.ENGLISH);
    }

    /**
     * 描述: 构造隐藏key
     **/
    private String getHiddenKey(String key) {
        return key + "_value";
    }

    /**
     * Loads the rule record and refills the logic grid from each logic's segment expression.
     * logicListIndex advances only for logics with a non-blank expression that parses, so filled
     * rows are packed from row 0.
     */
    private void initPageData(Long ruleId) {
        getModel().beginInit();
        DynamicObject ruleDyn = BusinessDataServiceHelper
                .loadSingle(ruleId, "emr_rule_entity");
        getModel().setValue(MODEL, ruleDyn.getLong("model_id"));
        getModel().setValue(DOMAIN, ruleDyn.getLong("domain_id"));
        getModel().setValue(RULE, ruleId);
        // 删除分录
        getModel().deleteEntryData(CARD_ENTRYENTITY);
        DynamicObjectCollection logics = ruleDyn
                .getDynamicObjectCollection(CARD_ENTRYENTITY);
        if (CollectionUtils.isNotEmpty(logics)) {
            int logicListIndex = 0;
            getModel().batchCreateNewEntryRow(CARD_ENTRYENTITY, logics.size());
            for (DynamicObject logic : logics) {
                String segmentExpression = logic.getString("segment_expression");
                if (StringUtils.isNotBlank(segmentExpression)) {
                    long logicId = logic.getLong("id");
                    ShareRulePageVo pageVo = ShareRuleHelper.parseShareRulePageVo(segmentExpression);
                    if (pageVo != null) {
                        ShareRuleOriginPageVo shareRuleOriginPageVo = pageVo.getShareRuleOriginPageVo();
                        ShareRuleTargetPageVo shareRuleTargetPageVo = pageVo.getShareRuleTargetPageVo();
                        ShareRuleFactorPageVo shareRuleFactorPageVo = pageVo.getShareRuleFactorPageVO();
                        // 默认选中第一个分录
                        if (logicListIndex == 0) {
                            getPageCache().put(CACHE_LOGICID, logicId + "");
                        }
                        if (logicListIndex == 0
                                && CollectionUtils.isEmpty(shareRuleOriginPageVo.getReverStorageValue())) {
                            getPageCache().put(IS_NORESERVE, "true");
                        }
                        getModel().setValue(CARD_LOGICID, logicId, logicListIndex);
                        getModel()
                                .setValue(CARD_LOGICNUMBERNAME, pageVo.getLogicNumber() + "-" + pageVo.getLogicName(),
                                        logicListIndex);
                        getModel().setValue(CARD_LOGICNUMBER, pageVo.getLogicNumber(), logicListIndex);
                        getModel().setValue(CARD_LOGICNAME, pageVo.getLogicName(), logicListIndex);
                        // True when the source settings hold no reversal storage values.
                        // entryRowClick copies this into IS_NORESERVE when the row is chosen.
                        getModel().setValue(CARD_ISNORESERVE,
                                CollectionUtils.isEmpty(shareRuleOriginPageVo.getReverStorageValue()), logicListIndex);
                        getModel().setValue(CARD_ORIGINBIZMODEL, shareRuleOriginPageVo.getBizModelId(), logicListIndex);
                        getModel().setValue(CARD_TARGETBIZMODEL, shareRuleTargetPageVo.getBizModelId(), logicListIndex);
                        // Stores the business model the factor data comes from. For the
                        // SHARE_FACTOR type this is the factor's own model, otherwise it is the
                        // target model.
                        getModel().setValue(CARD_FACTORBIZMODEL,
                                getFactorScopeBizModelId(shareRuleFactorPageVo.getShareFactorId(),
                                        shareRuleTargetPageVo.getBizModelId(),
                                        shareRuleFactorPageVo.getFactorShareType()), logicListIndex);
                        // The factor settings are kept as JSON on the row, and showEditPage passes
                        // them to the child form as factorjson.
                        getModel().setValue(CARD_FACTORJSON, JSONUtils.toString(shareRuleFactorPageVo), logicListIndex);
                        ++logicListIndex;
                    }
                }
            }
        }
    }

    /**
     * 分录点击
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        int curIdx = evt.getRow();
        String oldIdxStr = (String) getPageCache().get(PAGE_CACHEROWIDX);
        getPageCache().put(PAGE_CACHEROWIDX, String.valueOf(curIdx));
        // 记录选择的逻辑信息
        Object isNoReserve = getModel().getValue(CARD_ISNORESERVE, curIdx);
        getPageCache().put(IS_NORESERVE, isNoReserve == null ? "false" : isNoReserve.toString());
        getPageCache().put(CACHE_LOGICID, LongUtil.toLong(getModel().getValue(CARD_LOGICID, curIdx)) + "");
        // 更新业务模型名称
        DynamicObject originBizModel = (DynamicObject) getModel().getValue(CARD_ORIGINBIZMODEL, curIdx);
        if(originBizModel != null){
            Label originModelNameLabel = getControl(ORIGIN_MODELNAME);
            originModelNameLabel.setText(originBizModel.getString("name"));
            // 设置冲销页签也一样
            Label targetModelNameLabel = getControl(REVER_MODELNAME);
            targetModelNameLabel.setText(originBizModel.getString("name"));
            // 设置无冲销页签也一样
            Label nrOriginModelNameLabel = getControl("nr_origin_modelname");
            nrOriginModelNameLabel.setText(originBizModel.getString("name"));
        }
        // 结果模型
        DynamicObject targetBizModel = (DynamicObject) getModel().getValue(CARD_TARGETBIZMODEL, curIdx);
        if(targetBizModel != null){
            Label resultModelNameLabel = getControl(RESULT_MODELNAME);
            resultModelNameLabel.setText(targetBizModel.getString("name"));
            Label nrResultModelNameLabel = getControl("nr_result_modelname");
            nrResultModelNameLabel.setText(targetBizModel.getString("name"));
        }
        // 切换分录时清除页面数据
        if (StringUtils.isNotEmpty(oldIdxStr)) {
            int oldIdx = Integer.parseInt(oldIdxStr);
            if (curIdx != oldIdx) {
                clearPageData();
            }
        }
        showCorrectFlex();
    }

    /**
     * Returns the id of a base-data field's record, or 0 when the field is empty. Callers treat 0
     * as no selection.
     */
    private Long getF7ControlId(String controlKey) {
        DynamicObject dynamicObject = (DynamicObject) getModel().getValue(controlKey);
        return dynamicObject == null ? 0L : dynamicObject.getLong("id");
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent cb) {
        super.closedCallBack(cb);

        String key = cb.getActionId();
        Element c = getPage(this.getView()).findElementBySign(key);
        Object returnData = cb.getReturnData();
        if (c != null && TextEditElement.class.isAssignableFrom(c.getClass())
                && returnData instanceof MultiF7Result) {
            MultiF7Result result = (MultiF7Result) returnData;
            List<EpbsSelectedMember> selectedMemberList = result.getSelectedMemberList();
            if (CollectionUtils.isNotEmpty(selectedMemberList)) {
                EpbsSelectedMember epbsSelectedMember = selectedMemberList.get(0);
                String memberStr = epbsSelectedMember.getName();
                String memberHiddenValue = epbsSelectedMember.getId() + "";
                setValue(key, memberStr);
                setValue(getHiddenKey(key), memberHiddenValue);
                // 更新缓存值
                UserMemoryBean userMemoryBean = getUserMemoryBean();
                // The remembered JSON is updated only when a RULE entry already exists. With none,
                // the choice is shown but not remembered, and it is never saved once it would
                // reach MAX_LENGTH.
                if (userMemoryBean != null && userMemoryBean.getSrcJson(RULE) != null) {
                    JSONObject res = userMemoryBean.getSrcJson(RULE);
                    res.put(key, memberHiddenValue);
                    if (res.toString().length() < MAX_LENGTH) {
                        userMemoryBean.replaceJson(RULE, res);
                        UserQuerySelectHelper.saveAndCache(userMemoryBean, getPageCache());
                    }
                }
            }
        }
    }

    /**
     * A missing flag parses as false, so the reversal panel is shown.
     */
    private void showCorrectFlex() {
        boolean isNoRever = Boolean.parseBoolean(getPageCache().get(IS_NORESERVE));
        getView().setVisible(isNoRever, new String[]{NORESERVEFLEX});
        getView().setVisible(!isNoRever, new String[]{RESERVEFLEX});
    }

    /**
     * description:构造基础数据
     **/
    private void buildBasitData() {
        Area area = new Area(FILTERCONTENT);
        area.setUserDefindSign(getHiddenKey(FILTERCONTENT));
        BaseEditElement model = new BaseEditElement(
                ResManager.loadKDString("体系", "ShareRuleDebugPlugin_3", "epm-emr-formplugin", new Object[0]),
                MODELID, "epbs_model");
        BaseEditElement domain = new BaseEditElement(
                ResManager.loadKDString("业务模型", "ShareRuleDebugPlugin_4", "epm-emr-formplugin", new Object[0]),
                DOMAINID, "emr_businessdomain");
        BaseEditElement rule = new BaseEditElement(
                ResManager.loadKDString("业务规则", "ShareRuleDebugPlugin_5", "epm-emr-formplugin", new Object[0]),
                RULEID, "emr_rule_entity");
        setStyle(model);
        setStyle(domain);
        setStyle(rule);
        model.setLock("new,edit,view");
        domain.setLock("new,edit,view");
        rule.setLock("new,edit,view");
        area.addElement(model);
        area.addElement(domain);
        area.addElement(rule);
        Page page = new Page();
        page.addArea(area);
        setPage(this.getView(), page);
        page.updatePage(this.getView());
    }

    /**
     * Applies the shared layout. The style callback sets a 70px label, a 150px left-aligned field,
     * font size 12, no quick add and update events on. The element gets 20px left and 10px top and
     * bottom margins, 11% width and a vertical label.
     */
    private void setStyle(Element element) {
        Style style = element.getStyle();
        element.setCustomStyle(f -> {
            FieldAp newfilap = (FieldAp) f;
            newfilap.setLabelWidth(new LocaleString("70px"));
            newfilap.setQuickAddNew(false);
            newfilap.setFireUpdEvt(true);
            newfilap.setFieldTextAlign("left");
            newfilap.setTextAlign("left");
            newfilap.setAlignSelf("left");
            newfilap.setWidth(new LocaleString("150px"));
            newfilap.setFieldFontSize(12);
            newfilap.setFontSize(12);
            newfilap.setLabelDirection("");
        });
        Margin margin = new Margin();
        margin.setLeft("20px");
        margin.setTop("10px");
        margin.setBottom("10px");
        style.setMargin(margin);
        element.setFontSize(12);
        element.setWidth(new LocaleString("11%"));
        element.setTextAlign("left");
        element.setLabelDirection("v");
    }

    /**
     * Returns the business model's dimensions except the types in
     * EmrRuleConstant.DIM_TYPE_IGNORES, in the iteration order of the domain's dimension id set.
     * The result is empty when no domain is selected.
     */
    private List<DimensionBean> getDimensionList() {
        List<DimensionBean> dimensionBeanList = new ArrayList<>(16);
        Long businessModelId = LongUtil.toLong(getF7ControlId(DOMAIN));
        if (IDUtils.isNotNull(businessModelId)) {

            EmrModelCache emrModelCache = EmrModelCacheHelper.get(LongUtil.toLong(getF7ControlId(MODEL)));
            Set<Long> dimensions = emrModelCache.getBizModelDomainById(businessModelId).getDimensions();
            if (CollectionUtils.isNotEmpty(dimensions)) {
                for (Long dimensionId : dimensions) {
                    DimensionBean dimension = emrModelCache.getDimensionById(dimensionId);
                    if (!EmrRuleConstant.DIM_TYPE_IGNORES.contains(dimension.getDimType().getDimTypeEnum())) {
                        dimensionBeanList.add(dimension);
                    }
                }
            }
        }
        return dimensionBeanList;
    }

    /**
     * Closes any open instance of the child form, then opens it again in the given content area
     * with a fresh parameter map. bizmodel is the model for the requested kind, and
     * origin_bizmodel is always the source model. Ids are sent as strings, with 0 for an empty
     * field.
     */
    private void showEditPage(ShareRuleDebugTabEnum shareRuleDebugTabEnum, Long bizModelId, String contentKey,
                              String formId) {
        InteractivePageUtil.closePage(getView(), formId);
        // 获取维度信息
        List<Map<String, String>> filterMap = getFilterMap();
        Map<String, Object> paramValues = new HashMap<>(16);
        paramValues.put(MODEL, getModelId() + "");
        paramValues.put(DOMAIN, getF7ControlId(DOMAIN) + "");
        paramValues.put(RULE, getF7ControlId(RULE) + "");
        paramValues.put(BIZMODEL, bizModelId + "");
        paramValues.put(ORIGIN_BIZMODEL, getBizModelId(ShareRuleDebugTabEnum.ORIGIN) + "");
        paramValues.put("logicId", LongUtil.toLong(getPageCache().get(CACHE_LOGICID)) + "");
        paramValues.put("filterParams", JSONUtils.toString(filterMap));
        paramValues.put("debugEnumValue", shareRuleDebugTabEnum.getValue());
        // factorjson comes from the cached selected row, or from row 0 when no index is cached.
        String rowIdx = (String) getPageCache().get(PAGE_CACHEROWIDX);
        paramValues.put(FACTORJSON,
                getModel().getValue(CARD_FACTORJSON, StringUtils.isEmpty(rowIdx) ? 0 : Integer.parseInt(rowIdx)));
        showTabView(getView(), getTabPageId(formId), contentKey,
                ResManager.loadKDString("动态列表", "ShareRuleDebugPlugin_6", "epm-emr-formplugin", new Object[0]), formId,
                paramValues);
    }

    /**
     * Opens formId as a new tab page inside the control named by targetKey. The given page id lets
     * closePage find the page again, and this view's page id is set as the parent.
     */
    public void showTabView(IFormView iFormView, String pageId, String targetKey, String tabName, String formId,
                            Map<String, Object> paramValues) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId(formId);
        fsp.setCustomParams(paramValues);
        fsp.getOpenStyle().setTargetKey(targetKey);
        fsp.getOpenStyle().setShowType(ShowType.NewTabPage);
        fsp.setCaption(tabName);
        fsp.setPageId(pageId);
        fsp.setParentFormId(iFormView.getFormShowParameter().getPageId());
        iFormView.showForm(fsp);
    }

    /**
     * Obtains the child page id for formId through InteractivePageUtil using this page cache. It
     * also records the latest id under "tab_paege_id" in both the page cache and the thread cache.
     */
    private String getTabPageId(String formId) {
        String tabPaegeId = InteractivePageUtil.getPageIdAndCache(getPageCache(), formId);
        getPageCache().put("tab_paege_id", tabPaegeId);
        ThreadCache.put("tab_paege_id", tabPaegeId);
        return tabPaegeId;
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        // 缓存切换后的页签，用于后续的导出操作
        String currentTab = tabSelectEvent.getTabKey();
        String fileName = generateFileName(currentTab);
        getPageCache().put(CACHE_CURRENTTABNAME, fileName);
    }

    /**
     * 描述: 专用于生产文件名称的方法。三个部分组成：第一部分是业务规则名称，第二部分是分录上逻辑的名称，第三部分是当前标签页用于区别单据的名称
     */
    private String generateFileName(String currentTab) {
        StringJoiner stringJoiner = new StringJoiner("_");
        String ruleName = ((DynamicObject) getModel().getValue(RULE)).getString("name");
        String ruleLogicName = String.valueOf(getModel().getValue(CARD_LOGICNAME));
        String tabName = "";
        switch (currentTab) {
            case ORIGIN_GETDATATAB:
            case NR_ORIGIN_GETDATATAB:
                tabName = ResManager.loadKDString("分摊源数据", "ShareRuleDebugPlugin_14", "epm-emr-formplugin",
                        new Object[0]);
                break;
            case REVER_GENDATATAB:
                tabName = ResManager.loadKDString("分摊冲销数据", "ShareRuleDebugPlugin_15", "epm-emr-formplugin",
                        new Object[0]);
                break;
            case FACTOR_CALCDATATAB:
            case NR_FACTOR_CALCDATATAB:
                tabName = ResManager.loadKDString("分摊因子数据", "ShareRuleDebugPlugin_16", "epm-emr-formplugin",
                        new Object[0]);
                break;
            case RESULT_GENDATATAB:
            case NR_RESULT_GENDATATAB:
                tabName = ResManager.loadKDString("分摊结果数据", "ShareRuleDebugPlugin_17", "epm-emr-formplugin",
                        new Object[0]);
                break;
        }
        stringJoiner.add(ruleName).add(ruleLogicName).add(tabName);
        return stringJoiner.toString();
    }

    /**
     * description: 获取过滤条件value
     **/
    private List<Map<String, String>> getFilterMap() {
        long modelId = getModelId();
        EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(modelId);
        List<Map<String, String>> filterMapList = new ArrayList<>(16);
        Page page = getPage(this.getView());
        Area area = PageManageUtil.findAreaByUserDefindSign(page, getHiddenKey(FILTERCONTENT));
        List<Element> elementListList = area.getElementListList();
        for (Element element : elementListList) {
            if (element != null && TextEditElement.class.isAssignableFrom(element.getClass())) {
                String number = ((TextEditElement) element).getNumber();
                if (StringUtils.isNotEmpty(number)) {
                    Map<String, String> filterMap = new HashMap<>(16);
                    String sign = buildF7Sign(number);
                    String memberIdStr = (String) getModel().getValue(getHiddenKey(sign));
                    if (StringUtils.isNotEmpty(memberIdStr)) {
                        DimensionBean dimension = epbsModelCache.getDimension(number);
                        EpbsMemberCache epbsMemberCache =
                                EpbsMemberCacheHelper.get(modelId, dimension.getId());
                        Long memberId = LongUtil.toLong(memberIdStr);
                        MemberBean member = epbsMemberCache.getMember(memberId);
                        // A stored id no longer found in the member cache adds no map at all, not
                        // even an empty one.
                        if (member == null) {
                            continue;
                        }
                        filterMap.put("dimNum", dimension.getNumber());
                        filterMap.put("memberId", memberId + "");
                        filterMap.put("memberNumber", member.getNumber());
                    }
                    filterMapList.add(filterMap);
                }
            }
        }
        return filterMapList;
    }

    /**
     * description:  获取业务模型id
     **/
    private Long getBizModelId(ShareRuleDebugTabEnum shareRuleDebugTabEnum) {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(CARD_ENTRYENTITY);
        if (CollectionUtils.isEmpty(entryEntity)) {
            return 0L;
        }
        // With rows present but none selected, getSelectRowIndex throws instead of returning.
        Integer selectRowIndex = getSelectRowIndex(CARD_ENTRYENTITY);
        switch (shareRuleDebugTabEnum) {
            case ORIGIN:
            case REVER:
                return LongUtil.toLong(getModel().getValue(CARD_ORIGINBIZMODEL + "_id", selectRowIndex));
            case FACTOR:
                return LongUtil.toLong(getModel().getValue(CARD_FACTORBIZMODEL + "_id", selectRowIndex));
            case RESULT:
                return LongUtil.toLong(getModel().getValue(CARD_TARGETBIZMODEL + "_id", selectRowIndex));
        }
        return null;
    }

    /**
     * Returns the first selected row. With none selected it throws a KDBizException carrying a
     * localized prompt to choose a row.
     */
    private Integer getSelectRowIndex(String entryKey) {
        EntryGrid paramGrid = getControl(entryKey);
        int[] selectRows = paramGrid.getSelectRows();
        if (selectRows == null || selectRows.length < 1) {
            throw new KDBizException(ResManager
                    .loadKDString("请选择需要操作的数据行。", "ShareRuleDebugPlugin_7", "epm-emr-formplugin",
                            new Object[0]));
        }
        return selectRows[0];
    }

    /**
     * For the SHARE_FACTOR type, looks up the factor record and returns its business model id, or
     * 0 if the factor is not found. For any other type the factor data uses the target business
     * model.
     */
    private Long getFactorScopeBizModelId(Long factorId, Long targetBizModelId, String shareRuleShareType) {
        long scopeBizModelId;
        if (ShareRuleShareTypeEnum.SHARE_FACTOR.getCode().equals(shareRuleShareType)) {
            QFilter idFilter = new QFilter("id", "=", factorId);
            DynamicObject shareFactor = BusinessDataServiceHelper
                    .loadSingle("emr_sharefactor_entity", "id,bizmodel.id", new QFilter[]{idFilter});
            if (shareFactor == null) {
                return 0L;
            }
            scopeBizModelId = shareFactor.getLong("bizmodel.id");
        } else {
            scopeBizModelId = targetBizModelId;
        }
        return scopeBizModelId;
    }

    /**
     * Picks the content area for the child list. The nr_ area is used when the current logic has
     * no reversal, except for the reversal kind, which has only one area. A null input gives null.
     */
    private String getContenKey(ShareRuleDebugTabEnum shareRuleDebugTabEnum) {
        if (shareRuleDebugTabEnum == null) {
            return null;
        }
        boolean isNoRever = Boolean.parseBoolean(getPageCache().get(IS_NORESERVE));
        switch (shareRuleDebugTabEnum) {
            case ORIGIN:
                return isNoRever ? "nr_origin_content" : ORIGIN_CONTENT;
            case REVER:
                return REVER_CONTENT;
            case FACTOR:
                return isNoRever ? "nr_factor_content" : FACTOR_CONTENT;
            case RESULT:
                return isNoRever ? "nr_result_content" : RESULT_CONTENT;
        }
        return null;
    }

    /**
     * 描述: 判断规则是否已经发生修改。如果发生修改，需要重新刷新页面，否则存在一些数据不一致的问题
     */
    private boolean checkRuleIsModiFy() {
        Long lastTime = AppCacheServiceHelper.get(getF7ControlId(RULE) + "", Long.class);
        if (lastTime == null) {
            return false;
        }
        Long openPageTime = LongUtil.toLong(getPageCache().get(PAGE_CACHEOPENTIME));
        return openPageTime < lastTime;
    }

    /**
     * Handles replies from the child lists. For ENTITY_CONTEXT, an Integer count fills the
     * matching count label and reveals the count and export controls. For DISPLAY_LABEL, the
     * totals go to the nr_ or plain label pair. The result returned is always a new, empty
     * EpbsOperationResult.
     */
    public EpbsOperationResult receiveMessage(IContext context) {
        if (ShareRuleDebugPlugin.ENTITY_CONTEXT.equals(context.getOpKey())) {
            Object data = context.getData();
            if (data != null) {
                // 获取当前点击的Key以确定回显到当前页的哪个标签页中
                String clickKey = getPageCache().get(CLICK_KEY);
                if (StringUtils.isNotEmpty(clickKey)) {
                    String countKey = getCountKeyByClickKey(clickKey);
                    String exportKey = getExportKeyByClickKey(clickKey);
                    if (StringUtils.isNotEmpty(countKey)) {
                        Map<String, Object> contextData = (Map<String, Object>) data;
                        Object entityCount = contextData.get(ShareRuleDebugPlugin.ENTITY_COUNT);
                        if (entityCount instanceof Integer) {
                            Label label = (Label) getView().getControl(countKey);
                            // 共**条
                            label.setText(ResManager
                                    .loadKDString("共%s条", "ShareRuleDebugPlugin_8", "epm-emr-formplugin",
                                            new Object[]{entityCount}));
                            // 统计之后控件显示出来，用于导出
                            getView().setVisible(true, new String[]{countKey, exportKey});
                            getView().updateView(countKey);
                        }
                        // 根据情况，如果需要提示信息，则展示提示信息
                        String tipKeyByClickKey = getTipKeyByClickKey(clickKey);
                        if (tipKeyByClickKey != null) {
                            Boolean isContainDyn =
                                    Boolean.parseBoolean((String) contextData.get(ShareRuleDebugPlugin.IS_CONTAINDYN));
                            getView().setVisible(isContainDyn, new String[]{tipKeyByClickKey});
                        }
                    }
                }
            }
        }
        if (DISPLAY_LABEL.equals(context.getOpKey())) {
            Object data = context.getData();
            if(Objects.nonNull(data)){
                // The data map must carry the before and after totals under SUMBEFORESHARE and
                // SUMAFTERSHARE; each becomes the text of the matching label.
                Map<String,String> map = (Map<String, String>) data;
                boolean isNoRever = Boolean.parseBoolean(getPageCache().get(IS_NORESERVE));
                if(isNoRever){
                    // 显示分摊前目标值和分摊后目标值
                    getView().setVisible(true,new String[]{NR_SUMBEFORESHARE,NR_SUMAFTERSHARE});
                    Label label1 = getView().getControl(NR_SUMBEFORESHARE);
                    label1.setText(map.get(SUMBEFORESHARE));
                    Label label2 = getView().getControl(NR_SUMAFTERSHARE);
                    label2.setText(map.get(SUMAFTERSHARE));
                    getView().updateView(NR_SUMBEFORESHARE);
                    getView().updateView(NR_SUMAFTERSHARE);
                    }else{
                    //显示是冲销内容
                    getView().setVisible(true,new String[]{SUMBEFORESHARE,SUMAFTERSHARE});
                    Label label1 = getView().getControl(SUMBEFORESHARE);
                    label1.setText(map.get(SUMBEFORESHARE));
                    Label label2 = getView().getControl(SUMAFTERSHARE);
                    label2.setText(map.get(SUMAFTERSHARE));
                    getView().updateView(SUMBEFORESHARE);
                    getView().updateView(SUMAFTERSHARE);
                    }
            }
        }
        return new EpbsOperationResult();
    }

    /**
     * Only the seven fetch keys map to a count label; any other key gives null.
     */
    private String getCountKeyByClickKey(String clickKey) {
        switch (clickKey) {
            case ORIGIN_GETDATA:
                return ORIGIN_COUNTKEY;
            case REVER_GENDATA:
                return REVER_COUNTKEY;
            case FACTOR_CALCDATA:
                return FACTOR_COUNTKEY;
            case RESULT_GENDATA:
                return RESULT_COUNTKEY;
            case NR_ORIGIN_GETDATA:
                return NR_ORIGIN_COUNTKEY;
            case NR_FACTOR_CALCDATA:
                return NR_FACTOR_COUNTKEY;
            case NR_RESULT_GENDATA:
                return NR_RESULT_COUNTKEY;
        }
        return null;
    }

    /**
     * Same mapping as getCountKeyByClickKey, but to the export button revealed together with the
     * count.
     */
    private String getExportKeyByClickKey(String clickKey) {
        switch (clickKey) {
            case ORIGIN_GETDATA:
                return ORIGIN_EXPORTDATA;
            case REVER_GENDATA:
                return REVER_EXPORTDATA;
            case FACTOR_CALCDATA:
                return FACTOR_EXPORTDATA;
            case RESULT_GENDATA:
                return RESULT_EXPORTDATA;
            case NR_ORIGIN_GETDATA:
                return NR_ORIGIN_EXPORTDATA;
            case NR_FACTOR_CALCDATA:
                return NR_FACTOR_EXPORTDATA;
            case NR_RESULT_GENDATA:
                return NR_RESULT_EXPORTDATA;
        }
        return null;
    }

    /**
     * Only the result fetches of both panels and the reversal fetch have a tip; source and factor
     * fetches give null.
     */
    private String getTipKeyByClickKey(String clickKey) {
        switch (clickKey) {
            case RESULT_GENDATA:
                return RESULT_TIPS;
            case NR_RESULT_GENDATA:
                return NR_RESULT_TIPS;
            case REVER_GENDATA:
                return REVER_RESULT_TIPS;
        }
        return null;
    }

    /**
     * 描述: 清除页面数据
     */
    private void clearPageData() {
        InteractivePageUtil.closePage(getView(), "emr_share_debugorigin");
        InteractivePageUtil.closePage(getView(), "emr_share_debugrever");
        InteractivePageUtil.closePage(getView(), "emr_share_debugfactor");
        InteractivePageUtil.closePage(getView(), "emr_share_debugresult");
        getView().setVisible(false, new String[]{ORIGIN_COUNTKEY, REVER_COUNTKEY, FACTOR_COUNTKEY, RESULT_COUNTKEY,
                NR_ORIGIN_COUNTKEY, NR_FACTOR_COUNTKEY, NR_RESULT_COUNTKEY});
        getView().setVisible(false, new String[]{ORIGIN_EXPORTDATA, REVER_EXPORTDATA, FACTOR_EXPORTDATA,
                RESULT_EXPORTDATA, NR_ORIGIN_EXPORTDATA, NR_FACTOR_EXPORTDATA, NR_RESULT_EXPORTDATA});
        getView().setVisible(false, new String[]{SUMBEFORESHARE,NR_SUMBEFORESHARE,SUMAFTERSHARE,NR_SUMAFTERSHARE});
    }

}
