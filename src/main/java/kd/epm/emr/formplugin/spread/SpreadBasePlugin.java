/*
 * Base form plugin for a spreadsheet control, shared by forms that host one. When a subclass
 * supplies a spread key, it registers a data model as the ISpreadAction service, hides the insert
 * and delete context menu items, registers shortcut keys and wires default row and column
 * listeners into an event chain. Selection and sheet state persist between requests as serialized
 * strings in the page cache, with instance fields as a memo in front of them. Value updates are
 * collected in a command list and sent to the client after an UPDATE_VALUE event. Row and column
 * changes update the client view and then ask the client to send its formulas back.
 */
package kd.epm.emr.formplugin.spread;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.spread.event.ISpreadAction;
import kd.epm.emr.business.report.service.floatreport.IAdjustAreaService;
import kd.epm.emr.business.spread.SpreadClientInvoker;
import kd.epm.emr.business.spread.SpreadEasyInvoker;
import kd.epm.emr.common.report.IViewProxy;
import kd.epm.emr.common.spread.control.ISpreadContainer;
import kd.epm.emr.common.spread.control.SpreadContainer;
import kd.epm.emr.common.spread.domain.view.SpreadSelector;
import kd.epm.emr.common.spread.domain.view.SpreadSheet;
import kd.epm.emr.common.spread.domain.view.event.EventConstant;
import kd.epm.emr.common.spread.domain.view.event.IAfterEventHandle;
import kd.epm.emr.common.spread.domain.view.event.IRegisterEvent;
import kd.epm.emr.common.spread.domain.view.event.ISpreadListener;
import kd.epm.emr.common.spread.domain.view.event.NotifyEvent;
import kd.epm.emr.common.spread.domain.view.event.NotifyListener;
import kd.epm.emr.common.spread.domain.view.event.SpreadEventChain;
import kd.epm.emr.common.spread.domain.view.js.SpreadProperties;
import kd.epm.emr.common.spread.listener.ISpreadBaseSupport;
import kd.epm.emr.common.spread.model.AskExcuteInfo;
import kd.epm.emr.formplugin.AbstractEmrBaseFormPlugin;
import kd.epm.epbs.common.util.FormShowParameterUtil;
import kd.epm.epbs.common.util.MapInitHelper;
import kd.epm.epbs.common.util.StringUtils;

