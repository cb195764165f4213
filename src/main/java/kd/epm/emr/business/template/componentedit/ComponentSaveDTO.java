/*
 * Carries the values a template component is saved with: its id, name and number, the model, a
 * type text, the range text, and the display info of the report scheme and the template it comes
 * from. It is a plain serializable holder with no checks, and every field is set one by one
 * through its setter.
 */
package kd.epm.emr.business.template.componentedit;

import java.io.Serializable;

import kd.epm.emr.business.fidm.dto.RptSchemeDisplayInfo;
import kd.epm.emr.business.fidm.dto.TemplateDisplayInfo;

/** What a template component (a range of a template offered as a FIDM section) is saved with. */
public class ComponentSaveDTO implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * id and modelId are primitive longs, so an unset value reads as 0, not null.
     */
    private long id;
    private String name;
    private String number;
    private long modelId;
    private String type;
    /**
     * The range is kept as text exactly as given; nothing here parses or checks it.
     */
    private String range;
    private RptSchemeDisplayInfo rptSchemeInfo;
    private TemplateDisplayInfo templateInfo;

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public long getModelId() { return modelId; }
    public void setModelId(long modelId) { this.modelId = modelId; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getRange() { return range; }
    public void setRange(String range) { this.range = range; }
    public RptSchemeDisplayInfo getRptSchemeInfo() { return rptSchemeInfo; }
    public void setRptSchemeInfo(RptSchemeDisplayInfo rptSchemeInfo) { this.rptSchemeInfo = rptSchemeInfo; }
    public TemplateDisplayInfo getTemplateInfo() { return templateInfo; }
    public void setTemplateInfo(TemplateDisplayInfo templateInfo) { this.templateInfo = templateInfo; }
}
