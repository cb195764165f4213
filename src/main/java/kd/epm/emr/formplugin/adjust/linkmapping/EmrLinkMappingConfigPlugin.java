/*
 * Backs a form for editing one linkage-mapping configuration, which holds two groups of rows in
 * the entry grids "entity1" and "entity2". Each grid field name ends in its group number. On open,
 * the plugin loads any stored configuration into the grids and embeds a bottom form. Each row
 * keeps its dimension ranges as a serialized LinkMappingRowData in the "rowdata" field, and a
 * readable copy in "showtext". The page cache holds the serialized base info, the current tab
 * number and a changed flag; saving and enable/disable read these. Saving validates both groups,
 * then replaces the stored record inside one transaction.
 */
package kd.epm.emr.formplugin.adjust.linkmapping;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.emr.business.adjust.helper.AdjustLinkMappingHelper;
import kd.epm.emr.business.adjust.helper.EmrF7Util;
import kd.epm.emr.business.adjust.link.LinkMappingRowData;
import kd.epm.emr.business.adjust.link.LinkageConfiguration;
import kd.epm.emr.business.adjust.link.LinkageItem;
import kd.epm.emr.business.adjust.link.LinkageMappingBaseInfo;
import kd.epm.emr.business.adjust.model.param.AdjustParam;
import kd.epm.emr.business.adjust.model.scope.MultiScopeF7Result;
import kd.epm.emr.business.adjust.model.scope.MutiDimScopeF7Parameter;
import kd.epm.emr.business.adjust.proxy.IAdjustPageDispatcher;
import kd.epm.emr.common.adjust.enums.ApplyTypeEnum;
import kd.epm.emr.common.adjust.util.PlatUtil;
import kd.epm.emr.formplugin.AbstractEmrBaseFormPlugin;
import kd.epm.epbs.common.enums.ShowTypeEnum;
import kd.epm.epbs.common.enums.status.StatusEnum;
import kd.epm.epbs.common.member.f7.SelectedData;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.pageinteraction.CommandParam;

/**
 * 描述: 联动映射配置界面
 */
public class EmrLinkMappingConfigPlugin extends AbstractEmrBaseFormPlugin implements IAdjustPageDispatcher, CellClickListener, EntryGridBindDataListener {
    /**
     * Logger for this plugin.
     */
    private static final Log log = LogFactory.getLog(EmrLinkMappingConfigPlugin.class);
    //实体1，2
    private static final String ENTITY_SIGN = "entity";
    /**
     * Page-cache key for the group number of the selected tab; getCurrentTabIndex falls back to
     * "1" when it is unset.
     */
    private static final String CURRENT_TABINDEX = "current_tabindex";
    /**
     * Number of groups; the save and validate loops run over groups 1 and 2 and build the keys
     * "entity1" and "entity2".
     */
    private static final int maxGroupNum = 2;

    /**
     * Registers this plugin as the cell-click and data-bind listener on both group grids, so
     * double-clicks and row binding in either group reach the same handlers.
     */
    @Override
    public void initialize() {
        super.initialize();
        EntryGrid entry1Grid = this.getControl("entity1");
        entry1Grid.addCellClickListener(this);
        entry1Grid.addDataBindListener(this);
        EntryGrid entry2Grid = this.getControl("entity2");
        entry2Grid.addCellClickListener(this);
        entry2Grid.addDataBindListener(this);
    }

