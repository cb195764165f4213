/*
 * Plain serializable bean for a query scheme; every field, including id, is a String that stays
 * null until it is set.
 */
package kd.epm.emr.formplugin.workbench.schema.dto;

import java.io.Serializable;

/** A saved query scheme as the scheme list shows it: its name, its business model and the page it came from. */
public class SchemeInfo implements Serializable {
    /**
     * Fixed, so serialized schemes stay readable while the fields remain compatible.
     */
    private static final long serialVersionUID = 1L;
    private String id;
    private String schemename;
    private String bizmodel;
    private String source;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSchemename() {
        return schemename;
    }

    public void setSchemename(String schemename) {
        this.schemename = schemename;
    }

    public String getBizmodel() {
        return bizmodel;
    }

    public void setBizmodel(String bizmodel) {
        this.bizmodel = bizmodel;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }
}
