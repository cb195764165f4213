/*
 * Mutable holder of a template's id, group id and name. All three start null and are set through
 * setters.
 */
package kd.epm.emr.business.fidm.dto;

import java.io.Serializable;

/** The template a FIDM section is cut from: id, version group and name. */
public class TemplateDisplayInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long id;
    /**
     * A Long like id, so an unset group reads as null rather than 0.
     */
    private Long groupId;
    private String name;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public Long getGroupId() { return groupId; }
    public void setGroupId(Long groupId) { this.groupId = groupId; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
}
