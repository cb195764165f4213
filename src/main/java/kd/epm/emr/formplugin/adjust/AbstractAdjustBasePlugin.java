/*
 * Base form plugin for adjustment pages that keeps a document head model and a spreadsheet
 * manager, each loaded lazily from the page cache as serialized big objects, or else built from
 * the head model's data or from the subclass's initHeadModel. Spreadsheet actions registered in
 * initDefaultSpreadListener, menu clicks, property changes and callbacks call overridable hooks
 * and then doAfterSpreadEventHandle. That method shows collected messages, writes the head model
 * to the cache when flagged, and flushes the commands queued on the handler proxy. Menu clicks
 * first run validators that the subclass registers per item key, and a page-cache key records
 * whether the data was modified.
 */
package kd.epm.emr.formplugin.adjust;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ISuportClick;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.spread.F7ItemFillBackArgs;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.form.spread.event.ISpreadAction;
import kd.bos.util.StringUtils;
import kd.epm.emr.business.adjust.helper.AdjustCommonServiceHelper;
import kd.epm.emr.business.adjust.input.AdjustInputMemberReader;
import kd.epm.emr.business.adjust.model.AreaPositionManger;
import kd.epm.emr.business.adjust.model.IAdjustPagePerm;
import kd.epm.emr.business.adjust.model.context.AdjustOperationContext;
import kd.epm.emr.business.adjust.model.postman.IAdjustPostman;
import kd.epm.emr.business.adjust.proxy.AdjustSpreadActionHandlerProxy;
import kd.epm.emr.business.adjust.proxy.IAdjustPageDispatcher;
import kd.epm.emr.business.adjust.proxy.IWatchableClickPlugin;
import kd.epm.emr.business.adjust.proxy.IWatchableItemClickPlugin;
import kd.epm.emr.business.adjust.proxy.PluginClickProxy;
import kd.epm.emr.business.adjust.proxy.PluginItemClickProxy;
import kd.epm.emr.business.adjust.validator.AdjustValidatorExecute;
import kd.epm.emr.business.template.ISheetManager;
import kd.epm.emr.business.template.model.SheetManager;
import kd.epm.emr.common.adjust.model.AdjustInformationCollector;
import kd.epm.emr.common.adjust.model.entity.SpreadDynaEntityObject;
import kd.epm.emr.common.spread.domain.view.event.EventConstant.ActionName;
import kd.epm.emr.common.spread.domain.view.event.NotifyEvent;
import kd.epm.emr.common.spread.domain.view.js.SpreadProperties.UpdataValueMethod;
import kd.epm.emr.common.spread.model.AskExcuteInfo;
import kd.epm.emr.common.spread.sheet.Cell;
import kd.epm.emr.common.spread.sheet.ISheet;
import kd.epm.emr.formplugin.adjust.proxy.AdjustSpreadActionHandlerPluginProxy;
import kd.epm.emr.formplugin.adjust.proxy.IAdjustSheetModelSupplier;
import kd.epm.emr.formplugin.spread.SpreadBasePlugin;
import kd.epm.epbs.common.enums.DataPermValEnum;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.MapInitHelper;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.formplugin.pageinteraction.CommandParam;

/*********************************************************************
 * 调整表插件基类
 * 备注：获取单据数据模型和表格模型相关逻辑放到此类中
 */
