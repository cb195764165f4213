/*
 * Supports the exchange-rate maintenance page using the page's data model and page cache. The tree
 * node id cached under TREENODE_CACHEID picks the rate scheme. That scheme's JSON layout splits
 * the dimensions into filter fields, whose columns are hidden, and list fields, whose columns are
 * shown in layout order. refreshEntryEntity reloads the entry grid from stored rates and then
 * reapplies that layout. checkCurrency checks an edited row and rolls it back if it fails.
 * doSaveScheme sorts the grid rows into updates, inserts and deletes, and writes them in one
 * transaction.
 */
package kd.epm.emr.formplugin.exchangerate;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.GridConfigurationRow;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.FieldEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.userconfig.GridConfigDAO;
import kd.epm.emr.business.exchangerate.ExchangeRateHelper;
import kd.epm.emr.business.exchangerate.ExchangeRateLayOutPageVo;
import kd.epm.emr.business.exchangerate.ExchangeRateService;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.QFBuilder;

public class ExchangeRateMaintainPluginManager {

    /**
     * Every method dereferences these two fields, so both must be set through the constructor
     * before use.
     */
    private IDataModel dataModel;

    private IPageCache pageCache;

    public static final String DOMAIN = "domain";
    public static final String YEAR = "year";
    public static final String PERIOD = "period";
    public static final String SOURCE = "source";
    public static final String TARGET = "target";
    public static final String SCHEME = "scheme";

    public static final String TREENODE_CACHEID = "focusnodeid";
    public static final String TREENODE_CACHEOLDID = "focusnode_oldid";

    public static final String ENTRYENTITY = "entryentity";

    public static final Set<String> DIM_KEY = Sets.newHashSet(YEAR, PERIOD);

    public static final String BEGINYEAR = "beginyear";

    public static final String BOYAVERAGERATE = "boyaveragerate";

    public static final String BOYUSERDEFINEDRATE = "boyuserdefinedrate";

    public static final String PERIODEND = "periodend";

    public static final String AVERAGE = "average";

    public static final String USERDEFINE = "userdefine";

    public static final String PRECISION = "precision";

    public static final String MODIFIER = "modifier";

    public static final String MODIFYTIME = "modifytime";

    public static final String RATESCHEME_TREE = "treeviewap";

    public static final String SHOWTYPE = "showtype";
    //页面按钮访问标识
    public static final String BTNADD = "btnadd";
    public static final String BTNDEL = "btndel";
    public static final String BTNEDIT = "btnedit";
    public static final String BTN_REFRESH = "btn_refresh";
    public static final String BTN_SAVE = "save";
    public static final String BTN_CLOSE = "btn_close";
    public static final String BTN_EXPORT = "export";
    public static final String BTN_IMPORT = "import";
    public static final String SEARCH_BOFORE ="searchbefore";
    public static final String SEARCH_NEXT ="searchnext";

    public static final String BAR_ADDROW = "bar_addrow";
    public static final String BAR_DELROW = "bar_delrow";

    //pagecache缓存标识
    public static final String CHANG_MODEL = "chang_model";
    public static final String CHANG_DOMAIN = "chang_domain";
    public static final String CHANG_YEAR = "chang_year";
    public static final String CHANG_PERIOD = "chang_period";
    public static final String CHANG_SOURCE = "chang_source";
    public static final String CHANG_TARGET = "chang_target";
    public static final String IS_MODIFY = "is_modify";

    public static final String CACHE_ISSCHEMESETDEFAULT = "cache_ischange_modeldomain";

    public static final String CACHE_ISINIT = "cache_isinit";

    public static final String CACHE_FOCUSSCHEMEID = "cache_focusschemeid";

    public static final String FILTER_FLEX = "filterflex";

    /**
     * These are the four dimension keys that may act as page filters; year and period are the ones
     * also listed in DIM_KEY.
     */
    public static final Set<String> filterStrSet= Sets.newHashSet(YEAR,PERIOD,SOURCE,TARGET);

    public ExchangeRateMaintainPluginManager(IDataModel dataModel,IPageCache pageCache) {
        this.dataModel=dataModel;
        this.pageCache=pageCache;
    }


