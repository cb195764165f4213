/*
 * Receives spreadsheet events posted from the client spread control and mirrors them onto a
 * server-side sheet model held by an ISheetManager. The model comes from the hosting form plugin
 * or from the page cache, and after each change it is written back through the plugin. Each edit
 * is offered to the plugin as a before-notify that may cancel it, then an after-notify once it is
 * applied; both are sent only when the plugin implements ISpreadListener. Selection events are
 * normalised and turned into a SpreadSelector for the plugin. Lookup, F7 and generic invoke
 * requests reach plugin methods by reflection, and reflection failures become KDBizException.
 */
package kd.epm.emr.formplugin.spread;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.spread.F7ItemFillBackArgs;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.form.spread.Spread;
import kd.bos.form.spread.SpreadActionAdapter;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.form.spread.event.SpreadEvent;
import kd.epm.emr.business.report.rightClick.RightClickMenuHelper;
import kd.epm.emr.business.template.ISheetManager;
import kd.epm.emr.business.template.SpreadDataModelUtil;
import kd.epm.emr.business.template.spread.IMultiSheetTemplateModelSupport;
import kd.epm.emr.common.spread.command.event.CellValueEvent;
import kd.epm.emr.common.spread.command.event.SpreadActionListener;
import kd.epm.emr.common.spread.domain.view.SpreadSelector;
import kd.epm.emr.common.spread.domain.view.event.EventConstant;
import kd.epm.emr.common.spread.domain.view.event.IAfterEventHandle;
import kd.epm.emr.common.spread.domain.view.event.ISpreadListener;
import kd.epm.emr.common.spread.domain.view.event.NotifyEvent;
import kd.epm.emr.common.spread.domain.view.js.SpreadProperties;
import kd.epm.emr.common.spread.listener.ISpreadBaseSupport;
import kd.epm.emr.common.spread.model.AskExcuteInfo;
import kd.epm.emr.common.spread.sheet.Cell;
import kd.epm.emr.common.spread.sheet.Sheet;
import kd.epm.emr.common.template.enums.RegionPositionEnum;
import kd.epm.emr.formplugin.template.AbstractTemplateProcessPlugin;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.ThrowableHelper;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.MethodUtils;

/**
 * Bound to one form plugin, held in the inherited plugin field; every handler reads its input from
 * the SpreadEvent and reports back to that plugin.
 */
public class SpreadDataModel extends SpreadActionAdapter {

    public SpreadDataModel(AbstractFormPlugin formPlugin) {
        super(formPlugin);
    }

    /**
     * Left empty, so a plain row or column add or delete event changes neither the sheet model nor
     * the page cache here.
     */
    public void deleteRows(SpreadEvent event) {
    }

    public void deleteColumns(SpreadEvent event) {
    }

    public void addRows(SpreadEvent event) {
    }

    public void addColumns(SpreadEvent event) {
    }

    /**
     * The parent handler runs first. The order after that matters: rewrite the params, wrap them
     * in AskExcuteInfo, send the before-notify, apply the change with adjustSheet, send the
     * after-notify, then cache the model. getSheetManager throws when no model is found, so a
     * missing model surfaces as an exception rather than being skipped.
     */
    @Override
    public void askExecute(SpreadEvent event) {
        super.askExecute(event);
        ISheetManager sm = getSheetManager(event);
        if (sm != null) {
            Spread spread = (Spread)event.getSource();
            SpreadPostDataInfo data = spread.getPostDataInfo();
            if (MapUtils.isNotEmpty(data.getInvokeParams())) {
                //插入操作调整为调用多行或多列操作
                adjustExcuteInfo(data.getInvokeParams());
                AskExcuteInfo askExcuteInfo = new AskExcuteInfo(data);
                NotifyEvent notifyEvent = new NotifyEvent(askExcuteInfo, askExcuteInfo.getActionname(), null);
                doBeforeNotify(notifyEvent);
                if (!notifyEvent.isCancel()) {
                    SpreadDataModelUtil.adjustSheet(askExcuteInfo, sm);
                    doAfterNotify(askExcuteInfo, askExcuteInfo.getActionname());
                    // Stores the adjusted model back through the plugin so that the next request
                    // reads the changed sheet.
                    cacheSheetModel(sm);
                }
            }
        }
    }

