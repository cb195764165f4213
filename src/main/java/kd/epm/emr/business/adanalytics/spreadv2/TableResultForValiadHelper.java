package kd.epm.emr.business.adanalytics.spreadv2;

import java.io.Serializable;

public class TableResultForValiadHelper implements Serializable {
    private static final long serialVersionUID = 1L;
}
