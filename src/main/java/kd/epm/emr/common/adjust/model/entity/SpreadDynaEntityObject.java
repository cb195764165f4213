/*
 * A serializable holder of an id and a text payload, with plain getters and setters and no checks;
 * both fields start as null.
 */
package kd.epm.emr.common.adjust.model.entity;

import java.io.Serializable;

/**
 * A model the adjustment page edits on its sheet: its id and, as data, its sheet (the serialized
 * sheet manager stored with it).
 */
public class SpreadDynaEntityObject implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long id;
    /**
     * Kept as plain text; nothing here parses or checks it.
     */
    private String data;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
