/*
 * Drives the spreadsheet control of an ad hoc analysis form: it takes operation messages (query,
 * expand, display style, data unit, linkage, export) and spreadsheet events, builds a TableInput
 * from the cached parameters and sheet model, and hands the work to helper classes. State that
 * lasts across requests lives in the page cache: the serialized AdanalyticsSavaDto under
 * "parm_adanalytics" and the sheet model JSON under "key_new_spread_model". The plugin's page
 * cache is wrapped by a PageCacheProxy, and forcePushCache calls that proxy's pushCache.
 * Operations that change the sheet only mark the model dirty through cacheSheetManager(); the
 * model is written to the cache when forcePushCache runs beforeDestroy, which the message and
 * event handlers do in their finally blocks. KDBizException messages become tip notifications;
 * other exceptions show a generic error and are logged.
 */
package kd.epm.emr.formplugin.adanalytics.spreadv2;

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
import kd.epm.emr.business.adanalytics.dto.spreadv2.TableInput;
import kd.epm.emr.business.adanalytics.dto.spreadv2.TableRunningParam;
import kd.epm.emr.business.adanalytics.spread.SpreadStyleHelper;
import kd.epm.emr.business.adanalytics.spreadv2.TableRunningParamHelper;
import kd.epm.emr.business.adanalytics.spreadv2.base.TableSheetHelper;
import kd.epm.emr.business.bizstatus.model.SimpleDimMember;
import kd.epm.emr.business.spread.SpreadClientInvoker;
import kd.epm.emr.business.spread.SpreadEasyInvoker;
import kd.epm.emr.business.template.ISheetManager;
import kd.epm.emr.business.template.SpreadDataModelUtil;
import kd.epm.emr.business.template.model.CellInfo;
import kd.epm.emr.business.template.model.SheetManager;
import kd.epm.emr.common.constant.EmrAnalyticsConstant;
import kd.epm.emr.common.spread.domain.view.SpreadSelector;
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
 * EMR 即席分析 报表格式
 */

public class EmrAdanalyticsFormPluginV2 extends SpreadBasePlugin implements ISheetModelSupplier, EpbsBaseFunction, ISupportPageCacheProxy, IConsumerService, EmrAnalyticsConstant {
    private static final WatchLogger log = EpbsLogFactory.getWatchLogInstance(true,EmrAdanalyticsFormPluginV2.class);

    /**
     * Wrapped IPageCache, created lazily by getPageCache; it stays null until the first
     * getPageCache call.
     */
    private IPageCache pageCacheProxy = null;
    /**
     * Holds both the wrapped and the original cache; forcePushCache and destory do their work only
     * once this is non-null.
     */
    private IPageCacheProxy.PageCacheProxy proxy;

    /**
     * Sheet manager kept in memory for this plugin instance, loaded lazily from the page cache by
     * getSheetManager.
     */
    private ISheetManager sm;

    /**
     * Dirty flag set by cacheSheetManager() and consumed and reset by beforeDestroy, so several
     * changes in one request lead to one serialization.
     */
    private boolean isCacheSpreadModel = false;


    /**
     * The cache holds only the serialized string, so edits to the returned object reach the cache
     * only when passed back to setParam. A blank or absent entry throws, so anything that calls
     * createSpreadInput before the first query fails with a business message.
     */
    protected AdanalyticsSavaDto getParam() {
        AdanalyticsSavaDto savaDto = null;
        String serialized = this.getPageCache().get("parm_adanalytics");
        if (StringUtils.isNotBlank(serialized)) {
            savaDto = (AdanalyticsSavaDto) deSerializedBytes(serialized);
        } else {
            throw new KDBizException("AdanalyticsSavaDto is not exit");
        }
        return savaDto;
    }

    /**
     * Passing null removes the entry, after which getParam throws until parameters are set again.
     */
    protected void setParam(AdanalyticsSavaDto param) {
        if (param == null) {
            this.getPageCache().remove("parm_adanalytics");
        } else {
            this.getPageCache().put("parm_adanalytics", toByteSerialized(param));
        }
    }


