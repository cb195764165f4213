package kd.epm.emr.business.template;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.epm.emr.business.template.model.TemplateInfo;

/** A template with its sheets by sheet name. */
public interface IMultiSheetTemplateModel<T extends TemplateInfo> extends Serializable {
    T getTemplateBaseInfo();
    void setTemplateBaseInfo(T templateBaseInfo);
    Map<String, ITemplateModel<T>> getTemplateModels();
    List<String> getSheetNames();
    /** Puts the sheet model in as the first sheet (its sheet's name as key) and takes its base information. */
    void initTemplateModel(ITemplateModel<T> templateModel);
    /** Adds an empty sheet of that name at the index (kept when a sheet of that name exists). */
    void addSheet(String sheetName, int index);
}
