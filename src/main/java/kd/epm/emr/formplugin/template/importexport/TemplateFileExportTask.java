/*
 * Background task that exports the given templates to files, reports progress to the scheduler and
 * returns the file URLs or an error message as custom data. execute reads templateIds, modelId and
 * exportMode from params and runs TemplateExportService with a progress callback. It always
 * finishes by reporting 100% with a summary tip. The service is kept in a field so that stop can
 * forward a stop request during an export; the callback also forwards it when it sees the task has
 * been stopped.
 */
package kd.epm.emr.formplugin.template.importexport;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.epm.emr.business.template.importexport.export.TemplateExportService;
import kd.epm.emr.common.template.importexport.TemplateImportExportConstant;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.util.MapInitHelper;
import kd.epm.epbs.common.util.ThrowableHelper;

public class TemplateFileExportTask extends AbstractTask
		implements TemplateImportExportConstant {
	private static final WatchLogger log = EpbsLogFactory.getWatchLogInstance(true,
			TemplateFileExportTask.class);

	/**
	 * Assigned only inside execute; it is null before that, which stop checks for.
	 */
	private TemplateExportService exportService;

	@Override
	public void execute(RequestContext requestContext,
			Map<String, Object> params) throws KDException {
		log.info("TemplateFileExportTask execute start");
		feedbackProgress(0, ResManager.loadKDString("等待任务执行...",
				"TemplateFileExportTask_1", "epm-emr-formplugin"), null);
		// Default tip, kept if anything fails before the success message is assigned.
		String tips = ResManager.loadKDString("导出失败",
				"TemplateFileExportTask_2", "epm-emr-formplugin");
		Map<String, Object> result = new HashMap<>(4);
		try {
			checkIsStop();
			@SuppressWarnings("unchecked")
			List<Long> templateIds = (List<Long>) params.get("templateIds");
			Long modelId = (Long) params.get("modelId");
			String exportMode = (String) params.get("exportMode");
			// Any value other than exactly "MERGE", including null, selects non-merged export.
			boolean mergeMode = "MERGE".equals(exportMode);

			exportService = new TemplateExportService();
			Map<String, String> fileUrls = exportService.export(
					templateIds, modelId, mergeMode, percent -> {
						if (this.isStop()) {
							exportService.stop();
						}
						feedbackProgress(percent, ResManager
								.loadKDString("导出中...",
										"TemplateFileExportTask_3",
										"epm-emr-formplugin"), null);
					});
			result.put("fileUrls", fileUrls);
			tips = ResManager.loadKDString("导出完成，共导出 %d 个文件。",
					"TemplateFileExportTask_4", "epm-emr-formplugin",
					new Object[] { fileUrls.size() });
		} catch (Throwable e) {
			log.error("TemplateFileExportTask execute error", e);
			// KDException messages are kept as they are; other throwables are summarized through
			// ThrowableHelper.
			String errMsg = null;
			if (e instanceof KDException) {
				errMsg = e.getMessage();
			} else {
				errMsg = ThrowableHelper
						.generateFirstThreadCauseMessageInfo(e, 30);
			}
			result.put("error", errMsg);
			tips = ResManager.loadKDString("导出失败：%s",
					"TemplateFileExportTask_5", "epm-emr-formplugin",
					new Object[] { errMsg });
		} finally {
			// Runs on both success and failure, so the caller always receives a final 100% report
			// and a result map holding either fileUrls or error.
			feedbackProgress(100, tips, null);
			feedbackCustomdata(MapInitHelper.ofMap("result", result));
		}
	}

	@Override
	public void stop() {
		super.stop();
		if (exportService != null) {
			exportService.stop();
		}
	}
}