    protected AnalysisSheet getAnalysisSheet() {
        return (AnalysisSheet) getSheetManager().getSheet();
    }

    /**
     * Builds a new TableInput on each call, with a batch-mode invoker, the current sheet and
     * running parameters derived from the cached AdanalyticsSavaDto and page cache. Because it
     * calls getParam, it throws KDBizException when no parameters are cached.
     */
    protected TableInput createSpreadInput(boolean isReset) {
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(this.getClientViewProxy(), this.getSpreadKey());
        invoker.setBatch(true);
        AnalysisSheet sheet = this.getAnalysisSheet();
        AdanalyticsSavaDto savaDto = this.getParam();
        TableRunningParam tableRunningParam =TableRunningParamHelper.initTableRunningParam(savaDto,this.getPageCache());

        TableInput spreadInput = new TableInput();
        spreadInput.setInvoker(invoker);
        spreadInput.setSheet(sheet);
        spreadInput.setRunningParam(tableRunningParam);
        spreadInput.setPlugin(this);
        spreadInput.setSpreadKey(getSpreadKey());
        return spreadInput;
    }

    /**
     * Same key is used for client invocations and is copied into every TableInput.
     */
    @Override
    public String getSpreadKey(){
        return "spreadap" ;
    }

    /**
     * Returns the in-memory manager if present; otherwise parses the cached JSON, or starts a new
     * SheetManager when none is cached. If nothing was cached, or the parsed sheet is not an
     * AnalysisSheet, an empty AnalysisSheet is installed, so the cast in getAnalysisSheet holds
     * for managers obtained here.
     */
    @Override
    public ISheetManager getSheetManager() {
        if (sm != null) {
            return sm;
        }
        String modelJson = this.getPageCache().get("key_new_spread_model");
        boolean isEmpty = true;
        if (StringUtils.isNotEmpty(modelJson)) {
            sm = SpreadDataModelUtil.getSheetManager(modelJson);
            isEmpty = !(sm.getSheet() instanceof AnalysisSheet);
        } else {
            sm = new SheetManager();
        }

        if (isEmpty) {
            sm.setSheet(new AnalysisSheet(ResManager.loadKDString("即席分析","AdanalyticsHelper_5","epm-emr-business")));
        }
        return sm;
    }

    /**
     * Only marks the model dirty; serialization is deferred to beforeDestroy inside
     * forcePushCache.
     */
    public void cacheSheetManager() {
        isCacheSpreadModel = true;
    }

    /**
     * Stores the manager both in memory and as JSON; null clears both, so the next getSheetManager
     * starts with an empty AnalysisSheet.
     */
    @Override
    public void cacheSheetManager(ISheetManager sheetManager) {
        if (sheetManager != null) {
            this.sm = sheetManager;
            this.getPageCache().put("key_new_spread_model", SpreadDataModelUtil.toJson(sheetManager));
        } else {
            this.sm = null;
            this.getPageCache().remove("key_new_spread_model");
        }
    }

    @Override
    public IPageCache getPageCache() {
        // isOpenPageCacheProxy returns true here, so this branch runs unless a subclass overrides
        // it.
        if (isOpenPageCacheProxy()) {
            if (this.pageCacheProxy == null) {
                IPageCacheProxy.PageCacheProxy newProxy = new IPageCacheProxy.PageCacheProxy(super.getPageCache());   // 新建 proxy
                this.pageCacheProxy = newProxy.getProxy();  // 获取 IPageCache 包装类
                this.proxy = newProxy;  // pageCacheProxy 保存包装本类pageCache,包装后的 pageCache 在 PageCacheProxy中
                // Registering the wrapper as the view's IPageCache service means other code that
                // asks the view for IPageCache receives the wrapper rather than the original
                // cache.
                this.getView().addService(IPageCache.class, this.pageCacheProxy); // 标准方法替换 IPageCache 实现类
            }
            return this.pageCacheProxy;
        } else {
            return super.getPageCache();
        }
    }

    public void pushCache() {
        forcePushCache();
    }

