package kd.epm.emr.business.adanalytics.dto.filter;

import java.io.Serializable;

public class SelectCallBackInfo implements Serializable {
    private static final long serialVersionUID = 1L;
}
