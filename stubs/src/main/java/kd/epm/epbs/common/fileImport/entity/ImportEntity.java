// Stand-in for the maker's base-service module (kd.epm.epbs.common): what an import template is made from.
package kd.epm.epbs.common.fileImport.entity;

import java.io.Serializable;

public class ImportEntity implements Serializable {

    private static final long serialVersionUID = 1L;
    private String templateName;

    public ImportEntity() {
    }

    public ImportEntity(String templateName) {
        this.templateName = templateName;
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }
}