    /**
     * Does nothing until getPageCache has created the proxy. The dirty model is serialized before
     * pushCache so that its JSON is already in the wrapped cache when the push happens.
     */
    protected void forcePushCache() {
        if (this.proxy != null) {
            beforeDestroy();
            this.proxy.pushCache();
        }
    }

    /**
     * The flag is reset even when it was already false, so a model marked dirty is written at most
     * once per flush.
     */
    protected  void beforeDestroy(){
        if (this.isCacheSpreadModel) {
            this.cacheSheetManager(this.getSheetManager());
        }
        this.isCacheSpreadModel = false;
    }


    /**
     * Clears the sheet contents and marks the model dirty, so the cleared sheet rather than stale
     * data is what gets cached.
     */
    protected void clearSpreadModel(){
        this.getAnalysisSheet().clear();
        this.cacheSheetManager();
    }

    public boolean isOpenPageCacheProxy() {
        return true;
    }

    /**
     * Flushes pending changes, then restores the original cache as the view's IPageCache service
     * so the wrapper is no longer handed out once this plugin is gone.
     */
    @Override
    public void destory() {
        if (isOpenPageCacheProxy() &&  this.proxy != null) {
            this.forcePushCache();
            this.getView().addService(IPageCache.class, this.proxy.getOriginalPageCache());
        }
        super.destory();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Each cell selection refreshes the status bar through invokeCellSelect.
        registerAfterEvent(EventConstant.ActionName.CELL_SELECT, this::invokeCellSelect);

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        SpreadStyleHelper.hideContextMenu(this.getClientViewProxy(), this.getSpreadKey());
    }


    /**
     * The model is marked dirty only when the helper reports a change; the finally block flushes
     * and hides loading even when the operation fails.
     */
    @Override
    public void doubleClickLockedCell(int row,int col){
        try {
            showLoading();
            TableInput tableInput = createSpreadInput(false);
            boolean result=SpreadExpandHelper.doubleClickLockedCell(tableInput, row, col);
            if (result) {
                cacheSheetManager();
            }
        } catch (KDBizException kdBizException) {
            this.getView().showTipNotification(kdBizException.getMessage());
        } catch (Exception ex) {
            this.getView().showErrorNotification(ResManager.loadKDString("操作异常，请联系运维人员处理。","WorkbenchReportSpreadArea_5","epm-emr-formplugin"));
            log.error("spread doubleClickLockedCell fail",ex);
        } finally {
            this.forcePushCache();
            hideLoading();
        }
    }


    /**
     * Dispatches on the runtime type of context.getData(); an unrecognized type does nothing, but
     * the cache is still flushed and loading hidden. A new default result is always returned, and
     * errors are reported through the view instead.
     */
    public EpbsOperationResult receiveMessage(IContext context) {
        try {

            // Logging has its own try so a failure to serialize the data to JSON cannot stop the
            // dispatch below.
            try{
                log.info("Spread receiveMessage : " + JSON.toJSONString(context.getData())) ;
            }catch (Exception ex){
                log.error("receiveMessage log error",ex);
            }

            if (context.getData() instanceof QueryOperInfo) {
                QueryOperInfo oper = (QueryOperInfo) context.getData();
                // A query carries a complete AdanalyticsSavaDto that replaces the cached
                // parameters.
                buildAllData(oper.getSavaDto());
            } else if (context.getData() instanceof ExpandOperInfo) {
                expandOrContractChild((ExpandOperInfo) context.getData());
            } else if (context.getData() instanceof DisplayOperInfo) {
                invokeShowDisplay(((DisplayOperInfo) (context.getData())).getDisplayStyle());
            } else if (context.getData() instanceof DataunitOperInfo) {
                invokeChangeDataUnit(((DataunitOperInfo) (context.getData())).getUnit());
            } else if (context.getData() instanceof LinkdataOperInfo) {
                linkageQuery();
            } else if (context.getData() instanceof ExportOperInfo) {
                invokeExport();
            }
        } catch (KDBizException ex){
            this.getView().showTipNotification(ex.getMessage());
        } catch (Exception ex){
            this.getView().showErrorNotification(ResManager.loadKDString("操作异常，请联系运维人员处理。","WorkbenchReportSpreadArea_5","epm-emr-formplugin"));
            log.error("spread receiveMessage fail",ex);
        } finally {
            this.forcePushCache();
            hideLoading();
        }
        return new EpbsOperationResult();
    }

