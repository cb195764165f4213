/*
 * Drives a spreadsheet control for ad hoc analysis. The query parameters and the sheet model are
 * kept in the page cache, and the sheet is rebuilt or changed when receiveMessage gets a message,
 * when a locked cell is double-clicked or when a cell is selected. Page cache access goes through
 * a proxy that is created on first use and registered as the view's IPageCache service.
 * forcePushCache flushes that proxy, and it first serialises the sheet manager if
 * cacheSheetManager() marked it as changed. Most operations first check for an empty sheet, then
 * build a fresh SpreadInput from the cached parameters and hand it to a helper class.
 */
package kd.epm.emr.formplugin.adanalytics.spread;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.epm.emr.business.adanalytics.dto.AdanalyticsSavaDto;
import kd.epm.emr.business.adanalytics.dto.oper.DataunitOperInfo;
import kd.epm.emr.business.adanalytics.dto.oper.DisplayOperInfo;
import kd.epm.emr.business.adanalytics.dto.oper.ExpandOperInfo;
import kd.epm.emr.business.adanalytics.dto.oper.ExportOperInfo;
import kd.epm.emr.business.adanalytics.dto.oper.LinkdataOperInfo;
import kd.epm.emr.business.adanalytics.dto.oper.QueryOperInfo;
import kd.epm.emr.business.adanalytics.dto.spread.AnalysisSheet;
import kd.epm.emr.business.adanalytics.dto.spread.SpreadInput;
import kd.epm.emr.business.adanalytics.spread.MDQADataQueryHelper;
import kd.epm.emr.business.adanalytics.spread.MemberAnalysisService;
import kd.epm.emr.business.adanalytics.spread.SpreadStyleHelper;
import kd.epm.emr.business.bizstatus.model.SimpleDimMember;
import kd.epm.emr.business.spread.SpreadClientInvoker;
import kd.epm.emr.business.spread.SpreadEasyInvoker;
import kd.epm.emr.business.template.ISheetManager;
import kd.epm.emr.business.template.SpreadDataModelUtil;
import kd.epm.emr.business.template.model.CellInfo;
import kd.epm.emr.business.template.model.SheetManager;
import kd.epm.emr.common.constant.EmrAnalyticsConstant;
import kd.epm.emr.common.enums.AmountUnitEnum;
import kd.epm.emr.common.enums.PositionTypeEnum;
import kd.epm.emr.common.spread.domain.view.event.EventConstant;
import kd.epm.emr.common.spread.domain.view.event.NotifyEvent;
import kd.epm.emr.common.spread.domain.view.js.SpreadProperties;
import kd.epm.emr.common.spread.model.StatusBarModel;
import kd.epm.emr.formplugin.spread.ISheetModelSupplier;
import kd.epm.emr.formplugin.spread.SpreadBasePlugin;
import kd.epm.epbs.business.spi.IConsumerService;
import kd.epm.epbs.common.bean.IContext;
import kd.epm.epbs.common.bean.OperationTypeInfo;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.MapInitHelper;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.EpbsBaseFunction;
import kd.epm.epbs.formplugin.IPageCacheProxy;
import kd.epm.epbs.formplugin.ISupportPageCacheProxy;

/**
 * 公共-即席分析
 *
 */
