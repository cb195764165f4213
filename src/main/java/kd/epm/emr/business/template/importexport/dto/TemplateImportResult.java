/*
 * Mutable record of one file's import outcome, read and written through its public fields.
 */
package kd.epm.emr.business.template.importexport.dto;

import java.io.Serializable;

/** The outcome of importing one file: whether all of it went in, how many templates did, and why not. */
public class TemplateImportResult implements Serializable {
    private static final long serialVersionUID = 1L;
    public boolean success;
    public int successCount;
    public String errorMsg;
}