    protected void  showLoading(){
        this.getView().showLoading(ResManager.getLocaleString("加载中，请稍候...","SpreadAreaHelper_2","epm-emr-formplugin"));
    }
    protected void  hideLoading(){
        this.getView().hideLoading();
    }

    /**
     * The parameters are stored before createSpreadInput so its getParam call sees them. A
     * business error clears and marks the sheet, while other exceptions leave the model as it was.
     * This method does not flush; it relies on its callers receiveMessage and
     * expandOrContractChild to do so.
     */
    protected boolean buildAllData(AdanalyticsSavaDto savaDto) {
        TableInput tableInput = null;
        try {
            showLoading();
            this.setParam(savaDto);
            tableInput = createSpreadInput(true) ;
            boolean result=SpreadAreaHelper.loadData(tableInput);
            if (result){
                cacheSheetManager();
            }
        } catch (KDBizException kdBizException) {
            clearSpreadModel();
            this.getView().showTipNotification(kdBizException.getMessage());
            return false;
        } catch (Exception e) {
            this.getView().showErrorNotification(ResManager.loadKDString("操作异常，请联系运维人员处理。","WorkbenchReportSpreadArea_5","epm-emr-formplugin"));
            log.error("emr buildAllData faild",e);
            return false;
        } finally {
            // Runs even when createSpreadInput threw, in which case tableInput is still null.
            TableRunningParamHelper.dispose(tableInput);
            hideLoading();
        }
        return  true ;
    }

    /**
     * The first input is built only for the empty-sheet check; the helper receives a second, newly
     * built input.
     */
    public void openDataTrace(){
        TableInput tableInput =createSpreadInput(false);
        if(SpreadBaseHelper.checkEmptySheet(tableInput,true)){
            return;
        }
        SpreadDataTraceHelper.openDataTrace(this,createSpreadInput(false));
    }

    public void cardTrace(){
        TableInput tableInput =createSpreadInput(false);
        if(SpreadBaseHelper.checkEmptySheet(tableInput,true)){
            return;
        }
        SpreadDataTraceHelper.cardTrace(this,createSpreadInput(false));
    }

    /**
     * Uses the start cell of the current selection; with no selector nothing happens. getCellInfo
     * can return null, and that value is passed on to the helper.
     */
    public void linkageQuery(){
        TableInput tableInput =createSpreadInput(false);
        if(SpreadBaseHelper.checkEmptySheet(tableInput,true)){
            return;
        }
        SpreadSelector selector=getSpreadSelector();
        if(selector!=null){
            CellInfo cellInfo=getCellInfo(tableInput,selector.getStartRow(),selector.getStartCol());
            SpreadLinkageQueryHelper.linkageQuery(this,createSpreadInput(false),cellInfo);
        }
    }

    /**
     * Expects a map whose "cell" entry maps "r" and "c" to integers, for example
     * {"cell":{"r":3,"c":0}} toggles the group at row 3, column 0. A non-map argument throws
     * before the try, so it reaches the caller without a flush.
     */
    public void groupNodeChange(Object param) {
        if (!(param instanceof Map)) {
            throw new KDBizException(ResManager.loadKDString("请选择有效的单元格。","SpreadAreaHelper_11","epm-emr-formplugin"));
        }
        try {
            int r = -1 ;
            int c = -1 ;
            Map<String, Integer> cellMap = (Map) ((Map) param).get("cell");
            if (cellMap != null) {
                // A missing "r" or "c" key makes the unboxing throw, which is then reported as a
                // generic error by the catch below.
                r = cellMap.get("r");
                c = cellMap.get("c");
            }
            // A missing "cell" entry leaves both values at -1, so it is rejected here and shown as
            // a tip.
            if (r < 0 || c < 0) {
                throw new KDBizException(ResManager.loadKDString("请选择有效的单元格。","SpreadAreaHelper_11","epm-emr-formplugin"));
            }
            showLoading();

            TableInput tableInput =createSpreadInput(false);
            boolean result=SpreadExpandHelper.expandAndpackUpCell(tableInput, r, c);
            if (result) {
                cacheSheetManager();
            }
        } catch (KDBizException kdBizException) {
            this.getView().showTipNotification(kdBizException.getMessage());
        } catch (Exception ex) {
            this.getView().showErrorNotification(ResManager.loadKDString("操作异常，请联系运维人员处理。","WorkbenchReportSpreadArea_5","epm-emr-formplugin"));
            log.error("spread groupNodeChange fail",ex);
        } finally {
            this.forcePushCache();
            hideLoading();
        }
    }

