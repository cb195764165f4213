/*
 * Handles the toolbar of the document management page. itemClick checks the model, then dispatches
 * on the clicked item key to upload, download, delete, refresh or close. Delete passes through the
 * same method twice: first it asks for confirmation, then, reached through confirmCallBack, it
 * removes the stored files and the emr_docmodel rows. Download serves one document straight from
 * the attachment store, or zips several file-type documents in memory into a temporary cached
 * file. Every path reads the selected ids from the plugin and reports back through its view, its
 * log writer and a list refresh.
 */
package kd.epm.emr.formplugin.analysis.docmanage.manage;

import com.google.common.collect.Maps;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.emr.business.workbench.category.dto.WorkbenchCatelogDto;
import kd.epm.emr.common.analysis.DocumentType;
import kd.epm.emr.formplugin.analysis.docmanage.EmrDocumentManagePlugin;
import kd.epm.emr.formplugin.workbench.page.WorkbenchDocumentManageHelper;
import kd.epm.epbs.business.permission.funcPerm.FuncPermItemService;
import kd.epm.epbs.common.bean.IOperationTypeInfo;
import kd.epm.epbs.common.bean.OperationTypeInfo;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.util.DownFileUtil;
import kd.epm.epbs.common.util.StringUtils;

public class ManageToolAreaHelper {

	/**
	 * Shared by every method here; read and zip failures are only logged through it as warnings.
	 */
	protected static WatchLogger log = EpbsLogFactory.getWatchLogInstance(true, ManageToolAreaHelper.class);

	// 上传
	private static final String BARITEMAP_UPLOAD = "baritemap_upload";
	// 下载
	private static final String BARITEMAP_DOWNLOAD = "baritemap_download";
	// 删除
	private static final String BARITEMAP_DELETE = "baritemap_delete";
	// 刷新
	private static final String BARITEMAP_REFRESH = "baritemap_refresh";
	// 退出
	private static final String BARITEMAP_EXIT = "baritemap_exit";

	/**
	 * Second half of the delete flow. The confirm box raised by doDocDelete(plugin, false) carries
	 * BARITEMAP_DELETE as its callback id, and only a Yes answer with that id reaches the real
	 * deletion. Any other callback id or answer is ignored.
	 */
	public static void confirmCallBack(EmrDocumentManagePlugin plugin, MessageBoxClosedEvent evt) {
		if (evt.getResult() == MessageBoxResult.Yes) {
			// 判断回调函数id
			if (BARITEMAP_DELETE.equals(evt.getCallBackId())) {
				doDocDelete(plugin, true);
			}
		}
	}

	public static void itemClick(EmrDocumentManagePlugin plugin, ItemClickEvent evt) {
		// 检查模型
		plugin.checkModel();
		String opkey = evt.getItemKey();

		// Keys not listed fall to default and do nothing; every case runs after checkModel.
		switch (opkey) {
			case BARITEMAP_UPLOAD:
				doOpenUpload(plugin, true);
				break;
			case BARITEMAP_DOWNLOAD:
				doDocDownloadZip(plugin);
				break;
			case BARITEMAP_DELETE:
				doDocDelete(plugin,false);
				break;
			case BARITEMAP_REFRESH:
				plugin.refreshBillList();
				break;
			case BARITEMAP_EXIT:
				plugin.getView().close();
				break;
			default:
				break;
		}
	}
	
    /**
     * 检查 按钮 权限
     *
     * @param plugin
     * @param btnFlag
     */
    public static boolean checkPermissionByBtn(EmrDocumentManagePlugin plugin, String btnFlag) {
        FuncPermItemService service = new FuncPermItemService();
        // Asks the permission service whether the current view may use btnFlag within the plugin's
        // current model; the answer is returned unchanged.
        boolean hasPermission = service.check(plugin.getView(), btnFlag, plugin.getModelId());
        if (!hasPermission) {
            return false;
        }
        return true;
    }



