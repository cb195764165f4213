/*
 * Runs and exports relational query results for SqlQueryResultPlugin in the same order as the
 * multidimensional path. The parameters are cached under "relationDataQueryParams", and the
 * columns come from the model and business model alone with no measures. Only display text is
 * rewritten, with no money conversion. exportExcel depends on refresh having cached the parameters
 * on the same page.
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
import kd.epm.emr.business.analysis.DataQueryRelationHelper;
import kd.epm.emr.business.analysis.DataQueryResultHelper;
import kd.epm.emr.business.analysis.dto.AnalysisDataResult;
import kd.epm.emr.business.analysis.dto.AnalysisPageInfo;
import kd.epm.emr.business.analysis.dto.DataQueryColumnInfo;
import kd.epm.emr.business.analysis.dto.RelationDataQueryParams;
import kd.epm.emr.business.analysis.export.AnalysisDataAsynExcelExportTask;
import kd.epm.emr.formplugin.analysis.dataquery.SqlQueryResultPlugin;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.job.RealTimeJobBuilder;

public class DataQueryRelationAreaHelper {
	
	private static final Log log = LogFactory.getLog(DataQueryRelationAreaHelper.class);
	
    protected static void setDataQueryParams(SqlQueryResultPlugin plugin, RelationDataQueryParams olapParams){
        // Stored Base64-serialized because the page cache holds strings.
        plugin.getPageCache().put("relationDataQueryParams", SerializationUtils.serializeToBase64(olapParams));
    }

    public static RelationDataQueryParams getDataQueryParams(SqlQueryResultPlugin plugin){
        String data = (String) plugin.getPageCache().get("relationDataQueryParams");
        // Null here means refresh has not run, and exportExcel then reports missing relational
        // parameters.
        if(StringUtils.isEmpty(data)){
            return null;
        }
        return (RelationDataQueryParams)SerializationUtils.deSerializeFromBase64(data);
    }

	public static void refresh(SqlQueryResultPlugin plugin, RelationDataQueryParams relationParams, AnalysisPageInfo pageInfo) {
		// Cached before the query, so export still finds the parameters if the query returns null.
		setDataQueryParams(plugin, relationParams);
		Long modelId = relationParams.getQuery().getModelId();
		Long bizModelId = relationParams.getQuery().getBizModelId();
		String displayStyle = relationParams.getQuery().getDisplayStyle();
		plugin.setDisplayStyle(displayStyle);
		// Columns are set on the plugin before the query and stay set on an early return; they
		// become the export header list.
		List<DataQueryColumnInfo> columnList = DataQueryRelationHelper.getColumns(modelId, bizModelId);
		plugin.setColumnList(columnList);
		AnalysisDataResult rdResultSet = DataQueryRelationHelper.query(relationParams, pageInfo);
		// A null result leaves the previous result and list in place.
		if (rdResultSet == null) {
			return;
		}
		// Only display text is rewritten here, per column number and the query's display style.
		DataQueryResultHelper.changeDisplayText(modelId, bizModelId, rdResultSet, columnList.stream().map(m -> m.getNumber()).collect(Collectors.toList()), displayStyle);
		plugin.setCurDataResult(rdResultSet);
		long beginTime = System.currentTimeMillis();
		log.info("emr DataQueryRelationAreaHelper refreshBillList begin:" + beginTime);
		plugin.refreshBillList();
		log.info("emr DataQueryRelationAreaHelper refreshBillList end cost:" + (System.currentTimeMillis() - beginTime));
	}

	public static void exportExcel(SqlQueryResultPlugin plugin) {
    	RelationDataQueryParams relationParams = getDataQueryParams(plugin);
        if(relationParams == null){
        	plugin.getView().showErrorNotification(ResManager.loadKDString("关系查询参数不能为空。", "SqlQueryResultPlugin_6", "epm-emr-formplugin"));
            return;
        }
        try {
        	// Same job settings as the multidimensional export, but it carries the relational
        	// parameters; the close callback id "export_data" returns to the plugin.
        	RealTimeJobBuilder realTimeJobBuilder = new RealTimeJobBuilder();
        	realTimeJobBuilder
        		.setCanStop(true)
        		.setJobInfoCanStop(true)
        		.setShowClose(true)
        		.setCanBackground(true)
        		.setJobTitle(ResManager.loadKDString("数据导出", "EmrDataAddInputListPlugin_2", "epm-emr-formplugin"))
        		.setTaskClassName(AnalysisDataAsynExcelExportTask.class.getName())
        		.addCustomParams("params", ObjectSerialUtil.toByteSerialized(relationParams))
        		.addCustomParams("headerList", ObjectSerialUtil.toByteSerialized(plugin.getColumnList()))
        		.showForm(plugin, new CloseCallBack(plugin, "export_data"));
        } catch (KDBizException kdBizException) {
        	// Business exceptions show their message as a tip; other Exceptions are logged and
        	// shown as a submit failure, while Errors propagate.
        	plugin.getView().showTipNotification(kdBizException.getMessage());
 		} catch(Exception e) {
 			log.error("EMR DataQueryRelationAreaHelper exportExcel() fail:" + e);
 			plugin.getView().showErrorNotification(ResManager.loadKDString("导出任务提交失败。", "SqlQueryResultPlugin_12", "epm-emr-formplugin"));
 		}
        // Logged whether or not submission succeeded, except after the early return.
        log.info("EMR DataQueryRelationAreaHelper exportExcel task start");
	}
	
}