    /**
     * Tracks tab switches and listens to the toolbar buttons.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Tab页签切换；当前Tab放进缓存
        ((Tab) this.getControl("tabap")).addTabSelectListener(tabSelectEvent -> setCurrentTabIndex(tabSelectEvent.getTabKey().split("tabpageap")[1]));
        //bar监听
        this.addItemClickListeners("toolbar");
    }

    /**
     * Stores the base info passed in by the caller before anything else runs, because initPageData
     * and every later save and status change read it back from the page cache.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //基础信息缓存
        this.getPageCache().put("CACHE_LINKMAPPINGBASEINFO", (String) this.getFormCustomParam("CACHE_LINKMAPPINGBASEINFO"));
        //底部调整页面
        this.showBottomFromView();
        //初始化界面数据
        this.initPageData();

    }

    /**
     * Fills both grids from the stored configuration unless the form was opened for a new record.
     * Each group grid is emptied once for every item that belongs to it, then one row is created
     * per item. The item's dimension ranges, linkage type, weight and operator go into that row,
     * and weight and operator are locked when the type is "3".
     */
    private void initPageData() {
        if (!this.isAddNew()) {
            // Looks the configuration up by model, business model and the cached base-info id.
            LinkageConfiguration configuration = AdjustLinkMappingHelper.queryLinkMappingConfigById(getModelId(), getBizModelId(), this.getLinkMappingBaseInfo().getId());
            if (configuration != null && configuration.getItemList() != null && !configuration.getItemList().isEmpty()) {
                configuration.getItemList().stream().map(LinkageItem::getGroupNum).forEach(i -> this.getModel().deleteEntryData(ENTITY_SIGN + i));
                configuration.getItemList().forEach(item -> {
                    int row = this.getModel().createNewEntryRow(ENTITY_SIGN + item.getGroupNum());
                    LinkMappingRowData rowData = new LinkMappingRowData();
                    rowData.setTemplateId(item.getTemplateId());
                    boolean isSour = "3".equals(item.getLinkageType().getType());
                    item.getDimMemSelectRangeMap().values().forEach(rowData::addSelectRangeScope);
                    setRowData(item.getGroupNum(), rowData, row);
                    this.getModel().setValue("linkagetype" + item.getGroupNum(), item.getLinkageType().getType(), row);
                    this.getModel().setValue("weight" + item.getGroupNum(), item.getWeight(), row);
                    this.getModel().setValue("operator" + item.getGroupNum(), item.getOperator(), row);
                    this.getView().setEnable(!isSour, row, "weight" + item.getGroupNum(), "operator" + item.getGroupNum());
                });
            }
            // The setValue calls above write fields that propertyChanged marks as changed, so the
            // flag is cleared here and a freshly loaded form starts out unchanged.
            this.setDataChanged(false);
        }
    }

