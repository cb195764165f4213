package kd.epm.emr.business.adanalytics;

import java.io.Serializable;

public class AdanalyticsMultiHelper implements Serializable {
    private static final long serialVersionUID = 1L;
}
