/*
 * Edits one record of emr_exchangeratescheme, whose output layout is two ordered lists of field
 * codes shown in a filter grid and a list grid. afterCreateNewData fills both grids, either from
 * the stored layout JSON in edit mode or from a default layout object otherwise. Two buttons move
 * the selected rows from one grid to the other. The save button runs checkBeforeSave, then inserts
 * a new record or updates the existing one, writes the layout back as JSON, logs the save, returns
 * the form status to the parent and closes. Every grid row keeps a display name in its field
 * column and the code itself in a companion column whose key ends in "_value".
 */
package kd.epm.emr.formplugin.exchangerate;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.emr.business.exchangerate.ExchangeRateLayOutPageVo;
import kd.epm.emr.business.exchangerate.ExchangeRateParamEnum;
import kd.epm.emr.business.exchangerate.ExchangeRateService;
import kd.epm.emr.common.model.cache.EmrModelCache;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.OperationMsgUtil;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;

public class ExchangeRateSchemeEditPlugin extends AbstractBaseFormPlugin {

    /**
     * Toolbar key whose click triggers validation and then an insert or update.
     */
    private static final String BAR_SAVE = "bar_save";

    /**
     * Moves the selected filter-grid rows into the list grid.
     */
    private static final String TO_LIST = "to_list";

    /**
     * Moves the selected list-grid rows into the filter grid.
     */
    private static final String TO_FILTER = "to_filter";

    /** 数据域 */
    private static final String DOMAIN = "domain";
    /** 汇率方案编码 */
    private static final String NUMBER = "number";
    /** 汇率方案名称 */
    private static final String NAME = "name";
    /** 输出布局 */
    private static final String LAYOUT = "layout";

    /**
     * Keys of the two entry grids that hold the layout.
     */
    private static final String FILTER_ENTITY = "filter_entity";
    private static final String LIST_ENTITY = "list_entity";

    /**
     * Display columns of the two grids; each has a hidden companion column found through
     * getHiddenKey that holds the code.
     */
    private static final String FILTER_FIELD = "filter_field";
    private static final String LIST_FIELD = "list_field";

    /**
     * Used with matches(), so the whole number must consist of digits, ASCII letters, underscores
     * or hyphens: "USD-01" passes, while "USD 01" fails on the space.
     */
    private static final Pattern PATTERN = Pattern.compile("[0-9a-zA-Z_-]+");

    @Override
    public void afterCreateNewData(EventObject e) {
        Long rateSchemeId = LongUtil.toLong(getFormCustomParam("id")); // 汇率方案Id
        OperationStatus status = getView().getFormShowParameter().getStatus();
        // In edit mode the number stays locked because updateScheme never writes it back, and the
        // duplicate check runs only for new schemes.
        if (status == OperationStatus.EDIT) {
            // 编码不允许编辑
            getView().setEnable(false, NUMBER);
            // queryOne gives a read-only snapshot for display; if no record has this id, nothing
            // is loaded and both grids stay empty.
            DynamicObject rateScheme = QueryServiceHelper.queryOne("emr_exchangeratescheme", "id,name,number,layout",
                            new QFilter("id", "=", rateSchemeId).toArray());
            if (rateScheme != null) {
                getModel().setValue(NUMBER, rateScheme.getString(NUMBER));
                getModel().setValue(NAME, rateScheme.get(NAME));
                ExchangeRateLayOutPageVo exchangeRateLayOutPageVo = JSONUtils.parse(rateScheme.getString(LAYOUT), ExchangeRateLayOutPageVo.class);
                // A layout that parses to null falls back to the default layout.
                initLayoutArea(exchangeRateLayOutPageVo == null ? new ExchangeRateLayOutPageVo() : exchangeRateLayOutPageVo);
            }
        }else {
            // In any status other than EDIT the grids take whatever layout the no-argument
            // constructor provides.
            initLayoutArea(new ExchangeRateLayOutPageVo());
            getView().setEnable(true, NUMBER);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, click would never receive events from these three controls.
        this.addClickListeners(BAR_SAVE, TO_LIST, TO_FILTER);
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        OperationStatus status = getView().getFormShowParameter().getStatus();
        switch (key){
            case BAR_SAVE:
                // The ADDNEW flag limits the duplicate-number check to new schemes, since an
                // edited scheme would otherwise find its own number already stored.
                if (checkBeforeSave(status == OperationStatus.ADDNEW)) {
                    // Any status other than EDIT goes to saveScheme, which persists only in
                    // ADDNEW, so another status passes validation and saves nothing.
                    if (status == OperationStatus.EDIT) {
                        updateScheme();
                    }else {
                        saveScheme();
                    }
                }
                break;
            case TO_FILTER:
            case TO_LIST:
                // The source grid is the opposite of the button's target: TO_LIST reads from the
                // filter grid, and TO_FILTER reads from the list grid.
                String entityName = TO_LIST.equals(key) ? FILTER_ENTITY : LIST_ENTITY;
                EntryGrid entryGrid = this.getControl(entityName);
                int[] selectRows = entryGrid.getSelectRows();
                String areaName = FILTER_ENTITY.equals(entityName) ?
                        ResManager.loadKDString("过滤字段", "ExchangeRateSchemeEditPlugin_1", "epm-emr-formplugin", new Object[0]) :
                        ResManager.loadKDString("列表字段", "ExchangeRateSchemeEditPlugin_2", "epm-emr-formplugin", new Object[0]);
                if (selectRows.length == 0) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请勾选%s。", "ExchangeRateSchemeEditPlugin_3", "epm-emr-formplugin", new Object[]{areaName}));
                    return;
                }
                // The codes are read by row index before any row is deleted, because deleting
                // shifts the later indices.
                List<String> filedsStr = selectFields(selectRows, entityName);
                if (CollectionUtils.isNotEmpty(filedsStr)) {
                    String toEntityName =  TO_LIST.equals(key) ? LIST_ENTITY : FILTER_ENTITY;
                    moveFields(entityName, toEntityName, selectRows, filedsStr);
                }
                break;
            default:break;
        }
    }

