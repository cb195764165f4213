// Stand-in for the maker's base form plug-ins (kd.epm.epbs.formplugin): the Excel import dialog (template download, upload on its
// attachment panel, import type, import, result).
package kd.epm.epbs.formplugin.model.importplugin;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import org.apache.poi.xssf.streaming.SXSSFWorkbook;

import com.alibaba.fastjson.JSON;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.epm.epbs.business.model.impor.ExcelImportHandler;
import kd.epm.epbs.business.model.view.bean.vo.WorkBookData;
import kd.epm.epbs.business.model.view.valid.ValidResult;
import kd.epm.epbs.common.enums.ImportEnum;
import kd.epm.epbs.common.fileImport.entity.ImportEntity;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;

public abstract class BaseImportBasePlugin extends AbstractBaseFormPlugin implements UploadListener {

    public static final String BTN_OK = "btnok";
    /** The dialog's "download template" button. */
    public static final String BTN_DOWNLOAD = "btndownload";
    public static final String IMPORT_TYPE = "radiogroupfield";
    private static final String URLS = "import_urls";
    /** The dialog's upload control. */
    public static final String UPLOAD = "attachmentpanelap";

    /** The handler that reads and stores the uploaded workbooks. */
    protected abstract ExcelImportHandler getExcelImportHandler();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(BTN_OK, BTN_DOWNLOAD);
        ((AttachmentPanel) getControl(UPLOAD)).addUploadListener(this);
    }

    /** Adds the uploaded files to the files to import. */
    @Override
    public void upload(UploadEvent evt) {
        List<String> urls = getUrls();
        for (Object url : evt.getUrls()) {
            urls.add(url instanceof Map ? (String) ((Map<?, ?>) url).get("url") : String.valueOf(url));
        }
        getPageCache().put(URLS, JSON.toJSONString(urls));
    }

    public List<String> getUrls() {
        String urls = getPageCache().get(URLS);
        return urls == null ? new ArrayList<>() : new ArrayList<>(JSON.parseArray(urls, String.class));
    }

    /** The import type chosen is "add new only". */
    protected boolean isAddNew() {
        return String.valueOf(ImportEnum.IMPORTTYPE_NEW.getIndex()).equals(String.valueOf(getModel().getValue(IMPORT_TYPE)));
    }

    /** The import type chosen is "add and update". */
    protected boolean isAddAndUpdate() {
        return String.valueOf(ImportEnum.IMPORTTYPE_ADDANDUPADTA.getIndex()).equals(String.valueOf(getModel().getValue(IMPORT_TYPE)));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (BTN_DOWNLOAD.equals(key)) {
            downImportTemplate();
        } else if (BTN_OK.equals(key)) {
            $doImport();
        }
    }

    /** Offers the page's import template for download; a page with a template overrides it, none by default. */
    protected void downImportTemplate() {
    }

    /** Runs the import of the uploaded files (after the OK button, or when a subclass confirmed it). */
    protected void $doImport() {
        List<String> urls = getUrls();
        if (urls.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请先上传导入文件。", "BaseImportBasePlugin_0", "epm-epbs-formplugin"));
            return;
        }
        ExcelImportHandler handle = getExcelImportHandler();
        ValidResult<String> valid = new ValidResult<>();
        List<WorkBookData> books = new ArrayList<>();
        TempFileCache files = CacheFactory.getCommonCacheFactory().getTempFileCache();
        for (String url : urls) {
            try (InputStream in = files.getInputStream(url)) {
                books.addAll(handle.read(in));
            } catch (IOException e) {
                valid.addError(e.getMessage());
            }
        }
        afterDo(handle, books, valid);
    }

    /** After all files went through the handler: a clean run ends in afterSuccess, otherwise the errors are shown. */
    protected void afterDo(ExcelImportHandler handle, List<WorkBookData> workBookDataList, ValidResult<String> valid) {
        boolean ok = valid.isOk();
        for (WorkBookData book : workBookDataList) {
            ok = ok && book.getValidResult().isOk();
            if (!book.getValidResult().isOk()) {
                valid.addError(book.getValidResult().getErrMsg());
            }
        }
        if (ok) {
            afterSuccess(handle, valid);
        } else {
            getView().showErrorNotification(ResManager.loadKDString("导入失败：%s", "BaseImportBasePlugin_1", "epm-epbs-formplugin", valid.getErrMsg()));
        }
    }

    protected void afterSuccess(ExcelImportHandler handle, ValidResult<String> valid) {
        getView().returnDataToParent(Boolean.TRUE);
        getView().showSuccessNotification(ResManager.loadKDString("导入成功。", "BaseImportBasePlugin_2", "epm-epbs-formplugin"));
        getView().close();
    }

    /** Hook to adjust an error workbook before it is offered for download; nothing to add by default. */
    protected void beforeDownErrorFile(SXSSFWorkbook errorBook, ImportEntity importEntity) {
    }
}
