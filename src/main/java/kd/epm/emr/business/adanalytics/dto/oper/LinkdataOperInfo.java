/*
 * Operation info for linked data, carrying no data of its own.
 */
package kd.epm.emr.business.adanalytics.dto.oper;

import java.io.Serializable;
import kd.epm.emr.business.adanalytics.base.IOperInfo;

public class LinkdataOperInfo implements IOperInfo, Serializable {
    private static final long serialVersionUID = 1L;

    public LinkdataOperInfo() {
    }
}