public abstract class AbstractAdjustBasePlugin<T extends SpreadDynaEntityObject,R extends IAdjustPostman>
          extends SpreadBasePlugin
          implements IWatchableItemClickPlugin, IWatchableClickPlugin, IAdjustPageDispatcher, IAdjustSheetModelSupplier,
          BeforeF7SelectListener , IAdjustPagePerm{

  /**
   * 页面参数  自定义缓存信息：单据信息KEY
   */
  public static final String KEY_ADJUST_MODEL = "adjust_model";

  /**
   * 自定义缓存：表格信息key
   */
  protected static final String KEY_SPREAD_MODEL = "spread_model";

  /**
   * 调整操作上下文
   */
  protected AdjustOperationContext _ctx;

  /**
   * 调整页面的单据信息对象
   */
  private T headModel;

  /**
   * spread表格管理器
   */
  private ISheetManager spread;

  /**
   * 单据信息提示管理工具对象
   */
  private AdjustInformationCollector infomationCollector;

  /**
   * 表格区域管理工具对象
   */
  private AreaPositionManger areaPositionManger;

  /**
   * spread表格动作代理
   */
  private AdjustSpreadActionHandlerProxy handlerProxy;

  /**
   * 表格校验执行器
   */
  private AdjustValidatorExecute<Pair<T, ISheetManager>> spreadValidatorExecute;


  /**
   * Created on first use by getInputMemberReader from the shared operation context.
   */
  private AdjustInputMemberReader inputMemberReader;

  @Override
  public void initialize() {
    super.initialize();
    //挂载表格服务，需要注册表格事件
    getView().addService(ISpreadAction.class, this.getSpreadDataModelService());
  }

  /**
   * 菜单点击前的事件，执行表格校验
   * @param evt
   */
  @Override
  public void beforeItemClick(BeforeItemClickEvent evt) {
    super.beforeItemClick(evt);
    // If the base class or another listener already cancelled the click, no validation runs.
    if (evt.isCancel()) {
      return;
    }
    spreadValidate(evt.getItemKey());
  }

  /**
   * 执行表格校验
   * @param itemKey
   */
  protected void spreadValidate(String itemKey) {
    // The executor is created once and kept in a field; the subclass adds the validators for this
    // item key, which then run against the pair of head model and sheet manager.
    this.initSpreadValidators(itemKey, this.getSpreadValidatorExecute());
    this.getSpreadValidatorExecute().excute(Pair.onePair(this.getHeadModel(), this.getSheetManager()));
    // Messages collected by the validators are shown and queued sheet commands are flushed.
    doAfterSpreadEventHandle();
  }

  /**
   * 注册菜单点击事件对应的校验器
   * @param itemKey 菜单点击事件key
   * @param validatorExecute 校验执行器
   * @see ISheetManager
   */
  abstract void initSpreadValidators(String itemKey, AdjustValidatorExecute<Pair<T, ISheetManager>> validatorExecute);

  /**
   * 注册表格事件
   */
  @Override
  protected void initDefaultSpreadListener() {
    super.initDefaultSpreadListener();

    //单元格选择事件
    this.registerAfterEvent(ActionName.CELL_SELECT, e -> {
      // The base handler does nothing; the flush still runs so subclass overrides get their output
      // sent.
      this.handleCellSelectEvent(e);
      doAfterSpreadEventHandle();
    });
    //单元格批量更新值事件
    this.registerBeforeEvent(ActionName.UPDATE_MULVALUE, e -> {

      // The batch update is handled entirely here: the finally block marks the before-event
      // cancelled in every case and flushes messages and commands even after a failure.
      try {
        // 检查
        this.handleUpdateMulValueBeforeEvent(((SpreadPostDataInfo) e.getParam()).getValues());
        // The before-hook removes entries from this same list, so if every edited cell was
        // filtered out there is nothing to apply and the page is not marked modified; the finally
        // block still runs on this return.
        if(CollectionUtils.isEmpty(((SpreadPostDataInfo) e.getParam()).getValues())) {
          return;
        }

        // handle
        this.handleUpdateMulValueAfterEvent(((SpreadPostDataInfo) e.getParam()).getValues());
        // 更新表格有效区域
        this.getAreaPositionManger().resetEffectiveRowList();
        this.setModifyStatus(true);

      } catch (Throwable t) {
        // Any throwable, including a bad "r" or "c" value, becomes an error message with row -1 in
        // the collector instead of propagating; it is shown by the flush in finally.
        this.getInformationCollector().collectErrorMsg(-1, String.format(ResManager.loadKDString("更新值失败，异常原因：%s", "AbstractAdjustBasePlugin_1", "epm-emr-formplugin", new Object[]{AdjustCommonServiceHelper.toString(t)})));
      } finally {
        e.setCancel(true);
        doAfterSpreadEventHandle();
      }

    });
    //单元格批量更新公式事件
    this.registerBeforeEvent(ActionName.UPDATE_FORMULA, this::handleUpdateFormulaBeforeEvent);
    // Both formula hooks are empty in the base class and exist for subclasses.
    this.registerAfterEvent(ActionName.UPDATE_FORMULA, this::handleUpdateFormulaAfterEvent);
    // After a multi-cell formula update the effective row list is rebuilt before the flush, and
    // the page is marked modified.
    this.registerAfterEvent(ActionName.UPDATE_MULFORMULA, e -> {
      this.getAreaPositionManger().resetEffectiveRowList();
      doAfterSpreadEventHandle();
      this.setModifyStatus(true);
    });
    //新增行事件
    this.registerBeforeEvent(ActionName.ADD_ROW, this::rowColOperationCheck);
    //新增列事件
    this.registerBeforeEvent(ActionName.ADD_COL, this::rowColOperationCheck);
    //移除列事件
    this.registerBeforeEvent(ActionName.REMOVE_COL, this::rowColOperationCheck);
    //移除行事件
    this.registerBeforeEvent(ActionName.REMOVE_ROW, this::rowColOperationCheck);
    // Each row or column insert or removal updates sheet state through updateRowAndCol, which also
    // sets the modified flag unless the action is an undo, then flushes.
    this.registerAfterEvent(ActionName.ADD_ROW, e -> {
      this.updateRowAndCol((AskExcuteInfo) e.getSource());
      doAfterSpreadEventHandle();
    });
    this.registerAfterEvent(ActionName.ADD_COL, e -> {
      this.updateRowAndCol((AskExcuteInfo) e.getSource());
      doAfterSpreadEventHandle();
    });
    this.registerAfterEvent(ActionName.REMOVE_COL, e -> {
      this.updateRowAndCol((AskExcuteInfo) e.getSource());
      doAfterSpreadEventHandle();
    });
    this.registerAfterEvent(ActionName.REMOVE_ROW, e -> {
      this.updateRowAndCol((AskExcuteInfo) e.getSource());
      doAfterSpreadEventHandle();
    });
  }

  /**
   * 下拉框改变值后的事件
   * @param bean
   */
  @Deprecated
  public void setSpreadF7Item(F7ItemFillBackArgs bean) {
    // An F7 fill-back is treated as a single-cell value update whose input is the selected id.
    this.handleUpdateSingleValue(bean.getR(),bean.getC(),bean.getId());
    doAfterSpreadEventHandle();
  }

  /**
   * 表格单个单元格选择事件
   * 备注：基类的handler不进行处理
   * @param e
   */
  protected void handleCellSelectEvent(NotifyEvent e) {
  }

  /**
   * 添加删除行、新增、删除列的前置检查
   * @see SpreadBasePlugin#rowColOperationCheck(NotifyEvent)
   * @param notifyEvent
   */
  @Override
  public void rowColOperationCheck(final NotifyEvent notifyEvent) {

    // Only delegates to the base check; subclasses override this to add their own checks.
    super.rowColOperationCheck(notifyEvent);
  }

  /**
   * 更新表格后的相关操作
   * @param askExcuteInfo 界面操作事件源数据封装对象
   */
  @Override
  public void updateRowAndCol(AskExcuteInfo askExcuteInfo) {

    super.updateRowAndCol(askExcuteInfo);

    // Undo operations change the sheet without marking the page as modified.
    if (!askExcuteInfo.isUndo()) {
      this.setModifyStatus(true);
    }
  }

  /**
   * 批量更新单元格值前的处理
   * 剔除无需手工修改的单元格和表头区域的单元格，并回填表格中的值
   * @see ActionName#UPDATE_MULVALUE
   * @param values 待保存的数据对象
   */
  protected void handleUpdateMulValueBeforeEvent(final List<LinkedHashMap<String, Object>> values) {
    // Decides per entry whether it stays in the list. A cell flagged by isNoNeedManualChangedCell
    // is cleared and dropped; a cell in row 0 or above, the header, gets its stored value sent
    // back and is dropped; any other cell keeps its entry but gets the stored value echoed back.
    // For example, edits at (0,2) and (3,2) leave only the (3,2) entry.
    values.removeIf(cellData -> {
      // A missing or non-numeric "r" or "c" throws here; the listener's catch turns that into an
      // error message.
      int row = Integer.parseInt(cellData.get("r").toString());
      int col = Integer.parseInt(cellData.get("c").toString());

      if (isNoNeedManualChangedCell(row, col)) {
        //无需手工修改的单元格，清空值
        getSheetProxy().setCellValue(row, col, null).getUserObject().clear();
        return true;
      } else {
        if (row < 1) {
          //表头区域，回填原值
          getSheetProxy().setCellValue(row, col, getEffectiveSheet().getCell(row, col).getValue(), true);
          return true;
        } else {
          // getCellNotAdd may return null for a cell that does not exist, in which case null is
          // sent back.
          Cell cell = getEffectiveSheet().getCellNotAdd(row, col);
          getSheetProxy().setCellValue(row, col, null == cell ? null : cell.getValue(), true);
          return false;
        }
      }
    });
  }

  /**
   * 是否为无需手工修改的单元格
   * @param row 待编辑的单元格所在行
   * @param col 待编辑的单元格所在列
   * @return true 表示无需手工修改，无需进行后续操作
   */
  protected boolean isNoNeedManualChangedCell(int row, int col) {
    // The default filters out nothing; subclasses return true for cells that must not be edited by
    // hand.
    return false;
  }

  /**
   * 执行单个单元格更新值操作
   * @param row 待修改单元格行
   * @param col 待修改单元格列
   * @param input 用户输入的值
   */
  protected void handleUpdateSingleValue(int row, int col, Object input) {
    // Wraps one value as a one-element list built by ofCvMap, so it skips the before-event
    // filtering and does not set the modified flag.
    this.handleUpdateMulValueAfterEvent(
            Collections.singletonList( MapInitHelper.ofCvMap(row, col, input) )
    );
  }

  /**
   * 批量更新单元格值后的处理
   * @see ActionName#UPDATE_MULVALUE
   * @param values 待保存的数据对象
   */
  protected void handleUpdateMulValueAfterEvent(final List<LinkedHashMap<String, Object>> values) {}

  /**
   * 更新表格公式前的相关操作
   * @param notifyEvent
   */
  protected void handleUpdateFormulaBeforeEvent(NotifyEvent notifyEvent) {

  }

  /**
   * 更新表格公式后的相关操作
   * @param notifyEvent
   */
  protected void handleUpdateFormulaAfterEvent(NotifyEvent notifyEvent) {

  }

  /**
   * 表格F7选择框点击后，缓存选择器信息
   * @param params
   */
  public void spreadF7Click(LinkedHashMap<String, Object> params) {
    // Null params are ignored; "r" and "c" are cast directly, so non-Integer values throw
    // ClassCastException.
    if (params != null) {
      this.cacheSpreadF7Selector((Integer) params.get("r"),
                                 (Integer) params.get("c"),
                                 (String) params.get("source"));
    }
  }

  /**
   * 缓存表格F7选择器的位置
   * @param args
   */
  public void spreadF7LookUpData(LookUpDataArgs args) {
    // Only the position is cached here, without the source passed in spreadF7Click.
    this.cacheSpreadF7Selector(args.getR(), args.getC());
  }

  @Override
  @Deprecated
  public void propertyChanged(PropertyChangedArgs e) {
    // Order: base handling, then the subclass hook, then the flush, so hook output reaches the
    // client in the same request.
    super.propertyChanged(e);
    doPropertyChanged(e);
    doAfterSpreadEventHandle();
  }

  /**
   * 实体属性改变后的操作
   * @param e
   */
  public void doPropertyChanged(PropertyChangedArgs e) {}

  @Override
  @Deprecated
  public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
    // Same order as propertyChanged: base, subclass hook, flush.
    super.closedCallBack(closedCallBackEvent);

    doClosedCallBack(closedCallBackEvent);

    doAfterSpreadEventHandle();
  }

  /**
   * 子窗口消息回调后的操作
   * @param closedCallBackEvent
   */
  public void doClosedCallBack(ClosedCallBackEvent closedCallBackEvent) {
  }

  @Override
  @Deprecated
  public void confirmCallBack(MessageBoxClosedEvent checkBox) {
    // Same order as propertyChanged: base, subclass hook, flush.
    super.confirmCallBack(checkBox);
    doConfirmCallBack(checkBox);
    doAfterSpreadEventHandle();
  }

  /**
   * 确定消息回调后的操作
   * @param checkBox
   */
  public void doConfirmCallBack(MessageBoxClosedEvent checkBox) {}

  /**
   * These three callbacks only flush pending messages, cached head model and sheet commands.
   */
  public void afterDealMsg(CommandParam com) {
    doAfterSpreadEventHandle();
  }

  public void afterItemClick(ItemClickEvent evt) {
    doAfterSpreadEventHandle();
  }

  public void afterClick(EventObject evt) {
    doAfterSpreadEventHandle();
  }

  @Override
  public void afterSpreadEventHandle(ActionName actionName) {
    super.afterSpreadEventHandle(actionName);
  }

  @Override
  public void destory() {
    // Flushes before the base teardown so pending messages and commands are not lost.
    doAfterSpreadEventHandle();
    super.destory();
  }

  /**
   * 表格事件处理后：显示提示信息、按需缓存单据信息并执行表格指令
   */
  protected void doAfterSpreadEventHandle() {
    //显示调整信息提醒
    this.getInformationCollector().showInformationTips();

    // cacheHeadModel() only raises this flag; the head model is serialized here once per flush,
    // however many times it was requested, and the flag is reset.
    if(this.isCacheHeadModel){
      this.cacheHeadModel(this.getHeadModel());
      this.isCacheHeadModel = false;
    }

    this.getSheetProxy().invokeCommands();
  }


  /**
   * 是否修改过数据
   * @return true的时候，说明修改过数据
   */
  public boolean isDataModified(){
    // The flag is stored as "1"; an absent key means not modified.
    return  "1".equals( getPageCache().get("modifyStatus") );
  }

  /**
   * 修改键值，更新状态是否修改过数据
   * @param isModified true->修改为已修改
   */
  public void setModifyStatus(boolean isModified){
    if(isModified){
      getPageCache().put("modifyStatus", "1");
    } else {
      // Clearing removes the key instead of storing another value, which isDataModified reads as
      // false.
      getPageCache().remove("modifyStatus");
    }
  }

  /**
   * 获取表格对象
   * @return 表格当前对象
   */
  protected ISheet getEffectiveSheet() {
    return getSheetManager().getSheet();
  }

  /**
   * 构造表格模型，缓存到pageCache中获取
   * 若不存在缓存，从单据数据中读取
   * @return 表格管理器
   */
  @Override
  public ISheetManager getSheetManager() {
    // Lookup order: the field, then the page cache, then the head model's data, then a new empty
    // SheetManager. For example, with an empty cache and head data S, S is deserialized and handed
    // to the proxy, which is flagged to invoke. The page cache itself is written only through the
    // proxy's cache consumer.
    if (null == spread) {
      String serial = getPageCache().getBigObject(KEY_SPREAD_MODEL);
      boolean hasCache = true;
      if (StringUtils.isEmpty(serial)) {
        //缓存不存在时从单据数据中读取
        serial = getHeadModel().getData();
        hasCache = false;
      }
      if (StringUtils.isEmpty(serial)) {
        spread = new SheetManager();
      } else {
        spread = (ISheetManager) ObjectSerialUtil.deSerializedBytes(serial);
      }
      // This also applies to a new empty SheetManager, so the proxy always receives a manager not
      // taken from the cache.
      if (!hasCache) {
        cacheSheetManager(spread);
      }
    }
    return spread;
  }

  /**
   * Does nothing until the sheet manager has been loaded.
   */
  public void cacheSheetManager() {
    if (null != spread) {
      cacheSheetManager(spread, false);
    }
  }

  /**
   * @param sheetManager 表格管理器
   */
  @Override
  public void cacheSheetManager(ISheetManager sheetManager) {
    cacheSheetManager(sheetManager, false);
  }

  /**
   * @param sheetManager 表格管理器
   */
  private void cacheSheetManager(ISheetManager sheetManager, boolean isRealTime) {
    // The real-time path, used by the proxy's cache consumer, replaces the field and writes the
    // serialized manager to the page cache; the other path only flags the proxy to invoke.
    getSheetProxy().setSpreadManager(sheetManager);
    if (isRealTime) {
      this.spread = sheetManager;
      getPageCache().putBigObject(KEY_SPREAD_MODEL, ObjectSerialUtil.toByteSerialized(sheetManager));
    } else {
      getSheetProxy().setNeedInvoke(true);
    }
  }

  /**
   * 获取区域管理类，便于对区域元数据的管理
   * @return 区域管理类对象
   */
  public AreaPositionManger getAreaPositionManger() {
    // Built once per plugin instance from the sheet manager current at first use.
    if (null == areaPositionManger) {//初次查询
      this.areaPositionManger = new AreaPositionManger(getSheetManager());
    }
    return this.areaPositionManger;
  }

  public T getHeadModel() {
    // Lookup order: the field, then the serialized copy in the page cache, then initHeadModel,
    // whose result is cached at once so later requests deserialize it.
    if (null == headModel) {
      String cache=getPageCache().getBigObject(KEY_ADJUST_MODEL);
      if (StringUtils.isEmpty(cache)) {
        headModel = initHeadModel();
        cacheHeadModel(this.headModel);
      } else {
        // Unchecked cast; the cached object must be the subclass's T.
        headModel = (T) ObjectSerialUtil.deSerializedBytes(cache);
      }
    }
    
    return headModel;
  }

  /**
   * 初始化单据信息对象
   * @return 当前实例化的单据信息对象
   */
  abstract T initHeadModel();

  /**
   * Package-private flag read and reset in doAfterSpreadEventHandle.
   */
  boolean isCacheHeadModel = false;
  /**
   * Defers the write: the next doAfterSpreadEventHandle serializes the current head model.
   */
  protected void cacheHeadModel(){
    isCacheHeadModel = true;
  }

  /**
   * Writes immediately and replaces the field, so later getHeadModel calls return this model.
   */
  protected void cacheHeadModel(T model){
    this.headModel = model;
    getPageCache().putBigObject(KEY_ADJUST_MODEL, ObjectSerialUtil.toByteSerialized(this.headModel));
  }

  public AdjustInformationCollector getInformationCollector() {
    if (null == infomationCollector) {//初次查询
      // Collects messages for this view; they are shown by each doAfterSpreadEventHandle.
      this.infomationCollector = new AdjustInformationCollector(this.getView());
    }
    return this.infomationCollector;
  }

  @SuppressWarnings("unchecked")
  public AdjustValidatorExecute<Pair<T, ISheetManager>> getSpreadValidatorExecute() {
    if (null == this.spreadValidatorExecute) {
      // Raw-type construction with the shared operation context, hence the unchecked suppression.
      this.spreadValidatorExecute = new AdjustValidatorExecute(_ctx());
    }
    return this.spreadValidatorExecute;
  }

  public AdjustInputMemberReader getInputMemberReader() {
    if (null == this.inputMemberReader) {
      this.inputMemberReader = new AdjustInputMemberReader(this._ctx());
    }
    return this.inputMemberReader;
  }

  public AdjustOperationContext _ctx() {
    if (null == this._ctx) {
      // Created once from the model id and shared by the validator executor and the input member
      // reader.
      this._ctx = new AdjustOperationContext(this.getModelId());
    }
    return this._ctx;
  }

  public AdjustSpreadActionHandlerProxy getSheetProxy() {
    if (null == this.handlerProxy) {
      // The cache consumer routes the proxy's saves through the real-time path, updating both the
      // field and the page cache.
      this.handlerProxy = new AdjustSpreadActionHandlerPluginProxy(this);
      this.handlerProxy.setCacheConsumer(sheetManger -> cacheSheetManager(sheetManger, true));
    }
    return this.handlerProxy;
  }

  @Override
  protected void mergeInvokeUpdateValueCommands(final Map<String, Object> e) {
    // Value updates are routed into the proxy's command queue instead of being sent directly; row
    // and column must be Integers.
    this.getSheetProxy().setCellValue((Integer) e.get(UpdataValueMethod.R.k()),
                                      (Integer) e.get(UpdataValueMethod.C.k()),
                                      e.get(UpdataValueMethod.V.k()));
  }

  @Override
  protected void mergeInvokeUpdateValueCommands(final List<Map<String, Object>> item) {
    // Each map is applied in list order through the single-map overload.
    item.forEach(this::mergeInvokeUpdateValueCommands);
  }

  @Override
  public void addClickListeners(String... keys) {
    // Controls that are missing or do not implement ISuportClick are skipped silently; the proxy
    // lets watchers see clicks on this plugin.
    for (String key : keys) {
      Control c = this.getControl(key);
      if (c instanceof ISuportClick) {
        ((ISuportClick) c).addClickListener(new PluginClickProxy(this));
      }
    }
  }

  @Override
  public void addItemClickListeners(String... keys) {
    for (String key : keys) {
      Control c = this.getControl(key);
      if (c instanceof ISuportClick) {
        ((ISuportClick) c).addItemClickListener(new PluginItemClickProxy(this));
      }
    }
  }

  /**
   * 获取F7选择器的所有选择的行号
   * @return F7选择器的所有选择的行号
   */
  public List<Integer> getSelectRows() {
    // Rows run from the selector start to its end row inclusive, so start 2 and end 4 give [2, 3,
    // 4], and start after end gives an empty list; 100 is only the initial capacity.
    List<Integer> list = new ArrayList<>(100);
    for (int row = getSelectorStartRow(); row <= getSpreadF7Selector().getEndRow(); row++) {
      list.add(row);
    }
    return list;
  }
  /**
   * 当前账号当前操作日期是否有操作权限
   * @return true时有操作权限
   */
  public boolean hasOperationPerm() {
    // 当前账号当前操作日期是否有操作权限
    return !isMutexLocked() && DataPermValEnum.WRITE == getDataPerm();
  }

  public void getEntityType(GetEntityTypeEventArgs e) {
    try {
      // The view gets a clone of the original entity type, not the original; the checked exception
      // is rethrown unchecked.
      e.setNewEntityType((MainEntityType) e.getOriginalEntityType().clone());
    } catch (CloneNotSupportedException ex) {
      throw new RuntimeException(ex);
    }
  }

  public R getAdjustPostman() {
    // Set by AdjustFormOpenPageBuilder as a serialized string; an empty value throws, and the
    // postman is deserialized again on every call.
    String postmanCache = (String) this.getFormCustomParam("postman");
    if(StringUtils.isEmpty(postmanCache)) {
      throw new KDBizException("postman is empty");
    }
    return (R) ObjectSerialUtil.deSerializedBytes(postmanCache);
  }
}