    /**
     * Asks the client to export with a localized file name, then writes an operation log entry.
     */
    private void invokeExport() {
        if (SpreadBaseHelper.checkEmptySheet(this,getAnalysisSheet(),true)) {
            return;
        }
        SpreadClientInvoker.invokeExportExcelFileMethod(this.getClientViewProxy(),
                this.getSpreadKey(),
                MapInitHelper.ofMap(SpreadProperties.ExportExcelFileMethod.FILENAME.k(), ResManager.loadKDString("即席分析","SpreadAreaHelper_3","epm-emr-formplugin")));
       this.writeLog(new OperationTypeInfo("btn_export", OperationTypeEnum.EXPORT.getName()), new MultiLangEnumBridge("导出成功","SpreadAreaHelper_10","epm-emr-formplugin"));
    }

    /**
     * An unchanged style returns at once. A new style is saved before the empty-sheet check, so it
     * still applies to the next load when the sheet is empty; otherwise the row and column headers
     * over the sheet's range window are relabelled.
     */
    protected void invokeShowDisplay(String displayStyle) {
        AdanalyticsSavaDto savaDto=getParam();
        if(StringUtils.equals(displayStyle,savaDto.getHeadAreaDto().getDisplayStyle())){
            return;
        }
        savaDto.getHeadAreaDto().setDisplayStyle(displayStyle);
        setParam(savaDto);
        if (SpreadBaseHelper.checkEmptySheet(this,this.getAnalysisSheet(),true)) {
            return;
        }
        TableInput spreadInput = createSpreadInput(false);
        SpreadStyleHelper.setRowColHeaderValue(spreadInput.getSheet(), TableSheetHelper.createRangeWindow(spreadInput.getSheet()), displayStyle, this.getClientViewProxy(), this.getSpreadKey(), spreadInput.getRunningParam().getBizModelBean().isRelationModelOrExtMultiModel());
        cacheSheetManager();
    }

    /**
     * Unlike invokeShowDisplay, the empty-sheet check comes first, so on an empty sheet the new
     * unit is not saved. An unchanged unit also returns without changes.
     */
    protected void invokeChangeDataUnit(int unit) {
        if (SpreadBaseHelper.checkEmptySheet(this,this.getAnalysisSheet(),true)) {
            return;
        }
        AdanalyticsSavaDto savaDto=getParam();
        if(savaDto.getHeadAreaDto().getUnit()==unit){
            return;
        }
        savaDto.getHeadAreaDto().setUnit(unit);
        setParam(savaDto);

        TableInput spreadInput = createSpreadInput(false);
        SpreadStyleHelper.changeDataUnit(null, unit, spreadInput.getSheet(), true, spreadInput.getInvoker());
        cacheSheetManager();
        this.writeLog(new OperationTypeInfo("btn_export", OperationTypeEnum.EXPORT.getName()), new MultiLangEnumBridge("导出成功","SpreadAreaHelper_10","epm-emr-formplugin"));
    }

    protected void invokeCellSelect(NotifyEvent e) {
        // The false flag is passed here, unlike the user-triggered actions, which pass true.
        if (SpreadBaseHelper.checkEmptySheet(this,getAnalysisSheet(),false)) {
            return;
        }
        setSpreadStatusBar();
    }

