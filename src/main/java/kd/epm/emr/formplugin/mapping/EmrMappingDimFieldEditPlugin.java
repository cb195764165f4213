/*
 * Lets the user edit, for one business model, a grid of mapping rows that pair origin
 * dimension-field values with target ones. The grid's columns are built at runtime from two JSON
 * lists of field ids passed in as custom parameters. Rows are loaded either from two index-paired
 * JSON arrays or from a Base64 row list, and are turned back into that Base64 form when the page
 * closes. Cell buttons open member or enum F7 pickers, and their close callbacks write a hidden id
 * column and a visible display column. Toolbar items import rows through a modal form or start an
 * asynchronous Excel export. Save and exit requests arrive from the parent page through
 * receiveMessage, and the page-cache keys "mapping_id" and "is_dimfieldeditpage_modify" carry
 * state between these handlers.
 */
package kd.epm.emr.formplugin.mapping;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.dataadjust.DataAdjustHelper;
import kd.epm.emr.business.model.f7.EmrMemberF7Parameter;
import kd.epm.emr.business.rules.mapping.helper.EmrMappingEditPluginHelper;
import kd.epm.emr.business.rules.mapping.model.EmrMappingRelationEntryRowVo;
import kd.epm.emr.business.rules.mapping.model.EmrMappingRelationEntryVo;
import kd.epm.emr.business.rules.mapping.service.EmrMappingAsynExcelExportTask;
import kd.epm.emr.business.rules.utils.RuleUtil;
import kd.epm.emr.common.model.cache.EmrMemberCache;
import kd.epm.emr.common.model.cache.EmrMemberCacheHelper;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.emr.formplugin.AbstractEmrBaseFormPlugin;
import kd.epm.epbs.business.model.memberf7.MemberF7Utils;
import kd.epm.epbs.business.page.model.ComboEditElement;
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
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.enums.model.EnumSelectTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.EnumBean;
import kd.epm.epbs.common.model.bean.EnumValueBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsEnumCache;
import kd.epm.epbs.common.model.cache.EpbsEnumCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.DownFileUtil;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.OperationMsgUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.job.RealTimeJobBuilder;
import kd.epm.epbs.formplugin.model.enumman.EnumValueF7Context;
import kd.epm.epbs.formplugin.model.enumman.EnumValueF7Util;
import kd.epm.epbs.formplugin.model.memberf7.bean.EpbsSelectedMember;
import kd.epm.epbs.formplugin.model.memberf7.bean.MultiF7Result;
import kd.epm.epbs.formplugin.pageinteraction.DynamicPage;

/**
 * @description 维度字段动态下钻
 */
