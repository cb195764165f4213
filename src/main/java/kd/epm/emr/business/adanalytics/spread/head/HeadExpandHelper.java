package kd.epm.emr.business.adanalytics.spread.head;

import java.io.Serializable;

public class HeadExpandHelper implements Serializable {
    private static final long serialVersionUID = 1L;
}
