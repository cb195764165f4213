/*
 * Runs a scheduled batch export of reports and reports its progress and result back through the
 * task framework. execute builds the list of files to export from the task parameters, creates a
 * MultiFileExportService, gives it a progress callback and runs the export. Afterwards, whether it
 * succeeded or threw, it records a metrics sample with the elapsed time and sends 100% progress
 * with a completion or failure tip. It then publishes the service's export result map as custom
 * data, adding an error message if one was caught. The progress callback lets the running export
 * see a stop request.
 */
package kd.epm.emr.formplugin.report.task;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.epm.emr.business.report.export.OneFileVO;
import kd.epm.emr.business.report.export.helper.ExportTaskHelper;
import kd.epm.emr.business.report.helper.IReportLog;
import kd.epm.emr.business.report.service.MultiFileExportService;
import kd.epm.emr.common.enums.BizMetricsEnum;
import kd.epm.emr.common.metrics.EmrBizMetricsServiceHelper;
import kd.epm.emr.common.metrics.MetricsLabelBuilder;
import kd.epm.emr.common.report.constant.IReportConstant;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.ThrowableHelper;

/**
 * 报表批量导出任务插件
 *
 */
public class EmrReportExportTask extends AbstractTask implements IReportConstant, IReportLog {
    /**
     * 日志
     */
    private static final WatchLogger log = EpbsLogFactory.getWatchLogInstance(EmrReportExportTask.class);

    /**
     * 报表批量导出服务
     */
    private MultiFileExportService exportService;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        log.info("EmrReportExportTask execute start");
        long start = System.currentTimeMillis();
        feedbackProgress(0, ResManager.loadKDString("等待任务执行。", "EmrReportExportTask_0", "epm-emr-formplugin", new Object[0]), null);
        String message = null;
        // The tip starts as the failure text and switches to the completion text only once an
        // export service exists after the export call returns, so an empty file list or an
        // exception both end with the failure tip.
        String tips = ResManager.loadKDString("任务执行失败。", "EmrReportExportTask_5", "epm-emr-formplugin", new Object[0]);
        try {
            //是否停止任务
            checkIsStop();

            // 任务执行
            initMultiFileExportService(map);
            if(null != exportService) {
                tips = ResManager.loadKDString("导出完成。", "EmrReportExportTask_1", "epm-emr-formplugin", new Object[0]);
            }
        } catch (Throwable e) {
            if(e instanceof KDException) {
                message = e.getMessage();
            } else {
                message = ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30);
            }
            log.info("EmrReportExportTask execute error :" + message);
            // The return still runs the finally block, which is where progress, metrics and the
            // result map are sent.
            return;
        } finally {
            EmrBizMetricsServiceHelper.bizMetrics(BizMetricsEnum.EMR_REPORT_BATCH_EXPORT,
                    MetricsLabelBuilder.create().addLabels(map), System.currentTimeMillis() - start);
            feedbackProgress(100, tips, null);

            // This empty map is replaced by the service's result when a service exists, and the
            // service is stopped only after its result has been read.
            Map<String, Object>  exportResult = new HashMap<>(16);
            logUseTime(log, start, "EmrReportExportTask execute end");
            if(null != exportService) {
                exportResult = exportService.getExportResult();
                exportService.stop();
            }
            if(null != message) {
                exportResult.put("message", message);
            }
            feedbackCustomdata(exportResult);
        }
    }

    /**
     * 初始化报表批量导出服务
     */
    public void initMultiFileExportService(Map<String, Object> map) {
        List<OneFileVO> oneFileVOList = ExportTaskHelper.getOneFileVOList(map);
        if(CollectionUtils.isNotEmpty(oneFileVOList)) {
            feedbackProgress(0, ResManager.loadKDString("已经进入任务执行环节，开始执行任务。", "EmrReportExportTask_3", "epm-emr-formplugin", new Object[0]), null);
            exportService = new MultiFileExportService(oneFileVOList);
            exportService.setProgress(getProgress());
            exportService.exportReport();
        }
    }

    public BiConsumer<AtomicBoolean, Integer> getProgress() {
        // The export service calls this with a shared stop flag and a percentage. When the task
        // has been asked to stop, the flag is set so the export can see it, 100% is reported with
        // a stopping tip and the task is stopped; otherwise the percentage is reported with the
        // service's current detail text.
        return (isStop, progress)->{
            //是否被强制停止
            if(isStop()) {
                isStop.set(true);
                feedbackProgress(100, ResManager.loadKDString("终止中。", "EmrReportExportTask_4", "epm-emr-formplugin", new Object[0]), null);
                stop();
            } else if(null != exportService){
                feedbackProgress(progress, exportService.getExportReportDetail(),null);
            }
        };
    }
}
