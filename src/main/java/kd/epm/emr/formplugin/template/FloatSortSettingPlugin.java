/*
 * Drives a dialog where the user sets, for each float area inside each data area of a template, an
 * ordered list of sort keys with a sort order and an optional TOP count. The area settings arrive
 * as a form parameter. Working state lives in the page cache: the float-info map, the order-by
 * drop-down items, header titles, the dimension-type keys, a dirty flag, and a map from float-area
 * range to a (top, entry rows) pair. Switching data or float area first validates the grid, then
 * stores its rows under the area being left and loads the rows cached for the new one. Confirming
 * validates and caches the current grid, converts every cached pair into SortDiminfo lists and
 * returns that map to the parent view. Cancelling or closing with unsaved edits asks for
 * confirmation first.
 */
package kd.epm.emr.formplugin.template;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.business.template.areasetting.IFloatInfo;
import kd.epm.emr.business.template.dimension.SortDiminfo;
import kd.epm.emr.business.template.headerarea.IHeaderInfo;
import kd.epm.emr.business.template.headerarea.IHeaderObject;
import kd.epm.emr.common.template.ITemplateConstant;
import kd.epm.emr.common.template.enums.FloatTypeEnum;
import kd.epm.emr.common.template.enums.SortTypeEnum;
import kd.epm.emr.formplugin.AbstractEmrBaseFormPlugin;
import kd.epm.emr.formplugin.template.helper.DataAreaHeaderRefresh;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.DynamicEnum;
import kd.epm.epbs.common.util.ExcelUtils;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.SpreadAreaUtil;
import kd.epm.epbs.common.util.StringUtils;

/**
 * 数据排序  datasort
 *
 **/
public class FloatSortSettingPlugin extends AbstractEmrBaseFormPlugin implements ITemplateConstant {

    /**
     * Rows store "1" when the current float area floats by row and "0" otherwise, as
     * loadSortDimInfos, batchCreateNewEntryRow and addEntryRow fill it.
     */
    public static final String SORTDIRECTION = "sortdirection";             //排序方向:行排序/列排序
    /**
     * An order-by value is either "Type@Number" for a header indicator, such as
     * "Dimension@Account", or a plain index string such as "0" for a data position;
     * getSortDimInfos and batchCreateNewEntryRow convert between these and SortDiminfo.
     */
    public static final String ORDERBY = "orderby";                   //排序字段
    public static final String TITLE = "title";                   //排序字段名称
    public static final String SORTORDER = "sortorder";                   //排序顺序
    public static final String TOP = "top";                         //排序top
    public static final String ENTRYENTITY = "entryentity";
    public static final String AT_SIGN = "@";  //指标类型与排序字段的分隔符
    public static final String DATAAREAS = "dataareas"; //数据区域combo
    public static final String FLOATAREAS = "floatareas"; //浮动区域combo
    /**
     * The cached value is a Base64-serialized map keyed by float-area range string, holding a pair
     * of TOP and grid rows; areas whose grid is empty have no key.
     */
    public static final String CACHE_SORT_DIM_INFOS = "cacheSortDimInfos"; //缓存页面上真实设置的数据排序数据
    //数据排序设置界面按钮
    public static final String BTN_CONFIRM = "btn_confirm";
    public static final String BTN_CANCEL = "btn_cancel";

    //数据排序设置界面工具栏按钮标识
    public static final String ADVCONTOOLBARAP = "advcontoolbarap";
    public static final String BAR_ADD = "bar-add";
    public static final String BAR_DEL = "bar-del";
    public static final String DROP_DOWN_LIST = "dropDownList"; //值为combo数据源的items
    public static final String DIM_ORDER_BYS = "dimOrderBys"; //指标为维度时的指标编码集合
    /**
     * Form custom parameter holding the serialized list of data-area settings that getListAreas
     * reads.
     */
    public static final String AREARANGES = "arearanges";

    /**
     * The steps must run in this order. The area combo must hold a value before the float combo
     * resolves the current area. initFloatCombos writes the float combo value and float-info map
     * that setTitles and setDropDownList read. Titles must be cached before initCacheSortDimInfos
     * builds rows that look them up.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        initAreaCombos();          //初始化数据区组合框
        initFloatCombos();         //初始化浮动区组合框
        setTitles();               //缓存表头指标的显示名称
        setDropDownList();         //设置指标下拉框

        //初始化每个块的排序设置情况
        initCacheSortDimInfos();

        // The grid is filled only when a float area was selected; a data area without float areas
        // leaves it empty.
        String floatArea = getCurrentFloatArea();
        if (StringUtils.isNotEmpty(floatArea)) {
            loadSortDimInfos(getCacheSortDimInfos().get(floatArea));
        }
    }

    /**
     * 初始化数据区域组合框
     */
    protected void initAreaCombos() {
        // getListAreas stays null when the "arearanges" parameter is empty, and then the combo is
        // left with no items.
        areaSettings = getListAreas();
        Control control = (Control) this.getView().getControl(DATAAREAS);
        ComboEdit comboEdit = (ComboEdit) control;
        List<ComboItem> comboItems = new ArrayList<>(16);
        if (CollectionUtils.isNotEmpty(areaSettings)) {
            areaSettings.forEach(e -> {
                comboItems.add(new ComboItem(new LocaleString(e.getAreaRange()), e.getAreaRange()));
            });
            // DATAAREAS is still empty here, so getCurrentAreaSetting falls back to the
            // "areaSetting" form parameter; if that names no known area, the first area is
            // selected.
            IDataAreaSetting currentArea = getCurrentAreaSetting();
            if (currentArea == null) {
                currentArea = areaSettings.get(0);
            }
            getModel().setValue(DATAAREAS, currentArea.getAreaRange());
        }
        comboEdit.setComboItems(comboItems);
    }

