/*
 * Static helpers behind the data query analysis page's toolbar and analysis buttons. Button clicks
 * read checked head-area parameters and hand them to TabAreaHelper for qing, BI or list analysis.
 * Toolbar item clicks refresh, export, or switch how float members are shown. The chosen display
 * style is kept in the page cache under "tool_DisplayStyle", and getDisplayStyle reads it back
 * from there. Export builds no file here: it sends a message to the "emr_query_result2" result
 * page, choosing the relation or OLAP export command from the business model. The last two methods
 * supply columns and placeholder rows for the result list.
 */
package kd.epm.emr.formplugin.analysis.dataquery.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.DynamicTextListColumn;
import kd.bos.list.IListColumn;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.emr.business.analysis.DataQueryHelper;
import kd.epm.emr.business.analysis.base.AnalysisResultTypeEnum;
import kd.epm.emr.business.analysis.base.EmrDataQueryConstant;
import kd.epm.emr.business.analysis.dto.DataQueryColumnInfo;
import kd.epm.emr.business.analysis.dto.EmrDataQueryParams;
import kd.epm.emr.common.template.enums.FloatMemberDisplayEnum;
import kd.epm.emr.formplugin.analysis.dataquery.EmrDataQueryAnalysisPlugin;
import kd.epm.epbs.common.bean.EpbsContext;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.page.InteractivePageUtil;
import kd.epm.epbs.common.util.BillListUtil;
import kd.epm.epbs.common.util.CollectionUtils;

public class ToolAreaHelper implements EmrDataQueryConstant {
    protected static final Log logger = LogFactory.getLog(ToolAreaHelper.class);
    public static final String TOOLBAR_AP = "toolbarap";

    /**
     * Item keys matched in itemClick; a key not listed there is ignored.
     */
    protected static final String REFRESH = "refresh";
    public static final String EXPORT_EXCEL = "exportexcel";
    public static final String BTN_DISPLAY = "btn_display";
    protected static final String BTN_NUMBER = "btn_number";
    protected static final String BTN_NAME = "btn_name";
    protected static final String BTN_NUMNAME = "btn_numname";

    /**
     * Control keys registered in registerListener and matched in click.
     */
    protected static final String QING_ANALYSIS = "qinganalysis";
    protected static final String BI_ANALYSIS = "bianalysis";

    protected static final String LIST_ANALYSIS = "listanalysis";

    /**
     * Used as both key and caption of the hidden column that createTraceListColumn appends after
     * the data columns.
     */
    public static final String DB_PKID = "pkid";
    public static final String ID = "id";//序号id

    /**
     * 注册监听事件
     */
    public static void registerListener(EmrDataQueryAnalysisPlugin plugin) {
        // Only these three controls are registered, so click() receives events only for them and
        // no other button reaches it.
        plugin.addClickListeners(new String[]{QING_ANALYSIS, LIST_ANALYSIS, BI_ANALYSIS});
    }

    public static void click(EmrDataQueryAnalysisPlugin plugin, EventObject evt) {
        Object source = evt.getSource();
        // Only Vector sources are handled. Each branch reads the parameters fresh through
        // getAndCheckParams, so the target tab always gets the current head-area values rather
        // than cached ones.
        if (evt.getSource() instanceof Vector) {
            String key = ((Vector) source).getKey();
            if (QING_ANALYSIS.equals(key)) {// 轻分析
                EmrDataQueryParams queryParams = HeadAreaHelper.getAndCheckParams(plugin);
                TabAreaHelper.qingData(plugin, queryParams);
            } else if (BI_ANALYSIS.equals(key)) {// bi 分析
                EmrDataQueryParams queryParams = HeadAreaHelper.getAndCheckParams(plugin);
                TabAreaHelper.biData(plugin, queryParams, true);
            } else if (LIST_ANALYSIS.equals(key)) {
                EmrDataQueryParams queryParams = HeadAreaHelper.getAndCheckParams(plugin);
                TabAreaHelper.listData(plugin, queryParams, true);
            }

        }
    }

