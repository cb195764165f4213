/*
 * Plain serializable bean for a tree node. Every field except expanded is a nullable String with a
 * getter and a setter and no checks, so links such as parentId hold only what the caller set.
 */
package kd.epm.emr.formplugin.valuetree.models;

import java.io.Serializable;

/** What every node of a value tree has: its place in the tree and the indicator it shows (sourceId). */
public class BaseNode implements Serializable {
    /**
     * Fixed at 1, so serialized nodes stay readable while the fields remain compatible.
     */
    private static final long serialVersionUID = 1L;
    private String id;
    private String type;
    private String name;
    private String number;
    private String parentId;
    /**
     * A Boolean rather than a boolean, so besides true or false it may also be null.
     */
    private Boolean expanded;
    private String position;
    private String sourceId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public Boolean getExpanded() {
        return expanded;
    }

    public void setExpanded(Boolean expanded) {
        this.expanded = expanded;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }
}