public class EmrMappingDimFieldEditPlugin extends AbstractEmrBaseFormPlugin implements DynamicPage, IConsumerService {
    /**
     * Key of the dynamic entry grid. The same key names the model's entry entity, the view control
     * refreshed after edits and the DynamicEntry built in createColumns, so all three must stay in
     * step.
     */
    private static final String ENTRY_ENTITY = "entryentity";
    private static final String IMPORT = "import";
    private static final String NEW_ENTRY = "newentry";
    /**
     * Row cap for the grid. It is enforced when the grid is reloaded in full, when imported rows
     * are appended, and when the user adds a row by hand in beforeDoOperation.
     */
    private static final int MAX_ROWNUMBER = 100000;
    public static final String EXPORT = "export";
    /**
     * Columns are built before any row is filled, because fillRowData writes into field keys that
     * only exist once createColumns has run. The mapping id is copied into the page cache first,
     * so export and save can tell whether the mapping was already stored.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        this.getPageCache().put("mapping_id", (String) this.getFormCustomParam("mapping_id"));

        //获取来源/目标维度字段ID
        List<Long> originDimFieldIds = getDimFieldIds("origin_dimfield");
        List<Long> targetDimFieldIds = getDimFieldIds("target_dimfield");
        //创建动态分录列
        createColumns(originDimFieldIds, targetDimFieldIds);

        //打开方式 true : 维度下钻界面打开 ； false:维度字段编辑界面打开
        boolean isInit = Boolean.parseBoolean((String) this.getFormCustomParam("isinit"));

        // Stays empty when the two JSON arrays below are missing or differ in length, so the grid
        // then opens with no rows.
        List<EmrMappingRelationEntryRowVo> entryRowVoList = new ArrayList<>(0);
        if (isInit) {  // 维度下钻界面点击字段编辑打开界面
            //来源规则HEAD的entry[]
            List<String> originEntryVoStrList = JSONUtils.parseArray((String) this.getFormCustomParam("origin_dimfield_json"), String.class);
            //目标规则HEAD的entry[]
            List<String> targetEntryVoStrList = JSONUtils.parseArray((String) this.getFormCustomParam("target_dimfield_json"), String.class);
            // Row i is made from element i of each array. Example: with 3 origin strings and 3
            // target strings, 3 rows are built; with 3 and 2, none are built and no message is
            // shown.
            if (originEntryVoStrList != null && targetEntryVoStrList != null && originEntryVoStrList.size() == targetEntryVoStrList.size()) {
                entryRowVoList = new ArrayList<>(originEntryVoStrList.size());
                for (int i = 0; i < originEntryVoStrList.size(); i++) {
                    String originEntryStr = originEntryVoStrList.get(i);
                    String targetEntryStr = targetEntryVoStrList.get(i);
                    // Each array element is itself a JSON array string holding one entry VO per
                    // field of that side of the row.
                    entryRowVoList.add(new EmrMappingRelationEntryRowVo(JSONUtils.parseArray(originEntryStr, EmrMappingRelationEntryVo.class),
                            JSONUtils.parseArray(targetEntryStr, EmrMappingRelationEntryVo.class)));
                }
            }
        } else { //维度字段编辑界面
            String dimFieldJson = (String) this.getFormCustomParam("dimfield_json");
            // A missing parameter gives an immutable empty list. That is safe here because the
            // full-reload branch only reads the list and then just clears the grid.
            if (dimFieldJson == null) {
                entryRowVoList =  Collections.emptyList();
            } else {
                // The payload has the same Base64 form that beforeClosed returns to the parent, so
                // reopening this editor reloads what was left in it.
                entryRowVoList =  SerializationUtils.deSerializeFromBase64(dimFieldJson);
            }
        }
        //数据赋值
        buildEntryEntityByRelationList(originDimFieldIds, targetDimFieldIds, entryRowVoList,true, false);
    }

    /**
     * 根据entryList刷新entry分录
     *
     * @param originDimFieldIds
     * @param targetDimFieldIds
     * @param entryRowVoList
     * @param isNew 是否新增
     * @param isAddAndUpdate 是否按来源维度覆盖已有行
     */
    private void buildEntryEntityByRelationList(List<Long> originDimFieldIds, List<Long> targetDimFieldIds, List<EmrMappingRelationEntryRowVo> entryRowVoList, boolean isNew, boolean isAddAndUpdate) {
        // The cast unboxes the custom parameter, so it must be a Long. Any other type raises
        // ClassCastException, and a null raises NullPointerException.
        long modelId = (long) this.getFormCustomParam("model");
        long bizModelId = (long) this.getFormCustomParam("bizmodel");
        BizModelBean bizModelBean = EmrModelCacheHelper.get(modelId).getBizModelById(bizModelId);

        IDataModel dataModel = this.getModel();
        // All value writes below run in init mode, the same mode propertyChanged uses, so that
        // loading rows is not handled as a user edit.
        dataModel.beginInit();

        // True only from afterCreateNewData. Import always passes false, so imported rows are
        // merged into the current grid instead of replacing it.
        if (isNew) {
            // 全新模式：尊重入参数据，最多 MAX_ROWNUMBER 行
            dataModel.deleteEntryData(ENTRY_ENTITY);
            if (CollectionUtils.isNotEmpty(entryRowVoList)) {
                int rowNum = entryRowVoList.size();
                // Example: 120000 incoming rows create 100000 grid rows, and the tip below reports
                // 20000 skipped.
                int actualInsert = Math.min(rowNum, MAX_ROWNUMBER);
                dataModel.batchCreateNewEntryRow(ENTRY_ENTITY, actualInsert);

                // The grid was cleared just above, so incoming row i goes to grid row i.
                for (int i = 0; i < actualInsert; i++) {
                    EmrMappingRelationEntryRowVo entryRowVo = entryRowVoList.get(i);
                    fillRowData(entryRowVo, modelId, bizModelBean, i, originDimFieldIds, targetDimFieldIds);
                }
                if (rowNum > MAX_ROWNUMBER) {
                    int skippedCount = rowNum - MAX_ROWNUMBER;
                    this.getView().showTipNotification(ResManager.loadKDString("数据总量超出最大行数限制（%1$s行），有%2$s行数据未加载，请检查数据。", "EmrMappingDimFieldEditPlugin_12", "epm-emr-formplugin", MAX_ROWNUMBER, skippedCount));
                }
            }
        } else {
            DynamicObjectCollection entryEntity = dataModel.getEntryEntity(ENTRY_ENTITY);
            // Counted before any row is created. It is both the index of the first appended row
            // and the base for the free-slot count below.
            int existingRowCount = entryEntity.size();

            // 根据模式确定待处理的数据集
            List<EmrMappingRelationEntryRowVo> toInsert; // 最终需要新增的行集合

            // The flag is the first element of the Pair returned by the import form.
            if (isAddAndUpdate) {
                // 模式 A：增量模式，先解析已有行，构建重叠判断的 existingRowMap
                Map<String, Integer> existingRowMap = new HashMap<>(existingRowCount);
                List<EmrMappingRelationEntryRowVo> existingRowVoList =
                        EmrMappingEditPluginHelper.buildRelationEntryRowList(modelId, bizModelId, entryEntity, originDimFieldIds, targetDimFieldIds);
                for (int i = 0; i < existingRowVoList.size(); i++) {
                    // If two existing rows share an origin key, the later row index wins and the
                    // earlier row is never updated.
                    existingRowMap.put(existingRowVoList.get(i).originUniqueKey(), i);
                }

                List<EmrMappingRelationEntryRowVo> toUpdate = new ArrayList<>();    // 需要覆盖更新的重叠数据
                List<Integer> updateRowIndexes = new ArrayList<>();                 // 重叠数据对应的具体行号

                toInsert = new ArrayList<>();
                if (CollectionUtils.isNotEmpty(entryRowVoList)) {
                    for (EmrMappingRelationEntryRowVo entryRowVo : entryRowVoList) {
                        Integer matchedRow = existingRowMap.get(entryRowVo.originUniqueKey());
                        // Example: existing keys A at row 0 and B at row 1; importing A' and C
                        // refills row 0 with A' and appends C at row 2. Two imported rows with the
                        // same unmatched key are both appended. Two that match the same existing
                        // row both refill it, and the last one wins.
                        if (matchedRow != null) {
                            toUpdate.add(entryRowVo);
                            updateRowIndexes.add(matchedRow);
                        } else {
                            toInsert.add(entryRowVo);
                        }
                    }
                }

                // 覆盖现有重叠行
                for (int i = 0; i < toUpdate.size(); i++) {
                    // fillRowData only writes fields for which the imported VO carries a member,
                    // number or value, so other cells of an updated row keep their old contents.
                    fillRowData(toUpdate.get(i), modelId, bizModelBean, updateRowIndexes.get(i), originDimFieldIds, targetDimFieldIds);
                }
            } else {
                // 模式 B：纯追加模式
                toInsert = CollectionUtils.isNotEmpty(entryRowVoList) ? entryRowVoList : new ArrayList<>();
            }

            // 执行新增动作
            int newRowCount = toInsert.size();
            if (newRowCount > 0) {
                // Updated rows do not use up slots; only new rows count against the cap. When the
                // grid is already at or over the cap, this is zero or negative and nothing is
                // created.
                int availableSlots = MAX_ROWNUMBER - existingRowCount;
                // Example: 99990 existing rows and 30 new ones give 10 slots, so 10 rows are
                // inserted at rows 99990 to 99999.
                int actualInsert = Math.min(newRowCount, availableSlots);

                if (actualInsert > 0) {
                    dataModel.batchCreateNewEntryRow(ENTRY_ENTITY, actualInsert);
                    // 新增数据的起始行号为原始行数
                    int row = existingRowCount;
                    for (int i = 0; i < actualInsert; i++) {
                        fillRowData(toInsert.get(i), modelId, bizModelBean, row, originDimFieldIds, targetDimFieldIds);
                        row++;
                    }
                }

                // Continuing the example: 30 new rows against 10 slots reports 20 ignored rows.
                if (newRowCount > availableSlots) {
                    int skippedCount = newRowCount - availableSlots;
                    this.getView().showTipNotification(ResManager.loadKDString("导入数据中有“%1$s”行新增数据超出最大行数限制“%2$s”，已自动忽略，请检查数据。", "EmrMappingDimFieldEditPlugin_14", "epm-emr-formplugin", skippedCount, MAX_ROWNUMBER));
                }
            }
        }
        // The grid is refreshed before init mode ends, so the client shows every row written
        // above.
        this.getView().updateView(ENTRY_ENTITY);
        dataModel.endInit();
    }

