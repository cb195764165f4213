/*
 * Serializable holder for the right-hand area's settings. It keeps a type string next to two
 * parameter objects, one for the multi-model layout and one for the relation-model layout. All
 * three are set and read only through the setters and getters.
 */
package kd.epm.emr.business.adanalytics.dto;

import java.io.Serializable;

public class RightAreaDto implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Nothing here ties this value to which of the two parameter objects is filled, so callers
     * choose which one to read.
     */
    private String type;
    private MuiltModelParam muiltModelParam;
    private RelationModelParam relationModelParam;

    public RightAreaDto() {
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public MuiltModelParam getMuiltModelParam() {
        return muiltModelParam;
    }

    public void setMuiltModelParam(MuiltModelParam muiltModelParam) {
        this.muiltModelParam = muiltModelParam;
    }

    public RelationModelParam getRelationModelParam() {
        return relationModelParam;
    }

    public void setRelationModelParam(RelationModelParam relationModelParam) {
        this.relationModelParam = relationModelParam;
    }
}
