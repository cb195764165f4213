/*
 * Serializable holder for a value tree's id, name and number and its list of nodes.
 */
package kd.epm.emr.formplugin.valuetree.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** A value tree as the designer page sends it to and gets it from the client: its nodes (as saved, with their cards and configs). */
public class UiData implements Serializable {
    private static final long serialVersionUID = 1L;
    private String id;
    private String name;
    private String number;
    /**
     * Starts as an empty list, and setNodes turns null into a new empty list, so neither path
     * leaves getNodes returning null.
     */
    private List<NodeEntitySerialize> nodes = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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

    public List<NodeEntitySerialize> getNodes() {
        // Returns the live list, so adding to it changes this object.
        return nodes;
    }

    public void setNodes(List<NodeEntitySerialize> nodes) {
        this.nodes = nodes == null ? new ArrayList<>() : nodes;
    }
}