public class EmrAdanalyticsFormPlugin extends SpreadBasePlugin
        implements ISheetModelSupplier, EpbsBaseFunction, ISupportPageCacheProxy,IConsumerService , EmrAnalyticsConstant {

    private static final WatchLogger log = EpbsLogFactory.getWatchLogInstance(true, EmrAdanalyticsFormPlugin.class);

    /**
     * Wrapped page cache, created lazily by getPageCache; proxy keeps the wrapper so it can push
     * and hand back the original cache.
     */
    private IPageCache pageCacheProxy = null;
    private IPageCacheProxy.PageCacheProxy proxy;
    /**
     * Memoised sheet manager, so repeated calls within one request see the same mutable sheet.
     */
    private ISheetManager sm;
    /**
     * Dirty flag set by cacheSheetManager(); the model is only written in beforeDestroy, which
     * runs inside forcePushCache.
     */
    private boolean isCacheSpreadModel = false;

    /**
     * The DTO is stored serialised under "parm_adanalytics", so each call returns a fresh object
     * and edits are lost unless written back with setParam. If buildAllData has not stored
     * parameters yet, this throws KDBizException, which the callers' catch blocks show as a tip.
     */
    protected AdanalyticsSavaDto getParam() {
        AdanalyticsSavaDto savaDto=null;
        String s = this.getPageCache().get("parm_adanalytics");
        if (StringUtils.isNotBlank(s)) {
            savaDto = (AdanalyticsSavaDto)deSerializedBytes(s);
            return savaDto;
        } else {
            throw new KDBizException("AdanalyticsSavaDto is not exit");
        }
    }

    /**
     * Null removes the key, so a later getParam throws.
     */
    protected void setParam(AdanalyticsSavaDto param) {
        if(param==null) {
            getPageCache().remove("parm_adanalytics");
        }else {
            getPageCache().put("parm_adanalytics", toByteSerialized(param));
        }
    }

    protected AnalysisSheet getAnalysisSheet() {
        return (AnalysisSheet) getSheetManager().getSheet();
    }

    /**
     * Built anew on every call, so the service always reflects the currently cached parameters,
     * and this inherits getParam's exception when none are cached.
     */
    protected SpreadInput createSpreadInput() {
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), getSpreadKey());
        invoker.setBatch(true);

        AnalysisSheet sheet = getAnalysisSheet();
        AdanalyticsSavaDto savaDto = getParam();
        MemberAnalysisService service = createMemberAnalysisService(savaDto);

        SpreadInput spreadInput = new SpreadInput();
        spreadInput.setInvoker(invoker);
        spreadInput.setSheet(sheet);
        spreadInput.setService(service);
        return spreadInput;
    }

    protected MemberAnalysisService createMemberAnalysisService(AdanalyticsSavaDto savaDto) {
        MemberAnalysisService service = new MemberAnalysisService(savaDto);
        return service;
    }

    @Override
    public String getSpreadKey() {
        return "spreadap";
    }

    /**
     * If sm is not yet set, the manager is rebuilt from the JSON under "key_new_spread_model". A
     * new empty AnalysisSheet is installed when there is no JSON, or when the cached sheet is not
     * an AnalysisSheet. Changes to it reach the cache only through
     * cacheSheetManager(ISheetManager).
     */
    @Override
    public ISheetManager getSheetManager() {
        if (sm != null) {
            return sm;
        }
        String s = getPageCache().get("key_new_spread_model");
        boolean isEmpty = true;
        if (StringUtils.isNotEmpty(s)) {
            sm = SpreadDataModelUtil.getSheetManager(s);
            isEmpty = !(sm.getSheet() instanceof AnalysisSheet);
        } else {
            sm = new SheetManager();
        }

        if (isEmpty) {
            sm.setSheet(new AnalysisSheet(getSheetName()));
        }
        return sm;
    }

    /**
     * Only marks the model; a change marked here is written only when forcePushCache runs
     * afterwards, as it does in the finally blocks of receiveMessage and doubleClickLockedCell.
     */
    public void cacheSheetManager() {
        isCacheSpreadModel = true;
    }

    /**
     * Writes the JSON at once and replaces the memo; null clears both, so the next getSheetManager
     * starts from a new empty sheet.
     */
    @Override
    public void cacheSheetManager(ISheetManager sheetManager) {
        if (sheetManager != null) {
            sm = sheetManager;
            getPageCache().put("key_new_spread_model", SpreadDataModelUtil.toJson(sheetManager));
        } else {
            sm = null;
            getPageCache().remove("key_new_spread_model");
        }
    }

    /**
     * isOpenPageCacheProxy returns true here, so the proxy path is always taken. Registering the
     * proxy on the view makes other code that looks up IPageCache use the same wrapper.
     */
    @Override
    public IPageCache getPageCache() {
        if (isOpenPageCacheProxy()) {
            if (pageCacheProxy == null) {
                IPageCacheProxy.PageCacheProxy newProxy = new IPageCacheProxy.PageCacheProxy(super.getPageCache());
                pageCacheProxy = newProxy.getProxy();
                proxy = newProxy;
                getView().addService(IPageCache.class, pageCacheProxy);
            }
            return pageCacheProxy;
        }
        return super.getPageCache();
    }

    public void pushCache() {
        forcePushCache();
    }

    /**
     * Does nothing while getPageCache has never run, because proxy is then null. beforeDestroy
     * runs first so that the flagged sheet model is part of what gets pushed.
     */
    protected void forcePushCache() {
        if (proxy != null) {
            beforeDestroy();
            proxy.pushCache();
        }
    }

    /**
     * Clearing the flag stops later pushes from serialising an unchanged model again.
     */
    protected void beforeDestroy() {
        if (isCacheSpreadModel) {
            cacheSheetManager(getSheetManager());
        }
        isCacheSpreadModel = false;
    }

    protected void clearSpreadModel() {
        getAnalysisSheet().clear();
        cacheSheetManager();
    }

    public boolean isOpenPageCacheProxy() {
        return true;
    }

    /**
     * Flushes pending writes, then puts the original page cache back as the view's service before
     * the base class tears down.
     */
    @Override
    public void destory() {
        if (isOpenPageCacheProxy() && proxy != null) {
            forcePushCache();
            getView().addService(IPageCache.class, proxy.getOriginalPageCache());
        }
        super.destory();
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        registerAfterEvent(EventConstant.ActionName.CELL_SELECT, this::invokeCellSelect);

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        SpreadStyleHelper.hideContextMenu(getClientViewProxy(), getSpreadKey());
    }

    /**
     * Steps in order: an empty sheet is ignored silently, crossing data cells are ignored,
     * beforeExpandOrContractChild may veto, and only then is the header cell expanded or
     * contracted. The early returns before the try skip the cache push, while the finally block
     * pushes and hides loading even after the catch blocks return.
     */
    @Override
    public void doubleClickLockedCell(int row, int col) {

        if (SpreadBaseHelper.checkEmptySheet(this, getAnalysisSheet(), false)) {
            return;
        }

        if (doubleClickDataAreaCell(row, col)) {
            return;
        }

        SpreadInput spreadInput = createSpreadInput();
        if (SpreadExpandHelper.beforeExpandOrContractChild(this, spreadInput)) {
            return;
        }

        try {
            showLoading();

            boolean result =
                    SpreadExpandHelper.doubleClickRowColHeaderCell(this, spreadInput, row, col);

            if (result) {
                cacheSheetManager();
            }

        } catch (KDBizException kdBizException) {
            getView().showTipNotification(kdBizException.getMessage());
            return;
        } catch (Exception ex) {
            getView().showErrorNotification(ResManager.loadKDString("操作异常，请联系运维人员处理。", "WorkbenchReportSpreadArea_5", "epm-emr-formplugin"));
            EmrAdanalyticsFormPlugin.log.error("spread doubleClickLockedCell fail", ex);
            return;
        } finally {
            forcePushCache();
            hideLoading();
        }

    }

    /**
     * Dispatches on the runtime type of the payload, and a payload of any other type is ignored.
     * Failures become notifications, and a new EpbsOperationResult is returned whether or not the
     * operation succeeded. The finally block pushes the cache, so changes that expand, display and
     * unit handling only flagged are stored here.
     */
    public EpbsOperationResult receiveMessage(IContext context) {
        try {
            // Logging sits in its own try so that a payload JSON cannot serialise does not stop
            // the dispatch.
            try {
                EmrAdanalyticsFormPlugin.log.info("Spread receiveMessage : " + JSON.toJSONString(context.getData()));
            } catch (Exception ex) {
                EmrAdanalyticsFormPlugin.log.error("receiveMessage log error", ex);
            }

            if (context.getData() instanceof QueryOperInfo) {
                QueryOperInfo oper = (QueryOperInfo) context.getData();
                buildAllData(oper.getSavaDto());
            } else if (context.getData() instanceof ExpandOperInfo) {
                expandOrContractChild((ExpandOperInfo) context.getData());
            } else if (context.getData() instanceof DisplayOperInfo) {
                invokeShowDisplay(((DisplayOperInfo) context.getData()).getDisplayStyle());
            } else if (context.getData() instanceof DataunitOperInfo) {
                invokeChangeDataUnit(((DataunitOperInfo) context.getData()).getUnit());
            } else if (context.getData() instanceof LinkdataOperInfo) {
                linkageQuery();
            } else if (context.getData() instanceof ExportOperInfo) {
                invokeExport();
            }
        }catch (KDBizException kdBizException) {
            getView().showTipNotification(kdBizException.getMessage());
        }catch (Exception ex) {
            getView().showErrorNotification(ResManager.loadKDString("操作异常，请联系运维人员处理。", "WorkbenchReportSpreadArea_5", "epm-emr-formplugin"));
            EmrAdanalyticsFormPlugin.log.error("spread receiveMessage fail", ex);
        }finally {
            forcePushCache();
            hideLoading();
        }
        return new EpbsOperationResult();
    }

    private String getSheetName(){
        return ResManager.loadKDString("即席分析", "SpreadAreaHelper_3", "epm-emr-formplugin");
    }

    protected void showLoading() {
        getView().showLoading(ResManager.getLocaleString("加载中，请稍候...", "SpreadAreaHelper_2", "epm-emr-formplugin"));
    }

    protected void hideLoading() {
        getView().hideLoading();
    }

    /**
     * Parameters are stored before createSpreadInput because that method reads them back through
     * getParam. isRelation picks which loader fills the sheet. Returns true on success and false
     * on any exception.
     */
    protected boolean buildAllData(AdanalyticsSavaDto savaDto) {


        try {

            showLoading();

            setParam(savaDto);

            SpreadInput spreadInput = createSpreadInput();

            if (spreadInput.getService().isRelation()) {
                SpreadRelationHelper.loadData(this, spreadInput);
            } else {
                SpreadMutilHelper.loadData(this, spreadInput);
            }

            SpreadClientInvoker.invokeSetSheetNameMethod(getClientViewProxy(), getSpreadKey(), getSheetName());
            SpreadStyleHelper.cutSheetCell(getClientViewProxy(), getSpreadKey(), getAnalysisSheet());

        } catch (KDBizException kdBizException) {
            clearSpreadModel();
            getView().showTipNotification(kdBizException.getMessage());
            return false;
        } catch (Exception e) {
            getView().showErrorNotification(ResManager.loadKDString("操作异常，请联系运维人员处理。", "WorkbenchReportSpreadArea_5", "epm-emr-formplugin"));
            EmrAdanalyticsFormPlugin.log.error("build faild", e);
            return false;
        } finally {
            hideLoading();
        }

        return true;
    }

    public void openDataTrace() {

        if (SpreadBaseHelper.checkEmptySheet(this, getAnalysisSheet(), true)) {
            return;
        }

        SpreadDataTraceHelper.openDataTrace(this, createSpreadInput());
    }

    public void linkageQuery() {
        if (SpreadBaseHelper.checkEmptySheet(this, getAnalysisSheet(), true)) {
            return;
        }

        SpreadLinkageQueryHelper.linkageQuery(this, createSpreadInput());
    }

    /**
     * The export file name comes from the same resource as the sheet name, and the success log is
     * written once the client call has been issued.
     */
    private void invokeExport() {
        if (SpreadBaseHelper.checkEmptySheet(this, getAnalysisSheet(), true)) {
            return;
        }
        SpreadClientInvoker.invokeExportExcelFileMethod(getClientViewProxy(), getSpreadKey(),
                MapInitHelper.ofMap(SpreadProperties.ExportExcelFileMethod.FILENAME.k(), ResManager.loadKDString("即席分析", "SpreadAreaHelper_3", "epm-emr-formplugin")));
        writeLog(new OperationTypeInfo("btn_export", OperationTypeEnum.EXPORT.getName()), new MultiLangEnumBridge("导出成功", "SpreadAreaHelper_10", "epm-emr-formplugin"));

    }

    /**
     * A style equal to the stored one returns early. The new style is stored before the empty
     * check, so later rebuilds use it even when there is nothing to relabel now.
     */
    protected void invokeShowDisplay(String displayStyle) {

        AdanalyticsSavaDto savaDto = getParam();
        if(StringUtils.equals(displayStyle,savaDto.getHeadAreaDto().getDisplayStyle())) {
            return;
        }

        savaDto.getHeadAreaDto().setDisplayStyle(displayStyle);
        setParam(savaDto);

        if (SpreadBaseHelper.checkEmptySheet(this, getAnalysisSheet(), true)) {
            return;
        }
        SpreadInput spreadInput = createSpreadInput();
        SpreadStyleHelper.setRowColHeaderValue(spreadInput.getSheet(),
                spreadInput.getRangeWindow(), displayStyle, getClientViewProxy(), getSpreadKey(), spreadInput.getService().isRelation());

        cacheSheetManager();
    }

    /**
     * Unlike invokeShowDisplay, the empty check comes first, so on an empty sheet the new unit is
     * not stored. If the unit equals the stored one, the method returns before writing the log.
     */
    protected void invokeChangeDataUnit(int unit) {

        if (SpreadBaseHelper.checkEmptySheet(this, getAnalysisSheet(), true)) {
            return;
        }

        // 参数设置
        AdanalyticsSavaDto savaDto = getParam();
        if(savaDto.getHeadAreaDto().getUnit()==unit ) {
            return;
        }
        savaDto.getHeadAreaDto().setUnit(unit);
        setParam(savaDto);

        SpreadInput spreadInput = createSpreadInput();
        SpreadStyleHelper.changeDataUnit(null, unit,
                spreadInput.getSheet(), true, spreadInput.getInvoker());

        AmountUnitEnum unitEnum = AmountUnitEnum.getAmountUnitEnum(unit);
        cacheSheetManager();
        writeLog(new OperationTypeInfo("btn_unit", unitEnum.getMultiLangEnumBridge()),
                new MultiLangEnumBridge("切换%s成功", "SpreadAreaHelper_30", "epm-emr-formplugin", unitEnum.getName()));

    }

    /**
     * Returns true only for cells whose position type is ONCROSS, which makes
     * doubleClickLockedCell stop without expanding.
     */
    private boolean doubleClickDataAreaCell(int r, int c) {

        AnalysisSheet sheet = getAnalysisSheet();
        if (PositionTypeEnum.ONCROSS == MDQADataQueryHelper.getPositionTypeEnum(r, c, sheet)) {
            return true;
        }

        return false;
    }

    /**
     * Silent empty check, since a selection is not a user request for data.
     */
    protected void invokeCellSelect(NotifyEvent e) {
        if (SpreadBaseHelper.checkEmptySheet(this, getAnalysisSheet(), false)) {
            return;
        }
        setSpreadStatusBar();
    }

    protected void setSpreadStatusBar() {

        StatusBarModel statusBarModel = new StatusBarModel();
        CellInfo cellInfo = getSelCellInfo();
        // An empty string is shown when getCellInfo failed and returned null.
        statusBarModel.setCellNameStr(cellInfo == null ? "" : cellInfo.getRCDimMemberMessage());
        SpreadClientInvoker.invokeSetDisplayContent(getClientViewProxy(), getSpreadKey(), statusBarModel);
    }

    /**
     * Builds a full SpreadInput only to read the page-dimension map, and returns a copy so callers
     * cannot change the service's map.
     */
    public Map<String, SimpleDimMember> getPvMap() {

        SpreadInput spreadInput = createSpreadInput();
        return new HashMap<>(spreadInput.getService().getSdmPVMap());
    }


    /**
     * Uses the start row and column of the current selection.
     */
    protected CellInfo getSelCellInfo() {
        SpreadInput spreadInput = createSpreadInput();
        return getCellInfo(spreadInput, getSelectorStartRow(), getSelectorStartCol());
    }

    /**
     * Any failure is logged and turned into null. getPvMap builds a second SpreadInput alongside
     * the one passed in.
     */
    public CellInfo getCellInfo(SpreadInput spreadInput, int r, int c) {
        try {
            return new CellInfo(r, c, getAnalysisSheet(),
                    SpreadBaseHelper.getCtx(spreadInput),
                    getPvMap(), null, spreadInput.getService().isRelation());
        } catch (Exception ex) {
            EmrAdanalyticsFormPlugin.log.error("getCellInfo failed", ex);
            return null;
        }

    }

    public void showCellInfo() {

        if (SpreadBaseHelper.checkEmptySheet(this, getAnalysisSheet(), true)) {
            return;
        }

        SpreadCellHelper.showCellInfo(this, createSpreadInput());
    }


    /**
     * The explicit empty check and veto run before the level is read. If
     * beforeExpandOrContractChild returns true, nothing is expanded or cached.
     */
    protected void expandOrContractChild(ExpandOperInfo expandInfo) {
        if (SpreadBaseHelper.checkEmptySheet(this, getAnalysisSheet(), true)) {
            return;
        }

        SpreadInput spreadInput = createSpreadInput();
        if (SpreadExpandHelper.beforeExpandOrContractChild(this, spreadInput)) {
            return;
        }

        int level = expandInfo.getLevel();

        if (expandInfo.isAll()) {

            if(expandInfo.isExpand()) {
                // Expanding all levels passes the fixed level -9999 instead of
                // expandInfo.getLevel(), so the level carried in the message is not used on this
                // path.
                boolean result =SpreadExpandHelper.expandChildByLevel(this, spreadInput, -9999);
                if(result)
                    cacheSheetManager();
            }else {
                // 复原需要按初始状态复原，简化处理，用重新加数据方式
                buildAllData(getParam());
            }
           return;
        }
        boolean result =SpreadExpandHelper.expandChildByLevel(this, spreadInput, level);
        // The model is only marked when the helper reports a change; receiveMessage's finally
        // block then writes it.
        if(result)
            cacheSheetManager();

    }

}