    /**
     * 初始化当前数据区域下的浮动区域组合框
     */
    protected void initFloatCombos() {
        // When no current data area resolves, the combo gets no items and FLOATAREAS keeps its
        // value.
        areaSetting = getCurrentAreaSetting();
        Control control = (Control) this.getView().getControl(FLOATAREAS);
        ComboEdit comboEdit = (ComboEdit) control;
        List<ComboItem> comboItems = new ArrayList<>(16);
        if (areaSetting != null) {
            // Float infos from getFloatInfos(true) come before those from getFloatInfos(false);
            // this order sets the combo order and the default choice.
            List<IFloatInfo> floatInfos = new LinkedList<>();
            floatInfos.addAll(areaSetting.getFloatInfos(true));
            floatInfos.addAll(areaSetting.getFloatInfos(false));

            if (CollectionUtils.isNotEmpty(floatInfos)) {
                String selectedFloatArea = null;
                String selector = getSelector();
                Map<String, IFloatInfo> floatInfoMap = new HashMap<>(16);
                for (IFloatInfo f : floatInfos) {
                    String floatArea = areaSetting.getFloatRange(f).toString();
                    // When several float ranges fall within the "selector" parameter, the last one
                    // in the list wins; with no match the first combo item is chosen.
                    if (selector != null && ExcelUtils.isWithInScope(floatArea, selector)) {
                        selectedFloatArea = floatArea;
                    }
                    comboItems.add(new ComboItem(new LocaleString(floatArea), floatArea));
                    floatInfoMap.put(floatArea, f);
                }
                // Keying the map by range string lets isRow, getFloatIndex, setDropDownList and
                // addEntryRow find the float info from a combo value or cache key.
                this.cacheFloatInfoMap(floatInfoMap);
                getModel().setValue(FLOATAREAS,
                        selectedFloatArea != null ? selectedFloatArea : comboItems.get(0).getValue());
            } else {
                getModel().setValue(FLOATAREAS, null);
            }
        }
        comboEdit.setComboItems(comboItems);
    }

