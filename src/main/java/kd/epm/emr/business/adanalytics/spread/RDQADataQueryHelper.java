package kd.epm.emr.business.adanalytics.spread;

import java.io.Serializable;

public class RDQADataQueryHelper implements Serializable {
    private static final long serialVersionUID = 1L;
}