    /**
     * For insert-row and insert-column requests, rewrites "data" into a list that repeats one
     * index per insert. A consecutive list [3,4,5] becomes [3,3,3], three inserts all at index 3.
     * A gapped list [3,5] and a single-element list stay unchanged. The map form {selectIndex:2,
     * count:3} becomes [2,2,2], and a count of 0 gives an empty list.
     */
    private void adjustExcuteInfo(LinkedHashMap<String, Object> param) {
        String method = (String)param.get("method");
        if (SpreadProperties.InsertMethod.INSERTCOL.k().equals(method)
            || SpreadProperties.InsertMethod.INSERTROW.k().equals(method)) {
            if (param.get("data") instanceof List) {
                List<Integer> val = (List<Integer>)param.get("data");
                if (val.size() > 1) {
                    boolean isContinute = true;
                    //判断连续
                    for (int i = 1; i< val.size(); i++) {
                        if (val.get(i) != val.get(i-1) + 1) {
                            isContinute = false;
                            break;
                        }
                    }
                    if (isContinute) {
                        List<Integer> newval = new ArrayList<>(val.size());
                        int insert = val.get(0);
                        for (int i = 0; i < val.size(); i++) {
                            newval.add(insert);
                        }
                        param.put("data",newval);
                    }
                    // Any list of two or more entries ends here, whether it was rewritten or not.
                    return;
                }
            } else if (param.get("data") instanceof Map) {
                Map<String,Integer> data = (Map)param.get("data");
                int selectIndex = data.get("selectIndex");
                int oprtCount = data.get("count");
                List<Integer> newval = new ArrayList<>(oprtCount);
                for (int i = 0; i < oprtCount; i++) {
                    newval.add(selectIndex);
                }
                param.put("data",newval);
            }
        }
    }

    /**
     * Needs non-empty row and column selections. The posted lists are first replaced by a pending
     * initial selector if one is cached, then sorted with -1 dropped. The first and last entries
     * give the rectangle. Example: rows [5,-1,3] sort to [-1,3,5], lose -1 to become [3,5], and
     * span rows 3 to 5.
     */
    public void selectedSpread(SpreadEvent event) {
        SpreadPostDataInfo data = event.getPostData();
        if (data.getSelRows() == null || data.getSelRows().isEmpty() || data.getSelCols() == null
            || data.getSelCols().isEmpty()) {
            return;
        }
        modifySelectData(data);
        sortSelectData(data);
        // Checked again because dropping -1 can empty a list; a posted [-1] becomes [].
        if (data.getSelRows().isEmpty() || data.getSelCols().isEmpty()) {
            return;
        }
        int focusCellRow_st = data.getSelRows().get(0);
        int focusCellRow_end = data.getSelRows().get(data.getSelRows().size() - 1);
        int focusCellCol_st = data.getSelCols().get(0);
        int focusCellCol_end = data.getSelCols().get(data.getSelCols().size() - 1);
        SpreadSelector selector = new SpreadSelector(focusCellRow_st, focusCellCol_st, focusCellRow_end,
            focusCellCol_end, ((Control)event.getSource()).getKey());
        // Template plugins get the selector set on them directly, plus a cellClick callback when
        // they also listen for spread actions.
        if (this.plugin instanceof AbstractTemplateProcessPlugin) {
            ((ISpreadBaseSupport)ISpreadBaseSupport.class.cast(this.plugin)).setSpreadSelector(selector);
            if (this.plugin instanceof SpreadActionListener) {
                ((SpreadActionListener)SpreadActionListener.class.cast(this.plugin)).cellClick(selector);
            }
        }else if (SpreadBasePlugin.class.isAssignableFrom(this.plugin.getClass())) {
            SpreadBasePlugin s = (SpreadBasePlugin)SpreadBasePlugin.class.cast(this.plugin);
            Map<String, Object> status = (Map<String, Object>)s.getClientViewProxy().getViewState(s.getSpreadKey());
            if (status != null && status.containsKey("selections")) {
                List<Map<String, Integer>> selections = (List<Map<String, Integer>>)status.get("selections");
                selector.setSelections(selections);
            }
            cacheIt(event, "spread_selector_cache_key", ObjectSerialUtil.toByteSerialized(selector));
        }
        // The cell-select notification goes out for every plugin kind, after the selector has been
        // handed over or cached.
        NotifyEvent evtdelcol = new NotifyEvent(data, EventConstant.ActionName.CELL_SELECT, null);
        doBeforeNotify(evtdelcol);
        if (!evtdelcol.isCancel()) {
            doAfterNotify(data, EventConstant.ActionName.CELL_SELECT);
        }
    }

