/*
 * Edits the detail rows of a share factor in a grid whose columns are built at runtime from a JSON
 * field list (form parameter "datas"), with a numeric value column always added at the end. On
 * creation the grid is filled from factor row JSON when the factor type is static. The toolbar
 * copies selected rows, exports them to Excel, or opens an import form whose result is appended
 * through closedCallBack. A dimension cell opens a single-select member picker, which writes both
 * a hidden member id column and a "number|name" display column. Saving and closing arrive as
 * messages in receiveMessage; a page-cache flag records unsaved edits, and beforeClosed hands the
 * rows and factor id back to the parent.
 */
package kd.epm.emr.formplugin.sharefactor;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.emr.business.dataadjust.DataAdjustHelper;
import kd.epm.emr.business.dataadjust.FieldInfo;
import kd.epm.emr.business.enums.ShareFactorTypeEnum;
import kd.epm.emr.business.enums.ShareFactorValueTypeEnum;
import kd.epm.emr.business.model.f7.EmrMemberF7Parameter;
import kd.epm.emr.business.rules.sharerule.sharefactor.ShareFactorDetailExcelExportHelper;
import kd.epm.emr.business.rules.sharerule.sharefactor.ShareFactorHelper;
import kd.epm.emr.business.rules.sharerule.sharefactor.model.ShareFactorStaticEntryDataVO;
import kd.epm.emr.common.model.cache.EmrModelCache;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.emr.formplugin.AbstractEmrBaseFormPlugin;
import kd.epm.epbs.business.model.memberf7.MemberF7Utils;
import kd.epm.epbs.business.page.model.DateTimeElement;
import kd.epm.epbs.business.page.model.DecimalEditElement;
import kd.epm.epbs.business.page.model.Element;
import kd.epm.epbs.business.page.model.IntegerEditElement;
import kd.epm.epbs.business.page.model.LongEditElement;
import kd.epm.epbs.business.page.model.Page;
import kd.epm.epbs.business.page.model.TextEditElement;
import kd.epm.epbs.business.page.model.entry.DynamicEntry;
import kd.epm.epbs.business.spi.IConsumerService;
import kd.epm.epbs.common.bean.IContext;
import kd.epm.epbs.common.bean.IOperationTypeInfo;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.DateTimeUtils;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.OperationMsgUtil;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.model.memberf7.bean.EpbsSelectedMember;
import kd.epm.epbs.formplugin.model.memberf7.bean.MultiF7Result;
import kd.epm.epbs.formplugin.pageinteraction.DynamicPage;

/**
 * 共享因子定义 字段信息配置插件
 */
public class ShareFactorDimFieldEditPlugin extends AbstractEmrBaseFormPlugin implements DynamicPage, IConsumerService {

    /**
     * Key of the dynamic entry grid; it is used both as the model entry name and as the EntryGrid
     * control key.
     */
    private static final String ENTRY_ENTITY = "entryentity";

    private static final String PKID = "pkid";

    /**
     * 数值编码
     */
    public static final String NUMBERVALUE = "xhgbsharefactor_val";

    /**
     * 工具条 复制
     */
    private static final String COPY_ENTRY = "copyentry";
    /**
     * 工具条 导出
     */
    private static final String EXPORT = "export";
    /**
     * 工具条 导入
     */
    private static final String IMPORT = "import";

    /**
     * Page-cache key that holds "true" while the grid has unsaved changes. Copy, import, property
     * changes and new/delete row operations set it, actionSave removes it, and the close request
     * reads it.
     */
    private static final String IS_DIMFIELDEDITPAGE_MODIFY = "IS_DIMFIELDEDITPAGE_MODIFY";

    /**
     * Decimal places for percent values, applied both when rows are loaded (setScale) and as the
     * display scale of the value column.
     */
    private static final int VALUE_SCALE = 4;

    /**
     * Allowed range for the percent value column, given to the element as a data scope; it matches
     * the 0–100 clamp applied when rows are loaded.
     */
    private static final String VALUE_SCOPE = "[0,100]";


    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * Columns are created before any row is filled, because row values are written by field sign
     * to properties that createColumns puts on the dynamic page. createColumns also appends the
     * value column to fieldInfoList, so the list later passed to buildEntryEntityByStaticVO
     * includes it.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //字段列表
        List<FieldInfo> fieldInfoList = getFields();
        String type = (String) this.getFormCustomParam("type");



