/*
 * A serializable bean of the values the catalog edit form starts from, with no logic of its own.
 */
package kd.epm.emr.business.workbench.category.dto;

import java.io.Serializable;

/** What the catalog edit form is opened with: the catalog to edit, or the parent and model of a new one. */
public class WorkbenchCatelogFormInput implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * A primitive, so it is false until set, while the Long fields stay null until set.
     */
    private boolean edit;
    /**
     * Identifies the catalog to load when editing.
     */
    private Long id;
    /**
     * For a new catalog, WorkbenchCategoryHelper.saveCatalog requires this to name an existing
     * catalog.
     */
    private Long parentId;
    private Long modelId;

    public boolean isEdit() {
        return edit;
    }

    public void setEdit(boolean edit) {
        this.edit = edit;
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

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }
}