    /**
     * A selector cached under "spread_selector_init" overrides the posted selection. Rows 2..4 and
     * columns 1..2 become selRows [2,3,4] and selCols [1,2]. The key is then removed, so only the
     * first selection event after it was cached uses it.
     */
    private void modifySelectData(SpreadPostDataInfo data) {
        String selectorSerial = this.plugin.getPageCache().get("spread_selector_init");
        if (StringUtils.isNotEmpty(selectorSerial)) {
            SpreadSelector selector =
                (SpreadSelector)ObjectSerialUtil.deSerializedBytes(selectorSerial);
            List<Integer> selRows = new ArrayList<>(10);
            List<Integer> selCols =new ArrayList<>(10);
            for (int r = selector.getStartRow(); r <= selector.getEndRow(); r++) {
               selRows.add(r);
            }
            for (int c = selector.getStartCol(); c <= selector.getEndCol(); c++) {
                selCols.add(c);
             }
            data.setSelCols(selCols);
            data.setSelRows(selRows);
            this.plugin.getPageCache().remove("spread_selector_init");
        }
    }

    /**
     * Sorts both lists ascending in place, then removes the first -1 found in each; only one
     * occurrence per list is removed.
     */
    private void sortSelectData(SpreadPostDataInfo data) {
        data.getSelRows().sort(sortSmallTobig());
        data.getSelCols().sort(sortSmallTobig());
        int rowindex = data.getSelRows().indexOf(-1);
        int colindex = data.getSelCols().indexOf(-1);
        if (rowindex != -1) {
            data.getSelRows().remove(rowindex);
        }
        if (colindex != -1) {
            data.getSelCols().remove(colindex);
        }
    }