	/**
	 * With confirm false this only validates the selection and opens the confirm box; with confirm
	 * true it deletes. The file at each loaded row's url is removed from the attachment store
	 * before all rows are deleted by id in one call. The names are then logged joined by ';', for
	 * example a.docx;b.pdf.
	 */
	private static void doDocDelete(EmrDocumentManagePlugin plugin, boolean confirm) {
		List<Long> ids = plugin.getSelectRows();
		// An empty selection stops both passes before any prompt or deletion.
		if (ids.size() == 0) {
			plugin.getView().showTipNotification(
					ResManager.loadKDString("请选择文件进行删除。", "EmrDocumentManagePlugin_2", "epm-emr-formplugin"));
			return;
		}
		if (!confirm) {
			plugin.getView().showConfirm(ResManager.loadKDString("是否删除？", "EmrDocumentManagePlugin_3", "epm-emr-formplugin"),
					MessageBoxOptions.OKCancel, new ConfirmCallBackListener(BARITEMAP_DELETE, plugin));
			return;
		}
		List<String> names = new ArrayList<>(ids.size());

		DynamicObject[] dyns = BusinessDataServiceHelper.load(ids.toArray(),
				EntityMetadataCache.getDataEntityType("emr_docmodel"));
		for (DynamicObject dy : dyns) {
			String path = dy.getString("url");
			FileService fs = FileServiceFactory.getAttachmentFileService();
			fs.delete(path);

			names.add(dy.getString("name"));
		}
		DeleteServiceHelper.delete("emr_docmodel", new QFilter[] { new QFilter("id", "in", ids) });
		// Skipped when no id loaded a row, so no log entry is written with an empty name list.
		if (names.size() > 0) {
			IOperationTypeInfo opName = OperationTypeEnum.DELETE;
			MultiLangEnumBridge opDescribe = new MultiLangEnumBridge("%s 文档删除成功",
					"EmrDocumentManagePlugin_5", "epm-emr-formplugin", String.join(";", names));
			plugin.writeLog(opName, opDescribe);
		}
		plugin.getView()
				.showSuccessNotification(ResManager.loadKDString("删除成功。", "EmrDocumentManagePlugin_6", "epm-emr-formplugin"));
		plugin.refreshBillList();
	}

	/**
	 * Opens the upload form modally with the model id, the current workbench catalog id and the
	 * add or edit action. When no catalog is found, the catalog id stays 0 and is sent as the
	 * string "0".
	 */
	private static void doOpenUpload(EmrDocumentManagePlugin plugin, boolean isAddNew) {
		Long id = 0L;
		WorkbenchCatelogDto workbenchCatelogDto = WorkbenchDocumentManageHelper.getWorkbenchCatelog(plugin.getView());
		if (workbenchCatelogDto != null) {
			id = workbenchCatelogDto.getId();
		}

		Map<String, Object> params = new HashMap<>(16);
		params.put("KEY_MODEL_ID", plugin.getModelId());
		params.put("catalogid", String.valueOf(id));
		params.put("actionname", isAddNew ? "addnew" : "edit");

		CloseCallBack closeCallBack = new CloseCallBack(plugin, "emr_doc_uploads");
		FormShowParameter param = new FormShowParameter();
		param.getOpenStyle().setShowType(ShowType.Modal);
		param.setFormId("emr_doc_uploads");
		param.setStatus(isAddNew ? OperationStatus.ADDNEW : OperationStatus.EDIT);
		if (closeCallBack != null) {
			param.setCloseCallBack(closeCallBack);
		}
		param.setCustomParams(params);
		plugin.getView().showForm(param);
	}

	/**
	 * Branches on the size of the selection. None gives a tip. One is streamed directly by
	 * doDownload, which shows its own success message, and the early return skips the notification
	 * at the end. Two or more are zipped.
	 */
	private static void doDocDownloadZip(EmrDocumentManagePlugin plugin) {
		List<Long> ids = plugin.getSelectRows();
		List<String> fails = new ArrayList<>(10);
		if (ids.size() == 0) {
			plugin.getView().showTipNotification(ResManager.loadKDString("请选择要下载的文件。", "EmrDocumentManagePlugin_7", "epm-emr-formplugin"));
			return;
		} else if (ids.size() == 1) {
			DynamicObject dy = BusinessDataServiceHelper.loadSingle(ids.get(0), "emr_docmodel");
			if (dy != null) {
				String url = dy.getString("url");
				String name = dy.getString("name");

				doDownload(plugin, url, name);

				IOperationTypeInfo opName = new OperationTypeInfo("download",new MultiLangEnumBridge("下载", "EmrDocumentManagePlugin_8", "epm-emr-formplugin"));
				plugin.writeLog(opName,new MultiLangEnumBridge("下载成功。",
						"EmrDocumentManagePlugin_9", "epm-emr-formplugin"));
			}
			return;
		} else {
			// 多个文件，批量打包下载
			TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
			try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
					ZipOutputStream zipOStream = new ZipOutputStream(outputStream)) {

				// Records the names already placed in this archive so that zip can rename
				// duplicates; it lives for one archive only.
				Map<String, Integer> nameCountMap = Maps.newHashMapWithExpectedSize(16);

				DynamicObject[] dyns = BusinessDataServiceHelper.load(ids.toArray(),
						EntityMetadataCache.getDataEntityType("emr_docmodel"));
				for (DynamicObject dy : dyns) {
					String url = dy.getString("url");
					String name = dy.getString("name");
					String type = dy.getString("type");
					// Only documents whose type equals the FILE value are added; other types get
					// no entry.
					if (type.equals(DocumentType.FILE.getValue())) {
						zip(zipOStream, name, url, nameCountMap);
					}
				}
				// finish writes the zip central directory; without it the byte array taken below
				// would not be a complete archive.
				zipOStream.finish();

				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
				String dateStr = sdf.format(TimeServiceHelper.now());

				// The cached name fills the localized pattern with the server date in yyyyMMdd
				// form and .zip; the returned url is what the client downloads.
				String orgZipUrl = cache.saveAsUrl(
						String.format(ResManager.loadKDString("文档管理%1$s%2$s",
										"EmrDocumentManagePlugin_10", "epm-emr-formplugin"), dateStr,
								".zip"),
						outputStream.toByteArray(), 5000);

				// The url is registered for authorized download before the client is told to fetch
				// it.
				DownFileUtil.authorizedDownLoadFileUrl(orgZipUrl,plugin.getModelId(), "emr", "emr_doc_manage","4730fc9f000007ae");

				((IClientViewProxy) plugin.getView().getService(IClientViewProxy.class)).addAction("download",orgZipUrl);

				IOperationTypeInfo opName = new OperationTypeInfo("download",new MultiLangEnumBridge("下载", "EmrDocumentManagePlugin_8", "epm-emr-formplugin"));
				plugin.writeLog(opName,new MultiLangEnumBridge("下载成功。",
						"EmrDocumentManagePlugin_9", "epm-emr-formplugin"));
			} catch (IOException ex) {
				log.warn(ex.getMessage());
			}
		}

