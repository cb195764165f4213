/*
 * Background task that imports uploaded template files into a catalog of a model, one file at a
 * time. execute first checks the file list, modelId and catalogId taken from params. For each file
 * it reads the bytes from the temporary file cache through readFileBytes, validates them with
 * TemplateImportValidator and imports the package with TemplateImportService. A failure in one
 * file is collected into a message and does not stop the others. The finally block sends a 100%
 * progress report, then the tip, success count and any error as custom data.
 */
package kd.epm.emr.formplugin.template.importexport;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.epm.emr.business.template.importexport.dto.TemplateImportPackage;
import kd.epm.emr.business.template.importexport.dto.TemplateImportResult;
import kd.epm.emr.business.template.importexport.impor.TemplateImportService;
import kd.epm.emr.business.template.importexport.impor.TemplateImportValidator;
import kd.epm.emr.common.template.importexport.TemplateImportExportConstant;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.MapInitHelper;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.ThrowableHelper;

public class TemplateFileImportTask extends AbstractTask
		implements TemplateImportExportConstant {
	private static final WatchLogger log = EpbsLogFactory.getWatchLogInstance(true,
			TemplateFileImportTask.class);

	@Override
	public void execute(RequestContext requestContext,
			Map<String, Object> params) throws KDException {
		log.info("TemplateFileImportTask execute start");
		feedbackProgress(0, ResManager.loadKDString("等待任务执行...",
				"TemplateFileImportTask_1", "epm-emr-formplugin"), null);

		Map<String, Object> result = new HashMap<>(4);
		String tips = ResManager.loadKDString("导入失败",
				"TemplateFileImportTask_11", "epm-emr-formplugin");
		// Sum of successCount over the files whose import reported success.
		int totalSuccess = 0;
		// Holds one line per failed file, taken from either the service's error message or the
		// exception text.
		StringBuilder errMsgBuilder = new StringBuilder();
		try {
			this.checkIsStop();
			@SuppressWarnings("unchecked")
			List<Map<String, String>> fileInfoList = (List<Map<String, String>>) params
					.get("importFileUrls");
			Long modelId = (Long) params.get("modelId");
			Long catalogId = (Long) params.get("catalogId");

			// These early returns still pass through finally, so the caller receives the error tip
			// and a 100% progress report.
			if (fileInfoList == null || fileInfoList.isEmpty()) {
				tips = ResManager.loadKDString("未获取到导入文件，请重新上传。",
						"TemplateFileImportTask_2", "epm-emr-formplugin");
				result.put("error", tips);
				return;
			}
			if (IDUtils.isNull(modelId)) {
				tips = ResManager.loadKDString("目标体系 ID 为空，请检查。",
						"TemplateFileImportTask_3", "epm-emr-formplugin");
				result.put("error", tips);
				return;
			}
			if (IDUtils.isNull(catalogId)) {
				tips = ResManager.loadKDString("未选择导入模板分类，请检查。",
						"TemplateFileImportTask_4", "epm-emr-formplugin");
				result.put("error", tips);
				return;
			}

			// 逐个文件校验 + 导入
			TemplateImportValidator validator = new TemplateImportValidator();
			TemplateImportService importService = new TemplateImportService();
			TempFileCache tempFileCache = CacheFactory
					.getCommonCacheFactory().getTempFileCache();

			int total = fileInfoList.size();
			// isStop is checked before each file, so a stop request ends the loop between files,
			// and the summary below still runs.
			for (int i = 0; i < total && !this.isStop(); i++) {
				Map<String, String> fileInfo = fileInfoList.get(i);
				String fileUrl = fileInfo.get("url");
				String fileName = fileInfo.get("name");
				
				// Entries without a url are skipped silently and send no progress update.
				if (fileUrl != null) {
					try {
						// 从临时文件缓存读取文件字节数组
						byte[] fileBytes = readFileBytes(tempFileCache, fileUrl);

						// 单文件校验
						TemplateImportPackage pkg = validator.validate(
								fileName, fileBytes, modelId);

						// 导入
						TemplateImportResult importResult = importService
								.doImport(pkg, modelId, catalogId);
						// A result with success false adds a "name：errorMsg" line instead of
						// throwing.
						if (importResult.success) {
							totalSuccess += importResult.successCount;
						} else {
							errMsgBuilder.append(fileName).append("：")
									.append(importResult.errorMsg)
									.append("\n");
						}
					} catch (Exception e) {
						log.error("TemplateFileImportTask#execute["
								+ fileName + "]fail", e);
						// KDBizException messages are shown as they are; other exceptions are
						// summarized through ThrowableHelper.
						String errorMsg = ResManager.loadKDString(
								"导入文件【%1$s】失败，%2$s",
								"TemplateFileImportTask_5",
								"epm-emr-formplugin",
								new Object[] { fileName,
										e instanceof KDBizException
												? e.getMessage()
												: ThrowableHelper
														.generateFirstThreadCauseMessageInfo(
																e, 30) });
						errMsgBuilder.append(errorMsg).append("\n");
					}
					// Progress is the share of processed files, capped at 99 so that 100 is only
					// sent from finally. For example, 2 of 3 files gives (int) 66.67 = 66, and 3
					// of 3 gives 100, which is capped to 99.
					int percent = (int) ((i + 1) * 100.0 / total);
					feedbackProgress(Math.min(percent, 99),
							ResManager.loadKDString("导入中...",
									"TemplateFileImportTask_6",
									"epm-emr-formplugin"), null);
				}
			}

			// 综合结果
			String errMsg = errMsgBuilder.toString().trim();
			// With no file errors only the success count is reported; otherwise both the tip and
			// the result carry the count and the joined error lines.
			if (StringUtils.isBlank(errMsg)) {
				tips = ResManager.loadKDString("导入完成，共导入模板%d条",
						"TemplateFileImportTask_7", "epm-emr-formplugin",
						new Object[] { totalSuccess });
			} else {
				tips = ResManager.loadKDString(
						"导入完成，成功 %d 条，部分文件失败：%s",
						"TemplateFileImportTask_8", "epm-emr-formplugin",
						new Object[] { totalSuccess, errMsg });
				result.put("error", errMsg);
			}
			result.put("successCount", totalSuccess);
		} catch (Throwable e) {
			log.error("TemplateFileImportTask execute error", e);
			// Falls back to the exception's class name when it has no message.
			String errMsg = e.getMessage() != null ? e.getMessage()
					: e.getClass().getSimpleName();
			result.put("error", errMsg);
			tips = ResManager.loadKDString("导入失败：%s",
					"TemplateFileImportTask_9", "epm-emr-formplugin",
					new Object[] { errMsg });
		} finally {
			feedbackProgress(100, tips, null);
			feedbackCustomdata(MapInitHelper.ofMap("result", result));
		}
	}

	/**
	 * 从临时文件缓存中读取文件字节数组
	 */
	private byte[] readFileBytes(TempFileCache tempFileCache,
			String fileUrl) throws Exception {
		// Copies the cached stream into memory in 8192-byte chunks, and try-with-resources closes
		// it. A null stream raises an exception, which the per-file catch turns into an error
		// line.
		try (InputStream is = tempFileCache.getInputStream(fileUrl)) {
			if (is == null) {
				throw new Exception(
						ResManager.loadKDString("无法读取文件：%s",
								"TemplateFileImportTask_10",
								"epm-emr-formplugin", new Object[] { fileUrl }));
			}
			byte[] buf = new byte[8192];
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int len;
			while ((len = is.read(buf)) != -1) {
				baos.write(buf, 0, len);
			}
			return baos.toByteArray();
		}
	}
}
