/*
 * Drives a data adjustment bill form that embeds "emr_dataeditcontent" pages in flex panels and
 * coordinates them by message. The scheme's adjtype picks the layout: for "1", rows are split by
 * their "mark" value into a before page and an after page, with a totals panel; for "2", one
 * content page shows all rows. switchSchemeAdjType stores each embedded page's id as JSON in the
 * page cache, and sendMsg addresses pages through it, so no message reaches a page until that
 * method has run. The bill ownership selection lives Base64-serialized in the page cache and is
 * persisted only after a successful Save.
 */
package kd.epm.emr.formplugin.dataadjust;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.IBillPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.dataadjust.DataAdjustHelper;
import kd.epm.emr.business.dataadjust.FieldInfo;
import kd.epm.emr.business.dataadjust.helper.DataAdjustBillHelper;
import kd.epm.emr.business.dataadjust.helper.DataAdjustBillOpRecordHelper;
import kd.epm.emr.business.dataadjust.helper.DataAdjustSchemeHelper;
import kd.epm.emr.business.dataadjust.helper.DataEditHelper;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.emr.common.util.IEntryDataOperator;
import kd.epm.epbs.business.spi.IConsumerService;
import kd.epm.epbs.business.spi.IPluginProviderService;
import kd.epm.epbs.common.bean.EpbsContext;
import kd.epm.epbs.common.bean.IContext;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.MapInitHelper;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;

