// Stand-in for the maker's base form plug-ins (kd.epm.epbs.formplugin): the form exporting and importing a whole model.
package kd.epm.epbs.formplugin.model;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.form.control.Control;
import kd.bos.schedule.executor.AbstractTask;
import kd.epm.epbs.business.model.transfer.export.ModelExportHandler;
import kd.epm.epbs.business.model.transfer.export.ModelExportTask;
import kd.epm.epbs.business.model.transfer.impor.ModelImportHandler;
import kd.epm.epbs.business.model.transfer.impor.ModelImportTask;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;

/**
 * btn_export runs the export task (handing it getModelExportHandler of getModelExportContext) on the model of field srcmodel and keeps the file url (page cache "url");
 * btn_import runs the import task (handing it the import handler and context) of that file into the model of field tarmodel and shows what it added.
 */
public abstract class ModelTransferFormPlugin<E, I> extends AbstractBaseFormPlugin {

    protected abstract E getModelExportContext(long srcModelId);

    public abstract ModelExportHandler<E> getModelExportHandler(E exportContext);

    protected abstract I getModelImportContext(long tarModelId);

    public abstract ModelImportHandler<I> getModelImportHandler(I importContext);

    protected abstract Class<? extends ModelImportTask> getTaskClass();

    protected abstract Class<? extends ModelExportTask> getExportTaskClass();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btn_export", "btn_import");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        boolean export = "btn_export".equals(key);
        if (!export && !"btn_import".equals(key)) {
            return;
        }
        long modelId = getModelId(getView(), export ? "srcmodel" : "tarmodel");
        if (modelId == 0L) {
            getView().showTipNotification("请选择体系。");
            return;
        }
        if (!export && getPageCache().get("url") == null) {
            getView().showTipNotification("请先导出体系。");
            return;
        }
        Map<String, Object> params = new HashMap<>(4);
        params.put("modelId", modelId);
        params.put("url", getPageCache().get("url"));
        // the task works through the handler of the page's context for the model
        params.put("handler", export ? getModelExportHandler(getModelExportContext(modelId)) : getModelImportHandler(getModelImportContext(modelId)));
        Map<String, Object> result = runTask(export ? getExportTaskClass() : getTaskClass(), params);
        if (!Boolean.TRUE.equals(result.get("success"))) {
            getView().showErrorNotification(String.valueOf(result.get("errormsg")));
        } else if (export) {
            getPageCache().put("url", String.valueOf(result.get("url")));
            getView().showSuccessNotification("导出成功。");
        } else {
            getView().showSuccessNotification(String.format("导入成功，新增%s条数据。", result.get("added")));
        }
    }

    private Map<String, Object> runTask(Class<? extends AbstractTask> clazz, Map<String, Object> params) {
        try {
            AbstractTask task = clazz.newInstance();
            task.execute(RequestContext.get(), params);
            return task.getCustomData();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
