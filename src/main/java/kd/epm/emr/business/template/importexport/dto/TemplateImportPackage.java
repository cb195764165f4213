/*
 * Holds one export file's name and its templates, each a map of the fields an export writes,
 * between reading and importing.
 */
package kd.epm.emr.business.template.importexport.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The templates one export file holds, as read and checked before import. */
public class TemplateImportPackage implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String fileName;
    /**
     * There is no setter, so callers fill this through the returned list itself.
     */
    private final List<Map<String, Object>> templates = new ArrayList<>();

    public TemplateImportPackage(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() { return fileName; }
    /** Each template: number, name, templatetype, description, versionnumber, businessdomain (number), data. */
    public List<Map<String, Object>> getTemplates() { return templates; }
}
