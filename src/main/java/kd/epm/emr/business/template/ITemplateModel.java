/*
 * Contract for one template sheet. It pairs a base-info object of type T with the sheet manager
 * that holds the sheet model. It also reports the sheet's template type and common page
 * dimensions, and it is Serializable so it can be stored with the template.
 */
package kd.epm.emr.business.template;

import java.io.Serializable;
import java.util.List;

import kd.epm.emr.business.template.model.TemplateInfo;
import kd.epm.emr.common.template.enums.TemplateTypeEnum;

/** One sheet of a template: its base information and the sheet model. */
public interface ITemplateModel<T extends TemplateInfo> extends Serializable {
    T getTemplateBaseInfo();
    void setTemplateBaseInfo(T templateBaseInfo);
    ISheetManager getSheetManager();
    void setSheetManager(ISheetManager sheetManager);
    /** FIX without float ranges, LIST with a relation list area, else FLOAT. */
    TemplateTypeEnum getTemplateType();
    /** The common page dimensions of the sheet's areas. */
    List<String> getCommonPageDims();
}
