/*
 * Builds an entry grid whose columns are chosen at run time, fills it from a builder class, and
 * returns the rows the user selects to the parent form. The builder's class name comes from the
 * custom parameter CUSTOM_BUILDER_CLASSNAME and is created by reflection. Its field list defines
 * the columns (createColumns) and its data fills the rows (buildData). A serialized context from
 * CONTEXT_CACHE supplies the model id that dimension member lookups need. Clicking OK sends the
 * selected rows to the parent and closes the form.
 */
package kd.epm.emr.formplugin.rules.executeflow;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.epm.emr.business.dataadjust.FieldInfo;
import kd.epm.emr.business.rules.ruletask.models.RuleTaskCustomColData;
import kd.epm.emr.business.rules.ruletask.models.RuleTaskCustomContext;
import kd.epm.emr.business.rules.ruletask.utils.AbstractRuleTaskCustomBuilder;
import kd.epm.emr.business.rules.sharerule.sharefactor.ShareFactorHelper;
import kd.epm.emr.formplugin.AbstractEmrBaseFormPlugin;
import kd.epm.epbs.business.page.model.DateTimeElement;
import kd.epm.epbs.business.page.model.DecimalEditElement;
import kd.epm.epbs.business.page.model.Element;
import kd.epm.epbs.business.page.model.IntegerEditElement;
import kd.epm.epbs.business.page.model.LongEditElement;
import kd.epm.epbs.business.page.model.Page;
import kd.epm.epbs.business.page.model.TextEditElement;
import kd.epm.epbs.business.page.model.entry.DynamicEntry;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.DateTimeUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.ReflectUtils;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.pageinteraction.DynamicPage;

public class RuleTaskCustomPlugin extends AbstractEmrBaseFormPlugin implements DynamicPage {
    public static final String CUSTOM_BUILDER_CLASSNAME = "customBuilderClassName";
    public static final String CONTEXT_CACHE = "contextcache";
    public static String ENTRY_ENTITY = "entryentity";

