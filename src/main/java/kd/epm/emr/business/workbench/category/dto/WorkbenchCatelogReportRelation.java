/*
 * A serializable bean for one row of a catalog's reportentry entry.
 * WorkbenchCategoryHelper.getModel and saveCatalog copy its fields to and from the entry columns
 * of the same names, and WorkbenchPageHelper reads type and id to pick linked templates.
 */
package kd.epm.emr.business.workbench.category.dto;

import java.io.Serializable;

/** A template catalog, template or FIDM report linked to a workbench catalog; type is a WorkbenchCatalogTypeEnum code. */
public class WorkbenchCatelogReportRelation implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Id of the linked template, template catalog or report; WorkbenchPageHelper skips links whose
     * id is null.
     */
    private Long id;
    private String number;
    private String name;
    /**
     * Decides which list of WorkbenchCatelogDto getModel puts the link in.
     */
    private String type;
    /**
     * Kept as text in the entry, so it can be shown without looking the type up again.
     */
    private String typeName;
    private String catelogName;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public String getCatelogName() {
        return catelogName;
    }

    public void setCatelogName(String catelogName) {
        this.catelogName = catelogName;
    }
}