    /**
     * The status bar shows the dimension member text of the selected cell, or an empty string when
     * getCellInfo fails and returns null.
     */
    protected void setSpreadStatusBar() {
        StatusBarModel statusBarModel = new StatusBarModel();
        CellInfo cellInfo = getSelCellInfo();
        statusBarModel.setCellNameStr(cellInfo == null ? "" : cellInfo.getRCDimMemberMessage());
        SpreadClientInvoker.invokeSetDisplayContent(this.getClientViewProxy(), this.getSpreadKey(), statusBarModel);
    }

    /**
     * Builds a whole TableInput on each call and returns a new HashMap, so callers can change the
     * result without touching the running parameters.
     */
    public Map<String, SimpleDimMember> getPvMap(){
        TableInput spreadInput = createSpreadInput(false);
        return new HashMap<>(spreadInput.getRunningParam().getSdmPVMap());
    }

    protected CellInfo getSelCellInfo(){
        TableInput spreadInput = createSpreadInput(false);
        return getCellInfo(spreadInput,getSelectorStartRow(),getSelectorStartCol());
    }

    /**
     * Any exception is logged and turned into null, so callers must handle a null result. Each
     * call also builds another TableInput through getPvMap.
     */
    public CellInfo getCellInfo(TableInput spreadInput,int r, int c) {
        try {
            return new CellInfo(r, c, this.getAnalysisSheet(), SpreadBaseHelper.getCtx(spreadInput), this.getPvMap(),null,spreadInput.getRunningParam().getBizModelBean().isRelationModelOrExtMultiModel());
        } catch (Exception ex) {
            log.error("getCellInfo failed",ex);
            return null;
        }
    }

    /**
     * Only KDBizException is caught here; other exceptions propagate, and no flush is done.
     */
    public void showCellInfo() {
        if (SpreadBaseHelper.checkEmptySheet(this,getAnalysisSheet(),true)) {
            return;
        }
        try {
            SpreadCellHelper.showCellInfo(this,createSpreadInput(false));
        } catch (KDBizException kdBizException) {
            this.getView().showTipNotification(kdBizException.getMessage());
        }
    }



    /**
     * 展开/收起子节点
     *
     */
    protected void expandOrContractChild(ExpandOperInfo expandInfo) {
        // Returns early on an empty sheet or when the selected cell is in the data area; the
        // finally block still flushes and hides loading. A null selector makes the index reads
        // throw, which is shown as a generic error.
        try {
            showLoading();
            TableInput tableInput =createSpreadInput(false);
            if(SpreadBaseHelper.checkEmptySheet(this,tableInput.getSheet(),true)){
                return;
            }
            SpreadSelector selector = getSpreadSelector();
            int rowIndex = selector.getStartRow();
            int colIndex = selector.getStartCol();
            if (SpreadBaseHelper.isClickDataAreaCell(tableInput.getSheet(),rowIndex,colIndex,true)) {
                return;
            }
            if (expandInfo.isExpand()) {
                // Sets the expansion depth: isAll raises it to 1000, and a negative level becomes
                // 1. For example, level -1 gives depth 1, and isAll with level 2 gives depth 1000.
                int maxExpandLevel = expandInfo.getLevel();
                if(expandInfo.isAll()){
                    maxExpandLevel = 1000;
                }
                if(maxExpandLevel<0){
                    maxExpandLevel=1 ;
                }
                boolean result=SpreadExpandHelper.expand(tableInput,rowIndex,colIndex,maxExpandLevel);
                if (result) {
                    cacheSheetManager();
                }
            } else {
                // Collapsing reloads the whole sheet from the running parameters'
                // AdanalyticsSavaDto instead of removing child rows in place.
                buildAllData(tableInput.getRunningParam().getAdanalyticsSavaDto());
            }
        } catch (KDBizException kdBizException) {
            this.getView().showTipNotification(kdBizException.getMessage());
        } catch (Exception ex) {
            this.getView().showErrorNotification(ResManager.loadKDString("操作异常，请联系运维人员处理。","WorkbenchReportSpreadArea_5","epm-emr-formplugin"));
            log.error("spread expandOrContractChild fail",ex);
        } finally {
            this.forcePushCache();
            hideLoading();
        }

    }
}
