/*
 * Loads and exports multidimensional query results for SqlQueryResultPlugin. refresh caches the
 * parameters Base64-serialized under "olapDataQueryParams". It then sets display style and columns
 * on the plugin, queries, rewrites display text and money values, and redraws the list.
 * exportExcel reads those cached parameters back, so it needs refresh to have run first on the
 * same page, and it submits an asynchronous export job.
 */
package kd.epm.emr.formplugin.analysis.dataquery.result;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.emr.business.analysis.DataQueryMutilHelper;
import kd.epm.emr.business.analysis.DataQueryResultHelper;
import kd.epm.emr.business.analysis.dto.AnalysisDataResult;
import kd.epm.emr.business.analysis.dto.AnalysisPageInfo;
import kd.epm.emr.business.analysis.dto.DataQueryColumnInfo;
import kd.epm.emr.business.analysis.dto.OlapDataQueryParams;
import kd.epm.emr.business.analysis.export.AnalysisDataAsynExcelExportTask;
import kd.epm.emr.formplugin.analysis.dataquery.SqlQueryResultPlugin;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.job.RealTimeJobBuilder;

public class DataQueryMutilAreaHelper {
	
	private static final Log log = LogFactory.getLog(DataQueryMutilAreaHelper.class);
	
    protected static void setDataQueryParams(SqlQueryResultPlugin plugin, OlapDataQueryParams olapParams){
        // The page cache holds strings, so the parameters are stored as Base64 and restored by
        // getDataQueryParams.
        plugin.getPageCache().put("olapDataQueryParams", SerializationUtils.serializeToBase64(olapParams));
    }
    
    

    public static OlapDataQueryParams getDataQueryParams(SqlQueryResultPlugin plugin){
        String data = (String) plugin.getPageCache().get("olapDataQueryParams");
        // Returns null when refresh has not cached anything yet.
        if(StringUtils.isEmpty(data)){
            return null;
        }
        return (OlapDataQueryParams)SerializationUtils.deSerializeFromBase64(data);
    }

	public static void refresh(SqlQueryResultPlugin plugin, OlapDataQueryParams olapParams, AnalysisPageInfo pageInfo) {
		// Parameters are cached before querying, so they stay available for export even when the
		// query returns null.
		setDataQueryParams(plugin, olapParams);
		Long modelId = olapParams.getQuery().getModelId();
		Long bizModelId = olapParams.getQuery().getBizModelId();
		String measures = olapParams.getMeasures();
		String displayStyle = olapParams.getQuery().getDisplayStyle();
		plugin.setDisplayStyle(displayStyle);
		// The column list is set on the plugin before querying and is kept even if the method
		// returns early below; exportExcel later sends it as the header list.
		List<DataQueryColumnInfo> columnList = DataQueryMutilHelper.getColumns(modelId, bizModelId, measures);
		plugin.setColumnList(columnList);
		AnalysisDataResult olapDataResult = DataQueryMutilHelper.query(olapParams, pageInfo);
		// On a null result the plugin's current result and list are left unchanged.
		if (olapDataResult == null) {
			return;
		}
        // Display text is rewritten per column number in column order using the query's display
        // style, then money fields are converted; this OLAP path applies both steps.
        DataQueryResultHelper.changeDisplayText(modelId, bizModelId, olapDataResult, columnList.stream().map(m -> m.getNumber()).collect(Collectors.toList()), displayStyle);
        DataQueryResultHelper.changeDisplayTextByFmoney(olapDataResult);
        plugin.setCurDataResult(olapDataResult);
		long beginTime = System.currentTimeMillis();
		log.info("emr DataQueryMutilAreaHelper refreshBillList begin:" + beginTime);
		plugin.refreshBillList();
		log.info("emr DataQueryMutilAreaHelper refreshBillList end cost:" + (System.currentTimeMillis() - beginTime));
	}

	public static void exportExcel(SqlQueryResultPlugin plugin) {
		OlapDataQueryParams olapParams = getDataQueryParams(plugin);
        if(olapParams == null){
        	plugin.getView().showErrorNotification(ResManager.loadKDString("多维查询参数不能为空。", "SqlQueryResultPlugin_5", "epm-emr-formplugin"));
            return;
        }
        try {
        	// The job can be stopped and sent to the background, and it is closable. It runs
        	// AnalysisDataAsynExcelExportTask with the byte-serialized parameters and current
        	// column list, and its close returns to the plugin under callback id "export_data".
        	RealTimeJobBuilder realTimeJobBuilder = new RealTimeJobBuilder();
        	realTimeJobBuilder
        		.setCanStop(true)
        		.setJobInfoCanStop(true)
        		.setShowClose(true)
        		.setCanBackground(true)
        		.setJobTitle(ResManager.loadKDString("数据导出", "EmrDataAddInputListPlugin_2", "epm-emr-formplugin"))
        		.setTaskClassName(AnalysisDataAsynExcelExportTask.class.getName())
        		.addCustomParams("params", ObjectSerialUtil.toByteSerialized(olapParams))
        		.addCustomParams("headerList", ObjectSerialUtil.toByteSerialized(plugin.getColumnList()))
        		.showForm(plugin, new CloseCallBack(plugin, "export_data"));
        } catch (KDBizException kdBizException) {
        	// Business exceptions are shown as a tip with their own message; any other Throwable
        	// is logged and reported as a generic submit failure.
        	plugin.getView().showTipNotification(kdBizException.getMessage());
 		} catch(Throwable e) {
 			log.error("EMR DataQueryMutilAreaHelper exportExcel() fail:" + e);
 			plugin.getView().showErrorNotification(ResManager.loadKDString("导出任务提交失败。", "SqlQueryResultPlugin_12", "epm-emr-formplugin"));
 		}
        // Logged after the try whether submission succeeded or failed, but not after the early
        // return for missing parameters.
        log.info("EMR DataQueryMutilAreaHelper exportExcel task start");
	}

}