    /**
     * 页面操作
     */
    public static void itemClick(EmrDataQueryAnalysisPlugin plugin, ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // Keys other than the five below fall through and do nothing.
        if (itemKey.equals(REFRESH)) {
            //更新
            refreshData(plugin);
        } else if (itemKey.equals(EXPORT_EXCEL)) {
            //excel导出
            exportExcel(plugin);
        } else if (itemKey.equals(BTN_NUMBER)) {
            //显示编码
            showDisplayType(plugin, FloatMemberDisplayEnum.NUMBER);
        } else if (itemKey.equals(BTN_NAME)) {
            //显示名称
            showDisplayType(plugin, FloatMemberDisplayEnum.NAME);
        } else if (itemKey.equals(BTN_NUMNAME)) {
            //显示编码+名称
            showDisplayType(plugin, FloatMemberDisplayEnum.NUMBERANDNAME);
        }
    }

    public static void setDisplayStyle(EmrDataQueryAnalysisPlugin plugin, String displayStyle) {
        // A null or empty style removes the cache entry, so getDisplayStyle falls back to NUMBER.
        if (StringUtils.isEmpty(displayStyle)) {
            plugin.getPageCache().remove("tool_DisplayStyle");
        } else {
            plugin.getPageCache().put("tool_DisplayStyle", displayStyle);
        }

    }

    public static FloatMemberDisplayEnum getDisplayStyle(EmrDataQueryAnalysisPlugin plugin) {
        String data = (String) plugin.getPageCache().get("tool_DisplayStyle");
        if (StringUtils.isEmpty(data)) {
            return FloatMemberDisplayEnum.NUMBER;
        }
        // A missing value yields NUMBER, while a non-empty value is resolved by getEnumByNumber
        // with NUMBERANDNAME passed as its second argument, so the two cases can give different
        // styles.
        return FloatMemberDisplayEnum.getEnumByNumber(data, FloatMemberDisplayEnum.NUMBERANDNAME);
    }


    /**
     * 更新数据
     */
    protected static void refreshData(EmrDataQueryAnalysisPlugin plugin) {
        EmrDataQueryParams query = HeadAreaHelper.getParams(plugin);
        // Validation runs before the current tab is looked at, so neither the BI message nor the
        // direct requery is reached with parameters that fail the check.
        DataQueryHelper.check(query);
        AnalysisResultTypeEnum resultTypeEnum = TabAreaHelper.getCurPage(plugin);
        // The BI tab is updated by sending a "pivotUpdate" message carrying the query to the
        // "emr_dataquery_biresult" page; every other tab is re-queried directly through
        // queryResult.
        if (resultTypeEnum == AnalysisResultTypeEnum.Bi) {
            plugin.sendMessage("emr_dataquery_biresult", new EpbsContext("pivotUpdate", query));
        } else {
            TabAreaHelper.queryResult(plugin, query);
        }
    }

    protected static void showDisplayType(EmrDataQueryAnalysisPlugin plugin, FloatMemberDisplayEnum displayEnum) {
        EmrDataQueryParams query = HeadAreaHelper.getParams(plugin);
        // Null parameters mean no query has been run on the page yet, so the user is asked to
        // query first and nothing is changed.
        if (query == null) {
            plugin.getView().showErrorNotification(ResManager.loadKDString("请先查询。", "EmrModelDataQueryAnalysisPlugin_1", "epm-emr-formplugin", new Object[0]));
            return;
        }
        // The style is written to the query, to the head-area parameters and to the page cache.
        // This keeps later refreshes and getDisplayStyle in step with the button just pressed.
        query.setDisplayStyle(displayEnum.getNumber());
        HeadAreaHelper.setParams(plugin, query);
        setDisplayStyle(plugin, displayEnum.getNumber());
        // A KDBizException from the requery is only logged at info level, so the user sees no
        // error and the list keeps its earlier contents; other exceptions propagate.
        try {
            TabAreaHelper.queryResult(plugin, query);
        } catch (KDBizException kdBizException) {
            ToolAreaHelper.logger.info("showDisplayType fail", kdBizException);
        }
    }