    @Override
    public void afterCreateNewData(EventObject e) {
        // Columns are created first because buildData writes each cell by a column key that must
        // already exist on the page.
        createColumns();
        buildData();
    }


    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners("btnok");
    }

    private void buildData() {
        IDataModel dataModel = this.getModel();
        // Every bulk write to the model happens between beginInit and endInit, and the view
        // refresh comes just before endInit.
        dataModel.beginInit();
        // getBuilder makes a new builder instance on each call, so createColumns and buildData
        // each use their own instance.
        AbstractRuleTaskCustomBuilder builder = getBuilder();
        List<FieldInfo> fileds = builder.getFileds();
        List<List<RuleTaskCustomColData>> data = builder.getData();
        if (CollectionUtils.isNotEmpty(data)) {
            // One row is created up front for each inner list, and rowIndex then tracks which of
            // those rows is being filled.
            dataModel.batchCreateNewEntryRow(ENTRY_ENTITY, data.size());

            int rowIndex = 0;
            // Collectors.toMap throws IllegalStateException if two fields share an id. The map
            // lets each cell find its field by id.
            Map<Long, FieldInfo> fieldInfoMap = fileds.stream().collect(Collectors.toMap(FieldInfo::getId, Function.identity()));
            for (List<RuleTaskCustomColData> ruleTaskCustomColDataList : data) {
                for (RuleTaskCustomColData customColData : ruleTaskCustomColDataList) {
                    FieldInfo fieldInfo = fieldInfoMap.get(customColData.getFieldId());
                    // A cell whose field id is not in the field list is skipped and leaves its
                    // column empty.
                    if (fieldInfo != null) {
                        String sign = AbstractRuleTaskCustomBuilder.getSignByNumber(fieldInfo.getNumber());
                        Object value = customColData.getValue();
                        //type and value
                        if (IDUtils.isNotNull(fieldInfo.getDimId())) {
                            Long memberId = LongUtil.toLong(value);
                            //need get number
                            EpbsMemberCache epbsMemberCache = EpbsMemberCacheHelper.get(getContext().getModelId(), fieldInfo.getDimId());
                            MemberBean member = epbsMemberCache.getMember(memberId);
                            if (member != null) {
                                dataModel.setValue(sign, member.getNumber() + "|" + member.getNameString(), rowIndex);
                            }
                        } else {
                            // Date-time values arrive as strings and are parsed to a Date. A
                            // ParseException is rethrown unchecked, which stops the whole fill.
                            if (BizModelErDataTypeEnum.DATETIME == fieldInfo.getType()) {
                                try {
                                    dataModel.setValue(sign, DateTimeUtils.parseDate((String) customColData.getValue()), rowIndex);
                                } catch (ParseException ex) {
                                    throw new RuntimeException(ex);
                                }
                            } else {
                                dataModel.setValue(sign, customColData.getValue(), rowIndex);
                            }
                        }
                    }
                }
                // rowIndex moves on for every inner list, even when none of its cells was written,
                // so each list stays matched to its own created row.
                rowIndex++;
            }
        }
        this.getView().updateView(ENTRY_ENTITY);
        dataModel.endInit();

    }

    private AbstractRuleTaskCustomBuilder getBuilder() {
        String builderStr = (String) this.getView().getFormShowParameter().getCustomParam(CUSTOM_BUILDER_CLASSNAME);
        // Without a builder class name no column or row can be built, so a KDBizException is
        // thrown.
        if (StringUtils.isEmpty(builderStr)) {
            throw new KDBizException("lack className");
        }
        return (AbstractRuleTaskCustomBuilder) ReflectUtils.newInstance(builderStr);
    }

    /**
     * The cast to T is unchecked, so the caller's expected context type decides what the
     * deserialized object is treated as.
     */
    private <T extends RuleTaskCustomContext> T getContext() {
        String ctx = (String) this.getView().getFormShowParameter().getCustomParam(CONTEXT_CACHE);
        return (T) ObjectSerialUtil.deSerializedBytes(ctx);
    }


    private void createColumns() {
        List<FieldInfo> fields = getBuilder().getFileds();
        // A null field list becomes empty, and the grid then gets only the audit column added
        // below.
        if (fields == null) {
            fields = new ArrayList<>(16);
        }
        Page page = this.getPage();
        DynamicEntry entry = new DynamicEntry(ENTRY_ENTITY);
        for (FieldInfo field : fields) {
            String fieldNumber = field.getLowerCaseNumber();
            boolean isLock = false;
            Element element = getElement(AbstractRuleTaskCustomBuilder.getSignByNumber(fieldNumber),
                    field.getName(),
                    field.getType(),
                    IDUtils.isNotNull(field.getDimId()),
                    field.isRequest(),
                    field.isUnique(),
                    isLock);
            element.setMustInput(field.isRequest());
            element.setLock("new,edit,view");
            // Fields whose lower-case number contains "_hidden" are shown only in the audit state.
            if (fieldNumber.contains("_hidden")) {
                //审核操作
                element.setVisible("audit");
            }
            entry.addElement(element);

        }
        //审核后数据id字段
        Element auditElement = getElement(ShareFactorHelper.getDimValueId("auditelement"), "auditelement", BizModelErDataTypeEnum.LONG, false, false, false, false);
        auditElement.setVisible("audit");
        entry.addElement(auditElement);

        // The entry is added to the page, the page is bound to the view, and the view is then
        // updated so the new columns reach the client.
        page.addEntry(entry);
        this.setPage(this.getView(), page);
        page.updatePage(this.getView());
    }

    @Override
    public Page getPage() {
        // A new empty Page is returned on each call, so createColumns always starts from a page
        // with no entries.
        return new Page();
    }

    /**
     * Picks the editor from the field type and applies the shared settings. A unique field's
     * caption gets "(U)" appended; for example, "Amount" becomes "Amount(U)".
     */
    public Element getElement(String sign, String name, BizModelErDataTypeEnum type, boolean isDimField, boolean isRequest, boolean isUnique, boolean isLock) {
        name = isUnique ? name + "(U)" : name;
        Element element = null;
        switch (type) {
            // NUMBER, CURRENCY and RATIO all share the decimal editor, with setNoDisplayScaleZero
            // turned on.
            case NUMBER:
            case CURRENCY:
            case RATIO:
                DecimalEditElement decimalElement = (DecimalEditElement) getDynamicElememt(name, sign, "", DecimalEditElement.class, false);
                decimalElement.setNoDisplayScaleZero(true);
                element = decimalElement;
                break;
            case DATETIME:
                element = (Element) getDynamicElememt(name, sign, "", DateTimeElement.class, false);
                break;
            case INTEGER:
                element = (Element) getDynamicElememt(name, sign, "", IntegerEditElement.class, false);
                break;
            case LONG:
                element = (Element) getDynamicElememt(name, sign, "", LongEditElement.class, false);
                break;
            // Any other type gets a text editor with edit style 0. A dimension field switches it
            // to style 1, the combo style named in the comment below.
            default:
                TextEditElement textElement = (TextEditElement) getDynamicElememt(name, sign, "", TextEditElement.class, false);
                textElement.setEditStyle(0);
                if (isDimField) {
                    //ComboEdit styple
                    textElement.setEditStyle(1);
                }
                element = textElement;
        }
        // Every element gets font size 12, and setMustInput carries the required flag. The caller
        // also sets the required flag again afterwards.
        element.setFontSize(12);
        if (isLock) {
            element.setLock("new,edit,view");
        }
        element.setMustInput(isRequest);
        return element;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String controlKey = ((Control) evt.getSource()).getKey();
        switch (controlKey) {
            case "btnok":
                returnData();
                break;
            default:
                break;
        }
    }

    /**
     * 返回数据给计算规则
     */
    private void returnData() {
        // Every selected row is returned, unlike the single-row pick in the logic dialog. With no
        // selection, a tip is shown and nothing is returned.
        EntryGrid entryGrid = this.getView().getControl(ENTRY_ENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择数据。", "ShareRuleLogicPlugin_1", "epm-emr-formplugin", new Object[0]));
            return;
        }
        DynamicObjectCollection dynamicObjectCollection = new DynamicObjectCollection();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
        // The entry rows are added in the order of the selection indices, and the collection holds
        // the rows from the model's own entry collection.
        for (int selectRow : selectRows) {
            dynamicObjectCollection.add(entryEntity.get(selectRow));
        }
        this.getView().setReturnData(dynamicObjectCollection);
        this.getView().returnDataToParent(dynamicObjectCollection);
        this.getView().close();
    }

}