		if (fails.size() > 0) {
			StringBuilder sb = new StringBuilder();
			fails.stream().forEach(fail -> {
				sb.append(fail).append(' ');
			});
			plugin.getView().showTipNotification(
					String.format(ResManager.loadKDString("要下载的文件“%s”不存在，或无权限。", "EmrDocumentManagePlugin_11", "epm-emr-formplugin"),sb.toString()));
		} else {
			plugin.getView()
					.showSuccessNotification(ResManager.loadKDString("下载成功。",
									"EmrDocumentManagePlugin_9", "epm-emr-formplugin"));
		}
	}

	/**
	 * Adds one entry named after the document and copies its stored content in 512-byte chunks. A
	 * name already present, compared without case, gets a counter inserted before its last part.
	 * For example, report.docx becomes report.(1).docx and the next exact duplicate becomes
	 * report.(2).docx. A name with no dot, such as notes, becomes notes(1).
	 */
	private static void zip(ZipOutputStream zipOStream, String name, String url, Map<String, Integer> nameCountMap)
			throws IOException {
		byte[] buffer = new byte[512];
		int readLength = 0;

		// 为了去掉重名规则处理
		if (containsIgnoreCase(nameCountMap.keySet(), name)) {
			// a name that matches only by case has no count of its own yet
			Integer previousCount = nameCountMap.get(name);
			// Counts are kept per exact name, so Report.docx arriving after report.docx starts its
			// own count at 1.
			int count = (previousCount == null ? 0 : previousCount) + 1;
			nameCountMap.put(name, count);
			String[] split = name.split("\\.");
			StringBuilder sb = new StringBuilder();
			if (split.length > 1) {
				for (int i = 0; i < split.length - 1; i++) {
					sb.append(split[i]).append('.');
				}
				sb.append('(').append(count).append(')').append('.').append(split[split.length - 1]);
				name = sb.toString();
			} else {
				name = name + '(' + count + ')';
			}
		} else {
			// A first occurrence keeps its name; storing 0 lets the next duplicate start at 1.
			nameCountMap.put(name, 0);
		}

		ZipEntry docEntry = new ZipEntry(name);
		zipOStream.putNextEntry(docEntry);
		// An empty url still leaves an empty entry in the archive.
		if (!StringUtils.isEmpty(url)) {
			try ( InputStream inputStream = FileServiceFactory.getAttachmentFileService().getInputStream(url)) {
				while ((readLength = inputStream.read(buffer, 0, 512)) != -1) {
					zipOStream.write(buffer, 0, readLength);
				}
			} catch (IOException ex) {
				// A failed read is logged and the entry is still closed, so the archive keeps
				// whatever part of it was written.
				log.warn(ex.getMessage());
			}
		}

		zipOStream.closeEntry();
	}

	private static boolean containsIgnoreCase(Collection<String> collection, String value) {
		for (String item : collection) {
			if (item.equalsIgnoreCase(value)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Streams the stored file into the temporary cache under its own name, valid for 1200 seconds.
	 * It then tells the client to download the file and registers the url for authorized download.
	 */
	private static void doDownload(EmrDocumentManagePlugin plugin, String url, String name) {
		FileService fileService = FileServiceFactory.getAttachmentFileService();
		TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
		InputStream inputStream = fileService.getInputStream(url);
		int timeout = 1200; // 有效时间 s
		String downloadUrl = tempFileCache.saveAsUrl(name, inputStream, timeout);
		IClientViewProxy viewProxy = (IClientViewProxy) plugin.getView().getService(IClientViewProxy.class);
		viewProxy.addAction("download", downloadUrl);

		DownFileUtil.authorizedDownLoadFileUrl(downloadUrl,plugin.getModelId(), "emr", "emr_doc_manage","4730fc9f000007ae");

		plugin.getView().showSuccessNotification(ResManager.loadKDString("下载成功。",
				"EmrDocumentManagePlugin_9", "epm-emr-formplugin"));
	}

}