public class SpreadBasePlugin extends AbstractEmrBaseFormPlugin
        implements ISpreadBaseSupport, IRegisterEvent, ISpreadListener, IAfterEventHandle, IViewProxy, IAdjustAreaService {

    /**
     * Page cache key for the serialized selection; a second copy is stored under this key with the
     * selection's source appended, so each spread key keeps its own selection.
     */
    private static final String SPREAD_SELECTOR_CACHE_KEY = "spread_selector_cache_key";
    private static final String SPREAD_SHEET_CACHE_KEY = "spread_sheet_cache_key";
    /**
     * Name given to the sheet at index 0 that getActiveSheet returns.
     */
    public final static String SHEET_NAME = "Sheet1";

    /**
     * Returned by reference from getBatchCopyPasteCache, so every caller reads and changes this
     * same map.
     */
    protected Map<String, Object> batchCopyPasteCache = new HashMap<>(16);

    @Override
    public void initialize() {
        super.initialize();
        // The default getSpreadKey returns null, so this service is registered only when a
        // subclass overrides it with a non-empty key.
        if (StringUtils.isNotEmpty(getSpreadKey())) {
            getView().addService(ISpreadAction.class, getSpreadDataModelService());
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        initDefaultSpreadListener();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);


        // Each map names one context menu item and flags it hidden; both maps go to the client in
        // a single call, and shortcut keys are registered afterwards.
        if (StringUtils.isNotEmpty(getSpreadKey())) {
            List<Map<String, Object>> menuItems = new ArrayList<>(16);
            menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.insertRowOrColumns,
                    SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
            menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.deleteRowOrColumns,
                    SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
            SpreadClientInvoker.invokeHideContextMenuItems(getClientViewProxy(), this.getSpreadKey(), menuItems);
            registerSpreadShortcutKey();
        }
    }

    /**
     * A null key switches off the spread setup in initialize, afterCreateNewData and
     * initDefaultSpreadListener, and also the command flush in afterSpreadEventHandle.
     */
    public String getSpreadKey() {
        return null;
    }

    public SpreadEasyInvoker getSpreadEasyInvoker() {
        // A new invoker is built on each call, with batch mode turned on.
        SpreadEasyInvoker easyInvoker = new SpreadEasyInvoker(getClientViewProxy(), getSpreadKey());
        easyInvoker.setBatch(true);
        return easyInvoker;
    }

    /**
     * Created on the first getSpreadContainer call and kept for the life of this plugin instance,
     * using the spread key current at that moment.
     */
    private ISpreadContainer spreadContainer = null;

    public ISpreadContainer getSpreadContainer() {
        if (spreadContainer == null) {
            spreadContainer = new SpreadContainer(getView(), getSpreadKey());
        }
        return spreadContainer;
    }

    private SpreadSelector spreadSelector = null;

    /**
     * A null key never matches the memo, so this reads the generic cache entry and throws when
     * that entry is empty.
     */
    public SpreadSelector getSpreadSelector() {
        return getSpreadSelector(null);
    }

    public SpreadSelector getSpreadSelector(String spreadKey) {
        return getSpreadSelector(spreadKey, true);
    }

    /**
     * The memo is returned only when spreadKey is non-null and equals the memo's source. Otherwise
     * the cache is read under the key-specific entry, or under the generic entry when spreadKey is
     * null or empty. A cached value replaces the memo. With nothing cached, this throws when
     * needThrowException is set, or else returns the existing memo, which may be null or come from
     * another source. Example: a call with "s1" while the memo's source is "s2" reads
     * "spread_selector_cache_key" + "s1".
     */
    public SpreadSelector getSpreadSelector(String spreadKey, boolean needThrowException) {
        if (spreadSelector != null && spreadKey != null && spreadKey.equals(spreadSelector.getSource())) {
            return spreadSelector;
        }
        String selectorSerial = getPageCache().get(StringUtils.isEmpty(spreadKey) ? SPREAD_SELECTOR_CACHE_KEY : SPREAD_SELECTOR_CACHE_KEY + spreadKey);
        if (StringUtils.isNotEmpty(selectorSerial)) {
            spreadSelector = (SpreadSelector) deSerializedBytes(selectorSerial);
        } else if (needThrowException) {
            throw new KDBizException(ResManager.loadKDString("请选择单元格区域。", "SpreadBasePlugin_0", "epm-emr-formplugin", new Object[0]));
        }
        return spreadSelector;
    }

    @Override
    public void setSpreadSelector(SpreadSelector spreadSelector) {
        this.spreadSelector = spreadSelector;
        cacheSpreadSelector();
    }

    /**
     * The generic entry is always written, and the source-specific entry only when the source is
     * non-empty. A null selector clears only the generic entry and leaves any source-specific
     * entries in place.
     */
    public void cacheSpreadSelector() {
        if (spreadSelector == null) {
            getPageCache().put(SPREAD_SELECTOR_CACHE_KEY, null);
        } else {
            String value = toByteSerialized(spreadSelector);
            getPageCache().put(SPREAD_SELECTOR_CACHE_KEY, value);
            if (StringUtils.isNotEmpty(spreadSelector.getSource())) {
                getPageCache().put(SPREAD_SELECTOR_CACHE_KEY + spreadSelector.getSource(), value);
            }
        }
    }

    private SpreadSheet spreadSheet = null;

    /**
     * Uses the memo first, then the page cache; returns null when neither holds a sheet.
     */
    public SpreadSheet getSpreadSheet() {
        if (spreadSheet != null) {
            return spreadSheet;
        }
        String selectorSerial = getPageCache().get(SPREAD_SHEET_CACHE_KEY);
        if (StringUtils.isNotEmpty(selectorSerial)) {
            spreadSheet = (SpreadSheet) deSerializedBytes(selectorSerial);
        }
        return spreadSheet;
    }

    public void setSpreadSheet(SpreadSheet spreadSheet) {
        this.spreadSheet = spreadSheet;
        cacheSpreadSheet();
    }


    public void cacheSpreadSheet() {
        if (spreadSheet == null) {
            getPageCache().put(SPREAD_SHEET_CACHE_KEY, null);
        } else {
            // The sheet is stored as a serialized string so it survives between requests, when the
            // instance fields may be empty.
            getPageCache().put(SPREAD_SHEET_CACHE_KEY, toByteSerialized(spreadSheet));
        }
    }

    /**
     * Called from initialize; subclasses can override it to register a different ISpreadAction
     * implementation.
     */
    protected ISpreadAction getSpreadDataModelService() {
        return new SpreadDataModel(this);
    }

    /**
     * Always builds a new sheet at index 0 named SHEET_NAME and does not consult the cached
     * spreadSheet.
     */
    public SpreadSheet getActiveSheet() {
        return new SpreadSheet(0, SpreadBasePlugin.SHEET_NAME);
    }


    /**
     * Stores the before and after listeners by action name; the register and unregister methods
     * below delegate to it, and unregister returns the listener it removed.
     */
    private SpreadEventChain eventChain = new SpreadEventChain();

    /**
     * Nothing in this class resets the list, so each UPDATE_VALUE handling sends every command
     * merged so far by this instance.
     */
    protected List<Map<String, Object>> commands;

    public void registerBeforeEvent(EventConstant.ActionName name, NotifyListener ls) {
        eventChain.registerBeforeEvent(name, ls);
    }

    public void registerAfterEvent(EventConstant.ActionName name, NotifyListener ls) {
        eventChain.registerAfterEvent(name, ls);
    }

    public NotifyListener unregisterBeforeEvent(EventConstant.ActionName name) {
        return eventChain.unregisterBeforeEvent(name);
    }

    public NotifyListener unregisterAfterEvent(EventConstant.ActionName name) {
        return eventChain.unregisterAfterEvent(name);
    }

    @Override
    public void doBeforeNotify(NotifyEvent event) {
        // The before listener runs only when one is registered for this action and the event is
        // not already cancelled.
        if (eventChain.containsBeforeActionName(event.getActionName()) && !event.isCancel()) {
            eventChain.getListener(true,event.getActionName()).doNotify(event);
        }
    }

    @Override
    public void doAfterNotify(NotifyEvent event) {
        // Same rule for after listeners: a registered listener and an event that is not cancelled.
        if (eventChain.containsAfterActionName(event.getActionName()) && !event.isCancel()) {
            eventChain.getListener(false,event.getActionName()).doNotify(event);
        }
    }

    /**
     * Empty hook for subclasses.
     */
    public void doubleClickLockedCell(int row, int col) {

    }

    /**
     * 是否多选区域更新值
     */
    protected boolean isMultiUpdateVal = false;

    /**
     * @param multiUpdateVal 是否多选区域更新值
     */
    public void setMultiUpdateVal(boolean multiUpdateVal) {
        isMultiUpdateVal = multiUpdateVal;
    }

    public boolean isMultiUpdateVal() {
        return isMultiUpdateVal;
    }

    /**
     * 需要批量同步更新的数据
     */
    protected void mergeInvokeUpdateValueCommands(List<Map<String, Object>> item) {
        // Created on first use, so commands stays null until a merge happens, and
        // afterSpreadEventHandle sends nothing before then.
        if (commands == null) {
            commands = new ArrayList<>();
        }
        commands.addAll(item);
    }

    /**
     * 需要批量同步更新的数据
     */
    protected void mergeInvokeUpdateValueCommands(Map<String, Object> item) {
        if (commands == null) {
            commands = new ArrayList<>();
        }
        commands.add(item);
    }

    /**
     * 事件执行结束后，需要调用的公用方法
     * commands 批量更新方式将使用此方法。
     */
    @Override
    public void afterSpreadEventHandle(EventConstant.ActionName actionName) {
        // Only UPDATE_VALUE sends the commands, and only when commands exist and a spread key is
        // set.
        if (EventConstant.ActionName.UPDATE_VALUE == actionName && commands != null && getSpreadKey() != null) {
            SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), this.getSpreadKey(), commands);
        }
    }

    /**
     * 更新单元格行列操作
     */
    public void updateRowAndCol(AskExcuteInfo askExcuteInfo) {
        // Area settings are adjusted first, then the client is told about the row or column
        // change, and only then does it get the request to resend its formulas.
        adjustMultiAreaSetting(askExcuteInfo);
        updateRowAndCol2View(getClientViewProxy(), this.getSpreadKey(), askExcuteInfo);
        updateFormulaAfterRowColChange();
    }


    /**
     * 标记单元格
     */
    public void markSpecialCells(AskExcuteInfo askExcuteInfo, boolean isMark){
    }

    /**
     * 调整多区域设定
     */
    public void adjustMultiAreaSetting(AskExcuteInfo askExcuteInfo) {

    }

    /**
     * 更新查看操作对应行列
     */
    public void updateRowAndCol2View(IClientViewProxy view, String spreadKey, AskExcuteInfo excuteinfo) {
        // LinkedHashMap keeps the payload keys in insertion order: status, isUndo, data and then
        // dir.
        LinkedHashMap<String, Object> map = new LinkedHashMap<>();
        map.put("status", true);
        map.put("isUndo", excuteinfo.isUndo());
        if (excuteinfo.getOperationdata().size() > 0) {
            // In the contiguous case the indices are sorted and collapsed into one range. Example:
            // [7, 5, 6] becomes index 5, count 3. The count is the list size, not the span between
            // the lowest and highest index.
            if (excuteinfo.isCon()) {
                List<Integer> datas = new ArrayList<>(excuteinfo.getOperationdata());
                Collections.sort(datas);
                List<Map<String, Object>> rangeList = new ArrayList<>();
                Map<String, Object> data = new HashMap<>();
                data.put("index", datas.get(0));
                data.put("count", datas.size());
                rangeList.add(data);
                map.put("data", rangeList);
            } else {
                // In the non-contiguous case the raw index list is sent unchanged.
                map.put("data", excuteinfo.getOperationdata());
            }
        }else if(!excuteinfo.getBatchOperationData().isEmpty()){
            List<Map<String, Object>> rangeList = new ArrayList<>();
            excuteinfo.getBatchOperationData().forEach(e->{
                Map<String, Object> data = new HashMap<>();
                data.put("index", e.getOprtPosition());
                data.put("count", e.getSize());
                rangeList.add(data);
            });
            map.put("data", rangeList);
        }
        // When neither source supplied data, the client is not called at all.
        if (map.containsKey("data")) {
            if (excuteinfo.isRev()) {
                // The direction is set only for isRev: operation 0 maps to "bottom", and any other
                // value maps to "after".
                if (excuteinfo.getOperation() == 0) {
                    map.put("dir", "bottom");
                } else {
                    map.put("dir", "after");
                }
            }
            // The client method name comes from the execution info, so the same payload serves
            // every add and remove action.
            view.invokeControlMethod(spreadKey, excuteinfo.getMethod().getMethod(), new Object[]{map});
        }
    }

    /**
     * 初始化默认事件
     */
    protected void initDefaultSpreadListener() {
        if(StringUtils.isEmpty(getSpreadKey())){
            return;
        }
        // 注册默认的操作
        registerBeforeEvent(EventConstant.ActionName.ADD_ROW,this::rowColOperationCheck);
        registerBeforeEvent(EventConstant.ActionName.ADD_COL,this::rowColOperationCheck);
        registerBeforeEvent(EventConstant.ActionName.REMOVE_COL,this::rowColOperationCheck);
        registerBeforeEvent(EventConstant.ActionName.REMOVE_ROW,this::rowColOperationCheck);

        // 行列变化后，更新端上公式
        registerAfterEvent(EventConstant.ActionName.ADD_ROW, e -> updateRowAndCol((AskExcuteInfo) e.getSource()));
        registerAfterEvent(EventConstant.ActionName.ADD_COL, e -> updateRowAndCol((AskExcuteInfo) e.getSource()));
        registerAfterEvent(EventConstant.ActionName.REMOVE_COL, e -> updateRowAndCol((AskExcuteInfo) e.getSource()));
        registerAfterEvent(EventConstant.ActionName.REMOVE_ROW, e -> updateRowAndCol((AskExcuteInfo) e.getSource()));
    }

    public void registerSpreadShortcutKey() {
        // The callback names are the plugin methods showMultiContrlInfo and showVersionInfo, bound
        // to the keys S and V.
        SpreadClientInvoker.invokeRegistShortcutKey(getClientViewProxy(), getSpreadKey(), "showMultiContrlInfo", "S", true, true, true);
        SpreadClientInvoker.invokeRegistShortcutKey(getClientViewProxy(), getSpreadKey(), "showVersionInfo", "V", true, true, true);
    }

    public void rowColOperationCheck(NotifyEvent notifyEvent) {

    }

    /**
     * Default response to a formula edit request is a tip saying formula editing is not supported.
     */
    public void showFormulaPanel(int row, int col){
        this.getView().showTipNotification(ResManager.loadKDString("不支持公式编辑。","SpreadBasePlugin_1",
                "epm-emr-formplugin",new Object[0]));
    }

    public void cacheSpreadF7Selector(Integer row, Integer col,String source) {
        // The F7 selection is a single cell, one row by one column, stored apart from the normal
        // selection under "spreadF7Click".
        SpreadSelector spreadSelector = new SpreadSelector(row, col,1,1, source);
        getPageCache().put("spreadF7Click", toByteSerialized(spreadSelector));
    }

    public void cacheSpreadF7Selector(Integer row, Integer col) {
        SpreadSelector spreadSelector = new SpreadSelector(row, col,1,1);
        getPageCache().put("spreadF7Click", toByteSerialized(spreadSelector));
    }

    public SpreadSelector getSpreadF7Selector() {
        SpreadSelector spreadF7Selector = null;
        String spreadF7ClickStr = getPageCache().get("spreadF7Click");
        // When no F7 selection is cached, this falls back to getSpreadSelector(), which throws if
        // no general selection is cached either.
        if(StringUtils.isNotEmpty(spreadF7ClickStr)) {
            spreadF7Selector= (SpreadSelector)deSerializedBytes(spreadF7ClickStr);
        }else{
            spreadF7Selector=getSpreadSelector();
        }
        return spreadF7Selector;
    }

    /**
     * After removal, getSpreadF7Selector returns the general selection instead.
     */
    public void removeSpreadF7SelectorCache() {
        getPageCache().remove("spreadF7Click");
    }

    protected int getSelectorStartRow(){
        // Throws through getSpreadSelector when no selection is cached.
        return getSpreadSelector().getStartRow();
    }

    protected int getSelectorStartCol(){
        return getSpreadSelector().getStartCol();
    }

    /**
     * 当有增加行或列时，自动更新端上公式
     */
    public void updateFormulaAfterRowColChange() {
        // 行列调整时，更新前面可能影响的公式
        Map<String, Object> params = new HashMap<>(16);
        // The client is asked for formulas with options "all", and replies through invokeAction
        // with method name updateFormula.
        params.put(SpreadProperties.SetUpdateFrontFormula.SI.k(),"0");
        params.put(SpreadProperties.SetUpdateFrontFormula.OPTIONS.k(), "all");
        params.put(SpreadProperties.SetUpdateFrontFormula.CALLBACK.k(),"invokeAction");
        params.put(SpreadProperties.SetUpdateFrontFormula.INVOKEMETHOD.k(),"updateFormula");
        SpreadClientInvoker.invokeGetFormulaMethod(getClientViewProxy(), getSpreadKey(), params);
    }

    /**
     * Receives the formula payload requested by updateFormulaAfterRowColChange; empty by default.
     */
    public void updateFormula(Object formulaJson) {

    }

    public Map<String, Object> getBatchCopyPasteCache() {
        return batchCopyPasteCache;
    }


    public void setEnable(boolean isEnable, String... ctlKeys) {
        // Delegates to the inherited helper with this view, the page cache and an empty string.
        setEnable(getView(), getPageCache(), "", isEnable, ctlKeys);
    }

    public void setVisible(boolean isVisible, String... ctlKeys) {
        // Uses true for defaultVisible.
        setVisible(true, isVisible, ctlKeys);
    }

    public void setVisible(boolean defaultVisible, boolean isVisible, String... ctlKeys) {
        setVisible(getView(), getPageCache(), "", isVisible, defaultVisible, ctlKeys);
    }

    public void showMultiContrlInfo(){
        // Opens the text message form as a modal dialog, showing the multi-control info read from
        // the page cache.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("epbs_textmsg");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("msg", this.getMultiContrlInfo(this.getPageCache()));
        this.getView().showForm(formShowParameter);
    }

    public void showVersionInfo(){
        // Opens the version view form in floating mode.
        getView().showForm(FormShowParameterUtil.getFormShowParameter(getView(),"epbs_version_view",
                ShowType.Floating,null,null
        ,null,null));
    }


}