    /**
     * 填充单行分录数据
     */
    private void fillRowData(EmrMappingRelationEntryRowVo entryRowVo, long modelId, BizModelBean bizModelBean,
                             int row, List<Long> originDimFieldIds, List<Long> targetDimFieldIds) {

        // Origin entries are written only into origin columns, and target entries only into target
        // columns.
        List<EmrMappingRelationEntryVo> originEntryVoList = entryRowVo.getOriginEntryVoList();
        List<EmrMappingRelationEntryVo> targetEntryVoList = entryRowVo.getTargetEntryVoList();
        if (CollectionUtils.isNotEmpty(originEntryVoList)) {
            for (EmrMappingRelationEntryVo originEntryVo : originEntryVoList) {
                // The field-id set works as a filter: any entry whose field is not shown as a
                // column is dropped.
                buildSingleEntryByRelation(originEntryVo, modelId, bizModelBean, row, true, new HashSet<>(originDimFieldIds));
            }
        }
        if (CollectionUtils.isNotEmpty(targetEntryVoList)) {
            for (EmrMappingRelationEntryVo targetEntryVo : targetEntryVoList) {
                buildSingleEntryByRelation(targetEntryVo, modelId, bizModelBean, row, false, new HashSet<>(targetDimFieldIds));
            }
        }
    }