    /**
     * Runs in two phases. First, each non-map value is offered to the plugin's cellValueUpdate
     * listener, which may cancel it; valueChanged becomes true if any value survives. Then the
     * sheet model is updated, but only for the middle spread or for non-template plugins.
     */
    @Override
    public void updateCellValue(SpreadEvent event) {
        // The spread key is read before the parent handler runs and decides which region the
        // values belong to.
        String source = ((Spread)event.getSource()).getKey();
        super.updateCellValue(event);
        boolean valueChanged = false;
        SpreadPostDataInfo data = event.getPostData();
        for (LinkedHashMap<String, Object> e : data.getValues()) {
            Integer r = (Integer)e.get("r");
            Integer c = (Integer)e.get("c");
            Object val = e.get("v");
            if (val instanceof Map) {
                // 样式调整暂不处理
            } else {
                Cell eCell = new Cell();
                eCell.setRow(r);
                eCell.setCol(c);
                CellValueEvent cellValueEvent = new CellValueEvent(null, val, eCell,source);
                if (this.plugin instanceof SpreadActionListener) {
                    ((SpreadActionListener)this.plugin).cellValueUpdate(cellValueEvent);
                    if (cellValueEvent.isCancel()) {
                        continue;
                    }
                }
                valueChanged = true;
            }
        }
        boolean isTemplatePlugin = this.plugin instanceof AbstractTemplateProcessPlugin;
        RegionPositionEnum regionPositionEnum = RegionPositionEnum.getRegionPositionEnum(source);
        // Template plugins are told about a batch from a side spread; the flag is true only for
        // the row spread.
        if (valueChanged && isTemplatePlugin && RegionPositionEnum.MIDDLE_SPREAD != regionPositionEnum) {
            ((SpreadActionListener)this.plugin).afterMulUpdateCellValue(RegionPositionEnum.ROW_SPREAD == regionPositionEnum);
        }
        if (this.plugin instanceof IMultiSheetTemplateModelSupport && valueChanged) {
            ((IMultiSheetTemplateModelSupport)this.plugin).cacheMultiSheetTemplateModel();
        }
        // Template plugins stop here for any region other than MIDDLE_SPREAD, so side-spread
        // values never reach the sheet model.
        if (isTemplatePlugin && RegionPositionEnum.MIDDLE_SPREAD != regionPositionEnum) {
            return;
        }
        ISheetManager sm = null;
        // getSheetManager throws when nothing is found; the catch leaves sm null, so the model
        // update is skipped instead of failing the request.
        try {
            sm = getSheetManager(event);
        }catch (Exception e) {}
        if (null != sm && data.getValues() != null) {
            // Strings are trimmed before any notification, so listeners and the model both see the
            // trimmed text.
            data.getValues().forEach(v->{
                if (v.get("v") instanceof String) {
                    v.put("v", SpreadDataModelUtil.trim(v.get("v").toString()));
                }
            });
            Sheet sheet = (Sheet)sm.getSheet();
            NotifyEvent mulevt = new NotifyEvent(sm, EventConstant.ActionName.UPDATE_MULVALUE, data);
            // The batch before-notify is sent only when there are values, but the per-value loop
            // below still runs.
            if (!data.getValues().isEmpty()) {
                doBeforeNotify(mulevt);
            }
            if (!mulevt.isCancel()) {
                for (LinkedHashMap<String, Object> e : data.getValues()) {
                    Object val = e.get("v");
                    // Only numbers, strings, characters and null are written; other value types
                    // are passed over in this loop.
                    if (val instanceof Number || val instanceof String || val instanceof Character || val == null) {
                        Integer r = (Integer)e.get("r");
                        Integer c = (Integer)e.get("c");
                        Cell cell = sheet.getCell(r, c);
                        val = SpreadDataModelUtil.dealValue(val);
                        NotifyEvent evt = new NotifyEvent(cell, EventConstant.ActionName.UPDATE_VALUE, val);
                        doBeforeNotify(evt);
                        if (!evt.isCancel()) {
                            // A listener can replace the value to be stored by setting a check
                            // param on the event.
                            if (evt.getCheckParam()!= null)
                                val = evt.getCheckParam();
                            // The after-notify fires only when setValue reports true.
                            if(cell.setValue(val)) {
                                doAfterNotify(cell, EventConstant.ActionName.UPDATE_VALUE);
                            }
                        }
                    }
                }
                doAfterNotify(data, EventConstant.ActionName.UPDATE_MULVALUE);
            }
            // The after-event handle and caching run even when the batch before-notify was
            // cancelled.
            doAfterEventHandle(EventConstant.ActionName.UPDATE_VALUE);
            cacheSheetModel(sm);
        }
    }

  /**
   * Forwarded only when the plugin implements ISpreadListener; with any other plugin nothing is
   * ever cancelled.
   */
  private  void doBeforeNotify(NotifyEvent evt){
        if (ISpreadListener.class.isAssignableFrom(this.plugin.getClass())) {
            ((ISpreadListener)ISpreadListener.class.cast(this.plugin)).doBeforeNotify(evt);
        }
    }

    /**
     * A new NotifyEvent is built for each call, so an after-notify carries no cancel state back to
     * the caller.
     */
    private  void doAfterNotify(Object source, EventConstant.ActionName actionName){
        if (ISpreadListener.class.isAssignableFrom(this.plugin.getClass())) {
            ((ISpreadListener)ISpreadListener.class.cast(this.plugin)).doAfterNotify(new NotifyEvent(source, actionName));
        }
    }