    /**
     * TITLE is written from cached header names whenever ORDERBY changes, which is why the column
     * is disabled for direct editing.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        //标题为只读
        this.getView().setEnable(false, TITLE);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        //菜单
        this.addItemClickListeners(ADVCONTOOLBARAP);
        //点击事件
        this.addClickListeners(BTN_CONFIRM, BTN_CANCEL);
    }

    // 其他引起连锁反应的字段修改完成忽略
    private Set<String> ignoreChangeProperties = null;

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // When an area switch is rejected, its key is put here before the old value is written
        // back, so the change event that write raises returns at once instead of validating and
        // caching again.
        if (null != ignoreChangeProperties && ignoreChangeProperties.contains(key)) {// 忽略不处理
            return;
        }
        // For the area combos, oldValue is the area being left and newValue the one just chosen.
        Object oldValue = e.getChangeSet()[0].getOldValue();
        Object newValue = e.getChangeSet()[0].getNewValue();
        // The SORTORDER and ORDERBY branches act on the first selected grid row, so they rely on a
        // row being selected when the edit happens.
        EntryGrid eg = (EntryGrid) getControl("entryentity");
        switch (key) {
            case DATAAREAS://切换数据区域
                // FLOATAREAS still holds the float area of the previous data area here, so the
                // rows are cached under the area being left before initFloatCombos chooses a new
                // float area.
                if (this.validateSortDimInfos(getCurrentSortDimInfos())) {
                    this.cacheSortDimInfos(getCurrentFloatArea());
                    this.initFloatCombos();
                    this.setTitles();
                    this.setDropDownList();
                    this.loadSortDimInfos(getCacheSortDimInfos().get(getCurrentFloatArea()));
                } else {
                    ignoreChangeProperties = Collections.singleton(DATAAREAS);
                    getModel().setValue(DATAAREAS, oldValue);
                }
                break;
            case FLOATAREAS://切换浮动区域
                if (this.validateSortDimInfos(getCurrentSortDimInfos())) {
                    // FLOATAREAS already holds the new value, so the grid is cached under oldValue
                    // and the new area's rows are looked up by newValue.
                    this.cacheSortDimInfos((String) oldValue);
                    this.setTitles();
                    this.setDropDownList();
                    this.loadSortDimInfos(getCacheSortDimInfos().get(newValue));
                } else {
                    ignoreChangeProperties = Collections.singleton(FLOATAREAS);
                    getModel().setValue(FLOATAREAS, oldValue);
                }
                break;
            case SORTORDER:
                if (newValue != null && StringUtils.isNotEmpty(newValue.toString())) {
                    // Text that does not parse yields 0, so only an order that parses to 2 (member
                    // order, as the tip says) can be rejected, and the row is then set back to 0.
                    Integer sortorder = this.getSortOrder(newValue);
                    // 如果当前设置了成员排序，但是当前行非浮动成员，则不让设置成员排序
                    if (!this.checkCanSetMemberSort() && sortorder == 2) {
                        this.getView().showTipNotification(ResManager.loadKDString("成员顺序仅适用于“浮动成员”行列。", "FloatSortSettingPlugin_2", "epm-emr-formplugin", new Object[0]));
                        getModel().setValue(SORTORDER, 0, eg.getSelectRows()[0]);
                    }
                }
                this.setDataChanged(true);
                break;
            // Titles are keyed by the full "Type@Number" value, so a data key such as "0" finds no
            // title and TITLE becomes null.
            case ORDERBY:
                // 更新标题显示
                getModel().setValue(TITLE, getTitles().get(newValue + ""), eg.getSelectRows()[0]);

                if (!this.checkCanSetMemberSort()) {
                    /*如果当前设置指标不是维度，重置排序顺序*/
                    getModel().setValue(SORTORDER, 0, eg.getSelectRows()[0]);
                }
                this.setDataChanged(true);
                break;
            case TOP:
                this.setDataChanged(true);
                break;
        }
    }

    // 当前选择的指标可以设置成员排序
    protected boolean checkCanSetMemberSort() {
        // Checks whether the first selected row's ORDERBY is among the dimension keys cached by
        // setDropDownList; a null row gives false.
        EntryGrid eg = (EntryGrid) getControl(ENTRYENTITY);
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRYENTITY); // 指标分录
        int selectRow = eg.getSelectRows()[0];
        DynamicObject dynamicObject = entryEntity.get(selectRow);
        return dynamicObject != null && getDimOrderBys().contains(dynamicObject.getString(ORDERBY));
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);

        // Only the BTN_CANCEL callback is handled; clearing the dirty flag before closing stops
        // beforeClosed from asking the same question again.
        if (MessageBoxResult.Yes == evt.getResult()) {
            switch (evt.getCallBackId()) {
                case BTN_CANCEL:
                    this.setDataChanged(false);
                    this.getView().close();
                    break;
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case BTN_CONFIRM: //保存
                this.actionConfirm();
                break;
            case BTN_CANCEL:
                // The cancel button and closing the window lead to the same confirmation, whose
                // Yes answer arrives in confirmCallBack under the BTN_CANCEL id.
                if (this.isDataChanged()) {
                    this.getView().showConfirm(ResManager.loadKDString("检测到未保存的修改，是否不保存直接退出？若不保存，将丢失这些更改。", "FloatSortSettingPlugin_11", "epm-emr-formplugin", new Object[0]), MessageBoxOptions.YesNo
                            , new ConfirmCallBackListener(BTN_CANCEL, this));
                } else {
                    this.getView().close();
                }
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        EntryGrid entry = (EntryGrid) getControl(ENTRYENTITY);
        switch (itemKey) {
            case BAR_ADD:
                this.addEntryRow();
                break;
            case BAR_DEL:
                int[] selectRows = entry.getSelectRows();
                if (selectRows.length < 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("请至少选择一行数据。", "FloatSortSettingPlugin_3", "epm-emr-formplugin", new Object[0]));
                } else {
                    // Rows leave the model directly; the cache for this float area only changes
                    // when the grid is next cached on a switch or on confirm.
                    getModel().deleteEntryRows(ENTRYENTITY, selectRows);
                    this.setDataChanged(true);
                }
                break;
        }
    }

    /**
     * 保存
     * 1.使用pageCache记录每个数据区域下所有浮点区域设置的数据
     * 2.保存：将每个浮点区域设置的数据回传
     */
    protected void actionConfirm() {
        // Only the grid on screen is validated here; other float areas were validated when the
        // user left them, and areas never opened keep the rows seeded by initCacheSortDimInfos.
        if (this.validateSortDimInfos(getCurrentSortDimInfos())) {
            // Caching first puts the current grid and TOP into the map returned below; an empty
            // grid removes the area's key, so that area is not returned.
            this.cacheSortDimInfos(getCurrentFloatArea());
            Map<String, Pair<Integer, DynamicObjectCollection>> cachedMap = getCacheSortDimInfos();
            Map<String, Pair<Integer, List<SortDiminfo>>> returnMap = new HashMap<>(16);
            cachedMap.forEach((k, v) -> {
                returnMap.put(k, Pair.onePair(v.p1, this.getSortDimInfos(v.p2)));
            });
            // The parent receives a map from float-area range to a pair of TOP and SortDiminfo
            // list, serialized by toByteSerialized.
            this.getView().returnDataToParent(toByteSerialized(returnMap));
            // Clearing the flag before close keeps beforeClosed from showing the unsaved-changes
            // prompt.
            this.setDataChanged(false);
            this.getView().close();
        }
    }

    /**
     * Duplicates are compared on the part after "@", so "Dimension@X" and "Property@X" clash, as
     * do two data keys "0". With at least one row, TOP must be null or 0 to 100. With no rows, TOP
     * must not be above 0, so TOP 5 on an empty grid is rejected.
     */
    private boolean validateSortDimInfos(List<SortDiminfo> sortDiminfos) {
        Integer top = (Integer) getModel().getValue(TOP);
        if (CollectionUtils.isNotEmpty(sortDiminfos)) {
            Set<Object> orderBys = new HashSet<>(16);
            for (SortDiminfo info : sortDiminfos) {
                if (orderBys.contains(info.getOrderBy())) {
                    this.getView().showTipNotification(ResManager.loadKDString("排序依据设置重复，请重新设置。", "FloatSortSettingPlugin_4", "epm-emr-formplugin", new Object[0]));
                    return false;
                } else {
                    orderBys.add(info.getOrderBy());
                }
            }

            if (top != null && (top < 0 || top > 100)) {
                this.getView().showTipNotification(ResManager.loadKDString("TOP值设置错误，请输入0-100之间的正整数。", "FloatSortSettingPlugin_6", "epm-emr-formplugin", new Object[0]));
                return false;
            }
        } else {
            if (top != null && top > 0) {
                this.getView().showTipNotification(ResManager.loadKDString("top设置必须搭配排序使用，不允许无排序时设置top，请重新设置。", "FloatSortSettingPlugin_15", "epm-emr-formplugin", new Object[0]));
                return false;
            }
        }
        return true;
    }

    /**
     * 获取每个浮点区域设置的数据。即实体上的数据转成JAVA对象
     */
    private List<SortDiminfo> getSortDimInfos(DynamicObjectCollection entryEntity) {
        // Rows are converted one to one, in grid order.
        List<SortDiminfo> sortDiminfos = new ArrayList<>(10);
        if (CollectionUtils.isNotEmpty(entryEntity)) {
            for (DynamicObject object : entryEntity) {
                SortDiminfo sortDiminfo = new SortDiminfo();
                String orderByStr = object.get(ORDERBY) + "";
                // Example: "Dimension@Account" splits into type "Dimension" and key "Account" and
                // becomes a DIMENSION entry; "3" has no "@", so the whole string becomes a DATA
                // key. A prefix other than the three known ones leaves the sort type unset.
                String[] orderBySplit = orderByStr.split(AT_SIGN);
                if (orderBySplit.length == 2) {//指标
                    sortDiminfo.setOrderBy(orderBySplit[1]);
                    if ("Dimension".equals(orderBySplit[0])) { //维度
                        sortDiminfo.setSortType(SortTypeEnum.DIMENSION);
                    } else if ("Property".equals(orderBySplit[0])) {//普通属性
                        sortDiminfo.setSortType(SortTypeEnum.PROPERTY);
                    } else if ("RelField".equals(orderBySplit[0])) {//关联字段
                        sortDiminfo.setSortType(SortTypeEnum.FIELD);
                    }
                } else { //数据
                    sortDiminfo.setOrderBy(orderByStr);
                    sortDiminfo.setSortType(SortTypeEnum.DATA);
                }
                //排序顺序
                sortDiminfo.setSortOrder(object.get(SORTORDER) + "");
                sortDiminfos.add(sortDiminfo);
            }
        }
        return sortDiminfos;
    }

    /**
     * 获取当前数据区域下当前浮动区域设置的数据
     *
     * @return 当前界面人工设置的排序设置
     */
    private List<SortDiminfo> getCurrentSortDimInfos() {
        String fieldKey = ENTRYENTITY;
        return getSortDimInfos(getModel().getEntryEntity(fieldKey));
    }

    /**
     * 将缓存的排序设置和top加载到分录
     */
    private void loadSortDimInfos(Pair<Integer, DynamicObjectCollection> pair) {
        // The grid and TOP are cleared first, so a float area without cached rows shows an empty
        // grid and no TOP. The writes happen between beginInit and endInit so they are not handled
        // as user edits, and the updateView calls push the values to the client.
        getModel().beginInit();
        getModel().deleteEntryData("entryentity");
        getModel().setValue("top", null);
        if (pair != null && CollectionUtils.isNotEmpty(pair.p2)) {
            DynamicObjectCollection dynamicObjects = pair.p2;
            // The grid was just emptied, so the new row indexes run from 0 and match positions in
            // the cached collection, which is why i serves both.
            int[] rows = getModel().batchCreateNewEntryRow("entryentity", dynamicObjects.size());
            for (int i : rows) {
                DynamicObject obj = dynamicObjects.get(i);
                getModel().setValue(ORDERBY, obj.getString(ORDERBY), i);
                // Titles are re-read from the current area's header names rather than taken from
                // the cached row.
                getModel().setValue("title", this.getTitles().get(obj.getString(ORDERBY)), i);
                getModel().setValue(SORTORDER, (obj.getString(SORTORDER)), i);
                // The direction is recomputed from the current float area, not copied from the
                // cache.
                getModel().setValue(SORTDIRECTION, this.isRow() ? "1" : "0", i);
            }
            getModel().setValue(TOP, pair.p1);
        }
        getModel().endInit();
        getView().updateView(ENTRYENTITY);
        getView().updateView(TOP);
    }

    /**
     * 缓存指定浮动区域在界面上设置的数据
     */
    private void cacheSortDimInfos(String floatArea) {
        // An empty float area, meaning none is selected, caches nothing.
        if (StringUtils.isNotEmpty(floatArea)) {
            Map<String/* floatArea */, Pair<Integer/* top */, DynamicObjectCollection>> cacheSortDimInfos = getCacheSortDimInfos();
            DynamicObjectCollection col = getModel().getEntryEntity(ENTRYENTITY);
            Integer top = (Integer) getModel().getValue(TOP);
            // An empty grid removes the key, so any TOP entered for that area without rows is not
            // kept.
            if (CollectionUtils.isNotEmpty(col)) {
                cacheSortDimInfos.put(floatArea, Pair.onePair(top, col));
            } else {
                cacheSortDimInfos.remove(floatArea);
            }

            // The whole map is written back because getCacheSortDimInfos returns a freshly
            // deserialized copy, and changes to it are lost unless stored again.
            this.getPageCache().put(CACHE_SORT_DIM_INFOS, SerializationUtils.serializeToBase64(cacheSortDimInfos));
        }
    }

    /**
     * 从pageCache中获取人工设置的数据排序
     */
    private Map<String/* floatArea */, Pair<Integer/* top */, DynamicObjectCollection>> getCacheSortDimInfos() {
        // Each call deserializes a new map, so edits to it persist only through cacheSortDimInfos.
        String str = this.getPageCache().get(CACHE_SORT_DIM_INFOS);
        if (StringUtils.isNotEmpty(str)) {
            return (Map) SerializationUtils.deSerializeFromBase64(str);
        } else {
            return new HashMap<>(16);
        }
    }

    /**
     * 将人工保存的每个区域 每个浮点区域设置的数据排序缓存到pageCache
     */
    private void initCacheSortDimInfos() {
        // Seeds the cache from the settings already stored on the area settings. Each float area
        // of each data area with at least one SortDiminfo gets an entry. Keys are float-range
        // strings only, so all data areas share one map. With no area settings the page cache is
        // not written, and reads fall back to an empty map.
        areaSettings = this.getListAreas();
        if (CollectionUtils.isNotEmpty(areaSettings)) {
            Map<String/* floatArea */, Pair<Integer/* top */, DynamicObjectCollection>> cacheSortDimInfos = new HashMap<>(16);
            for (IDataAreaSetting as : areaSettings) {
                List<IFloatInfo> floatInfos = new LinkedList<>();
                floatInfos.addAll(as.getFloatInfos(true));
                floatInfos.addAll(as.getFloatInfos(false));
                if (CollectionUtils.isNotEmpty(floatInfos)) {
                    for (IFloatInfo f : floatInfos) {
                        if (CollectionUtils.isNotEmpty(f.getSortDimInfos())) {//如果已经配置了排序
                            String floatArea = as.getFloatRange(f).toString();
                            // Rows are built with the titles setTitles cached for the current data
                            // area; loadSortDimInfos rereads titles when an area is shown.
                            cacheSortDimInfos.put(floatArea, Pair.onePair(f.getTop(), this.batchCreateNewEntryRow(f.getSortDimInfos())));
                        }
                    }
                }
            }
            this.getPageCache().put(CACHE_SORT_DIM_INFOS, SerializationUtils.serializeToBase64(cacheSortDimInfos));
        }
    }

    private String getCurrentFloatArea() {
        return (String) getModel().getValue(FLOATAREAS);
    }

    private String getCurrentDataArea() {
        return (String) getModel().getValue(DATAAREAS);
    }

    /**
     * 把排序顺序转成数字，无法解析时为0
     */
    protected Integer getSortOrder(Object obj) {
        // Example: "2" gives 2, while "" or "abc" gives 0.
        try {
            return Integer.parseInt(obj.toString());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Parses like getSortOrder, but failure yields null instead of 0.
     */
    protected Integer getTop(Object object) {
        try {
            return Integer.parseInt(object.toString());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 根据已设置的数据排序 批量创建entryEntity
     */
    protected DynamicObjectCollection batchCreateNewEntryRow(List<SortDiminfo> sortDiminfos) {
        // This is the inverse of getSortDimInfos. Each SortDiminfo becomes a row whose ORDERBY is
        // the plain key for DATA, or the key prefixed with "Dimension@", "Property@" or
        // "RelField@". For example, DIMENSION with key "Account" becomes "Dimension@Account". A
        // null or empty list gives an empty collection.
        DynamicObjectCollection col = new DynamicObjectCollection();
        if (CollectionUtils.isNotEmpty(sortDiminfos)) {
            String orderByVal = "";
            // The row type is taken from the live grid, so loadSortDimInfos can later copy these
            // objects into grid rows.
            DynamicObjectType dynamicObjectType = getModel().getEntryEntity(ENTRYENTITY).getDynamicObjectType();
            for (int i = 0; i < sortDiminfos.size(); i++) {
                DynamicObject dynamicObject = new DynamicObject(dynamicObjectType);
                SortDiminfo sortDiminfo = sortDiminfos.get(i);
                if (sortDiminfo.getSortType() == SortTypeEnum.DATA) {
                    orderByVal = sortDiminfo.getOrderBy();
                } else if (sortDiminfo.getSortType() == SortTypeEnum.DIMENSION) {
                    orderByVal = "Dimension@" + sortDiminfo.getOrderBy();
                } else if (sortDiminfo.getSortType() == SortTypeEnum.PROPERTY) {
                    orderByVal = "Property@" + sortDiminfo.getOrderBy();
                } else if (sortDiminfo.getSortType() == SortTypeEnum.FIELD) {
                    orderByVal = "RelField@" + sortDiminfo.getOrderBy();
                }
                dynamicObject.set(ORDERBY, orderByVal);
                dynamicObject.set(TITLE, this.getTitles().get(orderByVal));
                dynamicObject.set(SORTORDER, sortDiminfo.getSortOrder());
                dynamicObject.set(SORTDIRECTION, this.isRow() ? "1" : "0");
                col.add(dynamicObject);
            }
        }
        return col;
    }

    /**
     * 设置排序依据下拉列表，并缓存下拉项和维度类指标
     */
    protected void setDropDownList() {
        // Without both a data and a float area, the cached drop-down items and dimension keys are
        // removed, and getDimOrderBys then falls back to an empty set.
        String dataArea = (String) getModel().getValue(DATAAREAS);
        String floatArea = (String) getModel().getValue(FLOATAREAS);
        if (StringUtils.isEmpty(dataArea) || StringUtils.isEmpty(floatArea)) {
            this.getPageCache().remove(DROP_DOWN_LIST);
            this.getPageCache().remove(DIM_ORDER_BYS);
            return;
        }
        IFloatInfo floatInfo = getFloatInfoMap().get(this.getCurrentFloatArea());
        boolean isBlockFloat = floatInfo != null && floatInfo.isBlockFloat();
        boolean isAllExpand = floatInfo != null && floatInfo.isShowAll();
        boolean isRelationListArea = isRelationListArea();

        boolean isRowColFloat = (this.getCurrentAreaSetting() != null) && FloatTypeEnum.ROWCOL == this.getCurrentAreaSetting().getFloatOnWhere();  //是否按行列浮动

        // 获取定位值（行/列）
        List<String> list = new ArrayList<>(16);
        // Candidate positions are the float area's columns when it floats by row, or its rows
        // otherwise, as returned by SpreadAreaUtil.
        list.addAll(getSelectRowFloatRowOrCol(floatArea));  // 取定位值

        // Positions of the whole data area are appended as data keys only for a plain float area:
        // not relation-list, block, row-and-column floating, or show-all.
        if (!isRelationListArea && !isBlockFloat && !isRowColFloat && !isAllExpand) {  // 不是分块浮动、且不是关联列表、且不是按行列浮动、且不展开所有成员时，数据也可排序
            list.addAll(getSelectRowFloatRowOrCol(dataArea));
        }
        // TOP is cleared and disabled for block floating and row-and-column floating, and enabled
        // otherwise.
        if (isBlockFloat || isRowColFloat) { // 分块浮动、或行列维度浮动，top不可用
            this.getModel().setValue(TOP, null);
            this.getView().setEnable(false, new String[]{TOP});
        } else {
            this.getView().setEnable(true, new String[]{TOP});
        }

        List<IHeaderInfo> headerInfos = this.getHeaderInfos();
        // floatIndex picks, within each header, the header object at the float's row or column
        // offset, which decides whether that header floats here.
        int floatIndex = getFloatIndex(floatArea);
        int headerSize = headerInfos.size();
        //组装下拉框
        int dataIndex = 0;
        ComboEdit comboEdit = (ComboEdit) getControl(ORDERBY);
        List<ComboItem> items = new ArrayList<>(10);
        List<String[]> keysAndValues = new ArrayList<String[]>(list.size());
        Set<String> dimOrderBys = new HashSet<>(16);
        // Example: a non-relation area has two headers and five positions. Positions 0 and 1 map
        // to the headers and are kept only if their header object at floatIndex is floating, with
        // values such as "Dimension@Account". Positions 2 to 4 become data keys "0", "1" and "2".
        // A skipped header uses up no data index.
        for (int i = 0; i < list.size(); i++) {
            String[] keysAndValue = new String[2];
            keysAndValue[0] = this.buildComboShowName(list.get(i));
            // In relation-list mode each position is paired with the header at the same index,
            // which needs at least as many headers as positions.
            if (isRelationListArea) { // 关联列表区域，维，度指标下拉
                IHeaderInfo hi = headerInfos.get(i);
                keysAndValue[1] = hi.getType() + AT_SIGN + hi.getNumber();
                if (headerInfos.get(i).isDimension()) {
                    dimOrderBys.add(keysAndValue[1]);
                }
            } else { // 非关联列表区域，下拉框
                if (i < headerSize) { // 表头指标
                    IHeaderInfo hi = headerInfos.get(i);
                    IHeaderObject ho = hi.getHeaderObjects().get(floatIndex);
                    if (ho == null || ho.getScopeInfo() == null || !ho.getScopeInfo().isFloat()) {// 非浮动指标
                        continue;
                    }
                    keysAndValue[1] = hi.getType() + AT_SIGN + hi.getNumber();
                    if (hi.isDimension()) {
                        dimOrderBys.add(keysAndValue[1]);
                    }
                } else {// 为数据
                    keysAndValue[1] = String.valueOf(dataIndex++);
                }
            }
            keysAndValues.add(keysAndValue);
        }
        // The name/value pairs go through DynamicEnum. The resulting items are set on ORDERBY and
        // cached as Base64 for addEntryRow. The dimension keys are cached as JSON for
        // checkCanSetMemberSort.
        keysAndValues.forEach(new DynamicEnum(items));
        comboEdit.setComboItems(items);
        this.getPageCache().put(DROP_DOWN_LIST, SerializationUtils.serializeToBase64(items));

        this.getPageCache().put(DIM_ORDER_BYS, SerializationUtils.toJsonString(dimOrderBys));
    }

    /**
     * Returns a new set on each call, decoded from JSON.
     */
    private Set<String> getDimOrderBys() {
        String str = this.getPageCache().get(DIM_ORDER_BYS);
        if (StringUtils.isNotEmpty(str)) {
            return SerializationUtils.fromJsonString(str, Set.class);
        }
        return new HashSet<>();
    }

    /**
     * Uses the row offset for a row-floating area and the column offset otherwise; an unknown
     * float area gives 0.
     */
    private int getFloatIndex(String floatArea) {
        int floatIndex = 0;
        IFloatInfo floatInfo = this.getFloatInfoMap().get(floatArea);
        if (floatInfo != null) {
            floatIndex = floatInfo.getFloatType() == FloatTypeEnum.ROW ? floatInfo.getRow_offset() : floatInfo.getCol_offset();
        }
        return floatIndex;
    }

    /**
     * Lazily loaded from the page-cache "floatInfoMap" entry; cacheFloatInfoMap writes only the
     * page cache, so this field keeps its first loaded value for this plugin instance.
     */
    private Map<String, IFloatInfo> floatInfoMap = null;

    public Map<String, IFloatInfo> getFloatInfoMap() {
        if (floatInfoMap == null) {
            String str = this.getPageCache().get("floatInfoMap");
            if (StringUtils.isNotEmpty(str)) {
                this.floatInfoMap = (Map) SerializationUtils.deSerializeFromBase64(str);
            } else {
                this.floatInfoMap = new HashMap<>(16);
            }
        }
        return floatInfoMap;
    }

    /**
     * A null map is stored as a null cache value, so the next lazy load falls back to an empty
     * map.
     */
    public void cacheFloatInfoMap(Map<String, IFloatInfo> floatInfoMap) {
        this.getPageCache().put("floatInfoMap", floatInfoMap == null ? null : SerializationUtils.serializeToBase64(floatInfoMap));
    }

    /**
     * Same lazy pattern for the drop-down items written by setDropDownList.
     */
    private List<ComboItem> dropDownList = null;

    protected List<ComboItem> getDropDownList() {
        if (dropDownList == null) {
            String str = this.getPageCache().get(DROP_DOWN_LIST);
            if (StringUtils.isNotEmpty(str)) {
                this.dropDownList = (List) SerializationUtils.deSerializeFromBase64(str);
            } else {
                this.dropDownList = new ArrayList<>(16);
            }
        }
        return dropDownList;
    }

    /**
     * Relation-list areas always use column headers; otherwise row-floating areas use row headers
     * and column-floating ones use column headers.
     */
    private List<IHeaderInfo> getHeaderInfos() {
        areaSetting = this.getCurrentAreaSetting();
        if (areaSetting != null) {
            return areaSetting.isRelationListMode() ? areaSetting.getColHeaders() : (this.isRow() ? areaSetting.getRowHeaders() : areaSetting.getColHeaders());
        }
        return new ArrayList<>(16);
    }

    private boolean isRelationListArea() {
        areaSetting = this.getCurrentAreaSetting();
        if (areaSetting != null) {
            return areaSetting.isRelationListMode();
        }
        return false;
    }

    /**
     * Lazily loaded once from the page-cache "titles" JSON written by setTitles.
     */
    private Map<String, String> titles = null;

    protected Map<String, String> getTitles() {
        if (titles == null) {
            String str = this.getPageCache().get("titles");
            if (StringUtils.isNotEmpty(str)) {
                this.titles = SerializationUtils.fromJsonString(str, Map.class);
            } else {
                this.titles = new HashMap<>(16);
            }
        }
        return titles;
    }

    /**
     * Keys use the same "Type@Number" form as ORDERBY values, so a row's title is found by its
     * ORDERBY value; data keys get no entry.
     */
    protected void setTitles() {
        Map<String, String> titles = new HashMap<>(16);
        for (IHeaderInfo headerInfo : this.getHeaderInfos()) {
            titles.put(headerInfo.getType() + AT_SIGN + headerInfo.getNumber(), headerInfo.getName());
        }
        this.getPageCache().put("titles", SerializationUtils.toJsonString(titles));
    }

    /**
     * 添加排序依据：点添加后：添加到末尾，同时带上下拉框的第一个指标，0自由排序
     */
    protected void addEntryRow() {
        // Nothing is added unless both a data area and a float area are chosen.
        if (StringUtils.isEmpty(this.getCurrentDataArea())
                || StringUtils.isEmpty(this.getCurrentFloatArea())) {
            return;
        }

        DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRYENTITY);
        int row = entryEntity.size();

        // Only for the first row, every float area that already has cached rows is compared with
        // the current direction; one with a different float type blocks the add.
        if (row == 0) { // 如果是新增第一行排序，那么对当前浮层下加以判断，如果是行浮，那么行列拉伸方向不能是列浮
            // 校验
            Map<String, Pair<Integer, DynamicObjectCollection>> infoMap = this.getCacheSortDimInfos();
            if (MapUtils.isNotEmpty(infoMap)) {
                FloatTypeEnum ft = this.isRow() ? FloatTypeEnum.ROW : FloatTypeEnum.COL;
                for (String f : infoMap.keySet()) {
                    IFloatInfo floatInfo = getFloatInfoMap().get(f);
                    if (floatInfo != null) {
                        if (floatInfo.getFloatType() != ft) {// 同个数据区域不能同时按行排序和按列排序
                            this.getView().showTipNotification(ResManager.loadKDString("同个数据区域不能同时按行排序和按列排序，请检查。", "FloatSortSettingPlugin_7", "epm-emr-formplugin", new Object[0]));
                            return;
                        }
                    }
                }
            }
        }

        dropDownList = this.getDropDownList();
        int size = dropDownList.size();
        // Rows are capped at the number of drop-down items: with 3 items and 3 rows the add is
        // refused.
        if (size == row) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("当前最多新增%s行，没有可新增的数据。", "FloatSortSettingPlugin_8", "epm-emr-formplugin", new Object[0]), size));
            return;
        }

        // 排序依据
        String orderBy = dropDownList.get(0).getValue();

        // 新增一行可排序字段
        DynamicObject rowObj = new DynamicObject(entryEntity.getDynamicObjectType());
        // A new row always starts with the first drop-down value and order 0, so a second add
        // gives a duplicate key that validateSortDimInfos rejects until the user picks another.
        rowObj.set(ORDERBY, orderBy);
        // 标题
        rowObj.set(TITLE, this.getTitles().get(orderBy));
        //排序顺序
        rowObj.set(SORTORDER, 0);
        //排序方向 0-列/1-行
        rowObj.set(SORTDIRECTION, this.isRow() ? "1" : "0");
        // Inserting inside beginInit/endInit keeps the prepared values out of propertyChanged;
        // updateView then refreshes only the new row.
        getView().getModel().beginInit();
        getView().getModel().createNewEntryRow(ENTRYENTITY, row, rowObj);
        getView().getModel().endInit();
        getView().updateView(ENTRYENTITY, row);
        this.setDataChanged(true);
    }

    /**
     * A position label gets the "列" suffix in a row-floating area and the "行" suffix otherwise.
     */
    protected String buildComboShowName(String in) {
        String name = this.isRow() ? ResManager.loadKDString("列", "FloatSortSettingPlugin_9", "epm-emr-formplugin", new Object[0]) : ResManager.loadKDString("行", "FloatSortSettingPlugin_10", "epm-emr-formplugin", new Object[0]);
        return in + name;
    }

    protected List<String> getSelectRowFloatRowOrCol(String selectarea) {
        return this.isRow() ? SpreadAreaUtil.getCol(selectarea) : SpreadAreaUtil.getRow(selectarea);
    }

    /**
     * Computed once per plugin instance from the float area selected at the first call; a later
     * FLOATAREAS change in the same instance does not recompute it.
     */
    private Boolean isRow = null;

    /**
     * 当前浮动区域是否按行浮动
     */
    protected boolean isRow() {
        if (isRow == null) {
            IFloatInfo floatInfo = this.getFloatInfoMap().get(this.getCurrentFloatArea());
            isRow = (floatInfo != null && floatInfo.getFloatType() == FloatTypeEnum.ROW);
        }
        return isRow;
    }

    private IDataAreaSetting areaSetting = null;

    /**
     * The area range is taken from the DATAAREAS value, or else from the "areaSetting" form
     * parameter. A found area has its header displays refreshed before headers are read for titles
     * and the drop-down. When no known area is found, null is returned and the lookup is retried
     * on the next call.
     */
    public IDataAreaSetting getCurrentAreaSetting() {
        if (areaSetting == null) {
            String areaRange = (String) getModel().getValue(DATAAREAS);
            if (StringUtils.isEmpty(areaRange)) {
                areaRange = (String) getFormCustomParam("areaSetting");
            }
            if (StringUtils.isNotEmpty(areaRange)) {
                areaSetting = this.getAreaSetting(areaRange);
                // 刷新表头显示
                DataAreaHeaderRefresh.getInstance(getModelId(), areaSetting, true).refreshHeaderDisplays();
            }
        }
        return areaSetting;
    }

    /**
     * Matches the exact area range string; returns null when the list is absent or nothing
     * matches.
     */
    private IDataAreaSetting getAreaSetting(String areaRange) {
        areaSettings = getListAreas();
        if (areaSettings != null) {
            for (IDataAreaSetting as : areaSettings) {
                if (as.getAreaRange().equals(areaRange)) {
                    return as;
                }
            }
        }
        return null;
    }

    private List<IDataAreaSetting> areaSettings = null;

    /**
     * Deserialized once per instance from "arearanges"; stays null while the parameter is empty.
     */
    public List<IDataAreaSetting> getListAreas() {
        if (this.areaSettings == null) {
            String str = (String) this.getFormCustomParam(AREARANGES);
            if (StringUtils.isNotEmpty(str)) {
                areaSettings = deSerializedBytes(str);
            }
        }
        return areaSettings;
    }

    /**
     * Range used by initFloatCombos to preselect the float area that contains it.
     */
    public String getSelector() {
        return (String) getFormCustomParam("selector");
    }

    /**
     * The dirty flag is kept as text in the page cache rather than in a field, so every handler of
     * this page reads the same value.
     */
    private void setDataChanged(boolean dataChanged) {
        this.getPageCache().put("dataChanged", dataChanged ? "true" : "false");
    }

    private boolean isDataChanged() {
        return "true".equals(this.getPageCache().get("dataChanged"));
    }

    /**
     * With unsaved edits the close is cancelled and the confirmation shown; a Yes answer clears
     * the flag in confirmCallBack and closes again, which then passes this check.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        if (this.isDataChanged()) {
            this.getView().showConfirm(ResManager.loadKDString("检测到未保存的修改，是否不保存直接退出？若不保存，将丢失这些更改。", "FloatSortSettingPlugin_11", "epm-emr-formplugin", new Object[0]), MessageBoxOptions.YesNo
                    , new ConfirmCallBackListener(BTN_CANCEL, this));
            e.setCancel(true);
        }
    }
}
