/*
 * A serializable carrier of a catalog's id, parent id, number and name, filled from a catalog row
 * by WorkbenchCategoryHelper.getTreeModel and read by WorkbenchTreeHelper.getBingNodeId.
 */
package kd.epm.emr.business.workbench.base.dto;

import java.io.Serializable;

/** A catalog as a node of the workbench catalog tree. */
public class WorkbenchTreeDto implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * getBingNodeId yields null while this is null.
     */
    private Long id;
    /**
     * For a root catalog this is 0, because the row's parent is read with getLong.
     */
    private Long parentId;
    private String number;
    private String name;

    public WorkbenchTreeDto() {
    }

    public WorkbenchTreeDto(Long id, Long parentId, String number, String name) {
        this.id = id;
        this.parentId = parentId;
        this.number = number;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