    /**
     * Sent only to plugins that implement IAfterEventHandle.
     */
    private void doAfterEventHandle(EventConstant.ActionName actionName){
        if (IAfterEventHandle.class.isAssignableFrom(this.plugin.getClass())) {
            ((IAfterEventHandle)IAfterEventHandle.class.cast(this.plugin)).afterSpreadEventHandle(actionName);
        }
    }

    /**
     * Follows the same region rule as updateCellValue. Each entry in "formulas" is a map with r, c
     * and f keys, and it is applied unless its own before-notify cancels it. The model is cached
     * only when the list is non-empty.
     */
    public void updateFormula(SpreadEvent event) {
        Spread spread = (Spread)event.getSource();
        if (this.plugin instanceof AbstractTemplateProcessPlugin
            && RegionPositionEnum.MIDDLE_SPREAD != RegionPositionEnum.getRegionPositionEnum(spread.getKey())) {
            return;
        }
        ISheetManager sm = null;
        try {
            sm = getSheetManager(event);
        }catch (Exception e) {}
        if (null != sm) {
            SpreadPostDataInfo data = spread.getPostDataInfo();
            if (data.getInvokeParams() != null && data.getInvokeParams().get("formulas") != null) {
                List formulas = (List)data.getInvokeParams().get("formulas");
                if (!formulas.isEmpty()) {
                    NotifyEvent mulevt = new NotifyEvent(sm, EventConstant.ActionName.UPDATE_MULFORMULA, formulas);
                    doBeforeNotify(mulevt);
                    Sheet sheet = (Sheet)sm.getSheet();
                    formulas.forEach(formulaEntry -> {
                        LinkedHashMap<String, Object> item = (LinkedHashMap<String, Object>)formulaEntry;
                        Cell cell = sheet.getCell((Integer)item.get("r"), (Integer)item.get("c"));
                        String val = (String)item.get("f");
                        NotifyEvent evt = new NotifyEvent(cell, EventConstant.ActionName.UPDATE_FORMULA, val);
                        doBeforeNotify(evt);
                        if (!evt.isCancel()) {
                            cell.setFormula(val);
                            doAfterNotify(cell, EventConstant.ActionName.UPDATE_FORMULA);
                        }
                    });
                    doAfterNotify(formulas, EventConstant.ActionName.UPDATE_MULFORMULA);
                    cacheSheetModel(sm);
                }
            }
        }
    }

    /**
     * Left empty; the event produces no server-side change.
     */
    public void showCellDimInfo(SpreadEvent event) {
    }

    /**
     * Inserts rows across the posted column span, at the selected index, as many as the operation
     * count, then stores the model back.
     */
    public void insertRangeRow(SpreadEvent event) {
        ISheetManager sm = getSheetManager(event);
        if (null != sm) {
            Spread spread = (Spread)event.getSource();
            SpreadPostDataInfo data = spread.getPostDataInfo();
            insertRangeRows((Sheet)sm.getSheet(), data.getStartCol(), data.getEndCol(), data.getSelcIndex(),
                data.getOprtCount());
            cacheSheetModel(sm);
        }
    }

    /**
     * Column counterpart of insertRangeRow: the span is taken from the start and end rows.
     */
    public void insertRangeCols(SpreadEvent event) {
        ISheetManager sm = getSheetManager(event);
        if (null != sm) {
            Spread spread = (Spread)event.getSource();
            SpreadPostDataInfo data = spread.getPostDataInfo();
            insertRangeCols((Sheet)sm.getSheet(), data.getStartRow(), data.getEndRow(), data.getSelcIndex(),
                data.getOprtCount());
            cacheSheetModel(sm);
        }
    }

    /**
     * Deletes rows across the posted column span, starting at the selected index, for the
     * operation count.
     */
    public void delRangeRow(SpreadEvent event) {
        ISheetManager sm = getSheetManager(event);
        if (null != sm) {
            Spread spread = (Spread)event.getSource();
            SpreadPostDataInfo data = spread.getPostDataInfo();
            delRangeRows((Sheet)sm.getSheet(), data.getStartCol(), data.getEndCol(), data.getSelcIndex(),
                data.getOprtCount());
            cacheSheetModel(sm);
        }
    }

