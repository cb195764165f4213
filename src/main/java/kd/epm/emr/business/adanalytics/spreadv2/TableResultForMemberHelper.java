package kd.epm.emr.business.adanalytics.spreadv2;

import java.io.Serializable;

public class TableResultForMemberHelper implements Serializable {
    private static final long serialVersionUID = 1L;
}