    /**
     * Runs whenever a group grid binds rows, and re-applies the per-row lock on weight and
     * operator from each row's linkage type. Any grid whose entry key is not "entity1" is treated
     * as group 2.
     */
    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        EntryGridBindDataListener.super.entryGridBindData(e);
        String num = ((EntryGrid) e.getSource()).getEntryKey().equals(ENTITY_SIGN + 1) ? "1" : "2";
        for (RowDataEntity item : e.getRows()) {
            boolean isSour = "3".equals(item.getDataEntity().getString("linkagetype" + num));
            this.getView().setEnable(!isSour, item.getRowIndex(), "weight" + num, "operator" + num);
        }
    }

    /**
     * Gives a newly inserted row in either group grid the same weight/operator lock as its linkage
     * type implies; other entries are ignored.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        String entityName = e.getEntryProp().getName();
        if ((ENTITY_SIGN + 1).equals(entityName) || (ENTITY_SIGN + 2).equals(entityName)) {
            String num = e.getEntryProp().getName().equals(ENTITY_SIGN + 1) ? "1":"2";
            boolean isSour = "3".equals(this.getModel().getValue("linkagetype" + num, e.getInsertRow()));
            this.getView().setEnable(!isSour, e.getInsertRow(), "weight" + num, "operator" + num);
        }
    }

    /**
     * Cancels deleting from a group grid when it holds fewer than two rows, so each group always
     * keeps at least one row; doValidate also rejects an empty group.
     */
    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        String entityName = e.getEntryProp().getName();
        if (((ENTITY_SIGN + 1).equals(entityName) || (ENTITY_SIGN + 2).equals(entityName)) && this.getModel().getEntryEntity(entityName).size() < 2) {
            this.getView().showTipNotification(ResManager.loadKDString("至少保留一行。", "EmrLinkMappingConfigPlugin_1", "epm-emr-formplugin"));
            e.setCancel(true);
        }
    }

    /**
     * 底部显示
     */

    private void showBottomFromView() {
        // Opens the bottom form inside the "bottom_template" container rather than as a separate
        // window.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey("bottom_template");
        formShowParameter.setFormId("emr_adjustoffset_bottom");
        formShowParameter.setCustomParam("mutexisolation", "emr_adjustoffset_bottom");
        // The page id comes from getPageIdAndCache with the page cache, keyed by the bottom form
        // id.
        formShowParameter.setPageId(
                this.getPageIdAndCache(this.getPageCache(), "emr_adjustoffset_bottom", true)
        );
        // Passes the model and business model to the bottom form as a byte-serialized AdjustParam,
        // with this form named as the source page.
        AdjustParam param = new AdjustParam();
        param.setModelId((Long) this.getFormCustomParam("model"));
        param.setBizModelId((Long) this.getFormCustomParam("bizmodel"));
        param.setSourceFormPage("emr_linkmappingconfig");
        formShowParameter.setCustomParam("adjustParam", ObjectSerialUtil.toByteSerialized(param));
        formShowParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
        this.getView().showForm(formShowParameter);
    }

    /**
     * Only the first change in the change set is read, so the row index comes from changeSet[0].
     * Choosing type "3" clears the weight, forces the operator to "1" and locks both fields; any
     * other type unlocks them.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        if ("linkagetype1".equals(name) || "linkagetype2".equals(name)) {
            String num = name.replace("linkagetype", "");
            int rowIndex = changeSet[0].getRowIndex();
            if ("3".equals(changeSet[0].getNewValue())) {
                this.getModel().setValue("weight" + num, "", rowIndex);
                this.getView().setEnable(false, rowIndex, "weight" + num);
                this.getModel().setValue("operator" + num, "1", rowIndex);
                this.getView().setEnable(false, rowIndex, "operator" + num);
            } else {
                this.getView().setEnable(true, rowIndex, "weight" + num);
                this.getView().setEnable(true, rowIndex, "operator" + num);
            }
        }
        // Any edit to a linkage type, row data, weight or operator field of either group sets the
        // changed flag, which makes updateStatus ask for a save first.
        if (name.startsWith("linkagetype") || name.startsWith("rowdata") || name.startsWith("weight") || name.startsWith("operator")) {
            this.setDataChanged(true);
        }
    }

    /**
     * Sends each toolbar button to its action; "1" means enable and "0" means disable.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();

        if ("bar_enable".equals(key)) {
            this.updateStatus("1");
        } else if ("bar_disable".equals(key)) {
            this.updateStatus("0");
        } else if ("bar_baseinfo".equals(key)) {
            this.showBaseInfoPage();
        } else if ("bar_save".equals(key)) {
            this.doSave();
        }
    }

    /**
     * Builds a fresh head object from the cached base info, then adds one "linkmapping" line for
     * every row of groups 1 and 2. Each line gets the group number, a localized group name, and
     * the row's operator, linkage type and weight. Every SelectedData in the row's dimension
     * ranges becomes one "detaildim" child line.
     */
    private void doSave() {
        if (this.doValidate()) {
            LinkageMappingBaseInfo baseInfo = this.getLinkMappingBaseInfo();
            DynamicObject linkMappingHead = baseInfo.genDynamicObject();
            DynamicObjectCollection linkmappings = linkMappingHead.getDynamicObjectCollection("linkmapping");
            for (int i = 1; i <= maxGroupNum; i++) {
                DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection(ENTITY_SIGN + i);
                for (DynamicObject entry : entryEntity) {
                    DynamicObject linkmapping = linkmappings.addNew();
                    linkmapping.set("groupnum", Integer.toString(i));
                    // The group name is a localized pattern filled with the group number, e.g.
                    // group 2 fills the %s placeholder with 2.
                    linkmapping.set("groupname", String.format(ResManager.loadKDString("组%s", "EmrLinkMappingConfigPlugin_2", "epm-emr-formplugin"), i));
                    linkmapping.set("operator", entry.get("operator" + i));
                    linkmapping.set("linkagetype", entry.get("linkagetype" + i));
                    linkmapping.set("weight", entry.get("weight" + i));
                    DynamicObjectCollection detaildims = linkmapping.getDynamicObjectCollection("detaildim");
                    // Entry "seq" is 1-based and the model row index is 0-based, so seq 3 reads
                    // the row data at index 2.
                    LinkMappingRowData rowData = getRowData(Integer.toString(i), entry.getInt("seq") - 1);
                    if (rowData != null) {
                        linkmapping.set("template", rowData.getTemplateId());
                        rowData.getDimMemRangeMap().forEach((dimId, dimMemScope) -> {
                            for (SelectedData selectedData : dimMemScope.getSelectRangeList()) {
                                DynamicObject detaildim = detaildims.addNew();
                                detaildim.set("dimension", selectedData.getDimId());
                                detaildim.set("prop", selectedData.getPropId());
                                detaildim.set("memid", selectedData.getId());
                                detaildim.set("range", selectedData.getScope());
                                detaildim.set("filtercondition", selectedData.getFilterCondition());
                                // The exclude flag is stored as the exception apply type, and
                                // everything else as the applicable type.
                                detaildim.set("except", selectedData.isExclude() ? ApplyTypeEnum.EXCEPTION.getType() : ApplyTypeEnum.APPLICABLE.getType());
                            }
                        });
                    }
                }
            }
            // Deletes the stored record with the base-info id and saves the new head in one
            // transaction, so the old lines are fully replaced and a failure leaves the old record
            // in place.
            PlatUtil.executeWithTX(txHandle -> {
                DeleteServiceHelper.delete(linkMappingHead.getDynamicObjectType(), new Object[]{baseInfo.getId()});
                SaveServiceHelper.save(new DynamicObject[]{linkMappingHead});
            });
            // Drops the cached configuration for this id so later lookups read the saved data.
            AdjustLinkMappingHelper.clearLinkMappingConfigCache(Collections.singleton(baseInfo.getId()));
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "EmrLinkMappingConfigPlugin_3", "epm-emr-formplugin"));
            this.setDataChanged(false);
        }
    }

    /**
     * Returns false at the first problem and shows a message naming the group and the 1-based row.
     * A group must not be empty. Every row needs a linkage type and a dimension combination. Every
     * row must also cover each linkage dimension. After all rows, the collected types must include
     * a source ("1" or "3") and a target ("1" or "2").
     */
    private boolean doValidate() {
        // Maps linkage dimension numbers to dimension ids; the ids are checked against the row's
        // range-map keys.
        Map<String, Long> dimensionMap = AdjustLinkMappingHelper.queryLinkDetailDimensionMap(getModelId(), getBizModelId());
        // Holds every distinct linkage type seen across both groups, for the source/target check
        // after the loops.
        Set<String> linkageTypes = new HashSet<>(3);
        for (int i = 1; i <= maxGroupNum; i++) {
            DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection(ENTITY_SIGN + i);
            if (entryEntity.isEmpty()) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("组%s为空，请添加数据。", "EmrLinkMappingConfigPlugin_4", "epm-emr-formplugin"), i));
                return false;
            }
            for (int row = 0; row < entryEntity.size(); row++) {
                DynamicObject entry = (DynamicObject) entryEntity.get(row);
                if (StringUtils.isBlank(entry.getString("linkagetype" + i))) {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("组%1$s第%2$s行，请选择联动类型。", "EmrLinkMappingConfigPlugin_5", "epm-emr-formplugin"), i, (row + 1)));
                    return false;
                }
                linkageTypes.add(entry.getString("linkagetype" + i));
                // getRowData returns an empty LinkMappingRowData when the row has no serialized
                // data, so an unfilled row fails the emptiness check below instead of being null.
                LinkMappingRowData rowData = getRowData(Integer.toString(i), entry.getInt("seq") - 1);
                if (rowData.getDimMemRangeMap().isEmpty()) {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("组%1$s第%2$s行，请填写维度组合。", "EmrLinkMappingConfigPlugin_6", "epm-emr-formplugin"), i, (row + 1)));
                    return false;
                }
                // 维度范围
                Set<String> dimNums = dimensionMap.entrySet().stream().filter(e -> !rowData.getDimMemRangeMap().containsKey(e.getValue())).map(Map.Entry::getKey).collect(Collectors.toSet());
                // Lists the numbers of linkage dimensions whose id has no range in this row. For
                // example, a map {A→10, B→20} and a row that only covers id 10 give "B".
                if (!dimNums.isEmpty()) {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("组%1$s第%2$s行，请填写如下维度范围：%3$s。", "EmrLinkMappingConfigPlugin_7", "epm-emr-formplugin"), i, (row + 1), String.join(",", dimNums)));
                    return false;
                }

                // 目标类型的行必须填写非零权重
                if ("2".equals(entry.getString("linkagetype" + i)) && (StringUtils.isBlank(entry.getString("weight" + i)) || "0".equals(entry.getString("weight" + i)))) {
                    this.getView().showErrorNotification(ResManager.loadKDString("组%1$s第%2$s行，请填写目标权重。", "EmrLinkMappingConfigPlugin_8", "epm-emr-formplugin", i, (row + 1)));
                    return false;
                }
            }
        }
        // Type "1" counts as both source and target, so a single type-"1" row passes both checks.
        if (!(linkageTypes.contains("1") || linkageTypes.contains("3"))) {
            this.getView().showErrorNotification(ResManager.loadKDString("联动类型至少填写一条源。", "EmrLinkMappingConfigPlugin_13", "epm-emr-formplugin"));
            return false;
        }
        if (!(linkageTypes.contains("1") || linkageTypes.contains("2"))) {
            this.getView().showErrorNotification(ResManager.loadKDString("联动类型至少填写一条目标。", "EmrLinkMappingConfigPlugin_14", "epm-emr-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * 弹出基本信息页面
     */
    private void showBaseInfoPage() {
        // Opens the base-info form as a modal dialog with the model ids and the current base info
        // serialized. Its result returns through closedCallBack under "openBaseInfoPage".
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setCustomParam("model", this.getModelId());
        showParameter.setCustomParam("bizmodel", getBizModelId());
        showParameter.setFormId("emr_linkmappingbaseinfo");
        showParameter.setCustomParam("CACHE_LINKMAPPINGBASEINFO", toByteSerialized(this.getLinkMappingBaseInfo()));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, "openBaseInfoPage"));
        this.getView().showForm(showParameter);

    }

    /**
     * Handles message-box answers by callback id.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        String callBackId = e.getCallBackId();
        if (MessageBoxResult.Yes == e.getResult()) {
            if ("deleteAdjustData".equals(callBackId)) {
            }
        }

    }

    /**
     * Handles two dialogs. The "showtext" range picker replaces the dimension ranges of the
     * selected row in the current tab's grid and resets its template id to 0. The base-info dialog
     * replaces the cached base info. Both mark the form as changed, and a null result does
     * nothing.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        if (actionId.equals("showtext") && evt.getReturnData() != null) {
            int selectRowIndex = ((EntryGrid) this.getControl(this.getCurrentEntitySign())).getSelectRows()[0];
            LinkMappingRowData curRowData = this.getCurrentTabRowData(selectRowIndex);
            curRowData.getDimMemRangeMap().clear();
            curRowData.setTemplateId(0L);
            ((MultiScopeF7Result) evt.getReturnData()).getDimMemSelectRangeMap().values().forEach(curRowData::addSelectRangeScope);
            this.setCurrentTabRowData(curRowData, selectRowIndex);
            this.setDataChanged(true);
        } else if ("openBaseInfoPage".equals(actionId) && evt.getReturnData() != null) {
            //基础信息缓存
            this.getPageCache().put("CACHE_LINKMAPPINGBASEINFO", (String) evt.getReturnData());
            this.setDataChanged(true);
        }
    }

    /**
     * Refuses to change status while there are unsaved edits or no stored record with this id. If
     * the status is unchanged, it only shows a tip. Otherwise it writes the status with the
     * current user and time, clears the config cache, re-reads the configuration, and caches its
     * base info again so this page holds the updated values.
     */
    private void updateStatus(String status) {
        String statusName = "0".equals(status) ? StatusEnum.DISABLE.getDesc() : StatusEnum.ENABLE.getDesc();
        if (this.getDataChanged() || !QueryServiceHelper.exists("emr_linkmappingentity", this.getLinkMappingBaseInfo().getId())) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("请先保存联动配置，再设置状态:%s。", "EmrLinkMappingConfigPlugin_9", "epm-emr-formplugin"), statusName));
            return;
        }
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(this.getLinkMappingBaseInfo().getId(), "emr_linkmappingentity", "id,status,modifier,modifytime");
        if (dynamicObject.getString("status").equals(status)) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("已%1$s，无需再%2$s。", "EmrLinkMappingConfigPlugin_10", "epm-emr-formplugin"), statusName, statusName));
        } else {
            dynamicObject.set("status", status);
            dynamicObject.set("modifier", RequestContext.get().getCurrUserId());
            dynamicObject.set("modifytime", TimeServiceHelper.now());
            SaveServiceHelper.update(dynamicObject);
            AdjustLinkMappingHelper.clearLinkMappingConfigCache(Collections.singleton(dynamicObject.getLong("id")));
            LinkageConfiguration configuration = AdjustLinkMappingHelper.queryLinkMappingConfigById(getModelId(), getBizModelId(), dynamicObject.getLong("id"));
            this.cacheLinkMappingBaseInfo(configuration.getBaseInfo());
            this.getView().showSuccessNotification(String.format(ResManager.loadKDString("%s成功。", "EmrLinkMappingConfigPlugin_11", "epm-emr-formplugin"), statusName));
        }

    }

    /**
     * Stores the base info as a byte-serialized string under the same key that afterCreateNewData
     * fills.
     */
    private void cacheLinkMappingBaseInfo(LinkageMappingBaseInfo baseInfo) {
        this.getPageCache().put("CACHE_LINKMAPPINGBASEINFO", toByteSerialized(baseInfo));
    }

    /**
     * Reads back whatever base info the cache holds; every save, status change and base-info
     * dialog uses this copy.
     */
    private LinkageMappingBaseInfo getLinkMappingBaseInfo() {
        return (LinkageMappingBaseInfo) deSerializedBytes(this.getPageCache().get("CACHE_LINKMAPPINGBASEINFO"));
    }

    /**
     * Unboxes the "model" custom parameter passed in by the opener.
     */
    @Override
    public long getModelId() {
        return (long) this.getFormCustomParam("model");
    }

    /**
     * Unboxes the "bizmodel" custom parameter passed in by the opener.
     */
    private long getBizModelId() {
        return (long) this.getFormCustomParam("bizmodel");
    }

    /**
     * Accepts a LinkMappingRowData as the first command parameter. It writes that data to the
     * first selected row of the current tab's grid and marks the form changed, and does nothing
     * when the value is null or no row is selected.
     */
    public void dealMsg(CommandParam com) {
        LinkMappingRowData result = (LinkMappingRowData) com.getParam().get(0);
        if (result != null) {
            EntryGrid entryGrid = (EntryGrid) this.getControl(this.getCurrentEntitySign());
            if (entryGrid.getSelectRows().length > 0) {
                int selectRowIndex = entryGrid.getSelectRows()[0];
                this.setCurrentTabRowData(result, selectRowIndex);
                this.setDataChanged(true);
            }
        }
    }

    /**
     * Double-clicking a "showtext" cell opens the multi-dimension range picker. The picker offers
     * only the linkage dimensions and is seeded with the selected row's current ranges; its result
     * comes back through closedCallBack under "showtext".
     */
    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {
        if (cellClickEvent.getFieldKey().startsWith("showtext")) {
            EntryGrid entryGrid = (EntryGrid) this.getControl(getCurrentEntitySign());
            int selectRowIndex = entryGrid.getSelectRows()[0];
            MutiDimScopeF7Parameter f7Parameter = new MutiDimScopeF7Parameter();
            f7Parameter.setCaption(ResManager.loadKDString("联动维度范围", "EmrLinkMappingConfigPlugin_12", "epm-emr-formplugin"));
            f7Parameter.setModelId(this.getModelId());
            f7Parameter.setBizModelId(this.getBizModelId());
            f7Parameter.setShowType(ShowTypeEnum.NUMNAME);
            // 联动维度
            f7Parameter.setShowDimScope(AdjustLinkMappingHelper.queryLinkDetailDimensionMap(this.getModelId(), this.getBizModelId()));
            f7Parameter.setDimMemSelectRange(this.getCurrentTabRowData(selectRowIndex).getDimMemRangeMap());
            EmrF7Util.showMutiDimScopeF7Page(this.getView(), f7Parameter, new CloseCallBack(this, "showtext"));

        }
    }

    /**
     * Single clicks need no handling; the interface requires this method.
     */
    @Override
    public void cellClick(CellClickEvent cellClickEvent) {
    }

    /**
     * 获取当前groupnum 行数据
     *
     * @param row 行索引
     * @return 行数据
     */
    public LinkMappingRowData getCurrentTabRowData(int row) {
        // Uses the cached tab number as the group, so the row is read from the grid of the tab the
        // user is on.
        return getRowData(getCurrentTabIndex(), row);
    }

    /**
     * Deserializes the row's "rowdata" field for the given group. An empty field gives a new,
     * empty LinkMappingRowData, so callers never receive null for a blank row.
     */
    public LinkMappingRowData getRowData(String groupNum, int row) {
        String rowmodelcache = (String) this.getModel().getValue("rowdata" + groupNum, row);
        return StringUtils.isEmpty(rowmodelcache) ? new LinkMappingRowData() : (LinkMappingRowData) deSerializedBytes(rowmodelcache);
    }

    public void setCurrentTabRowData(LinkMappingRowData rowdata, int row) {
        this.setRowData(getCurrentTabIndex(), rowdata, row);
    }

    public void setRowData(String groupNum, LinkMappingRowData rowdata, int row) {
        // Writes the serialized data and its number-and-name display text together, so "showtext"
        // always matches "rowdata"; null clears both.
        this.getModel().setValue("rowdata" + groupNum, rowdata == null ? null : toByteSerialized(rowdata), row);
        this.getModel().setValue("showtext" + groupNum, rowdata == null ? null : rowdata.toPlantString(ShowTypeEnum.NUMNAME), row);
    }


    /**
     * Builds the grid key from the current tab, e.g. tab "2" gives "entity2".
     */
    public String getCurrentEntitySign() {
        return ENTITY_SIGN + this.getCurrentTabIndex();
    }

    /**
     * Defaults to group "1" until a tab switch has stored a value, since the first tab is shown
     * before any switch event.
     */
    public String getCurrentTabIndex() {
        String curTabIndex = (String) this.getPageCache().get(CURRENT_TABINDEX);
        return StringUtils.isEmpty(curTabIndex) ? "1" : curTabIndex;
    }

    /**
     * Called from the tab listener with the part after "tabpageap", e.g. key "tabpageap2" stores
     * "2".
     */
    public void setCurrentTabIndex(String curTabIndex) {
        this.getPageCache().put(CURRENT_TABINDEX, curTabIndex);
    }

    /**
     * Only the presence of the "isAddNew" parameter matters, not its value.
     */
    private boolean isAddNew() {
        return this.getFormCustomParam("isAddNew") != null;
    }

    /**
     * 是否变更
     *
     * @param flag flag
     */
    private void setDataChanged(boolean flag) {
        // Stores "1" for changed and null for unchanged, and getDataChanged tests only for
        // non-null.
        this.getPageCache().put("dataChange", flag ? "1" : null);
    }

    /**
     * 获取是否变更
     */
    private boolean getDataChanged() {
        // True when setDataChanged(true) was the most recent call on this page.
        return this.getPageCache().get("dataChange") != null;
    }
}
