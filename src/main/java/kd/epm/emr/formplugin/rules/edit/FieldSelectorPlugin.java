/*
 * Drives a dialog where the user sets filter conditions for one field and hands them back to the
 * opening form. afterCreateNewData reads the form's custom parameters and then does one of two
 * things: for plain field picks it fills a single "ALL" row, otherwise it rebuilds the rows from a
 * serialized RuleScopeDim and sets which condition types the type column offers. Enum fields also
 * get an enum dropdown in place of the free-text condition column. Type changes and row adds or
 * deletes re-run lockOrUnLockCondition, and factorvaluemethod changes re-run
 * updateValueMethodView. The "is_enableacceptobject" page-cache entry written in
 * afterCreateNewData is read later by updateValueMethodView and btnOk, which packs the rows and
 * mapping settings into a JSONObject for the parent view.
 */
package kd.epm.emr.formplugin.rules.edit;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.emr.business.enums.ShareFactorValueMethodEnum;
import kd.epm.emr.formplugin.AbstractEmrBaseListPlugin;
import kd.epm.emr.formplugin.rules.base.EmrRuleHelper;
import kd.epm.epbs.business.rules.enums.FieldConditionEnum;
import kd.epm.epbs.business.rules.models.RuleMember;
import kd.epm.epbs.business.rules.models.RuleScopeDim;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.status.StatusEnum;
import kd.epm.epbs.common.model.bean.EnumBean;
import kd.epm.epbs.common.model.cache.EpbsEnumCacheHelper;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.StringUtils;

/**
 * 模型维设置过滤器字典
 * 面维度的选择和范围设置
 * 记录情况：
 * 1） 全选：ALL
 * 2） 条件
 * 3）  勾选输入 in
 * 值类型 和 条件
 */
public class FieldSelectorPlugin extends AbstractEmrBaseListPlugin {

    /**
     * Keys of the grid, its columns, buttons and panels on the dialog form; every control and
     * model lookup below goes by these strings.
     */
    final static String ENTRYENTITY = "entryentity";
    final static String BTN_OK = "btnok";
    final static String COL_TYPE = "type";
    final static String COL_CONDITION = "condition";
    final static String Col_EXCEPT = "except";
    final static String BTN_ALL_ROW = "addrow";
    final static String BTN_SUB_ROW = "subrow";
    final static String BUTTON_BAR = "flexpanelap2";
    final static String FIELD = "textfield";
    final static String COL_NAME = "name";
    final static String COL_NUMBER = "number";
    final static String COL_DESC = "desc";
    final static String PageId = "filed_selector_plugin";
    /**
     * Number that marks the whole-field member: afterCreateNewData writes it into the single
     * default row, and doFillMappingData turns an included member with this number into type "0"
     * with condition "ALL".
     */
    final static String ALL_NUMBER = "ALL";

    public static final String ENUMCONDITION = "enumcondition"; //枚举条件
    public static final String ENUMCONDITION_1 = "enumcondition1"; //枚举条件


