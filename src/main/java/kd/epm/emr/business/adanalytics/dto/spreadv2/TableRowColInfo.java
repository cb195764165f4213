package kd.epm.emr.business.adanalytics.dto.spreadv2;

import java.io.Serializable;

public class TableRowColInfo implements Serializable {
    private static final long serialVersionUID = 1L;
}
