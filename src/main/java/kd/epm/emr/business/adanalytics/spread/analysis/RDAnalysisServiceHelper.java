package kd.epm.emr.business.adanalytics.spread.analysis;

import java.io.Serializable;

public class RDAnalysisServiceHelper implements Serializable {
    private static final long serialVersionUID = 1L;
}