    /**
     * 根据EmrMappingRelationEntryVo构建entry分录
     *
     * @param entryVo
     * @param modelId
     * @param bizModelBean
     * @param row
     * @param isOrigin
     * @param dimFieldIds
     */
    private void buildSingleEntryByRelation(EmrMappingRelationEntryVo entryVo, long modelId, BizModelBean bizModelBean, int row, boolean isOrigin, Set<Long> dimFieldIds) {
        if (null == entryVo) {
            return;
        }
        Long fieldId = entryVo.getFieldId();
        // Entries for fields not shown on this side of the grid are skipped silently.
        if (!dimFieldIds.contains(fieldId)) {
            return;
        }

        // memberId/memberNumber/value 都无值则不填充
        if (!(IDUtils.isNotNull(entryVo.getMemberId()) || StringUtils.isNotBlank(entryVo.getMemberNumber()) || entryVo.getValue() != null)) {
            return;
        }
        // Branches by field kind: dimension-backed fields, enum fields, then all other fields.
        // Fields the business model no longer has are skipped.
        Optional.ofNullable(bizModelBean.getBizModelDim(fieldId)).ifPresent(bizModelDim -> {
            Long dimensionId = bizModelDim.getDimensionId();
            // A fixed locale keeps the lower-casing from depending on the server's default locale,
            // which could change letters such as I.
            String lowerNumber = bizModelDim.getNumber().toLowerCase(Locale.ENGLISH);
            String sign = isOrigin ? EmrMappingEditPluginHelper.getOriginSignByNumber(lowerNumber) : EmrMappingEditPluginHelper.getTargetSignByNumber(lowerNumber);
            String dimValueId = isOrigin ? EmrMappingEditPluginHelper.getOriginDimValueId(lowerNumber) : EmrMappingEditPluginHelper.getTargetDimValueId(lowerNumber);
            // For dimension fields, both the hidden id column and the display column are written,
            // and only when the member id still resolves in the member cache. An id that no longer
            // exists leaves the row's cells blank.
            if (IDUtils.isNotNull(dimensionId)) {
                EmrMemberCache emrMemberCache = EmrMemberCacheHelper.get(modelId, dimensionId);
                // 值维度填写数字列
                Long memberId = entryVo.getMemberId();
                MemberBean member = emrMemberCache.getMember(memberId);
                if (member != null) {
                    getModel().setValue(dimValueId, memberId, row);
                    getModel().setValue(sign, DataAdjustHelper.getDisplayNameStr(member.getNumber(), member.getNameString()), row);
                }
            } else if (BizModelErDataTypeEnum.ENUMTP == bizModelDim.getDataType()) {
                //枚举字段
                EnumValueBean eunmBean = EpbsEnumCacheHelper.getEnumBean(modelId, bizModelDim.getEnumId(), String.valueOf(entryVo.getMemberOrValue()));
                if (eunmBean != null) {
                    // F7-style enums keep the number in the hidden column and the name in the
                    // visible one. Combo-style enums put the number straight into the combo field,
                    // because getElement uses the number as each combo item's value.
                    if (EmrMappingEditPluginHelper.isEunmF7ShowType(bizModelDim)) {
                        getModel().setValue(dimValueId, eunmBean.getNumber(), row);
                        getModel().setValue(sign, eunmBean.getNameString(), row);
                    } else {
                        // number=Id
                        getModel().setValue(sign, eunmBean.getNumber(), row);
                    }
                }
            } else {
                // DATETIME fields are converted with RuleUtil.convertDate. Any other plain field
                // takes the member-or-value as it is.
                getModel().setValue(sign, bizModelDim.getDataType() == BizModelErDataTypeEnum.DATETIME ? RuleUtil.convertDate(entryVo.getValue()) : entryVo.getMemberOrValue(), row);
            }
        });
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Any edit raises the modify flag. Export then refuses to run, and exit asks for
        // confirmation, until a save clears the flag.
        this.getPageCache().put("is_dimfieldeditpage_modify", "true");

        String sign = e.getProperty().getName();
        String fieldNumber = EmrMappingEditPluginHelper.getNumberBySign(sign);
        // Columns whose key starts with this prefix are treated as origin columns here. That
        // decides which hidden id column is cleared.
        boolean isOrigin = sign.startsWith("own_");
        // Only the first change is checked. An empty or null new value means the display cell was
        // cleared.
        if (e.getChangeSet()[0].getNewValue() == null || "".equals(e.getChangeSet()[0].getNewValue())) {
            String controlKey = isOrigin ? EmrMappingEditPluginHelper.getOriginDimValueId(fieldNumber) : EmrMappingEditPluginHelper.getTargetDimValueId(fieldNumber);
            // Only dimension fields and F7 enums have a hidden id column. Other fields have no
            // such control and need nothing cleared.
            if (this.getView().getControl(controlKey) != null) {
                this.getModel().beginInit();
                // Clears the id on the current row so no stale member id stays behind a blank
                // display cell. Init mode keeps this write from running propertyChanged again.
                this.getModel().setValue(controlKey, null, this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY));
                this.getModel().endInit();
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // Listeners are registered on every form load, so the dynamic button columns must be
        // derivable from the custom parameters alone.
        super.registerListener(e);

        this.addClickLister();
        this.addItemClickListeners("advcontoolbarap");
    }

    private void addClickLister() {
        // The business model is looked up again here because this runs separately from
        // afterCreateNewData.
        long modelId = (long) this.getFormCustomParam("model");
        long bizModelId = (long) this.getFormCustomParam("bizmodel");
        BizModelBean bizModelBean = EmrModelCacheHelper.get(modelId).getBizModelById(bizModelId);

        //来源规则字段
        String[] sourceNeedClickSignNumbers = EmrMappingEditPluginHelper.getNeedClickSignNumbers(bizModelBean, this.getDimFieldIds("origin_dimfield"), true);
        // Origin and target columns are registered separately because their click keys come from
        // different sign helpers. An empty array means that side has no button columns.
        if (sourceNeedClickSignNumbers.length > 0) {
            this.addClickListeners(sourceNeedClickSignNumbers);
        }

        //目标规则字段
        String[] targetNeedClickSignNumbers = EmrMappingEditPluginHelper.getNeedClickSignNumbers(bizModelBean, this.getDimFieldIds("target_dimfield"), false);
        if (targetNeedClickSignNumbers.length > 0) {
            this.addClickListeners(targetNeedClickSignNumbers);
        }
    }

    @Override
    public void click(EventObject evt) {
        // The clicked control's key is the column sign. It decides which field and which side the
        // picker serves, and it is passed on as the callback id.
        super.click(evt);
        long modelId = (long) this.getFormCustomParam("model");
        long bizModelId = (long) this.getFormCustomParam("bizmodel");

        String sign = ((Control) evt.getSource()).getKey();
        String number = EmrMappingEditPluginHelper.getNumberBySign(sign);
        boolean isOrigin = EmrMappingEditPluginHelper.isOrigin(sign);
        BizModelBean bizModelBean = EmrModelCacheHelper.get(modelId).getBizModelById(bizModelId);
        // The map is keyed by lower-cased field number. Collectors.toMap throws if two dimensions
        // share a number when case is ignored.
        Map<String, IBizModelDim> bizModelDimMap = bizModelBean.getBizModelDimCollection().stream().collect(Collectors.toMap(b -> b.getNumber().toLowerCase(Locale.ENGLISH), Function.identity()));

        Optional.ofNullable(bizModelDimMap.get(number)).ifPresent(bizModelDim -> {
            Long dimensionId = bizModelDim.getDimensionId();
            // Dimension-backed fields open a single-select member F7 limited to the dimension's
            // views, with the root node selectable.
            if (IDUtils.isNotNull(dimensionId)) {
                EmrMemberF7Parameter f7Param = new EmrMemberF7Parameter(modelId, dimensionId);
                f7Param.setShowCustomProperty(false);
                f7Param.setEnableView(true);
                f7Param.setCanSelectRoot(true);
                f7Param.setMultiSelect(false);
                // 选中维度记录
                EpbsMemberCache epbsMemberCache = (EpbsMemberCache) EpbsMemberCacheHelper.get(this.getModelId(), dimensionId);
                if (epbsMemberCache != null) {
                    // The row's current member id is read from the hidden column so the picker
                    // opens with that member already selected.
                    Long memberId = (Long) this.getModel().getValue(isOrigin ? EmrMappingEditPluginHelper.getOriginDimValueId(number) : EmrMappingEditPluginHelper.getTargetDimValueId(number));
                    if (IDUtils.isNotNull(memberId)) {
                        MemberBean memberBean = epbsMemberCache.getMember(memberId);
                        if (memberBean != null) {
                            f7Param.setSelectIds(Sets.newHashSet(memberBean.getId()));
                        }
                    }
                }
                f7Param.setViewFilterList(bizModelDim.getViewIds());
                // The column sign is the callback's action id; closedCallBack turns it back into a
                // field number and side to know where to write the pick.
                MemberF7Utils.openF7(this.getView(), f7Param, new CloseCallBack(this, sign));
            } else if (IDUtils.isNotNull(bizModelDim.getEnumId())) {
                EnumValueF7Context treeListF7Context = EnumValueF7Util.getTreeListF7Context(modelId, bizModelDim.getEnumId());
                EnumValueF7Util.openF7(this.getView(), modelId, treeListF7Context, new CloseCallBack(this, sign));
            }
        });
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Only the import and export toolbar items are handled; any other item key does nothing.
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case IMPORT:
                importEntry();
                break;
            case EXPORT:
                exportEntry();
                break;
            default:
                break;
        }
    }

