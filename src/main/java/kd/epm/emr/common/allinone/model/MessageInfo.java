/*
 * Holds one message of a check result with an optional row id; ResultBox fills only the text.
 */
package kd.epm.emr.common.allinone.model;

import java.io.Serializable;

/** A message about one row of a merge operation check. */
public class MessageInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Stays null for messages built by ResultBox.addError or addTip.
     */
    private Long id;
    private String message;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
