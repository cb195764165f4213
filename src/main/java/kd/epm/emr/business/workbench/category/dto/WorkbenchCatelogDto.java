/*
 * Carries one catalog between the catalog service and its forms: its own fields, displayType as
 * the comma code string of WorkbenchCatalogDisplayTypeEnum, and its linked rows split into
 * report-entry, report-query and FIDM lists. WorkbenchCategoryHelper.getModel fills the lists by
 * adding to what the getters return. saveCatalog writes all three back into a single entry, so the
 * list a link sits in matters only until it is saved.
 */
package kd.epm.emr.business.workbench.category.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** A workbench catalog with the templates and reports linked to each of its tabs. */
public class WorkbenchCatelogDto implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long id;
    private String number;
    private String name;
    private String instruction;
    private Long modelId;
    /**
     * 0 for a model's root catalog, as read from the row.
     */
    private Long parentId;
    /**
     * For example ",1,3," to show the report-entry and query-scheme tabs.
     */
    private String displayType;
    /**
     * Starts empty, and its setter swaps null for an empty list, so the getter never returns null
     * and callers may add to it directly.
     */
    private List<WorkbenchCatelogReportRelation> reportRelationList = new ArrayList<>();
    /**
     * Holds links whose type is query template or query template catalog.
     */
    private List<WorkbenchCatelogReportRelation> reportQueryRelationList = new ArrayList<>();
    /**
     * Holds links whose type is FIDM report.
     */
    private List<WorkbenchCatelogReportRelation> fidmReportRelationList = new ArrayList<>();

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

    public String getInstruction() {
        return instruction;
    }

    public void setInstruction(String instruction) {
        this.instruction = instruction;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public String getDisplayType() {
        return displayType;
    }

    public void setDisplayType(String displayType) {
        this.displayType = displayType;
    }

    /**
     * The live list is returned, so adding to it changes this dto.
     */
    public List<WorkbenchCatelogReportRelation> getReportRelationList() {
        return reportRelationList;
    }

    public void setReportRelationList(List<WorkbenchCatelogReportRelation> reportRelationList) {
        // Null becomes a new empty list; any other list is kept as given, not copied.
        this.reportRelationList = reportRelationList == null ? new ArrayList<>() : reportRelationList;
    }

    public List<WorkbenchCatelogReportRelation> getReportQueryRelationList() {
        return reportQueryRelationList;
    }

    public void setReportQueryRelationList(List<WorkbenchCatelogReportRelation> reportQueryRelationList) {
        this.reportQueryRelationList = reportQueryRelationList == null ? new ArrayList<>() : reportQueryRelationList;
    }

    public List<WorkbenchCatelogReportRelation> getFidmReportRelationList() {
        return fidmReportRelationList;
    }

    public void setFidmReportRelationList(List<WorkbenchCatelogReportRelation> fidmReportRelationList) {
        this.fidmReportRelationList = fidmReportRelationList == null ? new ArrayList<>() : fidmReportRelationList;
    }
}