    /**
     * Returns an empty string when the current row is acceptable, or a localized message after
     * restoring oldValue into the edited field. Both checks run only when the source and target
     * currency ids both resolve to non-null ids, so a half-filled row always passes.
     */
    public String checkCurrency(String field, String oldValue, Map<String,Long> filterMap, LinkedHashSet<String> listFiledsSet) {
        int selected = dataModel.getEntryCurrentRowIndex(ENTRYENTITY);
        DynamicObject row = (DynamicObject) this.dataModel.getEntryRowEntity(ENTRYENTITY, selected);

        Long sourceId = (Long) ExchangeRateHelper.getCurrencyId(SOURCE,filterMap, row);
        Long targetId = (Long) ExchangeRateHelper.getCurrencyId(TARGET,filterMap, row);
        if (IDUtils.isNotNull(sourceId) && IDUtils.isNotNull(targetId)) {
            // For example, if the source resolves to 100 and the target to 100, the edit is undone
            // and the same-currency message is returned.
            if (sourceId.equals(targetId)) {
                this.dataModel.setValue(field, oldValue, selected);
                return ResManager.loadKDString("源币和目标币不可相同，请选择其他成员后重试。", "ExchangeRateMaintainPluginManager_1", "epm-emr-formplugin");
            } else if (ExchangeRateHelper.checkRepetition(this.dataModel.getEntryEntity(ENTRYENTITY), listFiledsSet, row, selected)) {
                this.dataModel.setValue(field, oldValue, selected);
                return ResManager.loadKDString("已存在相同的记录，请选择其他成员后重试。", "ExchangeRateMaintainPluginManager_2", "epm-emr-business");
            }
        }
        return "";
    }


    /*
     * 调整页面上面实体标题上面的汇率名称和顺序
     */
    public void adjustEntityPos(IFormView view) {
        // Hides the filter-dimension columns and shows the list-dimension columns. It then
        // rebuilds and saves the grid's column configuration so list columns come first in layout
        // order, and finally refreshes the grid so the change takes effect.
        EntryGrid entryGrid = (EntryGrid) view.getControl(ENTRYENTITY);
        ExchangeRateLayOutPageVo exchangeRateLayOutPageVo = this.getExchangeRateLayOutPageVo();

        LinkedHashSet<String> filterFields = exchangeRateLayOutPageVo.getFilterFields();
        LinkedHashSet<String> listFields = exchangeRateLayOutPageVo.getListFields();

        for(String filterField : filterFields){
            // Dimension keys map to grid columns by the "entry_" prefix; for example, year becomes
            // entry_year.
            view.setVisible(false, new String[] { "entry_"+filterField});
        }
        for(String listField : listFields){
            view.setVisible(true, new String[] { "entry_"+listField});
        }


        List<FieldEdit> fields = entryGrid.getFieldEdits();
        List<GridConfigurationRow> beans = new ArrayList<>(fields.size());
        for (FieldEdit fieldEdit : fields) {
            String fieldkey = fieldEdit.getFieldKey();
            LocaleString FieldName = fieldEdit.getProperty().getDisplayName();
            GridConfigurationRow bean = new GridConfigurationRow();
            // Each column is reset to width 0, unfrozen, not hidden and default alignment, so only
            // the order carries information from the layout.
            bean.setColWidth(0);
            bean.setFreeze(false);
            bean.setHide(false);
            bean.setTextAlign("default");
            bean.setFieldKey(fieldkey);
            bean.setFieldName(FieldName);
            beans.add(bean);
        }

        // Maps each list column key to its position in the layout, which the comparator below uses
        // as the sort key.
        Map<String, Integer> fieldOrderMap = new HashMap<>();

        int index = 0;
        for (String listField : listFields) {
            fieldOrderMap.put("entry_"+listField, index++);
        }

        // With list fields [source, target], entry_source sorts before entry_target, and a column
        // such as average sorts after both. Columns outside the map compare as equal, and
        // Collections.sort is stable, so they keep their grid order.
        Collections.sort(beans, (b1, b2) -> {
            String fieldKey1 = b1.getFieldKey();
            String fieldKey2 = b2.getFieldKey();
            if (fieldOrderMap.containsKey(fieldKey1) && fieldOrderMap.containsKey(fieldKey2)) {
                return fieldOrderMap.get(fieldKey1) - fieldOrderMap.get(fieldKey2);
            } else if (fieldOrderMap.containsKey(fieldKey1)) {
                return -1;
            } else if (fieldOrderMap.containsKey(fieldKey2)) {
                return 1;
            } else {
                return 0;
            }
        });

        GridConfigDAO gridConfigDAO = getGridConfigDAO();

        // The configuration is stored under this form id and the entry key, so it applies wherever
        // this form's grid is shown, not just to this refresh.
        gridConfigDAO.saveGridConfig(view.getFormShowParameter().getFormId(), ENTRYENTITY, beans);

        view.updateView(ENTRYENTITY);
    }

