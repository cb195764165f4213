/*
 * Drives the manual adjustment-entry maintenance page. Header fields live in the form model, and
 * detail rows live in the spreadsheet control keyed "adjustreport". On creation the page takes a
 * mutex on the head id, copies head fields into the form, and rebuilds the sheet from stored entry
 * rows. It then masks amounts the user may not see, locks or unlocks the sheet, and shows debit
 * and credit totals in the status bar. Header edits, pasted cells and F7 picks update the cached
 * head model or the sheet and set the modified flag. Saving replaces the head and its non-link
 * entry rows in one transaction, while audit and back run as synchronous operation tasks.
 */
package kd.epm.emr.formplugin.adjust;

import com.google.common.base.Joiner;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.emr.business.adjust.controller.AdjustShowStyleNewController;
import kd.epm.emr.business.adjust.controller.AdjustStyleNewContext;
import kd.epm.emr.business.adjust.helper.AdjustCatalogHelper;
import kd.epm.emr.business.adjust.helper.AdjustCommonServiceHelper;
import kd.epm.emr.business.adjust.helper.AdjustDDLServiceHelper;
import kd.epm.emr.business.adjust.helper.AdjustLinkMappingHelper;
import kd.epm.emr.business.adjust.helper.AdjustQueryServiceHelper;
import kd.epm.emr.business.adjust.input.node.CurrencyMoneyNode;
import kd.epm.emr.business.adjust.input.node.DimMemberNode;
import kd.epm.emr.business.adjust.link.LinkAdjustCreateService;
import kd.epm.emr.business.adjust.link.LinkageConfiguration;
import kd.epm.emr.business.adjust.link.LinkageItem;
import kd.epm.emr.business.adjust.model.AdjustBalanceCheckModel;
import kd.epm.emr.business.adjust.model.AdjustManualModel;
import kd.epm.emr.business.adjust.model.AdjustRunningTimePageLayout;
import kd.epm.emr.business.adjust.model.AreaPositionManger;
import kd.epm.emr.business.adjust.model.context.AdjustOperationContext;
import kd.epm.emr.business.adjust.model.param.AdjustParam;
import kd.epm.emr.business.adjust.model.postman.EditManualAdjustPostman;
import kd.epm.emr.business.adjust.model.postman.ManualAdjustPostman;
import kd.epm.emr.business.adjust.provider.AdjustDimensionFilterProvider;
import kd.epm.emr.business.adjust.provider.AdjustMainDimProvider;
import kd.epm.emr.business.adjust.service.AdjustBalanceCheckService;
import kd.epm.emr.business.adjust.task.operation.AdjustOperTaskSchedulePlan;
import kd.epm.emr.business.adjust.validator.AdjustValidatorExecute;
import kd.epm.emr.business.adjust.validator.spread.AbstractSpreadValidator;
import kd.epm.emr.business.adjust.validator.spread.AdjustCheckBaseInfoSpreadValidator;
import kd.epm.emr.business.adjust.validator.spread.AdjustCheckDataNotNullSpreadValidator;
import kd.epm.emr.business.adjust.validator.spread.AdjustCheckDimMemSpreadValidator;
import kd.epm.emr.business.adjust.validator.spread.AdjustCheckDimMemberPermSpreadValidator;
import kd.epm.emr.business.adjust.validator.spread.AdjustCheckFlowStatusSpreadValidator;
import kd.epm.emr.business.model.f7.EmrMemberF7Parameter;
import kd.epm.emr.business.report.helper.SpreadMemberHelper;
import kd.epm.emr.business.spread.SpreadClientInvoker;
import kd.epm.emr.business.template.ISheetManager;
import kd.epm.emr.common.adjust.constant.EmrAdjustControlConstant;
import kd.epm.emr.common.adjust.enums.AdjustBalanceTypeEnum;
import kd.epm.emr.common.adjust.enums.AdjustHeadSourceTypeEnum;
import kd.epm.emr.common.adjust.enums.AdjustHeadStatusEnum;
import kd.epm.emr.common.adjust.enums.AdjustLinkCreateEnum;
import kd.epm.emr.common.adjust.enums.AdjustLoadTypeEnum;
import kd.epm.emr.common.adjust.enums.AdjustOperationTypeEnum;
import kd.epm.emr.common.adjust.enums.AdjustSrcPageControlEnum;
import kd.epm.emr.common.adjust.model.Colmun;
import kd.epm.emr.common.adjust.model.recordLog.AdjustOperationRecordLog;
import kd.epm.emr.common.adjust.model.row.IDynamicRow;
import kd.epm.emr.common.adjust.util.AdjustCommonUtil;
import kd.epm.emr.common.adjust.util.DynUtils;
import kd.epm.emr.common.adjust.util.PlatUtil;
import kd.epm.emr.common.model.cache.EmrModelCache;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.emr.common.spread.domain.view.event.EventConstant;
import kd.epm.emr.common.spread.domain.view.event.NotifyEvent;
import kd.epm.emr.common.spread.domain.view.js.SpreadProperties;
import kd.epm.emr.common.spread.model.AskExcuteInfo;
import kd.epm.emr.common.spread.model.StatusBarModel;
import kd.epm.emr.common.spread.sheet.Cell;
import kd.epm.emr.common.template.enums.RowColExcuteEnum;
import kd.epm.emr.formplugin.adjust.servicehelper.AdjustModelBuildServiceHelper;
import kd.epm.emr.formplugin.adjust.servicehelper.AdjustStyleBuildServiceHelper;
import kd.epm.epbs.business.member.f7.NewF7Utils;
import kd.epm.epbs.business.model.f7.MemberF7Parameter;
import kd.epm.epbs.business.page.model.Area;
import kd.epm.epbs.business.page.model.BaseEditElement;
import kd.epm.epbs.business.page.model.Element;
import kd.epm.epbs.business.page.model.Page;
import kd.epm.epbs.business.permission.data.context.EpbsPermContext;
import kd.epm.epbs.business.permission.data.context.PermContext;
import kd.epm.epbs.business.permission.data.factory.DimPermFactory;
import kd.epm.epbs.common.cache.EpbsThreadCache;
import kd.epm.epbs.common.enums.DataPermTypeEnum;
import kd.epm.epbs.common.enums.DataPermValEnum;
import kd.epm.epbs.common.enums.MemberDataTypeEnum;
import kd.epm.epbs.common.enums.ShowTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.enums.model.DrCRDirectEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.ViewBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.MapInitHelper;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.ObjectUtils;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.model.memberf7.bean.EpbsSelectedMember;
import kd.epm.epbs.formplugin.model.memberf7.bean.MultiF7Result;
import kd.epm.epbs.formplugin.pageinteraction.CommandParam;
import kd.epm.epbs.formplugin.pageinteraction.DynamicPage;
import kd.epm.epdm.business.di.util.CollectionUtil;

import org.apache.commons.compress.utils.Sets;
import org.apache.commons.lang.BooleanUtils;

/**
 * 调整分录维护页面插件
 **/
public class EmrAdjustOffsetPlugin extends AbstractAdjustBasePlugin<AdjustManualModel, ManualAdjustPostman> implements DynamicPage {

    /**
     * Matches digit-only text. setGroupAndSeq uses it on the part of a group number after the
     * leading "G": "G07" gives "07", which matches and parses to 7, while "G7a" fails and counts
     * as 0.
     */
    private static final Pattern NUMERIC_PATTERN = Pattern.compile("^[0-9]+$");

