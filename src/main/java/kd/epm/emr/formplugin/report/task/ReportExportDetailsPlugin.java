/*
 * Fills the exportsnapshot and exportresult large text fields from form custom parameters of the
 * same names. ExportTaskListPlugin.showLogDetail sets these parameters from the selected task's
 * info pair.
 */
package kd.epm.emr.formplugin.report.task;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.epm.emr.common.report.constant.IReportExportConstant;
import kd.epm.emr.formplugin.AbstractEmrBaseFormPlugin;

public class ReportExportDetailsPlugin extends AbstractEmrBaseFormPlugin implements IReportExportConstant {

    /**
     * 创建一个新的数据完成
     * 展示exportsnapshot  exportresult 的内容到大文本中
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        setValueByKey("exportsnapshot");
        setValueByKey("exportresult");
    }

    /**
     * 设置文本值用于大文本控件展示
     **/
    public void setValueByKey(final String key) {
        Object param = this.getFormCustomParam(key);
        // A missing parameter yields an empty string, so the field gets an empty value instead of
        // null.
        String largeText = "";
        if (param != null) {
            largeText = param.toString();
        }
        getModel().setValue(key, largeText);
    }

    @Override
    protected IDataModel getModel() {
        return getView().getModel();
    }

}
