package kd.epm.emr.business.adanalytics.spread.head;

import java.io.Serializable;

public class RelationHeadVoHelper implements Serializable {
    private static final long serialVersionUID = 1L;
}
