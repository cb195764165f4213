package kd.epm.emr.business.adanalytics.spreadv2;

import java.io.Serializable;

public class TablePageCacheHelper implements Serializable {
    private static final long serialVersionUID = 1L;
}