    /**
     * Deletes columns across the posted row span, starting at the selected index, for the
     * operation count.
     */
    public void delRangeCols(SpreadEvent event) {
        ISheetManager sm = getSheetManager(event);
        if (null != sm) {
            Spread spread = (Spread)event.getSource();
            SpreadPostDataInfo data = spread.getPostDataInfo();
            delRangeCols((Sheet)sm.getSheet(), data.getStartRow(), data.getEndRow(), data.getSelcIndex(),
                data.getOprtCount());
            cacheSheetModel(sm);
        }
    }

    /**
     * The static helpers pass their arguments straight to the Sheet, so they can be used without
     * an event.
     */
    public static void insertRangeRows(Sheet sheet, int fromColIdx, int toColIdx, int selcRowindex, int rowCount) {
        sheet.insertRangeRows(fromColIdx, toColIdx, selcRowindex, rowCount);
    }

    public static void insertRangeCols(Sheet sheet, int fromRowIdx, int toRowIdx, int selcColindex, int colCount) {
        sheet.insertRangeCols(fromRowIdx, toRowIdx, selcColindex, colCount);
    }

    public static void delRangeRows(Sheet sheet, int fromColIdx, int toColIdx, int selcRowindex, int rowCount) {
        sheet.delRangeRows(fromColIdx, toColIdx, selcRowindex, rowCount);
    }

    public static void delRangeCols(Sheet sheet, int fromRowIdx, int toRowIdx, int selcColindex, int colCount) {
        sheet.delRangeCols(fromRowIdx, toRowIdx, selcColindex, colCount);
    }

    /**
     * The plugin's own supplier is tried first. Otherwise the model is deserialized from the page
     * cache key "key_new_spread_model". If neither yields a model, a RuntimeException with a
     * localized message is thrown, so this method never returns null.
     */
    private ISheetManager getSheetManager(SpreadEvent event) {
        ISheetManager sm = null;
        if (ISheetModelSupplier.class.isAssignableFrom(this.plugin.getClass())) {
            sm = ((ISheetModelSupplier)ISheetModelSupplier.class.cast(this.plugin)).getSheetManager();
        }
        if (null != sm) {
            return sm;
        }
        IPageCache pageCache = this.plugin.getPageCache();
        String serial = pageCache.get("key_new_spread_model");
        if (serial != null) {
            sm = SpreadDataModelUtil.getSheetManager(serial);
        }
        if (sm == null) {
            throw new RuntimeException(ResManager.loadKDString("找不到spread模型序列。", "SpreadDataModel_0", "epm-emr-formplugin",new Object[0]));
        }

        return sm;
    }

    /**
     * Writes the string under the given key in the plugin's page cache.
     */
    private void cacheIt(SpreadEvent event, String cacheKey, String serial) {
        IPageCache pageCache = this.plugin.getPageCache();
        pageCache.put(cacheKey, serial);
    }

    /**
     * The model is stored back only through ISheetModelSupplier. A plugin without it gets a
     * KDBizException at this step, even when its model was found in the page cache.
     */
    private void cacheSheetModel(ISheetManager sm) {
        if (ISheetModelSupplier.class.isAssignableFrom(this.plugin.getClass())) {
            ((ISheetModelSupplier)ISheetModelSupplier.class.cast(this.plugin)).cacheSheetManager(sm);
        } else {
            throw new KDBizException("not implement interface's method[cacheSheetModel] ");
        }
    }

    /**
     * Ascending order through Integer.compare, so -1 entries sort to the front of the selection
     * lists.
     */
    private Comparator<Integer> sortSmallTobig() {
        return new Comparator<Integer>() {
            @Override
            public int compare(Integer x, Integer y) {
                return Integer.compare(x, y);
            }
        };
    }