    /**
     * A new DAO is created on every call; being public, it can be overridden to supply another
     * one.
     */
    public GridConfigDAO getGridConfigDAO() {
        return new GridConfigDAO();
    }

    /*
     * 获取pageCache中当前方案的汇率表样式
     */
    public ExchangeRateLayOutPageVo getExchangeRateLayOutPageVo() {
        // A missing or unparsable cache value becomes scheme id 0.
        Long schemeId = toLong(this.pageCache.get(TREENODE_CACHEID));
        return this.getExchangeRateLayOutPageVo(schemeId);
    }

    /**
     * Never returns null: if the scheme is not found or its layout JSON parses to null, an empty
     * layout object is returned instead.
     */
    public ExchangeRateLayOutPageVo getExchangeRateLayOutPageVo(Long schemeId) {
        DynamicObject dynamicObject = ExchangeRateService.queryRateSchemeId(schemeId);
        ExchangeRateLayOutPageVo layOutPageVo = null;

        if (dynamicObject != null) {
            ExchangeRateLayOutPageVo exchangeRateLayOutPageVo = (ExchangeRateLayOutPageVo) JSONUtils.parse(dynamicObject.getString("layout"), ExchangeRateLayOutPageVo.class);
            if (exchangeRateLayOutPageVo != null) {
                layOutPageVo = exchangeRateLayOutPageVo;
            }
        }
        layOutPageVo = layOutPageVo != null ? layOutPageVo : new ExchangeRateLayOutPageVo();
        return layOutPageVo;
    }

    public void refreshEntryEntity(IFormView view, Map<String,Long> filterMap) {
        // The rebuild runs between beginInit and endInit, so the setValue calls below fill the
        // model as initialization rather than as row edits.
        dataModel.beginInit();
        // Existing rows are cleared first so the grid holds exactly the rows of the current query,
        // or none when it is empty.
        dataModel.deleteEntryData(ENTRYENTITY);
        DynamicObjectCollection exchangeRates = ExchangeRateService.queryExchangeRate(toLong(pageCache.get(TREENODE_CACHEID)),filterMap);
        if(CollectionUtils.isNotEmpty(exchangeRates)){
            // Rows are created in one batch and then filled by index, so row i matches the i-th
            // queried rate.
            dataModel.batchCreateNewEntryRow(ExchangeRateMaintainPluginManager.ENTRYENTITY, exchangeRates.size());
            for(int i=0;i<exchangeRates.size();i++) {
                DynamicObject rate = exchangeRates.get(i);
                // The dimension members come from the query's *_id columns and are stored as ids
                // in the entry_ fields.
                dataModel.setValue("id",      rate.getLong("id"),      i);
                dataModel.setValue("entry_" + YEAR,        rate.getLong("year_id"),        i);
                dataModel.setValue("entry_" + PERIOD,      rate.getLong("period_id"),      i);
                dataModel.setValue("entry_" + SOURCE,      rate.getLong("source_id"),      i);
                dataModel.setValue("entry_" + TARGET,      rate.getLong("target_id"),      i);
                dataModel.setValue(BEGINYEAR,              rate.getBigDecimal(BEGINYEAR),        i);
                dataModel.setValue(BOYAVERAGERATE,         rate.getBigDecimal(BOYAVERAGERATE),   i);
                dataModel.setValue(BOYUSERDEFINEDRATE,     rate.getBigDecimal(BOYUSERDEFINEDRATE),i);
                dataModel.setValue(PERIODEND,              rate.getBigDecimal(PERIODEND),        i);
                dataModel.setValue(AVERAGE,                rate.getBigDecimal(AVERAGE),          i);
                dataModel.setValue(USERDEFINE,             rate.getBigDecimal(USERDEFINE),       i);
                dataModel.setValue(PRECISION,              rate.getInt(PRECISION),               i);
                dataModel.setValue(MODIFIER,               rate.getString(MODIFIER),             i);
                dataModel.setValue(MODIFYTIME,             rate.getDate(MODIFYTIME),             i);
            }
        }
        dataModel.endInit();
        // The layout is reapplied after the data is loaded so column visibility and order match
        // the focused scheme.
        this.adjustEntityPos(view);
    }

