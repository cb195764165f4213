// Stand-in for the maker's base-service module (kd.epm.epbs.business.impor): background job importing an Excel file through a handler.
package kd.epm.epbs.business.impor;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.model.impor.ExcelImportHandler;

/** Reads the file named by param "filePath", then records the outcome as a row of epbs_importtask. */
public abstract class ExcelImportTask extends AbstractTask {
    protected abstract ExcelImportHandler<?, ?> getExcelImportHandler(Map<String, Object> map);

    protected void customData(Map<String, Object> data, ExcelImportHandler<?, ?> excelImportHandler) {
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        ExcelImportHandler<?, ?> handler = getExcelImportHandler(map);
        Map<String, Object> data = new HashMap<>();
        Object path = map.get("filePath");
        try {
            if (path != null) {
                try (InputStream in = new FileInputStream(path.toString())) {
                    data.put("sheets", handler.read(in).size());
                }
            }
            data.put("rows", handler.getContext().getExcelDataList().size());
            data.put("success", true);
        } catch (Exception e) {
            data.put("success", false);
            data.put("message", e.getMessage());
        }
        customData(data, handler);
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("epbs_importtask");
        log.set("task", getClass().getName());
        log.set("result", String.valueOf(data));
        SaveServiceHelper.save(new DynamicObject[]{log});
    }
}
