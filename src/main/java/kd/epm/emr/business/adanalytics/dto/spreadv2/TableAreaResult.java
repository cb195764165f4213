package kd.epm.emr.business.adanalytics.dto.spreadv2;

import java.io.Serializable;

public class TableAreaResult implements Serializable {
    private static final long serialVersionUID = 1L;
}