    private void updateScheme() {
        Long rateSchemeId = LongUtil.toLong(getFormCustomParam("id"));
        // loadSingle returns a writable object with only the listed properties, which is what
        // ExchangeRateService.updateScheme receives.
        DynamicObject rateScheme = BusinessDataServiceHelper.loadSingle("emr_exchangeratescheme",
                        "id,name,number,layout,modifier,modifytime",
                        new QFilter("id", "=", rateSchemeId).toArray());
        if (rateScheme == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("汇率方案不存在，可能已被删除。",
                    "ExchangeRateSchemeEditPlugin_4", "epm-emr-formplugin", new Object[0]));
        }else {
            // Only the text for the current locale is stored, not the other language values of the
            // multilingual name.
            OrmLocaleValue ormLocaleValue = (OrmLocaleValue) getModel().getValue(NAME);
            rateScheme.set(NAME, ormLocaleValue.getLocaleValue());
            rateScheme.set(LAYOUT, JSONUtils.toString(buildExchangeRateLayOutPageVo()));
            rateScheme.set("modifier", getUser());
            rateScheme.set("modifytime", TimeServiceHelper.now());
            ExchangeRateService.updateScheme(rateScheme);
            // 写日志
            writeLog(OperationTypeEnum.SAVE, OperationMsgUtil.getSaveSucTipWithNumber(rateScheme.getString(NUMBER)));
            // The parent receives the form status (EDIT here) as the returned data, and then this
            // form closes.
            this.getView().returnDataToParent(this.getView().getFormShowParameter().getStatus());
            this.getView().close();
        }
    }

    private boolean checkBeforeSave(boolean isSave) {
        // The currency-dimension check throws instead of showing a notification, so a model
        // without that dimension aborts the click before any field is validated.
        Long modelId = LongUtil.toLong(getFormCustomParam("model"));// 体系ID
        EmrModelCache emrModelCache = EmrModelCacheHelper.get(modelId);
        DimensionBean dimensionBean = emrModelCache.getDimensionCollection().stream().filter(d -> d.getDimType().getDimTypeEnum() == DimTypeEnum.Currency).findFirst().orElse(null);
        if (dimensionBean == null) {
            throw new KDBizException(ResManager.loadKDString("当前体系没有币种维度。", "ExchangeRateSchemeEditPlugin_10", "epm-emr-formplugin", new Object[0]));
        }
        Long domainId = LongUtil.toLong(getFormCustomParam("domain"));// 域ID
        // The checks run in order, and the first failure shows its message and returns false
        // without running the rest.
        String schemeNumber = (String) getModel().getValue(NUMBER);
        if (StringUtils.isBlank(schemeNumber)) {
            this.getView().showErrorNotification(ResManager.loadKDString("编码不能为空。", "ExchangeRateSchemeEditPlugin_5", "epm-emr-formplugin", new Object[0]));
            return false;
        }
        if (!PATTERN.matcher(schemeNumber).matches()) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("编码[%s]不符合要求，只能输入数字、字母、减号和下划线。",
                    "ExchangeRateSchemeEditPlugin_6", "epm-emr-formplugin", new Object[0]),
                    schemeNumber));
            return false;
        }
        OrmLocaleValue schemeName = (OrmLocaleValue) getModel().getValue(NAME);
        if (schemeName == null || StringUtils.isBlank(schemeName.getLocaleValue())) {
            this.getView().showErrorNotification(ResManager.loadKDString("名称不能为空。", "ExchangeRateSchemeEditPlugin_7", "epm-emr-formplugin", new Object[0]));
            return false;
        }
        // A number has to be unique only within the same model and domain, so the same number may
        // exist in another domain.
        if (isSave && isExistNumber(modelId, domainId, schemeNumber)) {
            this.getView().showTipNotification(ResManager.loadKDString("编码已存在", "ExchangeRateSchemeEditPlugin_8", "epm-emr-formplugin", new Object[0]));
            return false;
        }
        // Each grid must keep at least one row, so the saved layout never has an empty filter or
        // list part.
        DynamicObjectCollection filterEntity = getModel().getEntryEntity(FILTER_ENTITY);
        if (CollectionUtils.isEmpty(filterEntity)) {
            String areaName =  ResManager.loadKDString("过滤字段", "ExchangeRateSchemeEditPlugin_1", "epm-emr-formplugin", new Object[0]);
            this.getView().showTipNotification(ResManager.loadKDString("%s至少保留一条记录。",
                    "ExchangeRateSchemeEditPlugin_9", "epm-emr-formplugin", new Object[]{areaName}));
            return false;
        }
        DynamicObjectCollection listEntity = getModel().getEntryEntity(LIST_ENTITY);
        if (CollectionUtils.isEmpty(listEntity)) {
            String areaName = ResManager.loadKDString("列表字段", "ExchangeRateSchemeEditPlugin_2", "epm-emr-formplugin", new Object[0]);
            this.getView().showTipNotification(ResManager.loadKDString("%s至少保留一条记录。",
                    "ExchangeRateSchemeEditPlugin_9", "epm-emr-formplugin", new Object[]{areaName}));
            return false;
        }
        return true;
    }

    private void saveScheme() {
        Long modelId = LongUtil.toLong(getFormCustomParam("model"));// 体系ID
        Long domainId = LongUtil.toLong(getFormCustomParam("domain"));// 域ID
        OperationStatus status = getView().getFormShowParameter().getStatus();
        // Only a new scheme is inserted here; updateScheme handles edits.
        if(OperationStatus.ADDNEW == status){
            String schemeNumber = (String) getModel().getValue(NUMBER);
            OrmLocaleValue ormLocaleValue = (OrmLocaleValue) getModel().getValue(NAME);
            String schemeName = ormLocaleValue.getLocaleValue();
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("emr_exchangeratescheme");
            // Model and domain are stored as the raw ids taken from the custom parameters.
            dynamicObject.set("model", modelId);
            dynamicObject.set("domain", domainId);
            dynamicObject.set(NUMBER, schemeNumber);
            dynamicObject.set(NAME, schemeName);
            dynamicObject.set("creator", getUser());
            // The creator and creation time are set only on insert, while updateScheme sets the
            // modifier and modification time instead.
            dynamicObject.set("createTime", TimeServiceHelper.now());
            dynamicObject.set(LAYOUT, JSONUtils.toString(buildExchangeRateLayOutPageVo()));
            ExchangeRateService.saveScheme(dynamicObject);
            // 写日志
            writeLog(OperationTypeEnum.SAVE, OperationMsgUtil.getSaveSucTipWithNumber(schemeNumber));
            this.getView().returnDataToParent(this.getView().getFormShowParameter().getStatus());
            this.getView().close();
        }
    }

    /**
     * The check counts an existing record as a duplicate only when model, domain and number all
     * match.
     */
    private boolean isExistNumber(Long modelId, Long domainId, String number) {
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("domain", "=", domainId);
        qFilter.and("number", "=", number);
        return QueryServiceHelper.exists("emr_exchangeratescheme", qFilter.toArray());
    }

    /**
     * The user object is built in memory with only the id of the current request's user set, and
     * it is used just as a reference value for creator or modifier.
     */
    private DynamicObject getUser() {
        RequestContext tx = RequestContext.get();
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("id",tx.getCurrUserId());
        return user;
    }

    /**
     * Both grids are filled from the layout object in the same way.
     */
    private void initLayoutArea(ExchangeRateLayOutPageVo exchangeRateLayOutPageVo) {
        List<String> filterFields = exchangeRateLayOutPageVo.getFilterFieldsList();
        List<String> listFields = exchangeRateLayOutPageVo.getListFieldsList();
        initEntity(FILTER_ENTITY, filterFields);
        initEntity(LIST_ENTITY, listFields);
    }

    /**
     * Rows are created in one batch and then written by index 0..n-1, so the new rows line up with
     * the codes only when the grid starts out empty.
     */
    private void initEntity(String entityName, List<String> fields) {
        IDataModel dataModel = getModel();
        String fieldName = FILTER_ENTITY.equals(entityName) ? FILTER_FIELD : LIST_FIELD;
        if (CollectionUtils.isNotEmpty(fields)) {
            dataModel.batchCreateNewEntryRow(entityName, fields.size());
            for (int i = 0; i < fields.size(); i++) {
                String code = fields.get(i);
                // The visible column gets the name that ExchangeRateParamEnum maps the code to,
                // and the hidden column keeps the code that is saved later.
                dataModel.setValue(fieldName, ExchangeRateParamEnum.getNameByCode(code), i);
                dataModel.setValue(getHiddenKey(fieldName), code, i);
            }
            // For a null or empty list, no rows are created and the view is not refreshed.
            getView().updateView(entityName);
        }
    }

    private ExchangeRateLayOutPageVo buildExchangeRateLayOutPageVo() {
        // The layout is rebuilt from the hidden code columns of both grids, so the display names
        // never reach storage.
        return new ExchangeRateLayOutPageVo(fieldLinkedSet(FILTER_ENTITY), fieldLinkedSet(LIST_ENTITY));
    }

    private LinkedHashSet<String> fieldLinkedSet(String entityName) {
        IDataModel dataModel = getModel();
        String fieldName = FILTER_ENTITY.equals(entityName) ? FILTER_FIELD : LIST_FIELD;
        DynamicObjectCollection entryEntity = dataModel.getEntryEntity(entityName);
        // LinkedHashSet keeps the grid order but drops repeated codes, so rows with codes x, y, x
        // are saved as x, y.
        return entryEntity.stream().map(d -> d.getString(getHiddenKey(fieldName))).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    private String getHiddenKey(String key) {
        // For example, "filter_field" becomes "filter_field_value".
        return key + "_value";
    }

    /**
     * Returns one code for each selected row, in the order of the selectRows array.
     */
    private List<String> selectFields(int[] selectRows, String entityName) {
        String fieldName = FILTER_ENTITY.equals(entityName) ? FILTER_FIELD : LIST_FIELD;
        List<String> selectFields = new ArrayList<>(selectRows.length);
        for (int selectRow : selectRows) {
            selectFields.add((String) getModel().getValue(getHiddenKey(fieldName), selectRow));
        }
        return selectFields;
    }

    private void moveFields(String entityName, String toEntityName, int[] selectRows, List<String> selectFields) {
        IDataModel dataModel = getModel();
        String fieldName = FILTER_ENTITY.equals(toEntityName) ? FILTER_FIELD : LIST_FIELD;
        // The source rows go first, then the codes are appended to the end of the target grid in
        // the order they were selected.
        dataModel.deleteEntryRows(entityName, selectRows);
        // The rows are added straight to the data entity's collection rather than through the
        // model's row API, which is why both grids are refreshed by hand afterwards.
        DynamicObjectCollection entryEntity = getModel().getDataEntity(true).getDynamicObjectCollection(toEntityName);
        for (String selectField : selectFields) {
            DynamicObject addNew = entryEntity.addNew();
            // The target grid's own column names are used, since the source and target grids have
            // different column keys.
            addNew.set(fieldName, ExchangeRateParamEnum.getNameByCode(selectField));
            addNew.set(getHiddenKey(fieldName), selectField);
        }
        getView().updateView(entityName);
        getView().updateView(toEntityName);
    }
}
