package kd.epm.emr.business.adanalytics.dto.spread;

import java.io.Serializable;

public class RDFilterDataParam implements Serializable {
    private static final long serialVersionUID = 1L;
}
