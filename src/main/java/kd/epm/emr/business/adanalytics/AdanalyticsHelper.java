package kd.epm.emr.business.adanalytics;

import java.io.Serializable;

public class AdanalyticsHelper implements Serializable {
    private static final long serialVersionUID = 1L;
}