    // 获取主数据
    public void getLookupData(SpreadEvent event) {
        // r and c are cast from Object to int, so both must be present as Integer values. The
        // lookupInfo map is copied onto LookUpDataArgs by property name. The plugin's
        // spreadF7LookUpData is called only when that copy sets a value.
        if (event.getPostData().getInvokeParams() != null) {
            int r = (int)event.getPostData().getInvokeParams().get("r");
            int c = (int)event.getPostData().getInvokeParams().get("c");
            Map<String, Object> lookupDataInfo =
                (Map<String, Object>)event.getPostData().getInvokeParams().get("lookupInfo");
            LookUpDataArgs bean = new LookUpDataArgs();
            populateValues(bean, lookupDataInfo);
            bean.setR(r);
            bean.setC(c);
            if (bean.getValue() != null) {
                callPluginMethod("spreadF7LookUpData", bean);// 回调插件
            }
        }
    }

    // 填充主数据
    public void setItemByIdFromClient(SpreadEvent event) {
        // All invoke params are copied onto F7ItemFillBackArgs by property name before
        // setSpreadF7Item is called on the plugin.
        if (event.getPostData().getInvokeParams() != null) {
            F7ItemFillBackArgs bean = new F7ItemFillBackArgs();
            populateValues(bean, event.getPostData().getInvokeParams());
            callPluginMethod("setSpreadF7Item", bean);// 回调插件,填充主数据
        }
    }

    // 处理table F7 点击事件
    public void f7Click(SpreadEvent event) {
        // The spread key is added to the posted cell map itself, under "source". Because params is
        // a LinkedHashMap, the call resolves to the private overload below.
        if (event.getPostData().getInvokeParams() != null
            && event.getPostData().getInvokeParams().containsKey("cell")) {
            LinkedHashMap<String, Object> params = (LinkedHashMap<String, Object>)event
                .getPostData().getInvokeParams().get("cell");
            if (event.getSource() instanceof Spread) {
                params.put("source", ((Spread)event.getSource()).getKey());
            }
            callPluginMethod("spreadF7Click", params);
        }
    }

    /**
     * BeanUtils.populate sets each map entry on the bean property of the same name; reflection
     * failures go through handleException.
     */
    protected void populateValues(Object populateBean, Map<String, ? extends Object> values) {
        try {
            BeanUtils.populate(populateBean, values);
        } catch (InvocationTargetException | IllegalAccessException e) {
            handleException(e);
        }
    }

    /**
     * "cornerTagClick" is ignored. "groupNodeChange", matched without regard to case, receives the
     * whole invoke-param map. Any other method name receives only the "data" entry.
     */
    public void invokePluginMethod(SpreadEvent event) {
        String methodName = (String)event.getPostData().getInvokeParams().get("invokemethod");// 前端调用插件方法名称
        if ("cornerTagClick".equals(methodName))
            return;
        if ("groupNodeChange".equalsIgnoreCase(methodName)) {
            try {
                RightClickMenuHelper.invokeMethod(plugin, methodName, event.getPostData().getInvokeParams());
            } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException ex) {
                handleException(ex);
            }
            return;
        }
        Object data = event.getPostData().getInvokeParams().get("data");
        try {
            RightClickMenuHelper.invokeMethod(plugin, methodName, data);// 回调插件，执行后台方法
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException ex) {
            handleException(ex);
        }
    }

    /**
     * Casting to Object makes the map a single argument for MethodUtils rather than an argument
     * array.
     */
    private void callPluginMethod(String methodName, LinkedHashMap<String, Object> invokeParams) {
        try {
            MethodUtils.invokeMethod(plugin, methodName, (Object)invokeParams);
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            handleException(e);
        }
    }

    public void callPluginMethod(String methodName, Object params) {
        try {
            MethodUtils.invokeMethod(plugin, methodName, params);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            handleException(e);
        }
    }

    /**
     * Always throws. A KDBizException wrapped as the cause, such as one thrown inside an invoked
     * plugin method, is rethrown unchanged so its business message reaches the user. Anything else
     * becomes a new KDBizException whose message ThrowableHelper builds from the cause chain.
     */
    private void handleException(Exception e) {
        if (e != null && e.getCause() instanceof KDBizException) {
            throw (KDBizException)e.getCause();
        } else {
            throw new KDBizException(
                ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
        }
    }
}