    /**
     * Created lazily by getBalanceCheckService with the model id and the head's business model id
     * at first use; nothing else in this class assigns it, so later calls reuse that first
     * instance.
     */
    private AdjustBalanceCheckService balanceCheckService;

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

    }


    @Override
    public void initialize() {
        super.initialize();

    }

    /**
     * Registers this plugin as the before-F7 listener on every base-data editor, so the
     * dynamically built "emr_" header dimension fields reach beforeF7Select.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        if (e.getControl() instanceof BasedataEdit) {
            ((BasedataEdit) e.getControl()).addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The catalog picker is filtered by the model id and business model id carried by the
        // postman, so only catalogs of this business model can be chosen.
        addItemClickListeners("toolbarap");
        AdjustCatalogHelper.setAdjustCatalogFilter((BasedataEdit) getControl("adjustcatalog"), getAdjustPostman().getModelId(), getAdjustPostman().getBizModelId());
    }

    /**
     * Runs the page set-up in a fixed order. The mutex comes first, so a locked page is styled
     * read-only before loading. Button captions are reset before the sheet is built, because the
     * rebuild reads the "show same column" toggle. Modified is cleared last, so none of the set-up
     * writes count as user edits.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        requestMutex();
        initBtnKeyShowStyle();
        loadAdjustPageFromDb();
        setFormTitle();
        cacheSheetManager();
        doAfterSpreadEventHandle();
        setWorkbookOptions();
        showBottomFromView();
        setModifyStatus(false);
    }


    /**
     * 申请分录互斥锁
     */
    private void requestMutex() {

        // The second element of the returned pair is a message that is non-empty only when the
        // lock is held elsewhere; in that case the page is marked locked, the sheet is locked and
        // the message is shown.
        String mutexLocked = AdjustCommonUtil.requestMutex(getHeadModel().getId()).p2;
        if (StringUtils.isNotEmpty(mutexLocked)) {
            setMutexLocked(true);
            this.setSpreadLockStyle();
            getView().showErrorNotification(mutexLocked);
        }
    }



    private void setFormTitle() {
        // Builds the caption from the resource pattern "调整分录-%s" and the current "name" form
        // value, so it must run after setBasicInfo has filled that field.
        this.getView().setFormTitle(new LocaleString(String.format(ResManager.loadKDString("调整分录-%s", "EmrAdjustOffsetPlugin_1", "epm-emr-formplugin"), getModel().getValue("name"))));
    }

    /**
     * Routes a changed form property to one of three paths: the link-page checkbox, the
     * data-permission-controlled header text fields, or the "emr_" header dimension fields. Header
     * changes are written into the head model and re-cached so other handlers read the new value.
     */
    @Override
    public void doPropertyChanged(PropertyChangedArgs e) {
        super.doPropertyChanged(e);
        String name = e.getProperty().getName();
        // Only the first entry of the change set is read, so each event is handled as a
        // single-field change.
        Object oldValue = e.getChangeSet()[0].getOldValue();
        Object newValue = e.getChangeSet()[0].getNewValue();

        if ("isincludelink".equals(name)) {  // 是否包含联动分录
            // Reloading throws away unsaved sheet edits, so with pending changes the user is asked
            // first. The answer comes back in doConfirmCallBack under "loadAdjustPage", which
            // either reloads or puts the checkbox back.
            if (isDataModified()) {
                getView().showConfirm(ResManager.loadKDString("数据已经修改，要放弃修改的内容直接刷新吗？", "EmrAdjustOffsetPlugin_2", "epm-emr-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("loadAdjustPage", this));
            } else {
                loadAdjustPageFromDb();
            }
            // The link-detail tab is hidden on every toggle and the placeholder picture is shown;
            // viewDimensionInfo shows the tab again when a link row is selected.
            getView().setVisible(Boolean.FALSE, "tabap");
            getView().setVisible(Boolean.TRUE, "picflex");

        } else if (EmrAdjustControlConstant.isTxtDataPermControl(AdjustSrcPageControlEnum.MannualAdjustReport, name)) {
            // 目录
            if ("adjustcatalog".equals(name)) {
                // 清空时回滚到原来的值
                if (newValue == null) {
                    // Clearing the catalog is not allowed; the old value is written back between
                    // beginInit and endInit, so the restore runs in init mode rather than as a new
                    // user change.
                    getModel().beginInit();
                    getModel().setValue(name, oldValue);
                    getModel().endInit();
                } else {
                    // The catalog id is read from the companion "_id" property. Rebuilding with
                    // null makes the rows come from the current sheet, so data already entered is
                    // kept while the column layout follows the new catalog's designer layout.
                    getHeadModel().setCatalogId((Long) getValue(name + "_id"));
                    cacheHeadModel();
                    rebuildAdjustSpreadModel(null);
                }
            } else if ("entrysource".equals(name)) {
                // 录入来源
                getHeadModel().setEntrySource((String) getValue("entrysource"));
                cacheHeadModel();
            } else if ("balancetype".equals(name)) {
                // 平衡方式
                getHeadModel().setBalancetype((String) getValue("balancetype"));
                cacheHeadModel();
            } else if ("linkcreatetype".equals(name)) {
                // 生成下一期联动分录
                getHeadModel().setLinkCreateType((String) getValue("linkcreatetype"));
                cacheHeadModel();
            } else if ("name".equals(name)) {
                setFormTitle();
                getHeadModel().setName(getValue("name"));
                cacheHeadModel();
            } else if ("number".equals(name)) {
                getHeadModel().setNumber((String) getValue("number"));
                cacheHeadModel();
            }
            // Any property accepted by the permission-control check marks the page modified,
            // including names not matched by the branches above.
            setModifyStatus(true);

        } else if (name.startsWith("emr_")) {


            // 与参数区联动
            DynamicObject newValueDyn = (DynamicObject) e.getChangeSet()[0].getNewValue();
            long currencyId = newValueDyn == null ? 0 : newValueDyn.getLong("id");
            String dimNumber = AdjustCommonUtil.unpackDimNumber(name);
            DimensionBean currencyDim = AdjustMainDimProvider.getMainDimByDimType(getHeadModel().getModelId(), getHeadModel().getBizModelId(), DimTypeEnum.Currency);

            // The dimension number is unpacked from the field key. If it names the currency main
            // dimension, the head currency is updated as well and the title line that shows the
            // currency is refreshed.
            if (currencyDim != null && currencyDim.getNumber().equalsIgnoreCase(dimNumber)) {
                getHeadModel().setCurrencyId(currencyId);
                getHeadModel().getRunningTimePageLayout().setCommonDim(currencyDim.getId(), currencyId);// 刷新调整参数区
                setTitle();
            } else {
                // For other dimensions the member is stored in the runtime layout under the
                // dimension id found by number; findDimBeanByNumber must resolve, because its
                // result is dereferenced here.
                getHeadModel().getRunningTimePageLayout().setCommonDim(AdjustMainDimProvider.findDimBeanByNumber(getModelId(), getHeadModel().getBizModelId(), dimNumber).getDimensionId(), currencyId);// 刷新调整参数区
            }
            cacheHeadModel();

            setModifyStatus(true);
        }
    }


    /**
     * 全局 调整参数控制
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {

        // Only "emr_" header dimension fields are handled here; other F7 fields keep their default
        // behaviour.
        String f7Key = event.getProperty().getName();
        if (f7Key.startsWith("emr_")) {   // 与参数区联动
            String dimNum = AdjustCommonUtil.unpackDimNumber(f7Key);
            IBizModelDim fieldBean = AdjustMainDimProvider.findDimBeanByNumber(getModelId(), getHeadModel().getBizModelId(), dimNum);
            Long dimId = fieldBean.getDimensionId();
            if (IDUtils.isNotNull(dimId)) {
                // A click and a typed lookup build the scope filter with opposite values of the
                // fourth argument, so the two paths can offer different member ranges.
                boolean isClick = "click".equals(event.getSourceMethod());
                DimensionBean dimensionBean = EpbsModelCacheHelper.get(getModelId()).getDimensionById(dimId);
                QFilter customQFilter = AdjustDimensionFilterProvider.getManualDimensionScopeQFilter(_ctx(), getHeadModel(), dimensionBean, !isClick, true, null);
                // On a click the standard picker is cancelled and a member F7 opens instead:
                // sorted by long number, single select, leaf members only, write permission
                // checked and limited to the field's views. The pick returns to doClosedCallBack
                // with the field key as action id.
                if ("click".equals(event.getSourceMethod())) {
                    event.setCancel(true);
                    MemberF7Parameter f7Param = new EmrMemberF7Parameter(getModelId(), dimId);
                    f7Param.setOrderBy("longnumber");
                    f7Param.setShowCustomProperty(false);
                    f7Param.setEnableView(true);
                    f7Param.setShowType(ShowTypeEnum.NUMNAME.getValue());
                    f7Param.setVerifyPermission(true);
                    f7Param.setOnlySelLeaf(true);
                    f7Param.setMultiSelect(false);
                    f7Param.setPermType(DataPermTypeEnum.WRITE);
                    f7Param.setViewFilterList(fieldBean.getViewIds());
                    f7Param.setCustomCommFilters(customQFilter.toSerializedString());
                    NewF7Utils.openF7(getView(), f7Param, new CloseCallBack(this, f7Key));
                } else {
                    // For typed lookup in the field the scope filter is added to the standard
                    // query instead of opening a dialog.
                    event.addCustomQFilter(customQFilter);
                }

            }
        }

    }

    /**
     * Sets the three toggle buttons to "off": each key is removed from the page cache and gets its
     * "show" caption. With input mode off, the debit and credit columns are the ones
     * setSpreadColmunVisible shows.
     */
    protected void initBtnKeyShowStyle() {
        setBtnKeyShow("btn_showsamecolmun", false);
        setBtnKeyShow("btn_inputmode", false);
        setBtnKeyShow("btn_showcalcount", false);
    }

    /**
     * Hides the context-menu paste variants, column insert and delete, and rich text; the paste
     * range may grow past the selection, and Excel styles are not copied in. Together these keep
     * users from changing the sheet's fixed column layout.
     */
    protected void setWorkbookOptions() {
        List<Map<String, Object>> MenuItems = new ArrayList<>(10);
        MenuItems.add(MapInitHelper.ofMap(
                SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.pasteAll, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(
                SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.pasteFormatting, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(
                SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.pasteFormula, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(
                SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.pasteOptions, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(
                SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.pasteValues, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(
                SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.insertColumns, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(
                SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.deleteColumns, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(
                SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.pasteValuesFormatting, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(
                SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.pasteFormulaFormatting, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(
                SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.insertColMany, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(
                SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.richText, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));

        // 隐藏SpreadHideContextMenuItems右键菜单项
        SpreadClientInvoker.invokeHideContextMenuItems(getClientViewProxy(), getSpreadKey(), MenuItems);
        SpreadClientInvoker.invokeSpreadToolBarItems(getView().getService(IClientViewProxy.class), getSpreadKey(), true);
        SpreadClientInvoker.invokeSetWorkbookOptions(getClientViewProxy(), getSpreadKey(),
                MapInitHelper.ofMap(SpreadProperties.SetWorkbookOptions.allowExtendPasteRange.k(), true));
        SpreadClientInvoker.invokeSetWorkbookOptions(getClientViewProxy(), getSpreadKey(),
                MapInitHelper.ofMap(SpreadProperties.SetWorkbookOptions.AllowCopyPasteExcelStyle.k(), false));

        // The view-switch and upload-file entries are locked and the spreadsheet toolbar is closed
        // after the toolbar items are invoked, so the page has no file import path.
        SpreadClientInvoker.invokeLockSwitchViewAndUploadFile(getClientViewProxy(), getSpreadKey());
        SpreadClientInvoker.invokeCloseToolBar(getClientViewProxy(), getSpreadKey());
    }

    /**
     * 加载调整分录页面。
     */
    protected void loadAdjustPageFromDb() {

        // Order matters: the form fields and title come first, the sheet is rebuilt from stored
        // rows, and only then can permission masking, control visibility and totals read the new
        // rows. The modified flag is cleared at the end.
        setBasicInfo();
        setTitle();
        rebuildSheetDataFromDb();
        setDataPermStyle();
        setControlVisible();
        calMoney();
        setModifyStatus(false);

    }

    /**
     * Reapplies column formats, column visibility, row colours and locking after the sheet content
     * changes.
     */
    private void refreshSpreadStyle() {
        setSpreadColmunStyle();
        setSpreadColmunVisible();
        setSpreadRowStyle();
        setSpreadLockStyle();
    }

    /**
     * Works out the user's data permission on this entry and masks amounts it forbids. Admins keep
     * WRITE. Otherwise the header dimensions give a starting level, and each dimension column's
     * row members are checked. Rows with a forbidden member get their debit, credit and total
     * cells overwritten with asterisks. A read-only member lowers the level to READ. The final
     * level is stored with setDataPerm.
     */
    protected void setDataPermStyle() {
        PermContext noPermCtx = new EpbsPermContext(getModelId(), DataPermTypeEnum.NO);
        PermContext readPermCtx = new EpbsPermContext(getModelId(), DataPermTypeEnum.ONLY_READ);
        List<Integer> realEffectRowList = getAreaPositionManger().getEffectiveRowList();
        DataPermValEnum dataPerm = DataPermValEnum.WRITE;
        if (!noPermCtx.isAdmin()) {
            dataPerm = checkCommDimDataPermStyle();
            Set<Integer> bigicmalColSet = new HashSet<>();
            bigicmalColSet.add(getAreaPositionManger().getColIndexBySign("debit"));
            bigicmalColSet.add(getAreaPositionManger().getColIndexBySign("credit"));
            bigicmalColSet.add(getAreaPositionManger().getColIndexBySign("summoney"));
            boolean isLocked = false;
            if (dataPerm == DataPermValEnum.NOT_PERM) {
                // If a header member is forbidden, every effective row is masked in all three
                // amount columns, and the per-column checks are skipped.
                realEffectRowList.forEach(r -> bigicmalColSet.forEach(c -> getSheetProxy().setCellValue(r, c, "********************************************************************************", Boolean.TRUE)));
            } else {
                Set<Integer> noPermRows = Sets.newHashSet();
                // A READ level from the header already counts as locked, so the read-only check
                // below is skipped for it.
                isLocked = dataPerm != DataPermValEnum.WRITE;
                for (Colmun colmun : getAreaPositionManger().getColmunList()) {
                    if (IDUtils.isNotNull(colmun.getDimId())) {
                        // Groups row numbers by member id, e.g. rows 3 and 7 both holding member
                        // 101 give 101 → {3, 7}, so one permission query per column covers all
                        // rows.
                        HashMultimap<Long, Integer> result = HashMultimap.create();
                        realEffectRowList.forEach(row -> {
                            Long membId = LongUtil.toLong(getEffectiveSheet().getCell(row, colmun.getCol()).getUserObject("memId"));
                            if (IDUtils.isNotNull(membId)) {
                                result.put(membId, row);
                            }
                        });
                        if (!result.isEmpty()) {
                            IBizModelDim baseBean = EpbsModelCacheHelper.get(_ctx().getModelId()).getBizModelById(getHeadModel().getBizModelId()).getBizModelDim(colmun.getDimId());
                            if (baseBean instanceof BizModelFieldBean) {
                                Collection<Long> noPermSet = DimPermFactory.getInstance().getMembIds(noPermCtx, baseBean.getNumber(), result.keySet());
                                if (!noPermSet.isEmpty()) {
                                    // Forbidden rows build up across columns, and the mask is
                                    // written again for every row gathered so far each time a new
                                    // forbidden member is found.
                                    noPermSet.forEach(noPermId -> noPermRows.addAll(result.get(noPermId)));
                                    dataPerm = DataPermValEnum.NOT_PERM;
                                    isLocked = true;
                                    noPermRows.forEach(r -> bigicmalColSet.forEach(c -> getSheetProxy().setCellValue(r, c, "********************************************************************************", Boolean.TRUE)));
                                } else if (!isLocked && !CollectionUtils.isEmpty(DimPermFactory.getInstance().getMembIds(readPermCtx, baseBean.getNumber(), result.keySet()))) {
                                    isLocked = true;
                                    dataPerm = DataPermValEnum.READ;
                                }
                            }
                        }
                    }
                }
            }

        }

        setDataPerm(dataPerm);
    }


    /**
     * Returns the strictest permission over the header dimension members. A forbidden member is
     * replaced in its field by an object with the same id but "***" as number and name, so the id
     * survives while the text is hidden. NOT_PERM outranks READ, which outranks WRITE; admins and
     * empty fields give WRITE.
     */
    private DataPermValEnum checkCommDimDataPermStyle() {
        PermContext noPermCtx = new EpbsPermContext(getModelId(), DataPermTypeEnum.NO);
        PermContext readPermCtx = new EpbsPermContext(getModelId(), DataPermTypeEnum.ONLY_READ);
        Map<String, DataPermValEnum> permMap = new HashMap<>(16);
        if (!noPermCtx.isAdmin()) {
            for (Long dimId : getHeadModel().getRunningTimePageLayout().getCommonDimMemSet()) {
                IBizModelDim fieldBean = EpbsModelCacheHelper.get(_ctx().getModelId()).getBizModelById(getHeadModel().getBizModelId()).getBizModelDim(dimId);
                if (fieldBean instanceof BizModelFieldBean) {
                    String f7Key = AdjustCommonUtil.buildF7Key(fieldBean.getDimensionBean());
                    DynamicObject memberDyn = (DynamicObject) getValue(f7Key);
                    if (memberDyn != null) {
                        if (DimPermFactory.getInstance().check(noPermCtx, fieldBean.getNumber(), memberDyn.getLong("id"))) {
                            DynamicObject memberDyna = BusinessDataServiceHelper.newDynamicObject(fieldBean.getDimensionBean().getDimType().getMemberTreemodel());
                            memberDyna.set("id", memberDyn.getLong("id"));
                            memberDyna.set("number", "***");
                            memberDyna.set("name", "***");
                            getModel().setValue(f7Key, memberDyna);
                            permMap.put(f7Key, DataPermValEnum.NOT_PERM);
                        } else if (DimPermFactory.getInstance().check(readPermCtx, fieldBean.getNumber(), memberDyn.getLong("id"))) {
                            permMap.put(f7Key, DataPermValEnum.READ);
                        }
                    }
                }
            }
        }
        DataPermValEnum perm = DataPermValEnum.WRITE;
        if (permMap.containsValue(DataPermValEnum.NOT_PERM)) {
            perm = DataPermValEnum.NOT_PERM;
        } else if (permMap.containsValue(DataPermValEnum.READ)) {
            perm = DataPermValEnum.READ;
        }
        return perm;
    }


    /**
     * 初始化非联动分录主体参数区
     */
    protected void initCommonF7() {
        // Builds the header dimension panel "fieldsetpanelap" from the head's runtime common
        // dimensions, one required number/name F7 per dimension. It runs inside beginInit/endInit,
        // so the values it writes are treated as initialization rather than edits.
        getModel().beginInit();
        Area area = new Area("fieldsetpanelap");
        Map<String, Object> newValueMap = new HashMap<>(16);

        // 公共维度类型中除币种外的主维度隐藏显示
        Map<DimTypeEnum, DimensionBean> mainDimTypeMap = AdjustMainDimProvider.getMainDimTypeByBizId(getModelId(), getHeadModel().getBizModelId());
        // Main dimensions whose type is one of the catalog's common types are hidden, except
        // currency, which stays visible because the user may change it.
        List<Long> hideDimIdList = mainDimTypeMap.entrySet()//
                .stream()//
                .filter(entry -> AdjustCatalogHelper.commonDimTypeSet.contains(entry.getKey()) && (DimTypeEnum.Currency != entry.getKey()))//
                .map(entry -> entry.getValue().getId())//
                .collect(Collectors.toList());
        DimensionBean curBean = mainDimTypeMap.get(DimTypeEnum.Currency);
        MemberBean processBwan = getHeadModel().getProcessBean();

        getHeadModel().getRunningTimePageLayout().getCommonDimMemMap().forEach((dimId, val) -> {

            IBizModelDim baseBean = EpbsModelCacheHelper.get(_ctx().getModelId()).getBizModelById(getHeadModel().getBizModelId()).getBizModelDim(dimId);
            if (baseBean instanceof BizModelFieldBean) {
                BaseEditElement dimElement = new BaseEditElement(baseBean.getNameString(), AdjustCommonUtil.buildF7Key(baseBean.getDimensionBean()), baseBean.getDimensionBean().getDimType().getMemberTreemodel());
                dimElement.setDisplayProp("number,name");
                dimElement.setNumber(baseBean.getNumber());
                dimElement.setMustInput(true);
                if (hideDimIdList.contains(baseBean.getDimensionId())) {
                    dimElement.setVisible("");
                } else if (isLinkPage()//
                        || (curBean == null || curBean.getId().equals(dimId)) && processBwan != null//
                        && !AdjustMainDimProvider.isAccessibleChangeCurrency(processBwan.getNumber())) {
                    dimElement.setLock("new,edit,view");
                }
                area.addElement(dimElement);
                // The initial member is remembered under the element sign, the F7 key that
                // doPropertyChanged later unpacks, and written only after the page exists.
                newValueMap.put(dimElement.getSign(), val);
            }
        });

        area.getElementListList().forEach(this::defaultElementStyle);

        Page page = new Page();
        page.addArea(area);

        setPage(getView(), page);
        page.updatePage(getView());
        // Stored values are converted to Long through their string form, so "101" becomes 101L;
        // null values clear the field. The third argument is false for every one of these writes.
        newValueMap.forEach((dimkey, val) -> setValue(dimkey, val == null ? null : IDUtils.toLong(val.toString()), false));

        setPage(getPlugin().getView(), page);
        getView().updateView("fieldsetpanelap");
        getModel().endInit();

    }


    /**
     * Gives each header F7 a vertical label at full width, with 1px top and 15px bottom margins.
     */
    protected void defaultElementStyle(Element element) {
        element.setLabelDirection("v");
        element.setStyle(new Style());
        element.setLabelWidth(new LocaleString("100%"));
        element.getStyle().setMargin(new Margin());
        element.getStyle().getMargin().setTop("1px");
        element.getStyle().getMargin().setBottom("15px");
    }


    /**
     * Chooses the validators run before a toolbar action. A member-permission check is added first
     * for permission-controlled buttons. Temporary save checks flow status and base information.
     * Save and submit also require data, balanced amounts and valid dimension members.
     */
    @Override
    void initSpreadValidators(String itemKey, AdjustValidatorExecute<Pair<AdjustManualModel, ISheetManager>> e) {

        if (EmrAdjustControlConstant.isBtnDataPermControl(AdjustSrcPageControlEnum.MannualAdjustReport, itemKey)) {
            e.addValidator(new AdjustCheckDimMemberPermSpreadValidator(getInformationCollector(), itemKey));
        }

        switch (itemKey) {
            case "btn_tempsave":
                e.addValidator(new AdjustCheckFlowStatusSpreadValidator(getInformationCollector(), itemKey));
                e.addValidator(new AdjustCheckBaseInfoSpreadValidator(getInformationCollector(), itemKey));
                break;
            case "btn_save":
            case "btn_submit":
                e.addValidator(new AdjustCheckFlowStatusSpreadValidator(getInformationCollector(), itemKey));
                e.addValidator(new AdjustCheckBaseInfoSpreadValidator(getInformationCollector(), itemKey));
                e.addValidator(new AdjustCheckDataNotNullSpreadValidator(getInformationCollector(), itemKey));
                // Inline balance check: skipped when the balance type is UNBALANCE; otherwise
                // every unbalanced group's description is joined with newlines into one error on
                // row -1.
                e.addValidator(new AbstractSpreadValidator<AdjustManualModel>(getInformationCollector(), itemKey) {
                    @Override
                    protected void dealValidate() {
                        final AdjustBalanceTypeEnum balanceType = AdjustBalanceTypeEnum.getEnumByIndex(getHeadModel().getBalancetype());
                        if (balanceType != AdjustBalanceTypeEnum.UNBALANCE) {
                            Map<String, AdjustBalanceCheckModel> checkResult = getBalanceCheckService().checkAdjustBalance(getHeadModel(), getSpreadManger());
                            List<String> nonBalanceDataWithInfo = getBalanceCheckService().getNonBalanceDataWithInfo(AdjustBalanceTypeEnum.getEnumByIndex(getHeadModel().getBalancetype()), checkResult);

                            if (!nonBalanceDataWithInfo.isEmpty()) {
                                this.addErrorMessage(-1, String.join("\n", nonBalanceDataWithInfo));
                            }
                        }
                    }
                });
                e.addValidator(new AdjustCheckDimMemSpreadValidator(getInformationCollector(), itemKey));
                break;
            default:
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Save, submit, audit and back first check the business model's status, then need at least
        // one effective row before invokeAdjustSaveAction runs; an empty sheet only adds an error
        // message.
        super.itemClick(evt);
        switch (evt.getItemKey()) {
            case "btn_tempsave":
            case "btn_save":
            case "btn_submit":
            case "btn_audit":
            case "btn_back":
                // 模型状态检查
                AdjustCommonServiceHelper.checkBizModelStatus(getModelId(), getHeadModel().getBizModelId());
                if (getAreaPositionManger().getEffectiveRowList().isEmpty()) {
                    this.getInformationCollector().collectErrorMsg(-1, ResManager.loadKDString("至少有一行有效明细分录，才能操作。", "EmrAdjustOffsetPlugin_3", "epm-emr-formplugin"));
                } else {
                    invokeAdjustSaveAction(evt.getItemKey());
                }
                break;
            case "btn_inputmode":
            case "btn_showcalcount":
                // The input-mode and remark toggles flip their page-cache flag and only change
                // column visibility; the sheet data is left as it is.
                setBtnKeyShow(evt.getItemKey(), !isBtnKeyShow(evt.getItemKey()));
                setSpreadColmunVisible();
                break;
            case "btn_showsamecolmun":
                if (getAreaPositionManger().getEffectiveRowList().isEmpty()) {
                    this.getInformationCollector().collectErrorMsg(-1, ResManager.loadKDString("至少有一行有效明细分录，才能操作。", "EmrAdjustOffsetPlugin_3", "epm-emr-formplugin"));
                } else {
                    handleSameColumnShowActions();
                }
                break;
            case "btn_group":
                // Manual grouping puts the selected rows into one new group; auto grouping with
                // null groups every row that lacks a group or sequence.
                setGroupAndSeq(getSelectRows());
                break;
            case "btn_autogroup":
                setGroupAndSeq(null);
                break;
            case "btn_cleargroup":
                clearGroupNum(getSelectRows());
                break;
            case "btn_clearallgroup":
                List<Integer> list = new ArrayList<>(getEffectiveSheet().getMaxRowCount());
                // Starts at 1 to skip the header row; with a maximum row count of 5, rows 1 to 4
                // are cleared.
                for (int i = 1; i < getEffectiveSheet().getMaxRowCount(); i++) {
                    list.add(i);
                }
                clearGroupNum(list);
                break;
            case "btn_refresh_style":
                if (!isDataModified()) {
                    refresh();
                } else {
                    getView().showConfirm(ResManager.loadKDString("数据已经修改，要放弃修改的内容直接刷新吗？", "EmrAdjustOffsetPlugin_2", "epm-emr-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("refreshSpreadData", this));
                }
                break;
            case "btn_addentry":
                // Asks the bottom form "emr_adjustoffset_bottom" for entries through a "getEntry"
                // command; dealMsg handles a "returnEntry" command whose entry maps are inserted
                // as new rows.
                CommandParam com = new CommandParam("emr_adjustoffset_manentry", "emr_adjustoffset_bottom", "getEntry");
                sendMsg(getView(), com);
                break;
            default:
        }
    }


    /**
     * Flips the "same dimension column" toggle and rebuilds the sheet from its current rows, so
     * the column set changes without reloading. Permission masking is reapplied before locking,
     * because the rebuild brings back the real amounts.
     */
    private void handleSameColumnShowActions() {
        setBtnKeyShow("btn_showsamecolmun", !isBtnKeyShow("btn_showsamecolmun"));
        rebuildAdjustSpreadModel(null);
        setSpreadColmunStyle();
        setSpreadColmunVisible();
        setSpreadRowStyle();
        setDataPermStyle();
        setSpreadLockStyle();
    }


    /**
     * Reloads the page from the database and then refreshes the title and the status-bar totals.
     */
    public void refresh() {
        loadAdjustPageFromDb();
        setTitle();
        calMoney();
    }

    /**
     * Carries out the toolbar actions that change the entry's state. Save and temporary save write
     * the head and the non-link entry rows. Audit and back run as tasks and need unsaved changes
     * to be stored first. Whatever the branch, the sheet lock, control visibility and totals are
     * refreshed afterwards to match the new status.
     */
    public void invokeAdjustSaveAction(String itemKey) {
        switch (itemKey) {
            case "btn_tempsave":
            case "btn_save":
                AdjustHeadStatusEnum statusEnum = ("btn_tempsave".equals(itemKey) ? AdjustHeadStatusEnum.TEMPSAVE : AdjustHeadStatusEnum.SAVE);
                try {
                    // Auto grouping runs before the row check and resets the effective-row list,
                    // so rows without a group or sequence get one and the check sees fresh rows.
                    setGroupAndSeq(null);
                    if (getAreaPositionManger().getEffectiveRowList().isEmpty()) {
                        throw new KDBizException(ResManager.loadKDString("请至少录入一行明细分录。", "EmrAdjustOffsetPlugin_4", "epm-emr-formplugin"));
                    }

                    getHeadModel().setStatus(statusEnum.status());
                    if (IDUtils.isNull(getHeadModel().getId())) {
                        // A new entry gets its global id before the head object is built, so the
                        // delete filter and the saved entry rows use that id.
                        getHeadModel().setId(GlobalIdUtil.genGlobalLongId());
                    }
                    DynamicObject headDyn = getHeadModel().genDynamicObject();
                    PlatUtil.executeWithTX(tx -> {
                        // Inside the transaction the head is stamped as manually modified with the
                        // current time and user, then the stored head and its non-link rows are
                        // deleted and saved again. This replaces the entry as a whole, and a
                        // failure rolls back both deletes.
                        headDyn.set("ismanualmodified", "1");
                        headDyn.set("modifytime", TimeServiceHelper.now());
                        headDyn.set("modifier", RequestContext.get().getCurrUserId());
                        String entryFormNum = AdjustDDLServiceHelper.queryEntryFormNum(getHeadModel().getModelId(), getHeadModel().getBizModelId());
                        DeleteServiceHelper.delete(headDyn.getDynamicObjectType(), new Object[]{headDyn.getLong("id")});

                        QFBuilder entryQf = new QFBuilder();
                        entryQf.add("model", "=", getHeadModel().getModelId());
                        entryQf.add("adjust", "=", headDyn.getLong("id"));
                        // Only rows with islink "0" are deleted; link rows stay stored, and
                        // buildAdjustEntryByMap skips them, so they are neither removed nor
                        // duplicated.
                        entryQf.add("islink", "=", "0");
                        DeleteServiceHelper.delete(entryFormNum, entryQf.toArray());

                        SaveServiceHelper.save(new DynamicObject[]{headDyn});
                        SaveServiceHelper.save(AdjustCommonServiceHelper.createAdjustEntryByMap(_ctx(), headDyn, buildAdjustEntryByMap()).toArray(new DynamicObject[0]));

                        // Next-period link entries are generated only on a full save whose
                        // link-create type is AUTOCREATEADJUST, never on temporary save, and
                        // inside the same transaction.
                        if ("btn_save".equals(itemKey) && getHeadModel().getLinkCreateType().equals(AdjustLinkCreateEnum.AUTOCREATEADJUST.getStatus())) {
                            createNewLinkData();
                        }

                        cacheHeadModel();
                    });

                    // On a link page the whole page reloads so the stored link rows show again;
                    // otherwise only the status text in the status bar changes.
                    if (isLinkPage()) {
                        refresh();
                    } else {
                        setDisplayContent(AdjustHeadStatusEnum.getStatusEnumBy(headDyn.getString("status")).text());
                    }
                    setModifyStatus(false);
                    getView().showSuccessNotification(String.format(ResManager.loadKDString("%s成功。", "EmrAdjustOffsetPlugin_5", "epm-emr-formplugin"), statusEnum.text()));
                } catch (Throwable t) {
                    log.error(t);
                    this.getInformationCollector().collectErrorMsg(-1, String.format(ResManager.loadKDString("%1$s失败，失败信息为: %2$s。", "EmrAdjustOffsetPlugin_6", "epm-emr-formplugin"), statusEnum.text(), AdjustCommonServiceHelper.toString(t)));
                }
                break;
            case "btn_audit":
            case "btn_back":
                // Audit and back act on the stored entry, so unsaved edits stop them with a
                // message asking the user to save first.
                if (isDataModified()) {
                    this.getInformationCollector().collectMsg(-1, ResManager.loadKDString("数据有变动，请先保存数据。", "EmrAdjustOffsetPlugin_7", "epm-emr-formplugin"));
                    return;
                }
                AdjustOperationRecordLog operRecordLog = dispatchOperTaskSync("btn_audit".equals(itemKey) ? AdjustOperationTypeEnum.AUDITOPERATION : AdjustOperationTypeEnum.BACKOPERATION);
                // The task ran for one head id, so a success count of 1 means it went through and
                // the cached status becomes AUDIT or BACK.
                if (operRecordLog.getSuccessConut() == 1) {
                    getHeadModel().setStatus("btn_audit".equals(itemKey) ? AdjustHeadStatusEnum.AUDIT.status() : AdjustHeadStatusEnum.BACK.status());
                    cacheHeadModel();
                }
                break;
            default:
        }
        setSpreadLockStyle();
        setControlVisible();
        calMoney();
    }

    /**
     * Unlocks the sheet, then decides editability. With operation permission and a status other
     * than audited, the bottom panel is shown and only the header row is locked, plus every link
     * row on a link page. Otherwise the whole sheet is locked and the bottom panel hidden.
     */
    protected void setSpreadLockStyle() {
        SpreadClientInvoker.invokeUnLockSheetMethod(getClientViewProxy(), getSpreadKey(), Collections.singletonList(getEffectiveSheet().getSheetName()));
        if (hasOperationPerm() && !AdjustHeadStatusEnum.AUDIT.status().equals(getHeadModel().getStatus())) {
            ((SplitContainer) getControl("splitcontainerap2")).hidePanel(SplitDirection.down, false);
            // One column past the maximum is locked, so the header lock covers the last used
            // column as well.
            int colMax = getEffectiveSheet().getMaxColumnCount() + 1;
            int rowMax = getEffectiveSheet().getMaxRowCount();
            getSheetProxy().setCellLock(0, 1, 0, colMax);
            if (isLinkPage()) {
                for (int r = 1; r <= rowMax; r++) {
                    if (isLinkRow(r)) {
                        getSheetProxy().setCellLock(r, 1, 0, colMax);
                    }
                }
            }
        } else {
            SpreadClientInvoker.invokeLockSheetMethod(getClientViewProxy(), getSpreadKey(), Collections.singletonList(getEffectiveSheet().getSheetName()));
            ((SplitContainer) this.getControl("splitcontainerap2")).hidePanel(SplitDirection.down, true);
        }
    }

    private AdjustOperationRecordLog dispatchOperTaskSync(AdjustOperationTypeEnum adjustOperationTypeEnum) {
        AdjustOperationRecordLog backRecordLog = AdjustOperTaskSchedulePlan.dispatchOperTaskSync(_ctx(), adjustOperationTypeEnum, Collections.singletonList(getHeadModel().getId()), null, null);
        StringBuilder msgBuilder = new StringBuilder();
        if (CollectionUtils.isNotEmpty(backRecordLog.getErrorMsgs())) {
            msgBuilder.append(Joiner.on(";").join(backRecordLog.getErrorMsgs()));
        }
        if (CollectionUtils.isNotEmpty(backRecordLog.getWarningMsgs())) {
            msgBuilder.append(Joiner.on(";").join(backRecordLog.getWarningMsgs()));
        }
        if (backRecordLog.getSuccessConut() == 1) {
            msgBuilder.insert(0, String.format(ResManager.loadKDString("%s成功。", "EmrAdjustOffsetPlugin_5", "epm-emr-formplugin"), adjustOperationTypeEnum.getNameBridge().loadKDString()));
            getView().showSuccessNotification(msgBuilder.toString());
        } else {
            msgBuilder.insert(0, String.format(ResManager.loadKDString("%s失败。", "EmrAdjustOffsetPlugin_8", "epm-emr-formplugin"), adjustOperationTypeEnum.getNameBridge().loadKDString()));
            this.getInformationCollector().collectErrorMsg(-1, msgBuilder.toString().replace("/**ERROR**/", ""));
        }
        return backRecordLog;
    }


    /**
     * 生成联动分录
     */
    private void createNewLinkData() {
        // Creates the link entries for this head id only; it is called inside the save transaction
        // after the head and rows are written.
        LinkAdjustCreateService linkAdjustCreateService = new LinkAdjustCreateService(this._ctx(), null);
        linkAdjustCreateService.createLinkAdjust(Collections.singleton(getHeadModel().getId()));
    }


    /**
     * Turns every non-link effective row into a map of column keys to cell values for the save
     * service. The "dimMember" map starts from the header members, keyed by dimension number, and
     * row dimension columns override them with their cell's member id. "showseq" holds the sheet
     * row number, and "id" holds the entry id kept on the group cell.
     */
    protected List<Map<String, Object>> buildAdjustEntryByMap() {
        AdjustRunningTimePageLayout runningTimePageLayout = getHeadModel().getRunningTimePageLayout();
        Map<String, Object> commonDimMemMap = new HashMap<>(16);
        runningTimePageLayout.getCommonDimMemMap().forEach((dimId, val) -> {
            commonDimMemMap.put(EpbsModelCacheHelper.get(getModelId()).getBizModelById(getHeadModel().getBizModelId()).getBizModelDim(dimId).getNumber(), val);
        });
        Colmun groupColmun = getAreaPositionManger().getColmunBySign("groupnum");
        List<Map<String, Object>> entryList = new ArrayList<>(16);
        Cell cell;
        List<Integer> effectiveRowList = getAreaPositionManger().getEffectiveRowList();
        for (Integer row : effectiveRowList) {
            cell = getEffectiveSheet().getCell(row, groupColmun.getCol());
            if (isLinkRow(row)) {
                continue;
            }
            Map<String, Object> rowEntryMap = new HashMap<>(16);
            // The map is always new here, so each row receives its own copy of the header members
            // and row overrides cannot leak into other rows.
            Map<String, Object> dimMemberMap = (Map<String, Object>) rowEntryMap.computeIfAbsent("dimMember", key -> new HashMap<>(commonDimMemMap));
            for (Colmun colmun : getAreaPositionManger().getColmunList()) {
                cell = getEffectiveSheet().getCell(row, colmun.getCol());
                if (IDUtils.isNull(colmun.getDimId())) {
                    if ("groupnum".equals(colmun.getColKey())) {
                        Long rowId = IDUtils.toLong(cell.getUserObject("id"));
                        // A row without an id gets a new global id, which is written back to the
                        // group cell so later saves of the same row reuse it.
                        if (IDUtils.isNull(rowId)) {
                            rowId = GlobalIdUtil.genGlobalLongId();
                            cell.setUserObject("id", rowId);
                        }
                        rowEntryMap.put("id", rowId);
                    }
                    rowEntryMap.put(colmun.getColKey(), cell.getValue());
                } else {
                    IBizModelDim dimBean = EpbsModelCacheHelper.get(getModelId()).getBizModelById(getHeadModel().getBizModelId()).getBizModelDim(colmun.getDimId());
                    if (dimBean != null) {
                        dimMemberMap.put(dimBean.getNumber(), cell == null ? null : IDUtils.toLong(cell.getUserObject("memId")));
                    }
                }
            }
            rowEntryMap.put("showseq", row);
            entryList.add(rowEntryMap);
        }
        return entryList;
    }

    /**
     * 设置选中行的组号
     * <p>
     * toSetRowList 为空时，系统自动设置分组
     *
     * @param toSetRowList 选中的行号列表， 为空时，系统自动设置分组。
     */
    protected void setGroupAndSeq(List<Integer> toSetRowList) {
        try {
            // Resets the effective rows first so rows edited since the last reset are counted.
            getAreaPositionManger().resetEffectiveRowList();
            List<Integer> effectRowList = getAreaPositionManger().getEffectiveRowList();
            if (!effectRowList.isEmpty()) {
                Colmun groupNumColmun = getAreaPositionManger().getColmunBySign("groupnum");
                Colmun dseqColmun = getAreaPositionManger().getColmunBySign("dseq");
                String currentRowGroupStr;
                int maxGroupNum = 0;

                boolean isEmptyGroup;
                List<Integer> emptyGroupNumRowNewList = new ArrayList<>();
                for (int row : effectRowList) {
                    if (!isLinkRow(row)) {
                        currentRowGroupStr = getSheetProxy().getCellValue(row, groupNumColmun.getCol(), String.class);
                        isEmptyGroup = StringUtils.isEmpty(currentRowGroupStr);
                        // Group numbers that do not start with "G" are ignored when looking for
                        // the maximum; "G12" counts as 12.
                        if (!isEmptyGroup && currentRowGroupStr.startsWith("G")) {
                            String temp = currentRowGroupStr.substring(1);
                            maxGroupNum = Math.max((NUMERIC_PATTERN.matcher(temp).matches() ? Integer.parseInt(temp) : 0), maxGroupNum);
                        }
                        if (toSetRowList == null) {
                            // In auto mode a row is a candidate if either its group or its
                            // sequence is empty, so a grouped row that lost its sequence is
                            // regrouped as well.
                            if (isEmptyGroup || StringUtils.isEmpty(getSheetProxy().getCellValue(row, dseqColmun.getCol(), String.class))) {
                                emptyGroupNumRowNewList.add(row);
                            }
                        } else if (toSetRowList.contains(row)) {
                            emptyGroupNumRowNewList.add(row);
                        }
                    }
                }
                //求交集。
                if (toSetRowList != null) {
                    emptyGroupNumRowNewList.retainAll(toSetRowList);
                }
                maxGroupNum += 1;

                // The padding width is the digit count of the new number, at least 2: group 4 uses
                // width 2, group 123 uses width 3.
                String maxGroupNumStr = AdjustCommonServiceHelper.createNewGroupNum(maxGroupNum, Math.max(Integer.toString(maxGroupNum).length(), 2));
                AtomicInteger dseq = new AtomicInteger(1);

                // Sequence padding follows the candidate count: 3 rows use width 2 and 120 rows
                // use width 3, so all sequences in the group have the same width.
                int dseqLength = Math.max(Integer.toString(emptyGroupNumRowNewList.size()).length(), 2);
                for (int row : emptyGroupNumRowNewList) {
                    getSheetProxy().setCellValue(row, groupNumColmun.getCol(), maxGroupNumStr);
                    getSheetProxy().setCellValue(row, dseqColmun.getCol(), AdjustCommonServiceHelper.createNewDseqNum(dseq.getAndIncrement(), dseqLength));
                }
            }
        } catch (Throwable t) {
            throw new KDBizException(String.format(ResManager.loadKDString("设置序号分组号失败，失败原因为：%s ", "EmrAdjustOffsetPlugin_9", "epm-emr-formplugin"), AdjustCommonServiceHelper.toString(t)));
        }
    }


    /**
     * Builds the head model. An edit postman loads the stored head, and closes the page with an
     * error if it no longer exists. Otherwise the postman's properties fill a new temporary-saved
     * manual entry created by the current user. Its currency is the member "DC" of the currency
     * dimension's default view, or 0 when there is no such member.
     */
    @Override
    AdjustManualModel initHeadModel() {
        ManualAdjustPostman manualAdjustPostman = getAdjustPostman();

        AdjustManualModel manualModel = new AdjustManualModel();
        manualModel.setModelId(manualAdjustPostman.getModelId());
        manualModel.setBizModelId(manualAdjustPostman.getBizModelId());
        if (manualAdjustPostman instanceof EditManualAdjustPostman) {
            if (!QueryServiceHelper.exists("emr_rptadjust", manualAdjustPostman.getPkId())) {
                // The bare model is cached before the view closes and the exception is thrown, so
                // the page keeps a head model after the failed load.
                cacheHeadModel(manualModel);
                getView().close();
                throw new KDBizException(ResManager.loadKDString("分录不存在或者已删除，请检查。", "EmrAdjustOffsetPlugin_10", "epm-emr-formplugin"));
            }
            manualModel.loadDynaObj2Model(BusinessDataServiceHelper.loadSingle(manualAdjustPostman.getPkId(), "emr_rptadjust"));
        } else {
            manualModel.setNumber((String) manualAdjustPostman.getProperty("number"));
            manualModel.setName(manualAdjustPostman.getProperty("name"));
            manualModel.setScenarioId(manualAdjustPostman.getSceneId());
            manualModel.setYearId(manualAdjustPostman.getFyId());
            manualModel.setPeriodId(manualAdjustPostman.getPeriodId());
            manualModel.setProcessId(manualAdjustPostman.getProcessId());
            manualModel.setEntityDimId(manualAdjustPostman.getSubjectTypeId());
            manualModel.setBelongSubject(manualAdjustPostman.getBelongSubjectId());
            manualModel.setEntrySource((String) manualAdjustPostman.getProperty("entrysource"));
            manualModel.setBalancetype((String) manualAdjustPostman.getProperty("balancetype"));
            manualModel.setLinkCreateType((String) manualAdjustPostman.getProperty("linkcreatetype"));
            manualModel.setStatus(AdjustHeadStatusEnum.TEMPSAVE.status());
            manualModel.setSourceType(AdjustHeadSourceTypeEnum.MANUAL.getValue());
            manualModel.setCatalogId((Long) manualAdjustPostman.getProperty("adjustcatalog"));
            manualModel.setCreatorId(RequestContext.get().getCurrUserId());
            manualModel.setCreateTime(new Date());
            manualModel.setDescription((String) manualAdjustPostman.getProperty("description"));

            DimensionBean currencyDim = AdjustMainDimProvider.getMainDimByDimType(getModelId(), manualModel.getBizModelId(), DimTypeEnum.Currency);
            if (currencyDim != null) {
                ViewBean viewBean = EpbsModelCacheHelper.get(getModelId()).getDefaultView(currencyDim.getId());
                MemberBean memberBean = EpbsMemberCacheHelper.get(getModelId(), currencyDim.getId()).getMember(viewBean.getId(), "DC");
                manualModel.setCurrencyId(memberBean == null ? 0 : memberBean.getId());
            }

        }

        return manualModel;
    }


    /**
     * Formula input is refused: the formula is cleared from the cell, a message says the value is
     * kept as a number, and the event is cancelled so the formula is not stored.
     */
    @Override
    protected void handleUpdateFormulaBeforeEvent(NotifyEvent notifyEvent) {
        super.handleUpdateFormulaBeforeEvent(notifyEvent);
        Cell newCell = ((Cell) notifyEvent.getSource());
        getSheetProxy().setFormula(newCell.getRow(), newCell.getCol(), null);
        getInformationCollector().collectMsg(newCell.getRow(), ResManager.loadKDString("暂不支持公式的录入，已自动转为数值。", "EmrAdjustOffsetPlugin_11", "epm-emr-formplugin"));
        notifyEvent.setCancel(true);
    }


    @Override
    protected void handleUpdateMulValueBeforeEvent(List<LinkedHashMap<String, Object>> values) {
        // The row of the last posted value decides: with 30 rows, a paste ending at row 35 extends
        // the sheet, so column formats are applied before the values land.
        if (!values.isEmpty()) {
            int row = Integer.parseInt(values.get(values.size() - 1).get("r").toString());
            if (row > getEffectiveSheet().getMaxRowCount()) { //超出当前最大行时（如粘贴新增行）重刷列样式
                setSpreadColmunStyle();
            }
        }
        super.handleUpdateMulValueBeforeEvent(values);

    }

    /**
     * Splits a batch of posted cells by target. Dimension columns go by dimension id, the three
     * amount columns go to the money handler, and everything else, including unmapped columns, is
     * written as posted. A null value becomes "" so it clears the cell. Afterwards the page is
     * modified and the effective rows are recomputed.
     */
    @Override
    protected void handleUpdateMulValueAfterEvent(List<LinkedHashMap<String, Object>> valueList) {
        super.handleUpdateMulValueAfterEvent(valueList);
        if (CollectionUtils.isEmpty(valueList)) {
            return;
        }
        Table<Integer, Long, Object> table = HashBasedTable.create();
        Table<Integer, Integer, Object> table1 = HashBasedTable.create();
        Table<Integer, Integer, Object> table2 = HashBasedTable.create();
        int row;
        int col;
        Colmun colmun;
        Object value = null;
        for (LinkedHashMap<String, Object> postDataInfo : valueList) {
            row = Integer.parseInt(postDataInfo.get("r").toString());
            col = Integer.parseInt(postDataInfo.get("c").toString());
            colmun = getAreaPositionManger().getColmunByCol(col);
            value = Objects.isNull(postDataInfo.get("v")) ? "" : postDataInfo.get("v");
            if (colmun == null) {
                table2.put(row, col, value);
            } else if (!IDUtils.isNull(colmun.getDimId())) {
                table.put(row, colmun.getDimId(), value);
            } else if ("credit".equals(colmun.getColKey()) || "debit".equals(colmun.getColKey()) || "summoney".equals(colmun.getColKey())) {
                table1.put(row, col, value);
            } else {
                table2.put(row, col, value);
            }
        }

        //处理维度列
        AdjustDDLServiceHelper.forEachAllEntryMutiDimField(getModelId(), getHeadModel().getBizModelId(), (dimId, dimBean) -> handleMutiUpdateDimensionValue(dimBean.getDimensionId(), table.column(dimBean.getDimensionId())));
        //借贷合计
        handleMutiUpdateSummuryValue(table1);
        //处理剩下的
        handleMutiUpdateOtherValue(table2);

        setModifyStatus(true);
        getAreaPositionManger().resetEffectiveRowList();
    }


    /**
     * Resolves each posted text to a member and writes the result through setDimCellValue. Blank
     * text gives a null node and clears the cell's member. An unknown dimension, or one without a
     * sheet column, is ignored.
     */
    private void handleMutiUpdateDimensionValue(Long dimId, Map<Integer, Object> column) {
        DimensionBean dimensionBean = EpbsModelCacheHelper.get(getModelId()).getDimensionById(dimId);
        if (dimensionBean == null) {
            return;
        }
        Colmun dimColmun = getAreaPositionManger().getColmunBySign(AdjustDDLServiceHelper.convertFormName(dimensionBean.getNumber()));
        if (dimColmun == null || IDUtils.isNull(dimColmun.getDimId())) {
            return;
        }
        DimMemberNode dimMemNode;
        for (Map.Entry<Integer, Object> entry : column.entrySet()) {
            dimMemNode = (Objects.isNull(entry.getValue()) || StringUtils.isEmpty(entry.getValue().toString()))//
                    ? null : resolveMemberMsgByInput(entry.getKey(), dimId, entry.getValue());
            getSheetProxy().setCellValue(entry.getKey(), dimColmun.getCol(), AdjustModelBuildServiceHelper.setDimCellValue(getEffectiveSheet(), entry.getKey(), dimColmun.getCol(), dimMemNode));
        }
        setModifyStatus(true);
    }

    /**
     * Resolves typed text into a dimension member. For the entity dimension the search is limited
     * to the view of the head's belonging subject member, and it is skipped if that member is
     * unknown. Other dimensions search without a view limit. Validation then removes failing
     * members from the set, so a failed check leaves nothing and the method returns null.
     */
    protected DimMemberNode resolveMemberMsgByInput(int row, Long dimId, Object value) {
        DimensionBean dimensionBean = EpbsModelCacheHelper.get(getModelId()).getDimensionById(dimId);
        if (dimensionBean == null) {
            return null;
        }
        DimTypeEnum dimTypeEnum = dimensionBean.getDimType().getDimTypeEnum();
        Set<DimMemberNode> dimMemSet = Collections.emptySet();
        // 主体维度
        if (getHeadModel().getEntityDimId().equals(dimId)) {
            MemberBean subMemberBean = EpbsThreadCache.findMemberBeanById(getModelId(), dimensionBean.getNumber(), getHeadModel().getBelongSubject());// 查询分录的组织
            if (subMemberBean != null) {
                dimMemSet = getInputMemberReader().resolveDimInputValue(dimTypeEnum, dimId, Collections.singletonList(subMemberBean.getViewId()), value);
            }
        } else {
            dimMemSet = getInputMemberReader().resolveDimInputValue(dimTypeEnum, dimId, null, value);
        }

        if (CollectionUtils.isEmpty(dimMemSet)) {
            // A Long value comes from an F7 pick rather than typing, so no "cannot be parsed"
            // message is added for it.
            if (!(value instanceof Long)) {
                this.getInformationCollector().collectMsg(row, String.format(ResManager.loadKDString("%1$s 下的维度成员 %2$s 无法解析。", "EmrAdjustOffsetPlugin_12", "epm-emr-formplugin"), dimensionBean.getName().getLocaleValue(), value));
            }
            return null;
        }

        if (getHeadModel().getEntityDimId().equals(dimId)) {
            checkMainSubjectMember(row, dimensionBean, dimMemSet);
        } else {
            checkMainDimMember(row, dimensionBean, dimMemSet);
        }

        return dimMemSet.iterator().hasNext() ? dimMemSet.iterator().next() : null;
    }

    /**
     * Applies the entity rules only when a process main dimension exists, the head's process
     * member is found and it is not a related process. "CADJ" needs a non-leaf organization, while
     * "ERADJ" and "RADJ" need a leaf. Write permission is checked in every case. Each failure
     * records a row message and stops.
     */
    private void checkMainSubjectMember(int row, DimensionBean dimensionBean, Set<DimMemberNode> dimMemSet) {
        DimMemberNode memberNode = dimMemSet.iterator().next();
        MemberBean processMemberBean;
        DimensionBean processBean = AdjustMainDimProvider.getMainDimByDimType(getModelId(), getHeadModel().getBizModelId(), DimTypeEnum.Process);
        if (processBean != null && (processMemberBean = EpbsThreadCache.findMemberBeanById(getModelId(), processBean.getNumber(), getHeadModel().getProcessId())) != null && !AdjustMainDimProvider.isRelaProcess(processMemberBean)) {
            if ("CADJ".equals(processMemberBean.getNumber())) {
                if (!this.validateInputValue(dimMemSet, dim -> !dim.isLeaf())) {
                    this.getInformationCollector().collectMsg(row, ResManager.loadKDString("组织节点需为非明细节点。", "EmrAdjustOffsetPlugin_13", "epm-emr-formplugin"));
                    return;
                }
            } else if ("ERADJ".equals(processMemberBean.getNumber()) || "RADJ".equals(processMemberBean.getNumber())) {
                if (!this.validateInputValue(dimMemSet, DimMemberNode::isLeaf)) {
                    this.getInformationCollector().collectMsg(row, ResManager.loadKDString("组织节点需为明细节点", "EmrAdjustOffsetPlugin_14", "epm-emr-formplugin"));
                    return;
                }
            }
            // 组织权限。
            PermContext noPermCtx = new EpbsPermContext(getModelId(), DataPermTypeEnum.WRITE);
            // The context is built with WRITE, so members without write permission are filtered
            // out, as the message about forbidden or read-only members says.
            if (!validateInputValue(dimMemSet, dimMemberNode -> DimPermFactory.getInstance().check(noPermCtx, dimensionBean.getNumber(), dimMemberNode.getId()))) {
                this.getInformationCollector().collectMsg(row, String.format(ResManager.loadKDString("%1$s 下的维度成员 %2$s 不能为无权或者只读成员。", "EmrAdjustOffsetPlugin_15", "epm-emr-formplugin"), dimensionBean.getNameString(), memberNode.getNumber()));
                return;
            }
        }
    }

    /**
     * Checks a non-entity member in order: write permission, leaf member, for accounts a
     * debit/credit direction other than NONE, then a data type that is null or counts as
     * dynamic-calc by isDyCalc. Each check prunes the set, so later checks see only survivors and
     * the first failure empties it.
     */
    private void checkMainDimMember(int row, DimensionBean dimensionBean, Set<DimMemberNode> dimMemSet) {
        DimMemberNode memberNode = dimMemSet.iterator().next();
        PermContext noPermCtx = new EpbsPermContext(getModelId(), DataPermTypeEnum.WRITE);
        if (!validateInputValue(dimMemSet, dimMemberNode -> DimPermFactory.getInstance().check(noPermCtx, dimensionBean.getNumber(), dimMemberNode.getId()))) {
            this.getInformationCollector().collectMsg(row, String.format(ResManager.loadKDString("%1$s 下的维度成员 %2$s 不能为无权或者只读成员。", "EmrAdjustOffsetPlugin_15", "epm-emr-formplugin"), dimensionBean.getNameString(), memberNode.getNumber()));
            return;
        } else if (!validateInputValue(dimMemSet, DimMemberNode::isLeaf)) {
            this.getInformationCollector().collectMsg(row, String.format(ResManager.loadKDString("%1$s 下的维度成员 %2$s 不能为非明细成员。", "EmrAdjustOffsetPlugin_16", "epm-emr-formplugin"), dimensionBean.getNameString(), memberNode.getNumber()));
            return;
        } else if (dimensionBean.getDimType().getDimTypeEnum() == DimTypeEnum.Account && !validateInputValue(dimMemSet, dimMemberNode -> !DrCRDirectEnum.NONE.getIndex().equals(dimMemberNode.getProperty("drcrdirect")))) {
            this.getInformationCollector().collectMsg(row, ResManager.loadKDString("请检查科目是否存在借贷算法。", "EmrAdjustOffsetPlugin_17", "epm-emr-formplugin"));
            return;
        } else if (!validateInputValue(dimMemSet, dimMemberNode -> dimMemberNode.getProperty("datatype") == null || MemberDataTypeEnum.isDyCalc((String) dimMemberNode.getProperty("datatype")))) {
            this.getInformationCollector().collectMsg(row, String.format(ResManager.loadKDString("维度“%1$s”下成员“%2$s”存储类型应为数值成员。", "EmrAdjustOffsetPlugin_18", "epm-emr-formplugin"), dimensionBean.getNameString(), memberNode.getNumber()));
            return;
        }
    }

    /**
     * Removes every member the predicate rejects from the caller's set and reports whether any
     * remain: {A leaf, B parent} with isLeaf becomes {A} and returns true.
     */
    private boolean validateInputValue(Set<DimMemberNode> dimMemSet, Function<DimMemberNode, Boolean> func) {
        dimMemSet.removeIf(dimMemberNode -> !func.apply(dimMemberNode));
        return !dimMemSet.isEmpty();
    }

    protected void handleMutiUpdateOtherValue(Table<Integer, Integer, Object> otherDataTable) {
        otherDataTable.cellSet().forEach(p -> getSheetProxy().setCellValue(p.getRowKey(), p.getColumnKey(), p.getValue()));
        setModifyStatus(true);
    }

    /**
     * Converts the posted debit, credit and total per row into real amounts. A posted column that
     * cannot be converted counts as zero, while a column not posted stays null, so the money node
     * can tell which fields were entered. The account member gives the direction, and the three
     * resolved amounts are written back before totals are recomputed.
     */
    protected void handleMutiUpdateSummuryValue(Table<Integer, Integer, Object> summoryDataTable) {
        Colmun creditColmun = getAreaPositionManger().getColmunBySign("credit");
        Colmun debitColmun = getAreaPositionManger().getColmunBySign("debit");
        Colmun summoneyColmun = getAreaPositionManger().getColmunBySign("summoney");
        List<IBizModelDim> dimList = AdjustMainDimProvider.getDimByDimType(getModelId(), getHeadModel().getBizModelId(), DimTypeEnum.Account);
        IBizModelDim accDim = CollectionUtil.isEmpty(dimList) ? null : dimList.get(0);

        BigDecimal debit = null;
        BigDecimal credit = null;
        BigDecimal summary = null;
        CurrencyMoneyNode moneyNode;
        for (Integer row : summoryDataTable.rowKeySet()) {
            Map<Integer, Object> rowData = summoryDataTable.row(row);
            if (rowData.containsKey(debitColmun.getCol())) {
                debit = AdjustCommonUtil.convertToBigDecimal(rowData.get(debitColmun.getCol()));
                if (debit == null) {
                    debit = BigDecimal.ZERO;
                }
            } else {
                debit = null;
            }
            if (rowData.containsKey(creditColmun.getCol())) {
                credit = AdjustCommonUtil.convertToBigDecimal(rowData.get(creditColmun.getCol()));
                if (credit == null) {
                    credit = BigDecimal.ZERO;
                }
            } else {
                credit = null;
            }
            if (rowData.containsKey(summoneyColmun.getCol())) {
                summary = AdjustCommonUtil.convertToBigDecimal(rowData.get(summoneyColmun.getCol()));
                if (summary == null) {
                    summary = BigDecimal.ZERO;
                }
            } else {
                summary = null;
            }

            moneyNode = AdjustCommonServiceHelper.buildCurrencyMoneyNode(debit, credit, summary);
            if (accDim != null) {
                // The account comes from the row, or from the header when accounts are not a sheet
                // column; getDimRowId gives 0 when neither is available.
                moneyNode.setAccId(getDimRowId(row, accDim.getDimensionBean()));
            }
            moneyNode = getInputMemberReader().resolveInputMoney(moneyNode);

            getSheetProxy().setCellValue(row, debitColmun.getCol(), moneyNode.getRealDebit());
            getSheetProxy().setCellValue(row, creditColmun.getCol(), moneyNode.getRealCredit());
            getSheetProxy().setCellValue(row, summoneyColmun.getCol(), moneyNode.getRealSummoney());
            // The node is cleared after its values have been written, before the next row builds a
            // new one.
            moneyNode.clear();
        }
        calMoney();
        setModifyStatus(true);
    }


    /**
     * Row 0 always gives 0. After that, the account comes from the row's account column when
     * that column exists, and is 0 when the cell was never created. Otherwise it comes from the
     * header F7 field. Any failure reading that field, such as an empty value, also gives 0.
     */
    private Long getDimRowId(Integer row, DimensionBean accDim) {
        if (row < 1 || accDim == null) {
            return 0L;
        }
        Colmun colmun = getAreaPositionManger().getColmunBySign(AdjustDDLServiceHelper.convertFormName(accDim.getNumber()));
        if (colmun != null) {
            Cell cell = getEffectiveSheet().getCellNotAdd(row, colmun.getCol());
            if (cell == null) {
                return 0L;
            } else {
                return IDUtils.toLong(cell.getUserObject("memId"));
            }
        }
        String F7Key = AdjustCommonUtil.buildF7Key(accDim);
        try {
            DynamicObject value = ((DynamicObject) this.getValue(F7Key));
            return value.getLong("id");
        } catch (Throwable t) {
            return 0L;
        }
    }


    /**
     * Sums debit and credit over every balance group the check service finds on the current sheet
     * and shows the totals in the status bar; an empty result shows zero for both.
     */
    protected void calMoney() {
        Map<String, AdjustBalanceCheckModel> checkResult = getBalanceCheckService().checkAdjustBalance(getHeadModel(), getSheetManager());
        BigDecimal debtor = new BigDecimal(0);
        BigDecimal lender = new BigDecimal(0);
        for (AdjustBalanceCheckModel value : checkResult.values()) {
            debtor = debtor.add(value.getDebitSum());
            lender = lender.add(value.getCreditSum());
        }
        setReportStausBar(debtor, lender);

    }


    protected void setReportStausBar(BigDecimal debit_total, BigDecimal credit_total) {

        StatusBarModel statusBarModel;
        statusBarModel = new StatusBarModel();
        String reportStatus = AdjustHeadStatusEnum.getStatusEnumBy(getHeadModel().getStatus()).text();
        statusBarModel.setStatus(reportStatus);

        StringBuilder info = new StringBuilder();
        // The pattern adds thousands separators and up to fifteen decimals with no trailing zeros:
        // debit 1234.5 and credit 1000 show as "1,234.5" and "1,000", with a difference of
        // "234.5".
        DecimalFormat decimalFormat = new DecimalFormat("#,###.###############");
        info.append(String.format(ResManager.loadKDString("借方合计：%s", "EmrAdjustOffsetPlugin_19", "epm-emr-formplugin"), decimalFormat.format(debit_total)));
        info.append("\t\t");
        info.append(String.format(ResManager.loadKDString("贷方合计：%s", "EmrAdjustOffsetPlugin_20", "epm-emr-formplugin"), decimalFormat.format(credit_total)));
        info.append("\t\t");
        info.append(String.format(ResManager.loadKDString("借贷差额：%s", "EmrAdjustOffsetPlugin_21", "epm-emr-formplugin"), decimalFormat.format(debit_total.subtract(credit_total))));
        statusBarModel.setCellNameStr(info.toString());
        SpreadClientInvoker.invokeSetDisplayContent(getClientViewProxy(), getSpreadKey(), statusBarModel);
    }


    /**
     * Opens a single-select member F7 for the clicked dimension cell, using write permission, the
     * column's views and the manual scope filter. Permission checking is off only for the entity
     * column. A click on a non-dimension column opens nothing, and the pick returns under
     * "spreadF7Click".
     */
    @Override
    public void spreadF7Click(LinkedHashMap<String, Object> params) {
        if (params == null) {
            return;
        }
        super.spreadF7Click(params);
        Integer row = (Integer) params.get("r");
        Integer col = (Integer) params.get("c");

        Colmun colmun = getAreaPositionManger().getColmunByCol(col);
        if (colmun == null) {
            return;
        }

        EmrModelCache emrModelCache = EmrModelCacheHelper.get(getModelId());
        BizModelBean bizModelBean = emrModelCache.getBizModelById(getHeadModel().getBizModelId());
        DimensionBean dimensionBean = emrModelCache.getDimensionById(colmun.getDimId());
        BizModelFieldBean bizModelDimBean = (BizModelFieldBean) bizModelBean.getBizModelFieldMap().get(colmun.getDimId());

        if (dimensionBean != null) {
            MemberF7Parameter f7Param = new EmrMemberF7Parameter(getHeadModel().getModelId(), colmun.getDimId());
            f7Param.setShowCustomProperty(false);
            f7Param.setEnableView(true);
            f7Param.setShowType(ShowTypeEnum.NUMNAME.getValue());
            f7Param.setVerifyPermission(!ObjectUtils.equals(colmun.getDimId(), getHeadModel().getEntityDimId()));
            f7Param.setMultiSelect(false);
            f7Param.setViewFilterList(bizModelDimBean.getViewIds());
            f7Param.setPermType(DataPermTypeEnum.WRITE);
            f7Param.setCustomCommFilters(AdjustDimensionFilterProvider.getManualDimensionScopeQFilter(_ctx(), getHeadModel(), dimensionBean, false, true, null).toSerializedString());
            NewF7Utils.openF7(getView(), f7Param, new CloseCallBack(this, "spreadF7Click"));
        }


    }

    /**
     * Type-ahead search inside a dimension cell: the manual scope filter, narrowed to the field's
     * views when the business model has that field, returns at most ten members.
     */
    @Override
    public void spreadF7LookUpData(LookUpDataArgs args) {
        super.spreadF7LookUpData(args);
        Colmun colmun = getAreaPositionManger().getColmunByCol(args.getC());
        if (colmun == null || IDUtils.isNull(colmun.getDimId())) {
            return;
        }
        DimensionBean dimensionBean = EmrModelCacheHelper.get(getModelId()).getDimensionById(colmun.getDimId());
        BizModelBean bizModelBean = EmrModelCacheHelper.get(getModelId()).getBizModelById(getHeadModel().getBizModelId());

        QFilter customQFilter = AdjustDimensionFilterProvider.getManualDimensionScopeQFilter(_ctx(), getHeadModel(), dimensionBean, true, true, null);
        BizModelFieldBean dimBean = (BizModelFieldBean) bizModelBean.getBizModelFieldMap().get(dimensionBean.getId());
        if (dimBean != null) {
            customQFilter.and("view", "in", dimBean.getViewIds());
        }

        args.setCountEnd(10);
        SpreadMemberHelper.spreadF7lookUpData(getClientViewProxy(), getSpreadKey(), args, dimensionBean.getDimType().getMemberTreemodel(), customQFilter);
    }


    @Override
    public void doClosedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.doClosedCallBack(closedCallBackEvent);

        String actionId = closedCallBackEvent.getActionId();
        // A header F7 pick sets the first selected member on the field named by the action id; a
        // closed dialog with no return data changes nothing.
        if (actionId.startsWith("emr_")) { // 参数区
            if (closedCallBackEvent.getReturnData() == null) {
                return;
            }
            MultiF7Result result = (MultiF7Result) closedCallBackEvent.getReturnData();
            setValue(actionId, ((EpbsSelectedMember) result.getSelectedMemberList().get(0)).getId());
        } else if ("spreadF7Click".equals(actionId)) {
            if (closedCallBackEvent.getReturnData() == null) {
                return;
            }
            // A sheet pick goes to the start cell of the current selection, and a selection
            // starting on the header row is refused.
            if (getSpreadSelector().getStartRow() == 0) {
                this.getInformationCollector().collectMsg(-1, ResManager.loadKDString("更新数据范围不能包含首行。", "EmrAdjustOffsetPlugin_22", "epm-emr-formplugin"));
                return;
            }
            MultiF7Result result = (MultiF7Result) closedCallBackEvent.getReturnData();
            this.handleUpdateSingleValue(getSpreadSelector().getStartRow(), getSpreadSelector().getStartCol(), ((EpbsSelectedMember) result.getSelectedMemberList().get(0)).getId());
        }
    }

    @Override
    public void doConfirmCallBack(MessageBoxClosedEvent checkBox) {
        super.doConfirmCallBack(checkBox);
        // Handles the answers to the three confirmations this page raises.
        switch (checkBox.getCallBackId()) {
            case "loadAdjustPage":
                if (checkBox.getResult() == MessageBoxResult.Yes) {
                    loadAdjustPageFromDb();
                    setModifyStatus(false);
                } else {
                    getModel().beginInit();
                    // Cancelling the link-page toggle writes back the opposite of the current
                    // value, which is the value before the click, in init mode so
                    // doPropertyChanged does not reload again.
                    getModel().setValue("isincludelink", !isLinkPage());
                    getModel().endInit();
                }
                break;
            case "refreshSpreadData":
                if (checkBox.getResult() == MessageBoxResult.Yes) {
                    loadAdjustPageFromDb();
                    setModifyStatus(false);
                }
                break;
            case "save_comfirm":
                if (checkBox.getResult() == MessageBoxResult.Yes) {
                    // Saving on close runs the before-click checks for btn_save first and stops if
                    // they cancel. "No" clears the modified flag before closing, so beforeClosed
                    // does not ask again.
                    BeforeItemClickEvent envent = new BeforeItemClickEvent(new Object(), "btn_save", "");
                    beforeItemClick(envent);
                    if (envent.isCancel()) {
                        return;
                    }
                    itemClick(new ItemClickEvent(new Object(), "btn_save", ""));
                } else {
                    setModifyStatus(false);
                    getView().close();
                }
                break;
            default:
        }
    }


    /**
     * Copies the head fields into the form in init mode, so loading them does not trigger
     * doPropertyChanged or mark the page modified.
     */
    protected void setBasicInfo() {
        getModel().beginInit();
        getModel().setValue("number", getHeadModel().getNumber());
        getModel().setValue("name", getHeadModel().getName());
        getModel().setValue("entrysource", getHeadModel().getEntrySource());
        getModel().setValue("linkcreatetype", getHeadModel().getLinkCreateType());
        getModel().setValue("balancetype", getHeadModel().getBalancetype());
        getModel().setValue("adjustcatalog", getHeadModel().getCatalogId());
        getModel().setValue("description", getHeadModel().getDescription());
        getModel().endInit();
    }

    /**
     * 重建调整Sheet模型
     */
    protected void rebuildSheetDataFromDb() {
        // Loads this head's stored entry rows ordered by show sequence, group and sequence;
        // outside the link page, link rows are left out.
        QFBuilder qf = new QFBuilder();
        qf.add("adjust", "=", getHeadModel().getId());
        if (!isLinkPage()) {
            qf.add("islink", "=", "0");
        }
        String entryFormNum = AdjustDDLServiceHelper.queryEntryFormNum(getHeadModel().getModelId(), getHeadModel().getBizModelId());
        rebuildAdjustSpreadModel(AdjustQueryServiceHelper.loadByStrategy(AdjustLoadTypeEnum.DataSetRow,
                entryFormNum,
                DynUtils.getDynamicTypeProperties(entryFormNum),
                qf.toArray(), "showseq,groupnum,dseq"));
    }


    /**
     * 重建调整Sheet模型
     */
    protected void rebuildAdjustSpreadModel(List<IDynamicRow> entryList) {
        // Without rows given, the rows are taken from the current sheet, so a rebuild keeps
        // unsaved input. The designer layout of the head's catalog defines the columns, the sheet
        // JSON is pushed to the client, and column positions are cleared. The header panel and
        // styles are then rebuilt and both caches updated.
        if (entryList == null) {
            entryList = AdjustModelBuildServiceHelper.createAdjustedEntryList(getSheetManager(), getHeadModel());
        }

        AdjustRunningTimePageLayout designerPageLayout = new AdjustRunningTimePageLayout(AdjustCatalogHelper.queryDesignerPageLayout(getHeadModel().getModelId(), getHeadModel().getBizModelId(), getHeadModel().getCatalogId()));
        AdjustModelBuildServiceHelper.rebuildAdjustSpreadModel(getSheetManager(), getHeadModel(), entryList, designerPageLayout, isBtnKeyShow("btn_showsamecolmun"));
        SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(), getSpreadKey(), AdjustStyleBuildServiceHelper.toTableJSon(getSheetManager().getSheet()));
        getAreaPositionManger().clear();
        initCommonF7();
        refreshSpreadStyle();
        cacheHeadModel();
        cacheSheetManager();

    }


    protected void setSpreadColmunStyle() {
        // Formats at least 2000 rows so rows added later by typing or pasting already have column
        // formats.
        int maxRow = Math.max(getEffectiveSheet().getRealMaxRows(), 2000);
        AreaPositionManger areaPositionManger = getAreaPositionManger();
        BizModelBean bizModelBean = EpbsModelCacheHelper.get(getModelId()).getBizModelById(getHeadModel().getBizModelId());
        for (Colmun colmun : areaPositionManger.getColmunList()) {
            if (LongUtil.isvalidLong(colmun.getDimId())) {
                getSheetProxy().setColumnWidth(colmun.getCol(), 150);
                // For multi-table models that are not extension models, dimension columns are
                // formatted as text with an F7 button.
                if (bizModelBean.isMultiAndNotExtModel()) {//处理多表主体维度格式
                    getSheetProxy().setRangeFormat(1, maxRow, colmun.getCol(), 1, "@");
                    getSheetProxy().setCellF7Style(1, colmun.getCol(), maxRow, 1, 0, 0);
                }
            } else if ("groupnum".equals(colmun.getColKey())) {
                getSheetProxy().setColumnWidth(colmun.getCol(), 50);
                getSheetProxy().setRangeFormat(1, maxRow, colmun.getCol(), 1, "@");
                getSheetProxy().setAlign(1, maxRow, colmun.getCol(), 1, 0);
            } else if ("dseq".equals(colmun.getColKey())) {
                getSheetProxy().setColumnWidth(colmun.getCol(), 30);
                getSheetProxy().setRangeFormat(1, maxRow, colmun.getCol(), 1, "@");
                getSheetProxy().setAlign(1, maxRow, colmun.getCol(), 1, 0);
            } else if ("description".equals(colmun.getColKey())) {
                getSheetProxy().setColumnWidth(colmun.getCol(), 150);
                getSheetProxy().setRangeFormat(1, maxRow, colmun.getCol(), 1, "@");
                getSheetProxy().setAlign(1, maxRow, colmun.getCol(), 1, 0);
            } else if ("debit".equals(colmun.getColKey()) || "credit".equals(colmun.getColKey()) || "summoney".equals(colmun.getColKey())) {
                getSheetProxy().setColumnWidth(colmun.getCol(), 100);
                getSheetProxy().setRangeFormat(1, maxRow, colmun.getCol(), 1, "#,##0.00");
                getSheetProxy().setAlign(1, maxRow, colmun.getCol(), 1, 2);
            } else {
                getSheetProxy().setRangeFormat(1, maxRow, colmun.getCol(), 1, "@");
            }
        }
        // Header row 0 gets a grey fill and centred text across all mapped columns, and a light
        // border is drawn around the whole sheet.
        getSheetProxy().setCellColorStyle(0, 1, 0, areaPositionManger.getCurrentMaxCol() + 1, "#b2b2b2");
        getSheetProxy().setAlign(0, 1, 0, areaPositionManger.getCurrentMaxCol() + 1, 1);// 标题居中

        AdjustStyleBuildServiceHelper.setSpreadBorder(getClientViewProxy(), getSpreadKey(), 0, 0, getSheetManager().getSheet().getMaxRowCount() + 1, getSheetManager().getSheet().getMaxColumnCount() + 1, "#C0C0C0");
    }

    /**
     * The remark column follows the remark toggle. The input-mode toggle switches between the
     * debit/credit pair and the single total column, so exactly one input style is visible.
     */
    protected void setSpreadColmunVisible() {
        boolean showcalcount = isBtnKeyShow("btn_showcalcount");
        Colmun remarkColmun = getAreaPositionManger().getColmunBySign("remark");
        getSheetProxy().setColumnVisible(new int[]{remarkColmun.getCol()}, showcalcount);

        Colmun debitColmun = getAreaPositionManger().getColmunBySign("debit");
        Colmun creditColmun = getAreaPositionManger().getColmunBySign("credit");
        Colmun summoneyColmun = getAreaPositionManger().getColmunBySign("summoney");
        boolean inputmode = isBtnKeyShow("btn_inputmode");
        getSheetProxy().setColumnVisible(new int[]{debitColmun.getCol(), creditColmun.getCol()}, !inputmode);
        getSheetProxy().setColumnVisible(new int[]{summoneyColmun.getCol()}, inputmode);

    }

    /**
     * Colours the header row grey and freezes it, and colours link rows darker grey and other rows
     * white, so link rows stand out from editable rows.
     */
    protected void setSpreadRowStyle() {
        int colMax = getAreaPositionManger().getCurrentMaxCol() + 1;
        int rowMax = getEffectiveSheet().getMaxRowCount();
        for (int r = 0; r < rowMax; r++) {
            if (r == 0) {
                getSheetProxy().setCellColorStyle(0, 1, 0, colMax, "#b2b2b2");
                getSheetProxy().setAlign(0, 1, 0, colMax, 1);
                getSheetProxy().setFrozenSheet(1, 0, 0, 0, "red", 0);
            } else if (isLinkRow(r)) {
                getSheetProxy().setCellColorStyle(r, 1, 0, colMax, "#cccccc");
            } else {
                getSheetProxy().setCellColorStyle(r, 1, 0, colMax, "#ffffff");
            }
        }
    }

    /**
     * Outside the link page no row counts as a link row; inside it, the flag is the "islink" user
     * object on the row's group cell.
     */
    public boolean isLinkRow(int row) {
        return isLinkPage() && BooleanUtils.isTrue((Boolean) getEffectiveSheet().getCell(row, getAreaPositionManger().getColIndexBySign("groupnum")).getUserObject("islink"));
    }

    /**
     * Button and control visibility is worked out from the page source, the head model, the
     * operation permission and the link-page flag.
     */
    protected void setControlVisible() {
        AdjustStyleNewContext<AdjustManualModel> _ctx = new AdjustStyleNewContext<>(_ctx().getModelId(), _ctx().getSceneId(), _ctx().getFyId(), _ctx().getPeriodId());
        _ctx.setSrcPage(AdjustSrcPageControlEnum.MannualAdjustReport);
        _ctx.setData(getHeadModel());
        _ctx.setOperationPerm(hasOperationPerm());
        AdjustShowStyleNewController.refreshManualSpreadControlerShowStyle(getView(), _ctx, isLinkPage());
    }

    public void setDisplayContent(String status) {
        if (status != null) {
            StatusBarModel statusBarModel = new StatusBarModel();
            statusBarModel.setStatus(status);
            SpreadClientInvoker.invokeSetDisplayContent(getClientViewProxy(), getSpreadKey(), statusBarModel);
        }
    }

    /**
     * 设置标题。
     */
    protected void setTitle() {
        // Two caption lines joined by " ； ", each part built by packChildTitle. The first line
        // holds the name, process, entity and business model; the second holds scenario, year,
        // period and currency. A member that cannot be found shows as "null".
        StringJoiner title = new StringJoiner(" ； ");
        title.add(ResManager.loadKDString("名称|", "EmrAdjustOffsetPlugin_23", "epm-emr-formplugin").concat(getHeadModel().getNameString()));
        DimensionBean processBean = AdjustMainDimProvider.getMainDimByDimType(getHeadModel().getModelId(), getHeadModel().getBizModelId(), DimTypeEnum.Process);
        if (processBean != null) {
            MemberBean processMemberBean = EpbsThreadCache.findMemberBeanById(getModelId(), processBean.getNumber(), getHeadModel().getProcessId());
            title.add(packChildTitle(DimTypeEnum.Process.getName().loadKDString(), processBean.getNameString(), processMemberBean == null ? "null" : processMemberBean.getNumber()));
        }
        DimensionBean subjectDimBean = EpbsModelCacheHelper.get(getModelId()).getDimensionById(getHeadModel().getEntityDimId());
        if (subjectDimBean != null) {
            MemberBean subjectMemberBean = EpbsThreadCache.findMemberBeanById(getModelId(), subjectDimBean.getNumber(), getHeadModel().getBelongSubject());
            title.add(packChildTitle(DimTypeEnum.Entity.getName().loadKDString(), subjectDimBean.getNameString(), subjectMemberBean == null ? "null" : subjectMemberBean.getNumber()));
        }
        BizModelBean bizModelBean = EpbsModelCacheHelper.get(getModelId()).getBizModelById(getHeadModel().getBizModelId());
        title.add(packChildTitle(ResManager.loadKDString("业务模型", "EmrAdjustOffsetPlugin_24", "epm-emr-formplugin"), bizModelBean.getNumber(), bizModelBean.getNameString()));

        Label labelTitle1 = (Label) getControl("title");
        labelTitle1.setText(title.toString());

        StringJoiner title2 = new StringJoiner(" ； ");
        DimensionBean scene = AdjustMainDimProvider.getMainDimByDimType(getHeadModel().getModelId(), getHeadModel().getBizModelId(), DimTypeEnum.Scenario);
        if (scene != null) {
            MemberBean sceneMemberBean = EpbsThreadCache.findMemberBeanById(getModelId(), scene.getNumber(), _ctx().getSceneId());
            title2.add(packChildTitle(DimTypeEnum.Scenario.getName().loadKDString(), scene.getNameString(), sceneMemberBean == null ? "null" : sceneMemberBean.getNumber()));
        }
        DimensionBean year = AdjustMainDimProvider.getMainDimByDimType(getHeadModel().getModelId(), getHeadModel().getBizModelId(), DimTypeEnum.Year);
        if (year != null) {
            MemberBean yearMemberBean = EpbsThreadCache.findMemberBeanById(getModelId(), year.getNumber(), _ctx().getFyId());
            title2.add(packChildTitle(DimTypeEnum.Year.getName().loadKDString(), year.getNameString(), yearMemberBean == null ? "null" : yearMemberBean.getNumber()));
        }
        DimensionBean period = AdjustMainDimProvider.getMainDimByDimType(getHeadModel().getModelId(), getHeadModel().getBizModelId(), DimTypeEnum.Period);
        if (period != null) {
            MemberBean periodMemberBean = EpbsThreadCache.findMemberBeanById(getModelId(), period.getNumber(), _ctx().getPeriodId());
            title2.add(packChildTitle(DimTypeEnum.Period.getName().loadKDString(), period.getNameString(), periodMemberBean == null ? "null" : periodMemberBean.getNumber()));
        }
        DimensionBean currency = AdjustMainDimProvider.getMainDimByDimType(getHeadModel().getModelId(), getHeadModel().getBizModelId(), DimTypeEnum.Currency);
        if (currency != null) {
            MemberBean currencyMemberBean = EpbsThreadCache.findMemberBeanById(getModelId(), currency.getNumber(), getHeadModel().getCurrencyId());
            title2.add(packChildTitle(DimTypeEnum.Currency.getName().loadKDString(), currency.getNameString(), currencyMemberBean == null ? "null" : currencyMemberBean.getNumber()));
        }

        Label labelTitle2 = (Label) getControl("title2");
        labelTitle2.setText(title2.toString());
        setDisplayContent(AdjustHeadStatusEnum.getStatusEnumBy(getHeadModel().getStatus()).text());

    }

    /**
     * Formats a title part as type(name)|value: ("Process", "Proc", "CADJ") gives
     * "Process(Proc)|CADJ".
     */
    public static String packChildTitle(String fieldNumber, String realFieldName, String fieldValue) {
        return String.format("%s(%s)|%s", fieldNumber, realFieldName, fieldValue);
    }


    public AdjustBalanceCheckService getBalanceCheckService() {
        if (balanceCheckService == null) {
            balanceCheckService = new AdjustBalanceCheckService(getModelId(), getHeadModel().getBizModelId());
        }
        return balanceCheckService;
    }

    /**
     * Refreshes the shared context from the head model on every call, so callers always see the
     * current business model, scenario, year, period and subject.
     */
    @Override
    public AdjustOperationContext _ctx() {
        AdjustOperationContext _ctx = super._ctx();
        _ctx.setBizModelId(getHeadModel().getBizModelId());
        _ctx.setSceneId(getHeadModel().getScenarioId());
        _ctx.setFyId(getHeadModel().getYearId());
        _ctx.setPeriodId(getHeadModel().getPeriodId());
        _ctx.setEntityDimId(getHeadModel().getEntityDimId());

        _ctx.setProperty("subjecttype", getHeadModel().getEntityDimId());
        _ctx.setProperty("belongsubject", getHeadModel().getBelongSubject());
        _ctx.setProperty("process", getHeadModel().getProcessId());

        return _ctx;
    }

    /**
     * 是否联动分录界面
     */
    public boolean isLinkPage() {
        return (boolean) getModel().getValue("isincludelink");
    }


    @Override
    public ManualAdjustPostman getAdjustPostman() {
        return super.getAdjustPostman();
    }

    @Override
    public String getSpreadKey() {
        return "adjustreport";
    }

    /**
     * A toggle counts as on when the page cache holds "1" under the button key; turning it off
     * removes the key. The caption is updated each time.
     */
    private void setBtnKeyShow(String btnKey, boolean isShow) {
        if (isShow) {
            getPageCache().put(btnKey, "1");
        } else {
            getPageCache().remove(btnKey);
        }
        setBtnKeyShowName(btnKey, isShow);
    }

    /**
     * The caption names the action the next click performs: with input mode on it offers "借贷式",
     * and with it off it offers "金额式".
     */
    private void setBtnKeyShowName(String btnKey, boolean btnKeyShow) {
        String btnName = "";
        switch (btnKey) {
            case "btn_showcalcount":
                // 隐藏/显示备注列
                btnName += btnKeyShow ? ResManager.loadKDString("隐藏备注列", "EmrAdjustOffsetPlugin_25", "epm-emr-formplugin") : ResManager.loadKDString("显示备注列", "EmrAdjustOffsetPlugin_26", "epm-emr-formplugin");
                break;
            case "btn_showsamecolmun":
                // 隐藏/显示相同维度列
                btnName += btnKeyShow ? ResManager.loadKDString("隐藏相同维度列", "EmrAdjustOffsetPlugin_27", "epm-emr-formplugin") : ResManager.loadKDString("显示相同维度列", "EmrAdjustOffsetPlugin_28", "epm-emr-formplugin");
                break;
            case "btn_inputmode":
                // 切换借贷、金额录入方式
                btnName += btnKeyShow ? ResManager.loadKDString("借贷式", "EmrAdjustOffsetPlugin_29", "epm-emr-formplugin") : ResManager.loadKDString("金额式", "EmrAdjustOffsetPlugin_30", "epm-emr-formplugin");
                break;
            default:
        }
        this.getView().updateControlMetadata(btnKey, MapInitHelper.ofMap("text", new LocaleString(btnName)));
    }

    private boolean isBtnKeyShow(String btnKey) {
        return "1".equals(getPageCache().get(btnKey));
    }

    /**
     * Clears the group number of the given rows, skipping the header and link rows. The cell's
     * user objects are cleared too, which drops the stored entry id, so the next save gives the
     * row a new id. Sequence numbers are left as they are.
     */
    private void clearGroupNum(List<Integer> list) {
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        int groupCol = getAreaPositionManger().getColIndexBySign("groupnum");
        for (int i : list) {
            if (i == 0 || isLinkRow(i)) {
                continue;
            }
            Cell cell = getSheetProxy().setCellValue(i, groupCol, null);
            cell.getUserObject().clear();
        }
        setModifyStatus(true);
        getView().showSuccessNotification(ResManager.loadKDString("清除分组完成。", "EmrAdjustOffsetPlugin_31", "epm-emr-formplugin"));
    }


    @Override
    protected boolean isNoNeedManualChangedCell(int row, int col) {
        // Returns true only when the parent answers false and the column is the group or sequence
        // column; a true answer from the parent becomes false.
        boolean success = super.isNoNeedManualChangedCell(row, col);
        if (success) {
            return false;// 交由父类判断是否锁定
        } else {
            Colmun colmun = getAreaPositionManger().getColmunByCol(col);
            return colmun != null && ("groupnum".equals(colmun.getColKey()) || "dseq".equals(colmun.getColKey()));
        }
    }

    /**
     * Vetoes sheet structure changes. Nothing is allowed on an audited entry. Mapped columns
     * cannot be deleted, and rows cannot be inserted or deleted at the header row 0. Link rows
     * cannot be deleted.
     */
    @Override
    public void rowColOperationCheck(NotifyEvent e) {
        super.rowColOperationCheck(e);
        final String status = getHeadModel().getStatus();
        if (AdjustHeadStatusEnum.AUDIT.status().equals(status)) {//已审核
            e.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("当前分录已审核，不能进行此项操作。", "EmrAdjustOffsetPlugin_32", "epm-emr-formplugin"));
            return;
        }

        //判断是否是表头操作
        AskExcuteInfo excuteinfo = ((AskExcuteInfo) e.getSource());
        List<Integer> nums = excuteinfo.getOperationdata();
        EventConstant.ActionName actionname = excuteinfo.getActionname();
        if (EventConstant.ActionName.REMOVE_COL == actionname) {//删除列时判断删除的列是否为分录列
            if (nums.stream().anyMatch(col -> getAreaPositionManger().getColmunByCol(col) != null)) {
                e.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("当前列不可删除。", "EmrAdjustOffsetPlugin_33", "epm-emr-formplugin"));
                return;
            }
        } else if (EventConstant.ActionName.ADD_ROW == actionname || EventConstant.ActionName.REMOVE_ROW == actionname) {//插入行，删除行
            if (nums.stream().anyMatch(col -> col == 0)) {
                e.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("不能删除表头或者在表头上方插入行。", "EmrAdjustOffsetPlugin_34", "epm-emr-formplugin"));
                return;
            }
        }

        //删除行判断行号里是否包含联动分录
        if (EventConstant.ActionName.REMOVE_ROW == actionname) {
            if (nums.stream().anyMatch(this::isLinkRow)) {
                e.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("不能删除联动分录行。", "EmrAdjustOffsetPlugin_36", "epm-emr-formplugin"));
                return;
            }
        }


    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        if (getHeadModel() == null) {
            return;
        }
        // Closing with unsaved changes is held back only when the user could save, meaning
        // operation permission and status BACK, SAVE or TEMPSAVE. The answer arrives as
        // "save_comfirm". Otherwise the page closes without asking.
        if (isDataModified()) {
            boolean hasSavePerm = hasOperationPerm();
            boolean statusCanSave = Arrays.asList(AdjustHeadStatusEnum.BACK.status(),
                            AdjustHeadStatusEnum.SAVE.status(),
                            AdjustHeadStatusEnum.TEMPSAVE.status())
                    .contains(getHeadModel().getStatus());

            if (hasSavePerm && statusCanSave) {
                getView().showConfirm(ResManager.loadKDString("分录发生了变化，是否进行保存？", "EmrAdjustOffsetPlugin_35", "epm-emr-formplugin"), MessageBoxOptions.YesNo, new ConfirmCallBackListener("save_comfirm", this));
                e.setCancel(true);
            }
        }
    }

    /**
     * 页面释放时释放分录互斥锁
     */
    public void pageRelease(EventObject e) {
        // Releases the mutex that requestMutex took for this head id when the page is released.
        AdjustCommonUtil.releaseMutexLock(getHeadModel().getId());
    }


    /**
     * 在底部容器中显示视图
     */
    protected void showBottomFromView() {
        // Embeds the bottom form in the "bottom_template" container, reusing a page id kept in the
        // page cache, and passes it the head model as a serialized AdjustParam together with the
        // model id.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey("bottom_template");
        formShowParameter.setFormId("emr_adjustoffset_bottom");
        formShowParameter.setCustomParam("mutexisolation", "emr_adjustoffset_bottom");
        formShowParameter.setPageId(getPageIdAndCache(getPageCache(), "emr_adjustoffset_bottom", true));
        formShowParameter.setCustomParam("adjustParam", ObjectSerialUtil.toByteSerialized(new AdjustParam(getHeadModel())));
        formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
        this.getView().showForm(formShowParameter);
    }

    public void dealMsg(CommandParam com) {
        // Opens a new manual entry that takes this head's context with another business model. A
        // temporary, unsaved head object is built only so the numbering service can issue a number
        // for it.
        if ("openNewAddAdjustPage".equals(com.getOperation())) {
            Long newBizModelId = LongUtil.toLong(com.getParam().get(0));
            ManualAdjustPostman newPostman = new ManualAdjustPostman(getHeadModel());
            newPostman.setBizModelId(newBizModelId);

            DynamicObject headDy = BusinessDataServiceHelper.newDynamicObject("emr_rptadjust");
            headDy.set("model", newPostman.getModelId());
            headDy.set("bizmodel", newPostman.getBizModelId());
            headDy.set("scenario", newPostman.getSceneId());
            headDy.set("year", newPostman.getFyId());
            headDy.set("period", newPostman.getPeriodId());
            headDy.set("belongsubject", newPostman.getBelongSubjectId());
            headDy.set("createtime", TimeServiceHelper.now());

            newPostman.setProperty("number", AdjustCommonServiceHelper.batchGetNumbers("emr_rptadjust", Collections.singletonList(headDy)).get(0));
            new AdjustFormOpenPageBuilder(newPostman).openPage(getView());
        } else if ("returnEntry".equals(com.getOperation())) {
            // Inserts the returned entries below the selected row: with start row 3 and two
            // entries, they land on rows 4 and 5. Each key is mapped to a column, keys without a
            // column are dropped, and the values are posted through handleUpdateMulValueAfterEvent
            // as if pasted.
            List<Map<String, Object>> entryList = (List<Map<String, Object>>) (com.getParam().get(0));
            if (CollectionUtils.isNotEmpty(entryList)) {
                List<IBizModelDim> dimList = AdjustMainDimProvider.getDimByDimType(_ctx.getModelId(), _ctx.getBizModelId(), DimTypeEnum.Account);
                IBizModelDim accDim = CollectionUtil.isEmpty(dimList) ? null : dimList.get(0);


                int startRow = getSelectorStartRow();
                getSheetProxy().invokeBatchInsertRow(startRow, entryList.size(), true);
                getSheetProxy().setCellColorStyle(startRow + 1, entryList.size(), 0, getEffectiveSheet().getMaxColumnCount(), "#FFFFFF");
                getSheetProxy().setSpreadBorderColor(startRow + 1, entryList.size(), 0, getEffectiveSheet().getMaxColumnCount(), "#C0C0C0");
                setSpreadColmunStyle();
                List<LinkedHashMap<String, Object>> valueList = new ArrayList<>(entryList.size());
                Map<String, Object> rowData;
                String k;
                Object v;
                Integer col;
                for (int rowIndex = 0; rowIndex < entryList.size(); rowIndex++) {
                    rowData = entryList.get(rowIndex);
                    for (Map.Entry<String, Object> entry : rowData.entrySet()) {
                        k = entry.getKey();
                        v = entry.getValue();
                        if ("summoney".equals(k)) {
                            boolean isDrcrDirect = true;
                            if (accDim != null) {
                                Set<DimMemberNode> acc = getInputMemberReader().resolveDimInputValue(DimTypeEnum.Account, accDim.getDimensionId(), null, rowData.get(accDim.getNumber()));
                                // A total is placed under debit when no account resolves or the
                                // account's direction is BORROW_PLUS_lOAN_MINUS, and under credit
                                // otherwise.
                                isDrcrDirect = CollectionUtils.isEmpty(acc) || DrCRDirectEnum.BORROW_PLUS_lOAN_MINUS.getIndex().equals(acc.iterator().next().getProperty("drcrdirect"));
                            }
                            k = isDrcrDirect ? "debit" : "credit";
                        } else {
                            k = AdjustDDLServiceHelper.convertFormName(k);
                        }
                        col = getAreaPositionManger().getColIndexBySign(k);
                        if (col != null) {
                            valueList.add(MapInitHelper.ofCvMap(startRow + 1 + rowIndex, col, v));
                        }

                    }
                }
                handleUpdateMulValueAfterEvent(valueList);
            }
        }
    }

    @Override
    public void updateRowAndCol(AskExcuteInfo askExcuteInfo) {
        super.updateRowAndCol(askExcuteInfo);
        // Row inserts need styles reapplied to the new rows; totals are recalculated after every
        // row or column change.
        if (RowColExcuteEnum.INSERTROW == askExcuteInfo.getMethod()) {
            //若为插入行号时，重设行样式
            refreshSpreadStyle();
        }

        calMoney();
    }

    @Override
    protected void handleCellSelectEvent(NotifyEvent e) {
        super.handleCellSelectEvent(e);
        SpreadPostDataInfo data = (SpreadPostDataInfo) e.getSource();
        // On the link page, selecting a cell shows the link configuration of the first selected
        // row.
        if (isLinkPage()) {
            this.viewDimensionInfo((Integer) data.getSelRows().get(0));
        }
    }


    /**
     * 查看详情
     */
    public void viewDimensionInfo(Integer row) {

        // Clears both detail entries and the linkage fields first, so a row without a
        // configuration shows nothing left over from the previous row.
        getModel().deleteEntryData("entity1");
        getModel().deleteEntryData("entity2");
        Cell cell = getEffectiveSheet().getCellNotAdd(row, getAreaPositionManger().getColIndexBySign("groupnum"));
        long linkSourceId = cell == null ? 0 : IDUtils.toLong2(cell.getUserObject("linksource"));

        getModel().setValue("linkagenumber", null);
        getModel().setValue("linkagename", null);
        getModel().setValue("linkagedescription", null);

        // Rows without a link source, or whose configuration is not found, show the placeholder
        // picture instead of the detail tab.
        if (IDUtils.isNull(linkSourceId)) {
            getView().setVisible(Boolean.FALSE, "tabap");
            getView().setVisible(Boolean.TRUE, "picflex");
        } else {
            getView().setVisible(Boolean.TRUE, "tabap");
            getView().setVisible(Boolean.FALSE, "picflex");
            LinkageConfiguration linkageConfiguration = AdjustLinkMappingHelper.queryLinkMappingConfigById(_ctx().getModelId(), _ctx().getBizModelId(), linkSourceId);
            if (linkageConfiguration == null) {
                getView().setVisible(Boolean.FALSE, "tabap");
                getView().setVisible(Boolean.TRUE, "picflex");
                return;
            } else {
                getView().setVisible(Boolean.TRUE, "tabap");
                getView().setVisible(Boolean.FALSE, "picflex");
            }
            DynamicObject linkSourceDyn = QueryServiceHelper.queryOne("emr_linkmappingentity", "name,number,description", new QFBuilder("id", "=", linkSourceId).toArray());
            if (linkSourceDyn != null) {
                getModel().setValue("linkagenumber", linkSourceDyn.getString("number"));
                getModel().setValue("linkagename", linkSourceDyn.getString("name"));
                getModel().setValue("linkagedescription", linkSourceDyn.getString("description"));

                ((Map<String, List<LinkageItem>>) linkageConfiguration.getItemList().stream().collect(Collectors.groupingBy(LinkageItem::getGroupNum))).forEach((groupNum, itemList) -> {
                    int rowIndex = 0;
                    getModel().batchCreateNewEntryRow("entity" + groupNum, itemList.size());
                    for (LinkageItem item : itemList) {
                        getModel().setValue("source" + groupNum, AdjustLinkMappingHelper.toPlantStringDimMemScopeMap(item.getDimMemSelectRangeMap().values(), ShowTypeEnum.NUMNAME), rowIndex);
                        getModel().setValue("linkagetype" + groupNum, item.getLinkageType().getType(), rowIndex);
                        getModel().setValue("weight" + groupNum, item.getWeight(), rowIndex);
                        getModel().setValue("operator" + groupNum, item.getOperator(), rowIndex);
                        rowIndex++;
                    }
                });
            }

        }
    }


}
