package kd.epm.emr.business.adanalytics.spreadv2.base;

import java.io.Serializable;

public class TableSheetHelper implements Serializable {
    private static final long serialVersionUID = 1L;
}