    /**
     * 导出excel
     */
    protected static void exportExcel(EmrDataQueryAnalysisPlugin plugin) {
        try {
            // Page ids registered under "emr_query_result2" show whether a result page exists; an
            // empty collection means nothing has been queried yet.
            Collection<String> pageIds = InteractivePageUtil.getPageId(plugin.getPageCache(), "emr_query_result2");
            if (pageIds.isEmpty()) {
                plugin.getView().showErrorNotification(ResManager.loadKDString("请先查询。", "EmrModelDataQueryAnalysisPlugin_1", "epm-emr-formplugin", new Object[0]));
                return;
            }
            EmrDataQueryParams query = HeadAreaHelper.getParams(plugin);
            // Unlike the empty-page case, null parameters end the export silently.
            if (query == null) {
                return;
            }
            DataQueryHelper.check(query);

            // The business model is looked up by id inside the model cached for the query's model
            // id; its type decides which export command is sent.
            BizModelBean bizModelBean = EpbsModelCacheHelper.get(query.getModelId()).getBizModelById(query.getBizModelId());
            if (bizModelBean.isRelationModelOrExtMultiModel()) {// 关系模型查询结果异步导出
                plugin.sendMessage("emr_query_result2", new EpbsContext("exportExtData", ""));
            } else {// 非关系模型查询结果异步导出
                plugin.sendMessage("emr_query_result2", new EpbsContext("exportOlapData", ""));
            }

        } catch (Exception ex) {
            logger.error(ex);
            plugin.getView().showErrorNotification(ResManager.loadKDString("导出失败。", "EmrModelDataQueryAnalysisPlugin_22", "epm-emr-formplugin", new Object[0]));
        }
    }

    /**
     * Builds one text column per info, keyed by its number lowercased with Locale.ENGLISH so the
     * key does not vary with the server locale, and captioned by its name. The hidden pkid column
     * comes last: infos "A01" and "B02" give keys "a01", "b02", "pkid". Null or empty input
     * returns an immutable empty list with no pkid column.
     */
    public static List<IListColumn> createTraceListColumn(List<DataQueryColumnInfo> columnList) {
        if (CollectionUtils.isEmpty(columnList)) {
            return Collections.emptyList();
        }
        List<IListColumn> columns = new ArrayList<>(columnList.size());
        for (DataQueryColumnInfo column : columnList) {
            DynamicTextListColumn dynamicTextListColumn = BillListUtil.createDynamicTextListColumn(column.getNumber().toLowerCase(Locale.ENGLISH), column.getName());
            columns.add(dynamicTextListColumn);
        }

        DynamicTextListColumn pkId = BillListUtil.createDynamicTextListColumn(DB_PKID, DB_PKID);
        // Visibility 0 hides the column while keeping the pkid key in the list.
        pkId.setVisible(0);
        columns.add(pkId);
        return columns;
    }

    /**
     * Builds dataSize blank "emr_emptybasedata" rows whose ids run from start upward: start 20
     * with dataSize 3 gives ids 20, 21 and 22. When dataSize is zero or negative the loop adds
     * nothing.
     */
    public static DynamicObjectCollection getNullResultView(int start, int dataSize) {
        List<DynamicObject> objects = new ArrayList<>(dataSize);
        for (int i = 0; i < dataSize; i++) {
            DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("emr_emptybasedata");
            dy.set("id", start + i);
            objects.add(dy);
        }
        DynamicObjectCollection list;
        // With no rows, a throwaway object is created only to supply the element type, and the
        // returned collection is empty.
        if (objects.isEmpty()) {
            DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("emr_emptybasedata");
            list = new DynamicObjectCollection(dy.getDynamicObjectType(), dy, objects);
        } else {
            list = new DynamicObjectCollection(objects.get(0).getDynamicObjectType(), objects.get(0), objects);
        }
        return list;
    }

}
