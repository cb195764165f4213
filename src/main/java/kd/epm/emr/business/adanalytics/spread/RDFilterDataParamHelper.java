package kd.epm.emr.business.adanalytics.spread;

import java.io.Serializable;

public class RDFilterDataParamHelper implements Serializable {
    private static final long serialVersionUID = 1L;
}
