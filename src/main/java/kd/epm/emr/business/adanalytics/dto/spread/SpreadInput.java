package kd.epm.emr.business.adanalytics.dto.spread;

import java.io.Serializable;

public class SpreadInput implements Serializable {
    private static final long serialVersionUID = 1L;
}