        createColumns(fieldInfoList);



        Object dataEntryJson = this.getFormCustomParam("dataenrey_json");
        // The factor id is kept as a string in the page cache; actionSave treats 0 as a factor not
        // yet saved and inserts it instead of updating.
        Long factorId = LongUtil.toLong(this.getFormCustomParam("factor_id"));
        this.getPageCache().put("factor_id", String.valueOf(factorId));
        // Rows are rebuilt from JSON only for the static factor type and only when the caller
        // passed row JSON; otherwise the grid starts empty.
        if (ShareFactorTypeEnum.STATIC.getCode().equals(type)
                && dataEntryJson != null) {
            if (!CollectionUtils.isNotEmpty(fieldInfoList)) {
                return;
            }
            //静态共享因子的单据数据需要单独处理
            IDataModel dataModel = this.getModel();
            // Each VO is one grid row: an optional value string plus column data matched to fields
            // by number.
            List<ShareFactorStaticEntryDataVO> dataVOList = JSONUtils.parseArray(dataEntryJson.toString(), ShareFactorStaticEntryDataVO.class);

            buildEntryEntityByStaticVO(dataVOList, dataModel, fieldInfoList, true);
        }

    }

    /**
     * Writes VOs into the grid between beginInit and endInit. With isNew true, existing rows are
     * deleted and filling starts at row 0; with isNew false, rows are appended. For example, with
     * 3 existing rows and 2 VOs, two rows are created and i starts at 3, filling rows 3 and 4. i
     * advances once per VO, even when some of its columns are skipped, so each VO stays on its own
     * row.
     */
    private void buildEntryEntityByStaticVO(List<ShareFactorStaticEntryDataVO> dataVOList, IDataModel dataModel,
                                            List<FieldInfo> fieldInfoList, boolean isNew) {


        dataModel.beginInit();

        int i = 0;
        if (isNew) {
            dataModel.deleteEntryData(ENTRY_ENTITY);
        } else {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
            i = entryEntity.size();
        }


        if (CollectionUtils.isNotEmpty(dataVOList)) {
            int rowNum = dataVOList.size();
            // All rows for the VOs are created in one batch before any value is written, so the
            // index i always points at an existing row.
            dataModel.batchCreateNewEntryRow(ENTRY_ENTITY, rowNum);
            // Collectors.toMap throws IllegalStateException if two fields share a number, so field
            // numbers must be unique.
            Map<String, FieldInfo> fieldNumMap = fieldInfoList.stream().collect(Collectors
                    .toMap(FieldInfo::getNumber, Function.identity()));
            for (ShareFactorStaticEntryDataVO dataVO : dataVOList) {

                String dataValue = dataVO.getValue();
                // An empty value leaves the value cell unset for that row.
                if (StringUtils.isNotEmpty(dataValue)) {
                    BigDecimal value = new BigDecimal(dataValue);
                    // For percent factors the value is rounded to 4 places with HALF_DOWN and
                    // clamped to 0..100. For example, "100.00005" becomes 100.0000 (an exact half
                    // rounds down), "-0.5" becomes 0, and "123.456" becomes 100.
                    if (ShareFactorValueTypeEnum.PERCENT.getCode().equals(this.getFormCustomParam("valuetype"))) {

                        value = value.setScale(VALUE_SCALE, RoundingMode.HALF_DOWN);
                        if (value.compareTo(BigDecimal.ZERO) < 0) {
                            //不能小于0
                            value = BigDecimal.ZERO;
                        } else if (value.compareTo(new BigDecimal("100")) > 0) {
                            //不能大于100
                            value = new BigDecimal("100");
                        }

                    }
                    dataModel.setValue(ShareFactorHelper.getSignByNumber(NUMBERVALUE), value, i);
                }


                List<ShareFactorStaticEntryDataVO.ColData> colDataList = dataVO.getColDataList();
                if (CollectionUtils.isNotEmpty(colDataList)) {
                    for (ShareFactorStaticEntryDataVO.ColData colData : colDataList) {
                        String fieldNumber = colData.getNumber();
                        // Column data whose number matches no current field is ignored, so VOs
                        // from an older field layout still load the columns that remain.
                        if (fieldNumMap.containsKey(fieldNumber)) {
                            FieldInfo fieldInfo = fieldNumMap.get(fieldNumber);
                            String sign = ShareFactorHelper.getSignByNumber(fieldNumber);
                            // A field without a dimension id is a plain field. A null value is
                            // skipped, and datetime text is parsed; a ParseException is rethrown
                            // unchecked, which stops the fill part way.
                            if (!IDUtils.isNotNull(fieldInfo.getDimId())) {
                                // 非维度字段
                                if (colData.getVal() == null) {
                                    continue;
                                }
                                if (BizModelErDataTypeEnum.DATETIME == fieldInfo.getType()) {
                                    try {
                                        dataModel.setValue(sign, DateTimeUtils.parseDate(colData.getVal().toString()), i);
                                    } catch (ParseException ex) {
                                        throw new RuntimeException(ex);
                                    }
                                } else {
                                    dataModel.setValue(sign, colData.getVal(), i);
                                }
                            } else {
                                // 维度字段
                                Long memberId = colData.getMemberId();
                                dataModel.setValue(ShareFactorHelper.getDimValueId(fieldNumber), memberId, i);
                                EpbsMemberCache epbsMemberCache = EpbsMemberCacheHelper.get(getModelId(), fieldInfo.getDimId());
                                MemberBean member = epbsMemberCache.getMember(memberId);
                                if (member != null) {
                                    dataModel.setValue(sign, member.getNumber() + "|" + member.getNameString(), i);
                                }
                            }
                        }
                    }
                }
                i++;
            }
        }
        // The grid view is refreshed before endInit so the rows written above are shown.
        this.getView().updateView(ENTRY_ENTITY);
        dataModel.endInit();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Copy marks the page as modified right away. Export changes nothing, and import marks it
        // only when its callback actually adds rows.
        switch (itemKey) {
            case COPY_ENTRY:
                copyEntry();
                this.getPageCache().put(IS_DIMFIELDEDITPAGE_MODIFY, "true");
                break;
            case EXPORT:
                exportEntry();
                break;
            case IMPORT:
                importEntry();
                break;
            default:
                break;
        }

    }

    /**
     * Opens the import form as a modal, with the import plugin attached and the close callback id
     * IMPORT, so closedCallBack can tell its result apart from member-picker results. The form
     * receives the field list JSON, the type, the business model and the value type.
     */
    private void importEntry() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(getMetaDataEntity(this.getView(), "epbs_import"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("modelId", this.getModelId());
        showParameter.setCustomParam("type", this.getFormCustomParam("type"));
        showParameter.setCustomParam("bizmodel", this.getFormCustomParam("bizmodel"));
        IDataModel dataModel = this.getModel();
        // The entry data sent to the import form is a newly created, empty collection serialized
        // to JSON, so the current grid rows are not passed to it.
        DynamicObjectCollection entry = new DynamicObjectCollection();
        entry.clear();
        List<FieldInfo> fields = getFields();
        String fieldsStr = JSONUtils.toString(fields);
        String entryStr = JSONUtils.toString(entry);
        showParameter.setCustomParam("entryDatas", entryStr);

        showParameter.setCustomParam("fields", fieldsStr);
        showParameter.setCustomParam("valuetype", this.getFormCustomParam("valuetype"));
        FormConfig formConfig = FormMetadataCache.getFormConfig(getMetaDataEntity(this.getView(), "epbs_import"));
        showParameter.setFormConfig(formConfig);
        String pluginClassName = ShareFactorDetailsImportBasePlugin.class.getName();
        if (StringUtils.isNotEmpty(pluginClassName)) {
            showParameter.addCustPlugin(pluginClassName);
            CloseCallBack callBack = new CloseCallBack(this.getPlugin(), IMPORT);
            showParameter.setCloseCallBack(callBack);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * Exports only the selected rows. The row indexes from the grid pick entries out of the model
     * collection, which is converted to VOs with the field list before the Excel download is built
     * with the factor type and value type.
     */
    private void exportEntry() {
        EntryGrid entryGrid = (EntryGrid) this.getControl(ENTRY_ENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要导出的数据。"
                    , "ShareFactorDimFieldEditPlugin_0", "epm-emr-formplugin", new Object[0]));
            return;
        }
        IDataModel dataModel = this.getModel();
        DynamicObjectCollection entity = dataModel.getEntryEntity(ENTRY_ENTITY);

        DynamicObjectCollection exportEntry = new DynamicObjectCollection();
        for (int selectRow : selectRows) {
            exportEntry.add(entity.get(selectRow));
        }
        List<FieldInfo> fields = getFields();
        List<ShareFactorStaticEntryDataVO> shareFactorStaticEntryDataVOS = ShareFactorHelper.staticEntryData2VOList(getModelId(), exportEntry, fields);
        ShareFactorDetailExcelExportHelper.downloadExcel(this.getView(), this.getModelId(), fields,
                shareFactorStaticEntryDataVOS,
                (String) this.getFormCustomParam("type"),
                (String) this.getFormCustomParam("valuetype")
        );
    }

    /**
     * Appends a clone of each selected row, in selection order, at the end of the grid. The
     * selected indexes were read before any row is added, so the new rows do not shift them.
     */
    private void copyEntry() {
        EntryGrid entryGrid = (EntryGrid) this.getControl(ENTRY_ENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要复制的数据。"
                    , "ShareFactorDimFieldEditPlugin_1", "epm-emr-formplugin", new Object[0]));
            return;
        }
        IDataModel dataModel = this.getModel();
        DynamicObjectCollection entity = dataModel.getEntryEntity(ENTRY_ENTITY);
        for (int selectRow : selectRows) {
            DynamicObject sourceData = (DynamicObject) entity.get(selectRow);
            //复制源数据
            DynamicObject targetData = (DynamicObject) OrmUtils.clone(sourceData, false, true);
            dataModel.createNewEntryRow(ENTRY_ENTITY, targetData);
        }
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        List<FieldInfo> fields = this.getFields();
        // Click listeners are registered only on dimension columns, keyed by the sign of the
        // lower-cased field number. These are the same keys that createColumns gives the display
        // elements and that click later resolves back to a field.
        String[] fieldStrs = fields.stream().filter(p -> IDUtils.isNotNull(p.getDimId())).map(f -> ShareFactorHelper.getSignByNumber(f.getLowerCaseNumber())).toArray(String[]::new);
        this.addClickListeners(fieldStrs);
        this.addItemClickListeners("advcontoolbarap");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        // Both custom parameters are unboxed to long, so each must be present as a Long; a missing
        // one throws NullPointerException.
        long modelId = (Long) this.getFormCustomParam("model");
        long bizModelId = (Long) this.getFormCustomParam("bizmodel");
        String sign = ((Control) evt.getSource()).getKey();
        String number = ShareFactorHelper.getNumberBySign(sign);
        EmrModelCache modelCache = EmrModelCacheHelper.get(modelId);
        // The clicked control key is turned back into a field number and matched
        // case-insensitively, because the column keys are built from the lower-cased number. A key
        // that matches no field opens nothing.
        Optional<FieldInfo> fieldInfo = getFields().stream().filter(e -> number.equalsIgnoreCase(e.getNumber())).findFirst();
        if (fieldInfo.isPresent()) {
            FieldInfo field = fieldInfo.get();
            // The picker allows a single leaf member and pre-selects the member whose id is in the
            // current row's hidden id column, when that member is found in the cache.
            EmrMemberF7Parameter f7Param = new EmrMemberF7Parameter(Long.valueOf(modelId), field.getDimId());
            f7Param.setShowCustomProperty(false);
            f7Param.setEnableView(true);
            f7Param.setCanSelectRoot(true);
            f7Param.setMultiSelect(false);
            f7Param.setOnlySelLeaf(true);
            EpbsMemberCache epbsMemberCache = EpbsMemberCacheHelper.get(getModelId(), field.getDimId());
            if (epbsMemberCache != null) {
                Long memberId = (Long) this.getModel().getValue(ShareFactorHelper.getDimValueId(number));
                if (IDUtils.isNotNull(memberId)) {
                    MemberBean memberBean = epbsMemberCache.getMember(memberId);
                    if (memberBean != null) {
                        f7Param.setSelectIds(Sets.newHashSet(memberBean.getId()));
                    }
                }
            }
            f7Param.setViewFilterList(DataAdjustHelper.getDimViewIds(modelCache.getBizModelById(bizModelId),
                    field.getId(), field.getDimId()));
            // The callback id is the clicked column's sign, which closedCallBack uses to find the
            // columns to write.
            MemberF7Utils.openF7(getView(), f7Param, new CloseCallBack(this, sign));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        Object returnData = event.getReturnData();
        // An import result is appended below the existing rows (isNew false), and the page is
        // marked modified. An empty or non-list result changes nothing.
        if (IMPORT.equals(actionId)) {
            if (returnData instanceof List) {
                List<ShareFactorStaticEntryDataVO> factorEntryDataVOList = (List<ShareFactorStaticEntryDataVO>) returnData;
                if (CollectionUtils.isEmpty(factorEntryDataVOList)) {
                    return;
                }
                List<FieldInfo> fields = this.getFields();
                String type = (String) this.getFormCustomParam("type");
                IDataModel dataModel = this.getModel();
                buildEntryEntityByStaticVO(factorEntryDataVOList, dataModel, fields, false);
                this.getPageCache().put(IS_DIMFIELDEDITPAGE_MODIFY, "true");
            }
        } else {
            // Any other action id is a dimension column sign from click. The first selected
            // member's id goes into the hidden id column and its display name into the visible
            // column; setValue without an index writes to the current row.
            if (returnData instanceof MultiF7Result) {
                String sign = actionId;
                String number = ShareFactorHelper.getNumberBySign(sign);
                MultiF7Result member = (MultiF7Result) returnData;
                if (CollectionUtils.isNotEmpty(member.getSelectedMemberList())) {
                    EpbsSelectedMember selectedMember = (EpbsSelectedMember) member.getSelectedMemberList().get(0);
                    this.getModel().setValue(ShareFactorHelper.getDimValueId(number), selectedMember.getId());
                    this.getModel().setValue(sign, DataAdjustHelper.getDisplayNameStr(selectedMember.getNumber(), selectedMember.getName()));
                }
            }
        }
    }

    /**
     * Parses the "datas" parameter on each call and returns an empty ArrayList when the text is
     * blank or the parse yields nothing. Callers that append the value column (createColumns and
     * checkSave) do so on the list returned to them.
     */
    private List<FieldInfo> getFields() {
        String dataStr = (String) this.getFormCustomParam("datas");
        List<FieldInfo> fieldInfoList = JSONUtils.parseArray(dataStr, FieldInfo.class);
        if (StringUtils.isBlank(dataStr) || CollectionUtils.isEmpty(fieldInfoList)) {
            return new ArrayList<>();
        } else {
            return fieldInfoList;
        }
    }

    /**
     * Builds the dynamic grid. For each field, a dimension field first gets a hidden LONG id
     * column and then its display column; other fields get only a display column. A hidden
     * "auditelement" id column goes last, and the sequence column is turned on. The value column
     * is appended to the given list here, so it always becomes the last field column. A null list
     * is replaced by a new one.
     */
    private void createColumns(List<FieldInfo> fields) {

        if (fields == null) {
            fields = new ArrayList<>(16);
        }
        // 添加默认数值列

        fields.add(new FieldInfo(0L, 0L, NUMBERVALUE, ResManager.loadKDString("数值", "ShareFactorDimFieldEditPlugin_2", "epm-emr-formplugin", new Object[0]),
                BizModelErDataTypeEnum.NUMBER, true, false));
        Page page = new Page();
        DynamicEntry entry = new DynamicEntry("entryentity");
        for (FieldInfo field : fields) {
            String fieldNumber = field.getLowerCaseNumber();
            boolean isLock = false;

            Element element = getElement(ShareFactorHelper.getSignByNumber(fieldNumber), field.getName(), field.getType(),
                    IDUtils.isNotNull(field.getDimId()), field.isRequest(), field.isUnique(), isLock);
            //设置控件最大长度
            element.setLength(field.getFieldLength());
            element.setMustInput(field.isRequest());

            if (IDUtils.isNotNull(field.getDimId())) {
                Element idElement = getElement(ShareFactorHelper.getDimValueId(fieldNumber), field.getName(), BizModelErDataTypeEnum.LONG,
                        false, false, false, false);
                idElement.setVisible("audit");
                entry.addElement(idElement);
            }

            entry.addElement(element);
        }
        Element auditElement = getElement(ShareFactorHelper.getDimValueId("auditelement"), "auditelement", BizModelErDataTypeEnum.LONG,
                false, false, false, false);
        auditElement.setVisible("audit");
        entry.addElement(auditElement);

        //显示序号列
        entry.getEntryAp().setShowSeq(true);
        page.addEntry(entry);
        setPage(this.getView(), page);
        page.updatePage(this.getView());
        this.getView().updateView();
    }

    /**
     * Maps the data type to an editor element. Datetime uses a date element; NUMBER, CURRENCY and
     * RATIO use a decimal element; INTEGER and LONG use their own elements; every other type is
     * text. A unique field's caption gets "(U)", so "Amount" becomes "Amount(U)". A text element
     * for a dimension field uses edit style 1, and other text elements use style 0.
     */
    private Element getElement(String sign, String name, BizModelErDataTypeEnum type, boolean isDimField, boolean isRequest, boolean isUnique, boolean isLock) {
        name = isUnique ? name + "(U)" : name;
        Element element = null;
        switch (type) {
            case DATETIME:
                element = getDynamicElememt(name, sign, "", DateTimeElement.class, false);
                break;
            case NUMBER:
            case CURRENCY:
            case RATIO:
                DecimalEditElement element_dec = getDynamicElememt(name, sign, "", DecimalEditElement.class, false);
                element_dec.setNoDisplayScaleZero(true);
                Object valueType = this.getFormCustomParam("valuetype");
                // Percent settings apply only to the value column, never to other decimal fields.
                // The sign is compared with the sign of the lower-cased NUMBERVALUE because column
                // signs are built from lower-cased numbers.
                if (ShareFactorValueTypeEnum.PERCENT.getCode().equals(valueType)) {
                    //百分比，只处理数值字段
                    if (ShareFactorHelper.getSignByNumber(NUMBERVALUE.toLowerCase(Locale.ENGLISH)).equals(sign)) {
                        element_dec.setName(element_dec.getName() + "%");
                        element_dec.setScale(VALUE_SCALE);
                        element_dec.setDataScope(VALUE_SCOPE);
                    }
                }

                element_dec.setShowZero(true);
                element = element_dec;
                break;
            case INTEGER:
                element = getDynamicElememt(name, sign, "", IntegerEditElement.class, false);
                break;
            case LONG:
                element = getDynamicElememt(name, sign, "", LongEditElement.class, false);
                break;
            default:
                TextEditElement textElement = getDynamicElememt(name, sign, "", TextEditElement.class, false);
                //默认过长隐藏
                textElement.setEditStyle(0);
                if (isDimField) {
                    //如果是维度字段
                    textElement.setEditStyle(1);
                }
                element = textElement;
                break;

        }
        element.setFontSize(12);
        if (isLock) {
            element.setLock("new,edit,view");
        }
        element.setMustInput(isRequest);
        return element;
    }

    /**
     * Handles messages from the hosting page. For "btn_save" the rows are validated first; a
     * failed check or null data stops without saving. For "btn_close" a confirmation is shown only
     * while the modified flag is set; otherwise the parent view closes at once. An empty
     * EpbsOperationResult is returned in every case.
     */
    public EpbsOperationResult receiveMessage(IContext context) {

        if ("btn_save".equals(context.getOpKey())) {
            Map<String, Object> contextData = (Map<String, Object>) context.getData();
            if (!checkSave(contextData)) {
                return new EpbsOperationResult();
            }
            if (contextData == null) {
                return new EpbsOperationResult();
            }
            actionSave(contextData);
        } else if ("btn_close".equals(context.getOpKey())) {
            // Boolean.parseBoolean returns false for a missing cache entry, so a page that was
            // never edited closes without a prompt.
            if (Boolean.parseBoolean((String) this.getPageCache().get(IS_DIMFIELDEDITPAGE_MODIFY))) {
                //存在修改，询问是否退出
                this.getView().showConfirm(ResManager.loadKDString("检测到有内容变更但未保存，是否确定退出？", "ShareFactorDimFieldEditPlugin_4", "fi-bcm-formplugin", new Object[0]),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener("btn_close"));
            } else {
                this.getView().getParentView().close();
            }
        }


        return new EpbsOperationResult();
    }

    /**
     * Answers the unsaved-changes prompt raised for "btn_close"; a Yes result closes the parent
     * view and then this view.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        switch (callBackId) {
            case "btn_close":
                if (MessageBoxResult.Yes == event.getResult()) {
                    this.getView().getParentView().close();

                    this.getView().close();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Inserts when the cached factor id is 0. The new id is then stored in this page's cache and
     * the parent's cache, and the parent's "number" field is disabled. Otherwise the existing
     * factor is updated. After either path, the save is logged with the factor number from
     * contextData, and both the parent's and this page's modified flags are cleared.
     */
    private void actionSave(Map<String, Object> contextData) {
        Long factorId = LongUtil.toLong(this.getPageCache().get("factor_id"));
        IDataModel dataModel = this.getModel();
        DynamicObjectCollection entryEntity = dataModel.getEntryEntity(ENTRY_ENTITY);
        if (factorId.longValue() == 0L) {
            factorId = ShareFactorHelper.doSave(entryEntity, contextData);
            this.getPageCache().put("factor_id", String.valueOf(factorId));
            this.getView().getParentView().getPageCache().put("factor_id", String.valueOf(factorId));
            this.getView().getParentView().setEnable(false, "number");
        } else {//更新
            ShareFactorHelper.doUpdate(factorId, entryEntity, contextData);
        }
        String shareFactorNumber = (String) contextData.get("number");
        writeLog((IOperationTypeInfo) OperationTypeEnum.SAVE, OperationMsgUtil.getSaveSucTipWithNumber(shareFactorNumber));

        this.getView().getParentView().getPageCache().remove("is_editpage_modify");
        this.getPageCache().remove(IS_DIMFIELDEDITPAGE_MODIFY);
        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。",
                "ShareFactorDimFieldEditPlugin_5", "epm-emr-formplugin", new Object[0]));
    }

    @Override
    public AbstractFormPlugin getPlugin() {
        return this;
    }

    /**
     * Returns all grid rows as VO JSON plus the cached factor id under "dataenrey_json" and
     * "factor_id", the same keys afterCreateNewData reads, so reopening the page restores the
     * rows.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);

        IDataModel dataModel = this.getModel();
        DynamicObjectCollection entryEntity = dataModel.getEntryEntity(ENTRY_ENTITY);
        List<FieldInfo> fields = getFields();
        //接收维度列表
        List<ShareFactorStaticEntryDataVO> dataVoList = ShareFactorHelper.staticEntryData2VOList(getModelId(), entryEntity, fields);
        Map<String, Object> returnDataMap = new HashMap<>(2);

        String dataEntryJson = JSONUtils.toString(dataVoList);
        returnDataMap.put("dataenrey_json", dataEntryJson);
        returnDataMap.put("factor_id", this.getPageCache().get("factor_id"));
        this.getView().setReturnData(returnDataMap);
        this.getView().returnDataToParent(returnDataMap);

    }

    /**
     * 保存前校验
     *
     * @param contextData
     * @return
     */
    private boolean checkSave(Map<String, Object> contextData) {
        // The value column is added only when fields exist. It is marked required, so every row
        // must have a value whenever any field is defined.
        List<FieldInfo> fields = getFields();
        if (CollectionUtils.isNotEmpty(fields)) {
            fields.add(new FieldInfo(0L, 0L, NUMBERVALUE, ResManager.loadKDString("数值", "ShareFactorDimFieldEditPlugin_2", "epm-emr-formplugin", new Object[0]),
                    BizModelErDataTypeEnum.NUMBER, true, false));
        }


        //必填字段列表
        List<FieldInfo> requestFields = fields.stream().filter(FieldInfo::isRequest).collect(Collectors.toList());

        //枚举字段列表
        List<FieldInfo> eunmFields = fields.stream().filter(e -> BizModelErDataTypeEnum.ENUMTP == e.getType()).collect(Collectors.toList());


        // An empty grid fails before any other check.
        DynamicObjectCollection doc = this.getModel().getEntryEntity(ENTRY_ENTITY);
        if (CollectionUtils.isEmpty(doc)) {
            this.getView().showErrorNotification(ResManager.loadKDString("因子列表不能为空。",
                    "ShareFactorDimFieldEditPlugin_7", "epm-emr-formplugin", new Object[0]));
            return false;
        }
        //如果存在最大数量限制，且实际数据超过限制。
        if (contextData != null && contextData.get("maxcount") != null && ShareFactorTypeEnum.STATIC.getCode().equals(contextData.get("type"))) {
            if ((doc.size() > LongUtil.toLong(contextData.get("maxcount")))) {
                this.getView().showErrorNotification(ResManager.loadKDString("因子数量超过了最大上限。",
                        "ShareFactorDimFieldEditPlugin_13", "epm-emr-formplugin", new Object[0]));
                return false;
            }

        }
        // index is the 1-based row number shown in messages; sumValue totals the value column over
        // all rows for the percent check below.
        int index = 1;
        BigDecimal sumValue = new BigDecimal(0);

        for (DynamicObject dyn : doc) {

            sumValue = sumValue.add(dyn.getBigDecimal(ShareFactorHelper.getSignByNumber(NUMBERVALUE)));
            for (FieldInfo requestField : requestFields) {
                boolean isDim = IDUtils.isNotNull(requestField.getDimId());
                // A required dimension field is checked on its hidden id column, where a blank or
                // "0" counts as empty. Other fields are checked on their display column, where
                // only blank counts as empty.
                String value = dyn.getString(isDim ? ShareFactorHelper.getDimValueId(requestField.getLowerCaseNumber())
                        : ShareFactorHelper.getSignByNumber(requestField.getLowerCaseNumber()));
                if (isDim) {
                    if (StringUtils.isBlank(value) || "0".equals(value)) {
                        this.getView().showErrorNotification(ResManager.loadKDString("第%1$s行的“%2$s”不能为空。",
                                "ShareFactorDimFieldEditPlugin_6", "epm-emr-formplugin", new Object[]{index, requestField.getName()}));

                        return false;
                    }

                } else {
                    if (StringUtils.isBlank(value)) {
                        this.getView().showErrorNotification(ResManager.loadKDString("第%1$s行的“%2$s”不能为空。",
                                "ShareFactorDimFieldEditPlugin_6", "epm-emr-formplugin", new Object[]{index, requestField.getName()}));
                        return false;
                    }

                }


            }
            // An enum field with text must match one of the field's enum values; a blank enum cell
            // passes.
            for (FieldInfo eunmField : eunmFields) {

                String eunmValue = dyn.getString(ShareFactorHelper.getSignByNumber(eunmField.getLowerCaseNumber()));
                if (StringUtils.isNotBlank(eunmValue) && !eunmField.getEunmSets().contains(eunmValue)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("第%1$s行的“%2$s”不是有效的枚举值。",
                            "ShareFactorDimFieldEditPlugin_12", "epm-emr-formplugin", new Object[]{index, eunmField.getName()}));
                    return false;
                }
            }
            index++;
        }
        //百分比，只提示
        if (ShareFactorValueTypeEnum.PERCENT.getCode().equals(this.getFormCustomParam("valuetype"))) {
            if (sumValue.compareTo(new BigDecimal(100)) != 0) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("目前合计百分比不等于100%，可能会导致分摊结果合计与分摊前结果合计不一致的问题。",
                                "ShareFactorDimFieldEditPlugin_11", "epm-emr-formplugin", new Object[0]));
            }
        }
        return true;
    }

    /**
     * Any property change marks the page modified. When a dimension display cell is cleared to
     * null or "", the hidden member id in the current row is also cleared, so a stale id cannot
     * pass the required check. Only the first entry of the change set is inspected.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        this.getPageCache().put(IS_DIMFIELDEDITPAGE_MODIFY, "true");
        String sign = e.getProperty().getName();
        String fieldNumber = ShareFactorHelper.getNumberBySign(sign);
        if (null != this.getView().getControl(ShareFactorHelper.getDimValueId(fieldNumber))
                && (e.getChangeSet()[0].getNewValue() == null || "".equals(e.getChangeSet()[0].getNewValue())))
            this.getModel().setValue(ShareFactorHelper.getDimValueId(fieldNumber), null,
                    this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        Object source = evt.getSource();
        // Adding or deleting a grid row marks the page as having unsaved changes.
        if (source instanceof NewEntry || source instanceof DeleteEntry) {
            this.getPageCache().put(IS_DIMFIELDEDITPAGE_MODIFY, "true");
        }
    }

}