    @Override
    public void initialize() {
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Clicks on these keys all arrive in click, which acts only on the OK button.
        this.addClickListeners(new String[]{BTN_OK, COL_CONDITION, COL_TYPE, Col_EXCEPT, BTN_ALL_ROW, ENTRYENTITY});

        // Both enum value columns get F7 listeners here; the mapping relation field is hooked
        // separately below and its lookup is narrowed in beforeF7Select.
        this.addF7SelectListener(this, new String[]{ENUMCONDITION, ENUMCONDITION_1});

        // The null check skips the listener on forms that have no mapping relation field.
        BasedataEdit mappingEdit = this.getControl("mappingrelation");
        if (mappingEdit != null) {
            mappingEdit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String fieldStr = (String) getView().getFormShowParameter().getCustomParam("fieldstr");
        if (StringUtils.isNotBlank(fieldStr)) {
            RuleScopeDim factor = JSONUtils.parse(fieldStr, RuleScopeDim.class);
            if (factor != null && factor.getMembers() != null && !factor.getMembers().isEmpty()) {

                EntryGrid entryGrid = this.getControl(ENTRYENTITY);
                // Preselecting row 0 matters for the single-row branch of btnOk, which reads the
                // first selected grid row and returns without closing when nothing is selected.
                entryGrid.selectRows(0);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();

        // Method changes toggle the mapping relation field; type changes re-check which condition
        // cells must be cleared and locked.
        if ("factorvaluemethod".equals(key)) {
            updateValueMethodView();
        } else if (COL_TYPE.equals(key)) {
            lockOrUnLockCondition();
        }
    }

    /**
     * 打开页面
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Name, number and description columns serve only the single "ALL" row layout and are
        // shown again in that branch below.
        this.getView().setVisible(false, new String[]{COL_NAME, COL_NUMBER, COL_DESC});
        // A missing parameter parses to false; the raw string is cached because
        // updateValueMethodView and btnOk read the flag from the page cache, not from the
        // parameters.
        String isEnableAccpetObjectStr = (String) getFormCustomParam("is_enableacceptobject");
        boolean isEnableAcceptObject = Boolean.parseBoolean(isEnableAccpetObjectStr);
        this.getPageCache().put("is_enableacceptobject", isEnableAccpetObjectStr);

        // When is_lockmapping is "true" the value method cannot be edited, and btnOk then also
        // skips returning the mapping settings.
        this.getView().setEnable(!Boolean.parseBoolean((String) getFormCustomParam("is_lockmapping")),
                "factorvaluemethod");
        if (isEnableAcceptObject) {
            Object acceptObject = getFormCustomParam("acceptobject");
            if (acceptObject != null) {
                this.getModel().setValue("acceptobject", acceptObject);
            }
            Object factorValueMethod = getFormCustomParam("factorvaluemethod");
            if (factorValueMethod != null) {
                this.getModel().setValue("factorvaluemethod", factorValueMethod);
            }

            // Unlike the two values above, the mapping relation is set even when the parameter is
            // absent, so the field is then written with null.
            this.getModel().setValue("mappingrelation", getFormCustomParam("mappingrelation"));
        }
        // Called only after the cache entry and the method value are in place, so the mapping
        // relation field's visibility matches the passed method.
        updateValueMethodView();
        this.getView().setVisible(isEnableAcceptObject, "acceptobject", "factorvaluemethod");
        this.getView().setVisible(!isEnableAcceptObject, FIELD);


        String fieldStr = (String) this.getView().getFormShowParameter().getCustomParam("fieldstr");
        String primaryKey = (String) this.getView().getFormShowParameter().getCustomParam("primaryKey");
        // Without a primaryKey the dialog stops here: no rows are filled and neither the type
        // options nor the enum columns are set up.
        if (StringUtils.isBlank(primaryKey)) {
            return;
        }
        boolean isFactorFieldFillIn = Boolean.parseBoolean((String) getFormCustomParam("isFactorFieldFillIn"));

        // 非范围选择且非特征字段填写时，只提供“所有”一行
        if (!primaryKey.startsWith(WebRulePlugin.SCOPEDF7) && !isFactorFieldFillIn) {
            this.getView().setVisible(false, new String[]{COL_CONDITION, COL_TYPE, COL_TYPE, "flexpanelap2", FIELD, "flexpanelap1"});
            this.getView().setVisible(true, new String[]{COL_NAME, COL_NUMBER, COL_DESC});

            Map<String, Object> ismul = new HashMap<>();
            ismul.put("ismul", false);
            this.getView().updateControlMetadata(ENTRYENTITY, ismul);

            //只填充一行数据
            DynamicObjectCollection entry =
                    this.getModel().getDataEntity(true).getDynamicObjectCollection(ENTRYENTITY);
            // Any rows the model created are dropped so the grid holds exactly the one "ALL" row,
            // whose name and description come from localized resources.
            entry.clear();
            DynamicObject obj1 = entry.addNew();
            obj1.set(COL_NUMBER, ALL_NUMBER);
            obj1.set(COL_NAME, ResManager.loadKDString("所有", "FieldSelectorPlugin_0", "epm-emr-formplugin"));
            obj1.set(COL_DESC, ResManager.loadKDString("即字段本身", "FieldSelectorPlugin_1", "epm-emr-formplugin"));

            this.getView().updateView(ENTRYENTITY);

        } else {
            // A fieldstr that is blank or parses to null leaves the grid as the model created it;
            // otherwise its members become normal rows and its excepts become rows flagged as
            // except.
            if (StringUtils.isNotBlank(fieldStr)) {
                RuleScopeDim factorOrScope = JSONUtils.parse(fieldStr, RuleScopeDim.class);
                if (factorOrScope != null) {
                    doFillMappingData(factorOrScope.getMembers(), factorOrScope.getExcepts(), isFactorFieldFillIn);
                }
            }


            // A passed name goes into the text field, which is visible only when accept objects
            // are off.
            String name = (String) this.getView().getFormShowParameter().getCustomParam("name");
            if (StringUtils.isNotBlank(name)) {
                this.getModel().setValue(FIELD, name);
            }
            // In single-select mode the add/remove row buttons are hidden and the type column
            // offers only EQUAL; otherwise setComboItems builds the list from the data type and
            // the caller's flags.
            boolean isSingleSelect =
                    Boolean.parseBoolean((String) getFormCustomParam("isSingleSelect"));
            ComboEdit type = this.getControl(COL_TYPE);

            if (!isSingleSelect) {
                //是否是数值类型
                Boolean isDigital = (Boolean) getFormCustomParam("isDigital");
                type.setComboItems(setComboItems(isDigital != null && isDigital));
            } else {
                this.getView().setVisible(false, new String[]{BTN_ALL_ROW, BTN_SUB_ROW});

                List<ComboItem> comboItems = setSingleComboItem();
                type.setComboItems(comboItems);
            }
            // Run after the rows are filled so loaded IS_NULL or IS_NOT_NULL rows start with an
            // empty, locked condition cell.
            lockOrUnLockCondition();
        }

        // 设置枚举数据的可见性
        this.getView().setVisible(false, new String[]{ENUMCONDITION, ENUMCONDITION_1});
        boolean isEnum =
                Boolean.parseBoolean((String) getFormCustomParam("isEnum"));
        // Enum fields hide the free-text condition column; the dropdown items are built from the
        // enum's values, with each value's number as the stored value and its name as the caption.
        if (isEnum) {
            this.getView().setVisible(false, new String[]{COL_CONDITION});
            // 获取枚举数据，属性值为枚举数据编码
            // 获取枚举id
            Long enumId = LongUtil.toLong(getFormCustomParam("enumId"));
            // 获取枚举数据源对象
            EnumBean enumBean = EpbsEnumCacheHelper.get(this.getModelId(), enumId).getEnum();
            List<ComboItem> comboItems = new ArrayList<>();
            if (Objects.nonNull(enumBean)) {
                Boolean allowDetail = enumBean.getAllowDetail();
                // When allowDetail is set only leaf values are offered; otherwise every value in
                // the enum's map is offered.
                if (allowDetail) {
                    // 只显示叶子节点
                    enumBean.getEnumValueBeanMap().forEach((k, v) -> {
                        if (v.getLeaf()) {
                            comboItems.add(new ComboItem(new LocaleString(v.getNameString()), v.getNumber()));
                        }
                    });
                } else {
                    // 显示所有节点
                    enumBean.getEnumValueBeanMap().forEach((k, v) -> comboItems.add(new ComboItem(new LocaleString(v.getNameString()), v.getNumber())));
                }
            }
            // 影响最外的下拉框
            ComboEdit type = this.getControl(COL_TYPE);
            // The type column's options are trimmed on its property: fill-in mode keeps only EQUAL
            // and makes it the default, other modes keep only IN. Example: a list of EQUAL, IN,
            // LIKE becomes just EQUAL in fill-in mode.
            ComboProp comboProp = (ComboProp) type.getProperty();
            if (isFactorFieldFillIn) {
                // 显示标签
                this.getView().setVisible(true, ENUMCONDITION_1);
                // 基础参数设置成枚举的值
                ComboEdit comboEdit = this.getControl(ENUMCONDITION_1);
                comboEdit.setComboItems(comboItems);

                // 移除不等于指定条件的所有选项
                // 只保留"equal"选项
                comboProp.getComboItems().removeIf(comboItem -> !FieldConditionEnum.EQUAL.getCode().equals(comboItem.getValue()));
                comboProp.setDefValue(FieldConditionEnum.EQUAL.getCode());
                comboProp.setDefaultValue(FieldConditionEnum.EQUAL.getCode());
            } else {
                // 显示标签
                this.getView().setVisible(true, ENUMCONDITION);
                // 基础参数设置成枚举的值
                ComboEdit comboEdit = this.getControl(ENUMCONDITION);
                comboEdit.setComboItems(comboItems);

                // 移除不等于指定条件的所有选项
                // 只保留"in"选项
                comboProp.getComboItems().removeIf(comboItem -> !FieldConditionEnum.IN.getCode().equals(comboItem.getValue()));
                comboProp.setDefValue(FieldConditionEnum.IN.getCode());
                comboProp.setDefaultValue(FieldConditionEnum.IN.getCode());
            }

            // 设置comboItems
            type.setComboItems(comboProp.getComboItems().stream().map(comboItem -> new ComboItem(comboItem.getName(), comboItem.getValue())).collect(Collectors.toList()));
            // 设置默认值
            int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex(ENTRYENTITY);
            if (entryCurrentRowIndex > -1) {
                this.getModel().setValue(COL_TYPE, comboProp.getDefaultValue(), entryCurrentRowIndex);
            }
        }
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Offers only mapping relations of this business model that are enabled and whose origin
        // and target dimension fields both match fieldId.
        Long fieldId = LongUtil.toLong(getFormCustomParam("fieldId"));
        QFilter qFilter = new QFilter("bizmodel", "=", LongUtil.toLong(getFormCustomParam("bizModelId")));
        qFilter.and(new QFilter("status", "=", StatusEnum.ENABLE.getCode()));
        qFilter.and(new QFilter("origindimfield.fbasedataid_id", "=", fieldId));
        qFilter.and(new QFilter("targetdimfield.fbasedataid_id", "=", fieldId));
        // 只支持单选映射关系

        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("emr_mapping_relation"
                , "id,origindimfield,targetdimfield"
                , qFilter.toArray());
        // After loading, a relation is kept only if it has exactly one origin and one target
        // field; for example a relation with two origin fields is dropped. The F7 then lists only
        // the kept ids.
        Set<Long> mappingIds = Arrays.stream(dynamicObjects)
                .filter(d -> d.getDynamicObjectCollection("origindimfield").size() == 1 && d.getDynamicObjectCollection("targetdimfield").size() == 1)
                .map(d -> d.getLong("id")).collect(Collectors.toSet());
        evt.setCustomQFilters(Collections.singletonList(new QFilter("id", "in", mappingIds)));
    }

    private static List<ComboItem> setSingleComboItem() {
        List<ComboItem> comboItems = new ArrayList<>();
        // Single-select mode allows one condition, EQUAL, with its flag set to true.
        ComboItem cm1 = new ComboItem(FieldConditionEnum.EQUAL.getCode(), FieldConditionEnum.EQUAL.getMultiLangEnumBridge().getLocaleString(), FieldConditionEnum.EQUAL.getCode(), true);
        comboItems.add(cm1);

        return comboItems;
    }


    @Override
    public void click(EventObject evt) {
        // Only the OK button does anything here; other registered keys fall through.
        String item = ((Control) evt.getSource()).getKey();

        // 确认按钮
        if (item.equals(BTN_OK)) {
            this.btnOk();
        } else if (BTN_ALL_ROW.equals(item)) {
        }
    }

    private void doFillMappingData(List<RuleMember> includes, List<RuleMember> excludes, boolean isFactorFieldFillIn) {
        DynamicObjectCollection entryEntity =
                this.getModel().getDataEntity(true).getDynamicObjectCollection(ENTRYENTITY);
        // Rows are rebuilt from scratch, so existing entries are dropped; both lists are iterated
        // directly and must not be null.
        entryEntity.clear();
        includes.forEach(x -> {
            DynamicObject addNew = entryEntity.addNew();

            // An included member numbered "ALL" becomes a row with type "0" and condition "ALL";
            // any other member puts its number in the type column and its range in the condition
            // column.
            boolean isAllNumber = ALL_NUMBER.equals(x.getNumber());
            addNew.set(COL_TYPE, isAllNumber ? "0" : x.getNumber());
            // 设置字段范围
            addNew.set(EmrRuleHelper.getConditionKey(x, COL_CONDITION, isFactorFieldFillIn), isAllNumber ? ALL_NUMBER : x.getRange());

            addNew.set(Col_EXCEPT, false);
        });

        // Excepts get the same layout as includes, except that "ALL" gets no special handling and
        // the except flag is true.
        excludes.forEach(x -> {
            DynamicObject addNew = entryEntity.addNew();
            addNew.set(COL_TYPE, x.getNumber());
            // 设置字段范围
            addNew.set(EmrRuleHelper.getConditionKey(x, COL_CONDITION, isFactorFieldFillIn), x.getRange());

            addNew.set(Col_EXCEPT, true);
        });

        this.getView().updateView(ENTRYENTITY);
    }


    @Override
    public long getModelId() {
        // The cast fails on a missing or non-Long parameter, since unboxing null or a wrong type
        // throws, and any such failure yields 0.
        try {
            return (Long) getView().getFormShowParameter().getCustomParam("modelid");
        } catch (Exception ex) {
            return 0L;
        }
    }

    /**
     * 条件设置
     *
     * @param isDigital 是否数值类型
     * @return 条件下拉项
     */
    List<ComboItem> setComboItems(boolean isDigital) {
        // EQUAL and IN are always offered, both with their flag true.
        List<ComboItem> comboItems = new ArrayList<>();
        ComboItem cm1 = new ComboItem(FieldConditionEnum.EQUAL.getCode(),
                FieldConditionEnum.EQUAL.getMultiLangEnumBridge().getLocaleString(),
                FieldConditionEnum.EQUAL.getCode(), true);
        ComboItem cm2 = new ComboItem(FieldConditionEnum.IN.getCode(),
                FieldConditionEnum.IN.getMultiLangEnumBridge().getLocaleString(),
                FieldConditionEnum.IN.getCode(), true);

        comboItems.add(cm1);
        comboItems.add(cm2);

        // 拓展字段不支持
        if (!Boolean.parseBoolean((String) this.getFormCustomParam("isExtendField"))
                && !Boolean.parseBoolean((String) this.getFormCustomParam("isPcCalc"))) {
            ComboItem cm3 = new ComboItem(FieldConditionEnum.LIKE.getCode(),
                    FieldConditionEnum.LIKE.getMultiLangEnumBridge().getLocaleString(),
                    FieldConditionEnum.LIKE.getCode(), !isDigital);
            comboItems.add(cm3);

            Object isShareConfig = getFormCustomParam("isShareConfig");
            Object isAdjRange = getFormCustomParam("isAdjRange");
            //目前范围设置使用范围的比较只在分摊动因值特征和调整特征支持。
            if ((isShareConfig != null && Boolean.parseBoolean(isShareConfig.toString()))
                    || (isAdjRange != null && Boolean.parseBoolean(isAdjRange.toString()))) {
                ComboItem cm4 = new ComboItem(FieldConditionEnum.MORETHAN.getCode(),
                        FieldConditionEnum.MORETHAN.getMultiLangEnumBridge().getLocaleString(),
                        FieldConditionEnum.MORETHAN.getCode(), isDigital);
                ComboItem cm5 = new ComboItem(FieldConditionEnum.LESSTHAN.getCode(),
                        FieldConditionEnum.LESSTHAN.getMultiLangEnumBridge().getLocaleString(),
                        FieldConditionEnum.LESSTHAN.getCode(), isDigital);
                comboItems.add(cm4);
                comboItems.add(cm5);
            }
        }

        //维度推导条件单独处理
        if (Boolean.parseBoolean((String) this.getFormCustomParam("isDimDerivationCondition"))) {
            ComboItem cm3 = new ComboItem(FieldConditionEnum.LIKE.getCode(),
                    FieldConditionEnum.LIKE.getMultiLangEnumBridge().getLocaleString(),
                    FieldConditionEnum.LIKE.getCode(), isStringField());
            comboItems.add(cm3);
        }

        // 排除配置额外支持不等于、不属于、为空、不为空
        if (Boolean.parseBoolean((String) this.getFormCustomParam("isExcludeConfig"))) {
            ComboItem cm6 = new ComboItem(FieldConditionEnum.NOT_EQUAL.getCode(),
                    FieldConditionEnum.NOT_EQUAL.getMultiLangEnumBridge().getLocaleString(),
                    FieldConditionEnum.NOT_EQUAL.getCode(), true);
            comboItems.add(cm6);
            ComboItem cm7 = new ComboItem(FieldConditionEnum.NOT_IN.getCode(),
                    FieldConditionEnum.NOT_IN.getMultiLangEnumBridge().getLocaleString(),
                    FieldConditionEnum.NOT_IN.getCode(), true);
            comboItems.add(cm7);

            ComboItem cm8 = new ComboItem(FieldConditionEnum.IS_NULL.getCode(),
                    FieldConditionEnum.IS_NULL.getMultiLangEnumBridge().getLocaleString(),
                    FieldConditionEnum.IS_NULL.getCode(), true);
            comboItems.add(cm8);
            ComboItem cm9 = new ComboItem(FieldConditionEnum.IS_NOT_NULL.getCode(),
                    FieldConditionEnum.IS_NOT_NULL.getMultiLangEnumBridge().getLocaleString(),
                    FieldConditionEnum.IS_NOT_NULL.getCode(), true);
            comboItems.add(cm9);
        }

        return comboItems;
    }

    /**
     * 判断如果维度字段数据类型是：字符型、字符串型，则返回true
     *
     * @return boolean
     */
    private boolean isStringField() {
        // Only NVARCHAR and STRING count as string fields; any other result of
        // getBizModelErTypeEnum gives false.
        String dataType = (String) getView().getFormShowParameter().getCustomParam("datatype");
        BizModelErDataTypeEnum typeEnum = BizModelErDataTypeEnum.getBizModelErTypeEnum(dataType);
        return BizModelErDataTypeEnum.NVARCHAR == typeEnum
                || BizModelErDataTypeEnum.STRING == typeEnum;
    }


    /**
     * 确认按钮
     */
    void btnOk() {
        try {
            DynamicObjectCollection entryEntity =
                    this.getModel().getDataEntity(true).getDynamicObjectCollection(ENTRYENTITY);
            // With no entry collection the dialog closes without returning data to the parent.
            if (entryEntity == null) {
                this.getView().close();
                return;
            }

            // 返回值
            JSONObject result = new JSONObject();

            String primaryKey = (String) this.getView().getFormShowParameter().getCustomParam("primaryKey");
            boolean isFactorFieldFillIn = Boolean.parseBoolean((String) getFormCustomParam("isFactorFieldFillIn"));
            result.put("primaryKey", primaryKey);
            result.put("isFactorFieldFillIn", String.valueOf(isFactorFieldFillIn));
            // Scope and fill-in modes return all non-blank rows; the plain mode returns only the
            // first selected row.
            if (primaryKey.startsWith(WebRulePlugin.SCOPEDF7) || isFactorFieldFillIn) {
                String dataType =
                        (String) this.getView().getFormShowParameter().getCustomParam("datatype");
                BizModelErDataTypeEnum typeEnum =
                        BizModelErDataTypeEnum.getBizModelErTypeEnum(dataType);
                // rowNum counts rows that passed, so at the first failure it equals that row's
                // index: rows 0 and 1 pass, row 2 fails, and the message shows row 3 with the
                // field's data type description. The dialog then stays open. The check runs before
                // blank rows are filtered out.
                int rowNum = 0;
                for (DynamicObject dynamicObject : entryEntity) {
                    // 校验字段值与字段数据类型是否匹配
                    if (EmrRuleHelper.checkFieldValue(typeEnum,
                            (String) dynamicObject.get(COL_CONDITION), dynamicObject.getString(COL_TYPE))) {
                        rowNum++;
                        continue;
                    }
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("第%1$s行字段的类型是“%2$s”，请检查数据的正确性。",
                                    "FieldSelectorPlugin_10", "epm-emr-formplugin",
                                    rowNum + 1, typeEnum.getDesc().loadKDString()));
                    return;
                }

                //数据过滤，去掉空白数据
                entryEntity = entryEntity.stream()
                        .filter(e -> StringUtils.isNotBlank(e.getString(COL_CONDITION))
                                || StringUtils.isNotBlank(e.getString(ENUMCONDITION))
                                || StringUtils.isNotBlank(e.getString(ENUMCONDITION_1))
                                || FieldConditionEnum.IS_NULL.getCode().equals(e.getString(COL_TYPE))
                                || FieldConditionEnum.IS_NOT_NULL.getCode().equals(e.getString(COL_TYPE))
                        )
                        .collect(Collectors.toCollection(DynamicObjectCollection::new));

                result.put("collection", entryEntity);
            } else {
                EntryGrid entryGrid = this.getControl(ENTRYENTITY);
                int[] rows = entryGrid.getSelectRows();
                // With no selected row or no rows the method returns and the dialog stays open.
                if (rows.length == 0 || entryEntity.isEmpty()) {
                    return;
                }

                // The first selected index is used to pick the row from the model's entry
                // collection.
                DynamicObject dynamicObject = entryEntity.get(rows[0]);

                DynamicObjectCollection collection = new DynamicObjectCollection();
                collection.add(dynamicObject);

                result.put("collection", collection);
            }

            //如果启用承接对象映射关系设置,则验证映射关系是否设置。
            if (Boolean.parseBoolean(this.getPageCache().get("is_enableacceptobject"))
                    && !Boolean.parseBoolean((String) getFormCustomParam("is_lockmapping"))) {
                result.put("acceptobject", this.getModel().getValue("acceptobject"));
                String factorValueMethod =
                        (String) this.getModel().getValue("factorvaluemethod");
                Long mappingRelationId =
                        LongUtil.toLong(this.getModel().getValue("mappingrelation_id"));
                if (ShareFactorValueMethodEnum.MAPPING_RELATION.getCode().equals(factorValueMethod)
                        && IDUtils.isNull(mappingRelationId)) {
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("映射关系不能为空。", "FieldSelectorPlugin_11",
                                    "epm-emr-formplugin"));
                    return;
                }
                result.put("factorvaluemethod", factorValueMethod);
                result.put("mappingrelation", mappingRelationId);
            }
            // Data is set as return data and pushed to the parent before closing; any exception in
            // this method instead shows the save-failed message with the exception text.
            this.getView().setReturnData(result);
            this.getView().returnDataToParent(result);
            this.getView().close();
        } catch (Exception e) {
            String msg = ResManager.loadKDString("保存失败：", "FieldSelectorPlugin_4",
                    "epm-emr-formplugin");
            this.getView().showErrorNotification(msg + e.getMessage());
        }
    }

    private void updateValueMethodView() {
        // Reads the flag from the page cache written in afterCreateNewData; if the entry is not
        // there yet it parses as false and the field stays hidden.
        boolean isEnableAcceptObject = Boolean.parseBoolean(this.getPageCache().get("is_enableacceptobject"));
        if (isEnableAcceptObject) {
            String factorValueMethod =
                    (String) this.getModel().getValue("factorvaluemethod");
            boolean isMapping = ShareFactorValueMethodEnum.MAPPING_RELATION.getCode().equals(factorValueMethod);
            this.getView().setVisible(isMapping, new String[]{"mappingrelation"});
            // Clearing the relation when another method is chosen keeps btnOk from returning a
            // relation the user can no longer see.
            if (!isMapping) {
                this.getModel().setValue("mappingrelation", null);
            }
        } else {
            this.getView().setVisible(false, new String[]{"mappingrelation"});
        }
    }

    /**
     * 条件类型为空或不为空时清空并锁定条件单元格，否则解锁
     */
    private void lockOrUnLockCondition() {
        // Row index and rowNum advance together, so setValue and setEnable address the same row.
        // Example: with types EQUAL then IS_NULL, the second row's condition is cleared and locked
        // while the first stays editable.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
        int rowNum = 0;
        for (DynamicObject dynamicObject : entryEntity) {
            String type = dynamicObject.getString(COL_TYPE);
            boolean isNullCondition = FieldConditionEnum.IS_NULL.getCode().equals(type)
                    || FieldConditionEnum.IS_NOT_NULL.getCode().equals(type);
            if (isNullCondition) {
                this.getModel().setValue(COL_CONDITION, null, rowNum);
            }
            this.getView().setEnable(!isNullCondition, rowNum++, COL_CONDITION);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Adding or deleting rows shifts row indexes, so the lock state is recomputed for all
        // rows.
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("deleteentry".equals(operateKey)) {
            lockOrUnLockCondition();
        }
        if ("newentry".equals(operateKey)) {
            lockOrUnLockCondition();
        }
    }
}