public class DataAdjustBillPlugin extends AbstractBaseFormPlugin implements IBillPlugin,
        IPluginProviderService, BeforeF7SelectListener,
        IEntryDataOperator, IConsumerService {

    /**
     * Page-cache key for the Base64-serialized ownership map; an empty selection is never stored,
     * the key is removed instead.
     */
    private static final String CACHE_BILL_OWNER_MEMBER_SELECT = "bill_owner_member_select";
    private static final String OWNER_TEXT = "ownerentry_text";
    private static final String OP_LOG_ENTRY = "oplogentry";
    public static final String ADJ_FLEX_CONTENT = "adjustcontent";//调整内容
    public static final String ADJ_FLEX_BEFORE = "adjustbefore";//调整前
    public static final String ADJ_FLEX_AFTER = "adjustafter";//调整后
    /**
     * Page-cache key for a JSON map from flex panel key to embedded page id; switchSchemeAdjType
     * writes the same key as a literal, so both must stay equal.
     */
    public static final String EFFECT_PAGE_ID_MAP = "effectPageIdMap";
    //调整单插件map
    private static final Map<String, String> ADJ_PLUGIN_MAP = MapInitHelper.ofMap(
            "adjBefore", "kd.epm.emr.formplugin.dataadjust.EmrDataEditBeforeBillPlugin",
            "adjAfter", "kd.epm.emr.formplugin.dataadjust.EmrDataEditAfterBillPlugin",
            "addAdj", "kd.epm.emr.formplugin.dataadjust.EmrDataEditBillPlugin");
    /**
     * 调整类型方案的合计面板
     */
    public static final String ADJ_COUNT_FLEX = "adjcountflex";
    /**
     * 合计字段
     */
    public static final String COUNTITEM = "countitem";
    /**
     * 为 false 时跳过下一次合计值计算
     */
    public static final String COUNT_ADJ_VALUE = "COUNT_ADJ_VALUE";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicking the ownership text opens the modal selector instead of editing the text.
        addClickListeners(OWNER_TEXT);
        addItemClickListeners("tbmain");
        ((BasedataEdit) getControl("scheme")).addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initBaseInfo();
        // A newly created bill has no operation history, so the log entry is emptied.
        this.getModel().deleteEntryData(OP_LOG_ENTRY);
    }

    private void initBaseInfo() {
        setValue("id", GlobalIdUtil.genGlobalLongId());
        setValue("model", getModelId());
        setValue("bizmodel", getBizModelId());
        setValue("billno", DataAdjustBillHelper.getCodeRuleNumber());
        // The scheme must be set before switchSchemeAdjType, because getSchemeAdjType reads
        // scheme_id from the model.
        setValue("scheme", getFirstEnableSelectSchemeId());
        // Rows passed in by the opener; null or empty still builds the pages, just with no rows.
        List<Map<String, Object>> datas = (List<Map<String, Object>>) getFormCustomParam("datas");
        // Set before the pages are built because initAdjCount may fill COUNTITEM, whose change
        // would otherwise make countAdj query pages that do not exist yet.
        getPageCache().put(COUNT_ADJ_VALUE, "false");
        switchSchemeAdjType(datas);
        countAdjValue(datas);
    }

    private Long getFirstEnableSelectSchemeId() {
        DynamicObjectCollection schemes = DataAdjustSchemeHelper.queryByDefaultQFilter(getModelId(), getBizModelId(), "2", "id", null);
        // Takes the first row of the query with argument "2", or 0L when it returns nothing.
        return CollectionUtils.isNotEmpty(schemes) ? schemes.get(0).getLong("id") : 0L;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String opKey = ((Control) evt.getSource()).getKey();
        // Only the ownership text control reacts; every other click is left to the superclass.
        if (OWNER_TEXT.equals(opKey))
            showOwnerSelectPage();
    }

    private void showOwnerSelectPage() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setCaption(ResManager.loadKDString("单据归属", "DataAdjustBillPlugin_7", "epm-emr-formplugin", new Object[0]));
        formShowParameter.setFormId("emr_databill_ownerselect");
        formShowParameter.setCustomParam("model", getModelId());
        formShowParameter.setCustomParam("bizmodel", getBizModelId());
        // Passes the current cached selection so the selector opens with it preselected.
        formShowParameter.setCustomParam("owner_selected", getBillOwnerMemberSelected());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The action id "memberSelect" is what closedCallBack matches on.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "memberSelect"));
        getView().showForm(formShowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        // A null return leaves the existing ownership selection and text unchanged.
        if ("memberSelect".equals(actionId) && event.getReturnData() != null) {
            showOwnerSelectText((Map<Long, Long>) event.getReturnData());
        }
    }

    public void afterLoadData(EventObject e) {
        long modelId = this.getModelId();
        long bizModelId = this.getBizModelId();
        Long billId = this.getBillId();
        // Rebuilds ownership text and cache from the stored selection, so checkBeforeSave passes
        // for a loaded bill that already has an owner.
        showOwnerSelectText(DataAdjustBillHelper.getBillOwnerMemberSelected(modelId, bizModelId, billId));
        showBillOperationRecord(DataAdjustBillOpRecordHelper.getOpRecordList(modelId, bizModelId, billId));
        List<Map<String, Object>> billAdjustDataList = DataAdjustBillHelper
                .getBillAdjustDataList(modelId, bizModelId, billId, true);
        getPageCache().put(COUNT_ADJ_VALUE, "false");
        switchSchemeAdjType(billAdjustDataList);
        countAdjValue(billAdjustDataList);
        // The setValue calls made while loading would mark the bill dirty, so the flag is cleared
        // last.
        this.getModel().setDataChanged(false);
    }

    private void countAdjValue(List<Map<String, Object>> billAdjustDataList) {
        // the one-shot skip serves only the recount that filling COUNTITEM fires while the pages open
        getPageCache().remove(COUNT_ADJ_VALUE);
        // Totals exist only for scheme type "1"; for other types or no rows the totals fields keep
        // their values.
        if (isAdjType() && CollectionUtils.isNotEmpty(billAdjustDataList)) {
            String fieldNumber = (String) this.getModel().getValue(COUNTITEM);
            if (StringUtils.isBlank(fieldNumber)) {
                return;
            }
            // The data maps are matched with a lowercase key; Locale.ENGLISH keeps the lowercasing
            // independent of the user's locale.
            fieldNumber = fieldNumber.toLowerCase(Locale.ENGLISH);
            BigDecimal beforeValue = BigDecimal.ZERO;
            BigDecimal afterValue = BigDecimal.ZERO;
            for (Map<String, Object> item : billAdjustDataList) {
                // Same split as in switchSchemeAdjType, so the totals match what each pane shows;
                // for example, rows {amount 10}, {amount 5, mark x} and {amount 3} give before 13,
                // after 5 and diff -8.
                if (item.get("mark") == null || StringUtils.isBlank(item.get("mark").toString())) {
                    // A row without the field counts as zero.
                    beforeValue = beforeValue.add(new BigDecimal(item.getOrDefault(fieldNumber, "0").toString()));
                } else {
                    afterValue = afterValue.add(new BigDecimal(item.getOrDefault(fieldNumber, "0").toString()));
                }
            }
            this.getModel().setValue("adjbeforecount", beforeValue);
            this.getModel().setValue("adjaftercount", afterValue);
            this.getModel().setValue("diffcount", afterValue.subtract(beforeValue));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        switch (name) {
            case "scheme":
                // A scheme change rebuilds the panes from the opener's original "datas", not from
                // edits made in the current panes.
                getPageCache().put(COUNT_ADJ_VALUE, "false");
                List<Map<String, Object>> datas = (List<Map<String, Object>>) getFormCustomParam("datas");
                switchSchemeAdjType(datas);
                countAdjValue(datas);
                break;
            case "ownerentry_text":
                // Clearing the ownership text also drops the cached selection, so Save then
                // demands a new owner.
                if (StringUtils.isEmpty((String) e.getChangeSet()[0].getNewValue()))
                    cacheBillOwnerMemberSelected(null);
                break;
            case COUNTITEM:
                countAdj();
                break;
            default:
                break;
        }
    }

    private void countAdj() {
        // Consumes the one-shot skip: the first call after the flag is set only removes it, and
        // later calls recount normally.
        if (getPageCache().get(COUNT_ADJ_VALUE) != null
                && getPageCache().get(COUNT_ADJ_VALUE).equals("false")) {
            getPageCache().remove(COUNT_ADJ_VALUE);
            return;
        }
        String fieldNumber = (String) this.getModel().getValue(COUNTITEM);
        if (StringUtils.isBlank(fieldNumber)) {
            return;
        }
        // Here the totals come from the live pages, unlike countAdjValue, which sums raw rows.
        BigDecimal beforeValue = getDataCount(ADJ_FLEX_BEFORE, fieldNumber);
        BigDecimal afterValue = getDataCount(ADJ_FLEX_AFTER, fieldNumber);
        this.getModel().setValue("adjbeforecount", beforeValue);
        this.getModel().setValue("adjaftercount", afterValue);
        this.getModel().setValue("diffcount", afterValue.subtract(beforeValue));
    }

    private BigDecimal getDataCount(String flexName, String fieldNumber) {
        BigDecimal value = BigDecimal.ZERO;
        EpbsOperationResult result = sendMsg("get_data_count", flexName, fieldNumber);
        // A failed query shows its message and counts as zero, so the totals are still written.
        if (result.isSuccess()) {
            value = (BigDecimal) result.getData();
        } else {
            getView().showErrorNotification(result.getMsg());
        }
        return value;
    }

    private boolean isAdjType() {
        return "1".equals(getSchemeAdjType());
    }

    private String getSchemeAdjType() {
        DynamicObject dyn = QueryServiceHelper.queryOne(
                "emr_dataadjustscheme",
                "id,adjtype",
                new QFilter[]{new QFilter("id", "=", LongUtil.toLong(this.getModel().getValue("scheme_id")))});
        if (dyn == null)
            return null;
        return dyn.getString("adjtype");
    }

    private void switchSchemeAdjType(List<Map<String, Object>> dataList) {
        String schemeAdjType = getSchemeAdjType();
        if (schemeAdjType == null) {
            return;
        }
        // Filled with one entry per page built below; a type other than "1" or "2" stores an empty
        // map.
        Map<String, String> flexPageIds = new HashMap<>(3);

        if ("1".equals(schemeAdjType)) {
            this.getView().setVisible(false, ADJ_FLEX_CONTENT);
            this.getView().setVisible(true, ADJ_COUNT_FLEX);
            this.getView().setVisible(true, ADJ_FLEX_BEFORE, ADJ_FLEX_AFTER);
            // Runs before the pages are built, so a COUNTITEM default set here hits the skip flag
            // rather than querying pages.
            initAdjCount();
            List<Map<String, Object>> beforeDataList = new ArrayList<>(16);
            List<Map<String, Object>> afterDataList = new ArrayList<>(16);
            if (CollectionUtils.isNotEmpty(dataList)) {
                for (Map<String, Object> item : dataList) {
                    // A row goes to the after list only when its mark is present and not blank.
                    if (item.get("mark") == null || StringUtils.isBlank(item.get("mark").toString())) {
                        beforeDataList.add(item);
                    } else {
                        afterDataList.add(item);
                    }
                }
            }
            // Each call returns the embedded page id, which is what getTargetPageIds later
            // resolves from the panel key.
            flexPageIds.put(ADJ_FLEX_BEFORE, showDataEditPage(beforeDataList, getBillId(), ADJ_FLEX_BEFORE, "adjBefore"));
            flexPageIds.put(ADJ_FLEX_AFTER, showDataEditPage(afterDataList, getBillId(), ADJ_FLEX_AFTER, "adjAfter"));
        }

        if ("2".equals(schemeAdjType)) {
            this.getView().setVisible(true, ADJ_FLEX_CONTENT);
            this.getView().setVisible(false, ADJ_COUNT_FLEX);
            this.getView().setVisible(false, ADJ_FLEX_BEFORE, ADJ_FLEX_AFTER);
            flexPageIds.put(ADJ_FLEX_CONTENT, showDataEditPage(dataList, getBillId(), ADJ_FLEX_CONTENT, "addAdj"));
        }
        // Overwrites the whole map, so ids of pages shown for the previous scheme are no longer
        // addressed.
        getPageCache().put("effectPageIdMap", SerializationUtils.toJsonString(flexPageIds));
    }

    /**
     * 初始化合计下拉列表
     */
    private void initAdjCount() {
        List<FieldInfo> fields = DataAdjustHelper.getFields(getModelId(), getBizModelId());
        List<ComboItem> comboItems = fields.stream()
                .filter(e -> e.isMetric() && e.getType().isDigital() && e.isDynamic())
                .map(e -> new ComboItem(new LocaleString(e.getName()), e.getNumber()))
                .collect(Collectors.toList());
        ComboEdit countControl = this.getControl(COUNTITEM);
        countControl.setComboItems(comboItems);
        Object selectedItem = getModel().getValue(COUNTITEM);
        // A default is set only when nothing is selected, so a loaded bill keeps its saved choice.
        if ((Objects.isNull(selectedItem) || StringUtils.isBlank(selectedItem.toString()))
                && CollectionUtils.isNotEmpty(comboItems)) {
            // This setValue fires propertyChanged for COUNTITEM, which is where the skip flag is
            // usually consumed.
            this.getModel().setValue(COUNTITEM, comboItems.get(0).getValue());
        }
    }

    private Set<String> getTargetPageIds(String targetKey) {
        String dataStr = getPageCache().get(EFFECT_PAGE_ID_MAP);
        if (StringUtils.isBlank(dataStr)) {
            // Before any page is built, messages go to no page.
            return Collections.emptySet();
        }
        Map<String, String> flexPageIds = (Map<String, String>) SerializationUtils.fromJsonString(dataStr, Map.class);
        if (StringUtils.isBlank(targetKey)) {
            // A blank key means broadcast: the ids of all embedded pages.
            return new HashSet<>(flexPageIds.values());
        }
        // A key with no entry yields a set holding null.
        return Collections.singleton(flexPageIds.get(targetKey));
    }

    private String showDataEditPage(List<Map<String, Object>> dataList, Long billId, String targetKey, String adjType) {
        Long modeId = getModelId();
        Long bizModelId = getBizModelId();
        Map<String, Object> paramValues = new HashMap<>(16);
        paramValues.put("billId", billId);
        paramValues.put("model", modeId);
        paramValues.put("bizmodel", bizModelId);
        // getDyId gives 0L when no scheme is selected.
        paramValues.put("schemeId", getDyId("scheme"));
        paramValues.put("adjType", adjType);
        // Rows go to the embedded page as a JSON string.
        paramValues.put("datas", SerializationUtils.toJsonString(dataList));
        paramValues.put("billstatus", getBillStatus());
        return DataEditHelper.showDataEditView(this, this.getView(),
                "emr_dataeditcontent",
                targetKey,
                paramValues,
                ADJ_PLUGIN_MAP.get(adjType)
        );
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        // checkBeforeSave cancels the save itself when no owner is chosen, so the panes are asked
        // only once ownership is present.
        if (source instanceof Save && checkBeforeSave(args)) {
            boolean isCancel;
            if (isAdjType()) {
                // The after pane is checked only if the before pane passes, so at most one pane
                // reports a failure.
                isCancel = !sendMsg("msg_checkBeforeSave", ADJ_FLEX_BEFORE, null).isSuccess();
                if (!isCancel)
                    isCancel = !sendMsg("msg_checkBeforeSave", ADJ_FLEX_AFTER, null).isSuccess();
            } else {
                isCancel = !sendMsg("msg_checkBeforeSave", ADJ_FLEX_CONTENT, null).isSuccess();
            }
            args.setCancel(isCancel);
        } else if (source instanceof Submit)
            args.setCancel(checkDataStatus());
    }

    private boolean checkBeforeSave(BeforeDoOperationEventArgs args) {
        // Reads the cache only; an owner shown only as text does not count.
        Map<Long, Long> billOwnerMemberSelected = getBillOwnerMemberSelected();
        if (billOwnerMemberSelected.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请填写“单据归属”。", "DataAdjustBillPlugin_8", "epm-emr-formplugin", new Object[0]));
            args.setCancel(true);
            return false;
        }
        return true;
    }

    private boolean checkDataStatus() {
        // An unsaved bill has no row in emr_datadbill and cannot be submitted.
        if (!QueryServiceHelper.exists("emr_datadbill", getBillId())) {
            getView().showTipNotification(ResManager.loadKDString("请保存单据。", "DataAdjustBillPlugin_5", "epm-emr-formplugin", new Object[0]));
            return true;
        }
        // For scheme type "1" only the after pane is asked about unsaved edits.
        String targetKey = isAdjType() ? ADJ_FLEX_AFTER : ADJ_FLEX_CONTENT;
        EpbsOperationResult epbsOperationResult = sendMsg("get_data_status", targetKey, null);
        Object data = epbsOperationResult.getData();
        // Only a Boolean true blocks; any other reply lets the submit go on.
        if (data instanceof Boolean && (Boolean) data) {
            getView().showTipNotification(ResManager.loadKDString("存在未保存的调整数据，请先保存。", "DataAdjustBillPlugin_4", "epm-emr-formplugin", new Object[0]));
            return true;
        }
        return false;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Pane data is saved only after the bill's own save succeeded, so the rows are written
        // under a bill that exists.
        if (args.getSource() instanceof Save && args.getOperationResult().isSuccess()) {
            if (isAdjType()) {
                sendMsg("msg_save", ADJ_FLEX_BEFORE, null);
                sendMsg("msg_save", ADJ_FLEX_AFTER, null);
            } else {
                sendMsg("msg_save", ADJ_FLEX_CONTENT, null);
            }
            // Ownership is written under the same bill id the panes used.
            DataAdjustBillHelper.saveBillOwnerMemberSelected(getModelId(), getBizModelId(), getBillId(), getBillOwnerMemberSelected());
        }
        if (args.getOperationResult().isSuccess()) {
            // The null target broadcasts the new bill status to every page so each can lock or
            // unlock editing; this runs after any successful operation, not only Save.
            sendMsg("msg_setDataEditEnable", null, getBillStatus());
            showBillOperationRecord(DataAdjustBillOpRecordHelper.getOpRecordList(getModelId(), getBizModelId(), getBillId()));
            // Refreshing the log changes the model, so the dirty flag is cleared again.
            this.getModel().setDataChanged(false);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String name = event.getProperty().getName();
        if ("scheme".equals(name)) {
            event.addCustomQFilter(
                    DataAdjustSchemeHelper.getDefaultFilter(getModelId(), getBizModelId(), "2"));
        }
    }

    /**
     * 显示单据归属
     */
    private void showOwnerSelectText(Map<Long, Long> selected) {
        // Builds the text from the cached model definition, then caches the selection; null or
        // empty removes the cache.
        this.getModel().setValue(OWNER_TEXT, DataAdjustBillHelper.getBillOwnerShowText(EmrModelCacheHelper.get(getModelId()), selected));
        cacheBillOwnerMemberSelected(selected);
    }

    private Map<Long, Long> getBillOwnerMemberSelected() {
        String cache = getPageCache().get(CACHE_BILL_OWNER_MEMBER_SELECT);
        if (cache != null) {
            // The cache holds only what cacheBillOwnerMemberSelected wrote, so it deserializes
            // back to the same map type.
            return (Map<Long, Long>) SerializationUtils.deSerializeFromBase64(cache);
        }
        // Callers get an empty map, never null, when no owner is chosen.
        return Collections.emptyMap();
    }

    private void cacheBillOwnerMemberSelected(Map<Long, Long> memberSelect) {
        // An empty map is treated like null, so checkBeforeSave sees no owner.
        if (memberSelect != null && !memberSelect.isEmpty()) {
            getPageCache().put(CACHE_BILL_OWNER_MEMBER_SELECT, SerializationUtils.serializeToBase64(memberSelect));
        } else {
            getPageCache().remove(CACHE_BILL_OWNER_MEMBER_SELECT);
        }
    }

    private void showBillOperationRecord(List<DynamicObject> opRecordList) {
        // The callback runs once per row; ForObject supplies the row index and its entity, and
        // each field is copied from the record at that index.
        reloadEntryData(OP_LOG_ENTRY, opRecordList.size(), row -> {
            ForObject forObject = (ForObject) row;
            DynamicObject object = opRecordList.get(forObject.getForIndex());
            DynamicObject rowEntity = forObject.getForRowObjet();
            rowEntity.set("operation", object.getString("operation"));
            // Only the user's name is shown, not the user reference.
            rowEntity.set("opuser", object.getString("user.name"));
            rowEntity.set("optime", object.getDate("optime"));
        });
    }

    private Long getDyId(String property) {
        Object value = getModel().getValue(property);
        // A null or non-reference value yields 0L.
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        return 0L;
    }

    private String getBillStatus() {
        return (String) getModel().getValue("billstatus");
    }

    private EpbsOperationResult sendMsg(String opKey, String targetKey, Object data) {
        // A null targetKey sends to every embedded page, a key sends only to that panel's page.
        return this.sendMessage("emr_dataeditcontent",
                getTargetPageIds(targetKey),
                new EpbsContext(opKey, data)
        );
    }

    public EpbsOperationResult<Object> receiveMessage(IContext context) {
        EpbsOperationResult<Object> result = new EpbsOperationResult<>();
        String opKey = context.getOpKey();
        switch (opKey) {
            // A change message with no field recounts at once; one naming a field recounts only
            // when it matches COUNTITEM ignoring case, so edits to other fields send no queries.
            case "msg_data_change":
                if (context.getData() == null) {
                    countAdj();
                    break;
                }
                // Without a chosen total field there is nothing to recount.
                if (this.getModel().getValue(COUNTITEM) == null) {
                    break;
                }
                if (context.getData().toString().equalsIgnoreCase(this.getModel().getValue(COUNTITEM).toString())) {
                    countAdj();
                    break;
                }
                break;
            case "msg_COPY_NOTICE":
                // A copy notice from a page is relayed to the after pane only.
                sendMsg("msg_COPY_NOTICE", ADJ_FLEX_AFTER, context.getData());
                break;
            default:
                break;
        }
        // The reply is always a new result with no data set.
        return result;
    }

    @Override
    public long getModelId() {
        // The bill's own model reference wins; the opener's parameter is used only while that
        // reference is unset.
        Long modeId = this.getDyId("model");
        if (IDUtils.isNull(modeId)) {
            modeId = (Long) this.getFormCustomParam("model");
        }
        return modeId;
    }

    /**
     * @return 业务模型ID
     */
    public long getBizModelId() {
        // Same fallback as getModelId: the bill field first, the opener's "bizmodel" parameter
        // second.
        Long bizModelId = this.getDyId("bizmodel");
        if (IDUtils.isNull(bizModelId)) {
            bizModelId = (Long) this.getFormCustomParam("bizmodel");
        }
        return bizModelId;
    }

    private Long getBillId() {
        // Set from a generated global id in initBaseInfo, so pages and ownership use it before the
        // bill is stored.
        return (Long) this.getModel().getValue("id");
    }

}
