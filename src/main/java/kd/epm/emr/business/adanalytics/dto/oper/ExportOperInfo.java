/*
 * Operation info for export, carrying no data of its own.
 */
package kd.epm.emr.business.adanalytics.dto.oper;

import java.io.Serializable;
import kd.epm.emr.business.adanalytics.base.IOperInfo;

public class ExportOperInfo implements IOperInfo, Serializable {
    private static final long serialVersionUID = 1L;

    public ExportOperInfo() {
    }
}
