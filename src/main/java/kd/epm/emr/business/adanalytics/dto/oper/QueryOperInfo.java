package kd.epm.emr.business.adanalytics.dto.oper;

import java.io.Serializable;

public class QueryOperInfo implements Serializable {
    private static final long serialVersionUID = 1L;
}