    private void exportEntry() {
        //规则映射编号ID
        Long mappingId = LongUtil.toLong(this.getPageCache().get("mapping_id"));
        // A mapping with no id yet has not been saved, so export is refused.
        if (IDUtils.isNull(mappingId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先保存当前的映射关系。", "EmrMappingDimFieldEditPlugin_8", "epm-emr-formplugin"));
            return;
        }
        boolean isModify = Boolean.parseBoolean(this.getPageCache().get("is_dimfieldeditpage_modify"));
        // Export is also refused while unsaved edits are flagged, so what gets exported is never
        // behind the grid.
        if (isModify) {
            this.getView().showTipNotification(ResManager.loadKDString("检测到有内容变更但未保存，请先保存再导出。", "EmrMappingDimFieldEditPlugin_9", "epm-emr-formplugin"));
            return;
        }
        // Stays empty when no rows are selected. The task then receives "[]" as its selected data.
        List<EmrMappingRelationEntryRowVo> emrMappingRelationEntryRowVos = Collections.emptyList();
        EntryGrid entryGrid = this.getView().getControl(ENTRY_ENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        List<Long> targetDimFieldIds = getDimFieldIds("target_dimfield");
        List<Long> originDimFieldIds = getDimFieldIds("origin_dimfield");
        if (selectRows != null && selectRows.length > 0) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
            DynamicObjectCollection newEntrys = new DynamicObjectCollection();
            for (int selectRow : selectRows) {
                // Selected row indexes are mapped onto grid rows, then converted to the same VO
                // form used for import and close.
                newEntrys.add(entryEntity.get(selectRow));
            }
            emrMappingRelationEntryRowVos = EmrMappingEditPluginHelper.buildRelationEntryRowList(this.getModelId(), LongUtil.toLong(this.getFormCustomParam("bizmodel")), newEntrys, originDimFieldIds, targetDimFieldIds);
        }
        //异步导出
        RealTimeJobBuilder realTimeJobBuilder = new RealTimeJobBuilder();
        // The job runs in the background and may be stopped by the user. Its result comes back to
        // closedCallBack under the "export_data" action id.
        realTimeJobBuilder.setCanStop(true)
                .setJobInfoCanStop(true)
                .setShowClose(true)
                .setCanBackground(true)
                .setJobTitle(ResManager.loadKDString("映射关系数据导出", "EmrMappingDimFieldEditPlugin_7", "epm-emr-formplugin"))
                .setTaskClassName(EmrMappingAsynExcelExportTask.class.getName())
                .addCustomParams("modelId", this.getModelId())
                .addCustomParams("bizModelId", LongUtil.toLong(this.getFormCustomParam("bizmodel")))
                .addCustomParams("mappingId", mappingId)
                .addCustomParams("originDimFieldIds", JSONUtils.toJson(originDimFieldIds))
                .addCustomParams("targetDimFieldIds", JSONUtils.toJson(targetDimFieldIds))
                //已选中数据
                .addCustomParams("selectData", JSONUtils.toJson(emrMappingRelationEntryRowVos))
                .showForm(this, new CloseCallBack(this, "export_data"));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        // Only the new-entry operation is guarded. It is cancelled once the grid already holds
        // MAX_ROWNUMBER rows, for example 100000 rows.
        if (source instanceof NewEntry) {
            String operateKey = ((NewEntry) source).getOperateKey();
            switch (operateKey) {
                case NEW_ENTRY:
                    DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
                    if (CollectionUtils.isNotEmpty(entryEntity) && entryEntity.size() >= MAX_ROWNUMBER) {
                        this.getView().showErrorNotification(ResManager.loadKDString("映射关系分录不能超过%s行数据。",
                                "EmrMappingDimFieldEditPlugin_1",
                                "epm-emr-formplugin",
                                MAX_ROWNUMBER));
                        args.setCancel(true);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private List<Long> getDimFieldIds(String key) {
        // The custom parameter is a JSON array of field ids. A missing or unparsable value gives a
        // new, mutable empty list.
        List<Long> dimFieldIds = JSONUtils.parseArray((String) this.getFormCustomParam(key), Long.class);
        return dimFieldIds == null ? new ArrayList<>(16) : dimFieldIds;
    }

    private void createColumns(List<Long> originDimFieldIds, List<Long> targetDimFieldIds) {
        // The grid is built from scratch each time: origin columns first, then target columns,
        // then the audit column. Columns appear in that order.
        Long modelId = LongUtil.toLong(this.getFormCustomParam("model"));
        Long bizModelId = LongUtil.toLong(this.getFormCustomParam("bizmodel"));
        BizModelBean bizModelBean = EmrModelCacheHelper.get(modelId).getBizModelById(bizModelId);
        Page page = new Page();
        DynamicEntry entry = new DynamicEntry(ENTRY_ENTITY);

        createDimFields(originDimFieldIds, bizModelBean, entry, true);
        createDimFields(targetDimFieldIds, bizModelBean, entry, false);

        // The audit column has no business-model field behind it, so getElement makes it a LONG
        // column that is not required.
        Element auditElement = this.getElement(EmrMappingEditPluginHelper.getOriginDimValueId("auditelement"),
                "auditelement", BizModelErDataTypeEnum.LONG, null);
        if (auditElement != null) {
            auditElement.setVisible("audit");
            entry.addElement(auditElement);
        }

        // Turns on the row sequence column of the grid.
        entry.getEntryAp().setShowSeq(true);

        page.addEntry(entry);
        // The page is registered with the view before updatePage pushes its controls, and the
        // whole view is refreshed afterwards.
        this.setPage(this.getView(), page);
        page.updatePage(this.getView());
        this.getView().updateView();
    }

    private void createDimFields(List<Long> originDimFieldIds, BizModelBean bizModelBean, DynamicEntry entry, boolean isOrigin) {
        // Field ids the business model does not know are skipped, so no column is made for them.
        if (CollectionUtils.isNotEmpty(originDimFieldIds)) {
            for (Long originDimFieldId : originDimFieldIds) {
                Optional.ofNullable(bizModelBean.getBizModelDim(originDimFieldId)).ifPresent(bizModelDim -> {
                    String fieldNumber = bizModelDim.getNumber();

                    String fieldSign = isOrigin ? EmrMappingEditPluginHelper.getOriginSignByNumber(fieldNumber) : EmrMappingEditPluginHelper.getTargetSignByNumber(fieldNumber);
                    String columName = isOrigin ? EmrMappingEditPluginHelper.getOriginName(bizModelDim.getNameString()) : EmrMappingEditPluginHelper.getTargetName(bizModelDim.getNameString());

                    Element element = this.getElement(fieldSign, columName, bizModelDim.getDataType(), bizModelDim);

                    // Starts empty; it is filled only for fields that carry an enum id.
                    Optional<EnumBean> enumBean = Optional.ofNullable(null);
                    if (IDUtils.isNotNull(bizModelDim.getEnumId())) {
                        enumBean = Optional.ofNullable(EpbsEnumCacheHelper.get(bizModelDim.getModeId(), bizModelDim.getEnumId())).map(e -> (EpbsEnumCache) e).map(EpbsEnumCache::getEnum);
                    }

                    // A paired hidden id column is added for dimension fields and for enums with
                    // F7 selection. Example: a combo-type enum gets only its visible combo column.
                    boolean isDimField = IDUtils.isNotNull(bizModelDim.getDimensionId()) || (enumBean.isPresent() && EnumSelectTypeEnum.F7.getType().equals(enumBean.get().getSelectType()));
                    if (isDimField) {
                        String dimSign = isOrigin ? EmrMappingEditPluginHelper.getOriginDimValueId(fieldNumber) : EmrMappingEditPluginHelper.getTargetDimValueId(fieldNumber);
                        Element idElement = this.getElement(dimSign, columName,
                                enumBean.isPresent() ? BizModelErDataTypeEnum.STRING : BizModelErDataTypeEnum.LONG, bizModelDim);

                        idElement.setVisible("audit");
                        // The id column is added before the visible one, so it sits just ahead of
                        // it in the grid.
                        entry.addElement(idElement);
                    }
                    // The column length comes from the field size defined in the business model.
                    element.setLength(bizModelDim.getFieldSize());
                    entry.addElement(element);
                });
            }
        }
    }

    private Element getElement(String sign, String name, BizModelErDataTypeEnum type, IBizModelDim bizModelDim) {
        // Builds one grid control for a data type. The dimension flag and the required flag come
        // from the business-model field, and both stay false when none is given, as for the audit
        // column.
        Object o = null;
        boolean isDimField = false;
        boolean isRequest = false;
        if (bizModelDim != null) {
            isDimField = IDUtils.isNotNull(bizModelDim.getDimensionId());
            isRequest = bizModelDim.getMustInput();
        }

        switch (type) {
            case DATETIME:
                o = this.getDynamicElememt(name, sign, "", DateTimeElement.class, false);
                break;
            case NUMBER:
            case CURRENCY:
            case RATIO:
                DecimalEditElement decimalElement = (DecimalEditElement) this.getDynamicElememt(name, sign, "", DecimalEditElement.class, false);
                // Decimal-type fields (NUMBER, CURRENCY, RATIO) share one decimal control that
                // hides trailing zero scale but still shows a zero value.
                decimalElement.setNoDisplayScaleZero(true);
                decimalElement.setShowZero(true);
                o = decimalElement;
                break;
            case INTEGER:
                o = this.getDynamicElememt(name, sign, "", IntegerEditElement.class, false);
                break;
            case LONG:
                o = this.getDynamicElememt(name, sign, "", LongEditElement.class, false);
                break;
            case ENUMTP:
                if (bizModelDim != null) {
                    // The enum definition is resolved through the enum cache. A definition that
                    // resolves to null raises a business exception naming the enum id.
                    EnumBean enumBean = Optional.ofNullable(EpbsEnumCacheHelper.get(bizModelDim.getModeId(), bizModelDim.getEnumId()))
                            .map(e -> (EpbsEnumCache) e)
                            .map(EpbsEnumCache::getEnum).get();
                    if (enumBean == null) {
                        throw new KDBizException(ResManager.loadKDString("找不到枚举ID为“%s”的枚举信息，请检查数据。", "EmrMappingDimFieldEditPlugin_13", "epm-emr-formplugin", bizModelDim.getEnumId()));
                    }
                    if (EnumSelectTypeEnum.F7.getType().equals(enumBean.getSelectType())) {
                        // F7 选择类型的枚举使用带按钮的文本控件
                        TextEditElement eunmElement = (TextEditElement) this.getDynamicElememt(name, sign, "", TextEditElement.class, false);
                        // F7-selected enums get a button-style text box, which is one of the
                        // fields addClickLister registers for clicks.
                        eunmElement.setEditStyle(1);
                        o = eunmElement;
                    } else {
                        Collection<EnumValueBean> enumValueBeans = Optional.ofNullable(enumBean.getEnumValueBeanMap()).map(Map::values).orElseGet(Collections::emptyList);
                        ComboEditElement comboEditElement = (ComboEditElement) this.getDynamicElememt(name, sign, "", ComboEditElement.class, false);
                        // Each combo item shows the enum value's name and stores its number, which
                        // is what buildSingleEntryByRelation writes into combo enum cells.
                        comboEditElement.setItems(enumValueBeans.stream().map(e -> new ComboItem(new LocaleString(e.getNameString()), e.getNumber())).collect(Collectors.toList()));
                        o = comboEditElement;
                    }
                }
                break;
            case STRING:
            default:
                TextEditElement textElement = (TextEditElement) this.getDynamicElememt(name, sign, "", TextEditElement.class, false);
                // Text fields default to plain editing; dimension fields switch to the button
                // style so clicking opens the member F7.
                textElement.setEditStyle(0);
                //维度字段启用按钮编辑样式，以便弹出F7
                if (isDimField) {
                    textElement.setEditStyle(1);
                }
                o = textElement;
                break;
        }
        // Reached for an ENUMTP field built without a business-model field, since no control is
        // made in that case.
        if (o == null) {
            throw new KDBizException(ResManager.loadKDString("控件创建失败，请检查数据。", "EmrMappingDimFieldEditPlugin_15", "epm-emr-formplugin"));
        }
        ((Element) o).setFontSize(12);
        ((Element) o).setMustInput(isRequest);
        return (Element) o;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        // The action id chooses the route: import result, export result, or else an F7 pick whose
        // id is the clicked column sign.
        String actionId = event.getActionId();
        Object returnData = event.getReturnData();
        if (IMPORT.equals(actionId)) {
            if (returnData instanceof Pair) {
                Pair<Boolean, List<EmrMappingRelationEntryRowVo>> pairResult = (Pair<Boolean, List<EmrMappingRelationEntryRowVo>>) returnData;
                // The Pair holds the overwrite flag in p1 and the imported rows in p2.
                List<EmrMappingRelationEntryRowVo> entryRowVoList = pairResult.p2;
                if (CollectionUtils.isEmpty(entryRowVoList)) {
                    this.getView().showTipNotification(ResManager.loadKDString("导入的数据为空，请检查数据。", "EmrMappingDimFieldEditPlugin_16", "epm-emr-formplugin"));
                    return;
                }
                buildEntryEntityByRelationList(getDimFieldIds("origin_dimfield"), getDimFieldIds("target_dimfield"),
                        entryRowVoList, false, pairResult.p1);
                // Imported rows count as unsaved changes, so exit asks for confirmation and export
                // is blocked until a save.
                this.getPageCache().put("is_dimfieldeditpage_modify", "true");
                this.getView().showSuccessNotification(ResManager.loadKDString("导入成功。", "EmrMappingDimFieldEditPlugin_17", "epm-emr-formplugin"));
            }
        } else if ("export_data".equals(actionId)) {
            Map<String, Object> dowanDataMap = (Map<String, Object>) returnData;
            // Reads taskinfo, parses it as JSON and takes its data object. A missing step at any
            // point gives an empty result instead of an exception.
            Optional<JSONObject> dataObject = Optional.ofNullable(dowanDataMap).map(e -> e.get("taskinfo")).map(e -> (JSONObject) JSONUtils.parse(e.toString(), JSONObject.class)).map(e -> e.getJSONObject("data"));
            // With no data object the URL list is empty, and the branch below then reports either
            // a stopped task or no data.
            List<String> urls = dataObject.map(e -> e.getJSONArray("urls").toJavaList(String.class)).orElse(Collections.EMPTY_LIST);
            if (CollectionUtils.isNotEmpty(urls)) {
                // 打开下载页面，自动下载所有文件
                for (String url : urls) {
                    // Each file URL is authorized for this model and app before it is handed to
                    // the client as a download action.
                    DownFileUtil.authorizedDownLoadFileUrl(url, this.getModelId(), AppTypeEnum.EMR.getAppNum(), "emr_mapping_list", "47150e89000000ac");
                    IClientViewProxy clientViewProxy = (IClientViewProxy) this.getPlugin().getView().getService(IClientViewProxy.class);
                    clientViewProxy.addAction("download", url);
                }
                Long mappingId = LongUtil.toLong(this.getPageCache().get("mapping_id"));
                // The mapping's number is read back only to write it into the export log entry.
                DynamicObject mappingDyn = QueryServiceHelper.queryOne("emr_mapping_relation", "id,number", new QFilter[]{new QFilter("id", "=", mappingId)});
                this.writeLog(OperationTypeEnum.EXPORT, OperationMsgUtil.getExportSucWithNumber(mappingDyn.getString("number")));
            } else {
                // When no files were produced, the task's isStop flag tells a user stop apart from
                // an export that had no data.
                boolean stopTaskState = dataObject.map(e -> e.getBoolean("isStop")).orElse(false);
                if (stopTaskState) {
                    this.getView().showTipNotification(ResManager.loadKDString("用户终止导出。", "EmrMappingDimFieldEditPlugin_10", "epm-emr-formplugin"));
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("没有可导出的数据，请检查数据。", "EmrMappingDimFieldEditPlugin_11", "epm-emr-formplugin"));
                }
            }
        } else {
            // Any other action id is the column sign passed by click, split back into the field
            // number and side.
            boolean isOrigin = EmrMappingEditPluginHelper.isOrigin(actionId);
            String number = EmrMappingEditPluginHelper.getNumberBySign(actionId);
            // Name of the hidden id column for the picked field's side.
            String numberColum = isOrigin ? EmrMappingEditPluginHelper.getOriginDimValueId(number) : EmrMappingEditPluginHelper.getTargetDimValueId(number);


            if (returnData instanceof MultiF7Result) { // 成员返回（F7）
                MultiF7Result member = (MultiF7Result) returnData;
                if (CollectionUtils.isNotEmpty(member.getSelectedMemberList())) {
                    this.getPageCache().put("is_dimfieldeditpage_modify", "true");
                    // The member F7 is opened in single-select mode, so only the first selected
                    // member is used.
                    EpbsSelectedMember selectedMember = (EpbsSelectedMember) member.getSelectedMemberList().get(0);
                    // The id is written before the display text, so the display change reaches
                    // propertyChanged with a non-empty value and leaves the new id in place.
                    this.getModel().setValue(numberColum, selectedMember.getId());
                    this.getModel().setValue(actionId, DataAdjustHelper.getDisplayNameStr(selectedMember.getNumber(), selectedMember.getName()));
                }
            } else if (returnData instanceof ListSelectedRowCollection) { // 枚举返回（F7）
                ListSelectedRowCollection rows = (ListSelectedRowCollection) returnData;
                if (CollectionUtils.isNotEmpty(rows)) {
                    // For enums, the hidden column takes the picked row's number and the visible
                    // column its name, matching how rows are loaded.
                    this.getModel().setValue(numberColum, rows.get(0).getNumber());
                    this.getModel().setValue(actionId, rows.get(0).getName());
                }
            }
        }
        // Refreshes the grid after every callback, including import and export results.
        this.getView().updateView(ENTRY_ENTITY);
    }


    /**
     * Runs requests forwarded by the parent page, identified by operation key. It always returns
     * an empty result, whether the save succeeded or failed validation.
     */
    public EpbsOperationResult receiveMessage(IContext context) {
        if ("btn_save".equals(context.getOpKey())) { // 保存
            Object data = context.getData();
            if (data != null) {
                Map<String, Object> contextData = (Map<String, Object>) data;
                // The check looks at the header data together with the grid. A non-empty result is
                // an error message, and the save is then skipped.
                String checkResult = EmrMappingEditPluginHelper.checkBeforeSave(contextData, this.getModel().getEntryEntity(ENTRY_ENTITY));
                if (StringUtils.isNotEmpty(checkResult)) {
                    this.getView().showErrorNotification(checkResult);
                } else {
                    actionSave(contextData);
                }
            }
        } else if ("btn_close".equals(context.getOpKey())) { // 退出
            // Exit asks for confirmation only when unsaved edits are flagged. Otherwise it closes
            // the parent view at once.
            boolean isModify = Boolean.parseBoolean(this.getPageCache().get("is_dimfieldeditpage_modify"));
            if (isModify) {
                this.getView().showConfirm(ResManager.loadKDString("检测到有内容变更但未保存，是否确定退出？",
                        "EmrMappingDimFieldEditPlugin_4",
                        "epm-emr-formplugin"),
                        MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener("btn_close"));
            } else {
                this.getView().getParentView().close();
            }
        }
        return new EpbsOperationResult();
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        switch (callBackId) {
            case "btn_close":
                // The parent view is closed first, then this view, once the user confirms leaving
                // without saving.
                if (MessageBoxResult.Yes == event.getResult()) {
                    this.getView().getParentView().close();
                    this.getView().close();
                }
                break;
            default:
                break;
        }
    }

    // 关闭事件
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // On every close, the grid is converted back to rows and returned to the parent as a
        // Base64 payload. The payload has the same form as the "dimfield_json" parameter this page
        // reads at startup, and the mapping id is returned with it.
        super.beforeClosed(e);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
        List<EmrMappingRelationEntryRowVo> entryRowVoList =
                EmrMappingEditPluginHelper.buildRelationEntryRowList(this.getModelId(), LongUtil.toLong(this.getFormCustomParam("bizmodel")),
                        entryEntity, getDimFieldIds("origin_dimfield"), getDimFieldIds("target_dimfield"));

        Map<String, Object> returnDataMap = new HashMap<>(2);
        // Serializing the VO list is what lets afterCreateNewData deserialize it unchanged the
        // next time the page opens.
        String entryJson = SerializationUtils.serializeToBase64(entryRowVoList);
        returnDataMap.put("dimfield_json", entryJson);
        returnDataMap.put("mapping_id", this.getPageCache().get("mapping_id"));

        this.getView().setReturnData(returnDataMap);
        this.getView().returnDataToParent(returnDataMap);
    }

    /**
     * 保存单据
     *
     * @param contextData Map<String,Object> KEY:head字段number +"_name",value:页面字段值
     */
    private void actionSave(Map<String, Object> contextData) {
        Long mappingId = LongUtil.toLong(this.getPageCache().get("mapping_id"));
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
        // A zero id marks a mapping that has never been saved, so this save creates it; any other
        // id updates the stored one.
        if (mappingId == 0L) { // 新增
            mappingId = EmrMappingEditPluginHelper.doSave(entryEntity, contextData);
            // The new id is stored here and in the parent's cache so later saves update the same
            // mapping and export becomes available.
            this.getPageCache().put("mapping_id", String.valueOf(mappingId));
            // 更新父页面的状态
            this.getView().getParentView().getPageCache().put("mapping_id", String.valueOf(mappingId));
            // Switches the parent toolbar from save to edit and locks the mapping number, which
            // can no longer change after the first save.
            this.getView().getParentView().setVisible(false, "btn_save");
            this.getView().getParentView().setVisible(true, "btn_edit");
            this.getView().getParentView().setEnable(false, "number");
        } else { // 编辑态
            EmrMappingEditPluginHelper.doUpdate(mappingId, entryEntity, contextData);
        }
        String mappingNumber = (String) contextData.get("number");
        this.writeLog(OperationTypeEnum.SAVE, OperationMsgUtil.getSaveSucTipWithNumber(mappingNumber));

        // After a successful save both modify flags are cleared, so closing no longer asks for
        // confirmation on either page.
        this.getView().getParentView().getPageCache().remove("is_editpage_modify");
        this.getPageCache().remove("is_dimfieldeditpage_modify");
        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "EmrMappingDimFieldEditPlugin_5", "epm-emr-formplugin"));
    }

    private void importEntry() {
        // Opens the shared import form as a modal dialog, passing the model, business model and
        // both field-id lists so it can parse rows for the same columns.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(this.getMetaDataEntity(this.getView(), "epbs_import"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("model", this.getModelId());
        showParameter.setCustomParam("bizmodel", this.getFormCustomParam("bizmodel"));
        showParameter.setCustomParam("origin_dimfield", JSONUtils.toString(getDimFieldIds("origin_dimfield")));
        showParameter.setCustomParam("target_dimfield", JSONUtils.toString(getDimFieldIds("target_dimfield")));
        FormConfig formConfig = FormMetadataCache.getFormConfig(this.getMetaDataEntity(this.getView(), "epbs_import"));
        showParameter.setFormConfig(formConfig);
        String pluginClassName = EmrMappingImportBasePlugin.class.getName();
        if (StringUtils.isNotEmpty(pluginClassName)) {
            // The import plugin is attached to the dialog. Its result returns to closedCallBack
            // under the IMPORT action id as a Pair of overwrite flag and rows.
            showParameter.addCustPlugin(pluginClassName);
            CloseCallBack callBack = new CloseCallBack(this.getPlugin(), IMPORT);
            showParameter.setCloseCallBack(callBack);
            this.getView().showForm(showParameter);
        }
    }
}