   	/**
   	 * Null input, or any exception thrown while converting the string form, yields 0 instead of
   	 * propagating.
   	 */
   	public Long toLong(Object obj) {
        try {
            if (obj == null) {
                return 0l;
            }
            return LongUtil.toLong(obj.toString());
        } catch (Exception ex) {
            return 0l;
        }
    }

    /**
     * Returns the most recently created scheme for the model and domain, because results are
     * ordered by createtime descending. The first row is read without a size check, so at least
     * one scheme must exist.
     */
    public DynamicObject getLastRateScheme(Long modelId, Long domainId) {
        QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
        qfBuilder.and(new QFilter("domain", "=",domainId));
        DynamicObjectCollection dcs = QueryServiceHelper.query("emr_exchangeratescheme", "id,name,number", qfBuilder.toArray(), "createtime desc");
        return dcs.get(0);
    }

    /**
     * ExchangeRateHelper.arrangeRate distributes the grid rows across the three sets as updates,
     * inserts and ids to delete. It is given the current user, the scheme id, the filters and the
     * layout's list fields.
     */
    public void doSaveScheme(DynamicObjectCollection nowRateColl, Long rateSchemeId, Map<String, Long> filterMap, ExchangeRateLayOutPageVo exchangeRateLayOutPageVo) {
        Set<Long> needDelRateIds = new HashSet(16);
        Set<DynamicObject> needUpdateRates = new HashSet(16);
        Set<DynamicObject> needSaveRates = new HashSet(16);
        DynamicObject user = this.getUser();

        ExchangeRateHelper.arrangeRate(user, nowRateColl, needSaveRates, needUpdateRates, needDelRateIds, rateSchemeId,filterMap,exchangeRateLayOutPageVo.getListFields());
        TXHandle tx = TX.required("exchangeRate_actionSave");
        Throwable primaryEx = null;

        try {
            try {
                // Updates, inserts and deletes run inside the same transaction, so they commit or
                // roll back together.
                SaveServiceHelper.update(needUpdateRates.toArray(new DynamicObject[0]));
                SaveServiceHelper.save(needSaveRates.toArray(new DynamicObject[0]));
                DeleteServiceHelper.delete("emr_exchangerate", new QFilter[]{new QFilter("id", "in", needDelRateIds)});
            } catch (Throwable innerEx) {
                // Any failure in the three writes marks the transaction for rollback before being
                // rethrown.
                tx.markRollback();
                throw innerEx;
            }
        } catch (Throwable outerEx) {
            primaryEx = outerEx;
            throw outerEx;
        } finally {
            if (tx != null) {
                if (primaryEx != null) {
                    try {
                        tx.close();
                    } catch (Throwable closeEx) {
                        primaryEx.addSuppressed(closeEx);
                    }
                } else {
                    tx.close();
                }
            }
        }
    }

    /**
     * Builds a new bos_user object with only the current request's user id set, to pass along as
     * the acting user for arrangeRate.
     */
    private DynamicObject getUser() {
        RequestContext ctx = RequestContext.get();
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("id", ctx.getCurrUserId());
        return user;
    }

}
