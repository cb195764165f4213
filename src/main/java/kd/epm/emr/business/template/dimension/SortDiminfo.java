/*
 * A plain holder of one sort key for a float area; all three fields stay null until set.
 */
package kd.epm.emr.business.template.dimension;

import java.io.Serializable;

import kd.epm.emr.common.template.enums.SortTypeEnum;

/** One sort key of a float area: what it sorts by, ascending or descending, and whether by data or member. */
public class SortDiminfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String orderBy;
    /**
     * sortOrder is free text and is not checked here, unlike sortType, which is limited to the
     * SortTypeEnum constants.
     */
    private String sortOrder;
    private SortTypeEnum sortType;

    public String getOrderBy() { return orderBy; }
    public void setOrderBy(String orderBy) { this.orderBy = orderBy; }
    public String getSortOrder() { return sortOrder; }
    public void setSortOrder(String sortOrder) { this.sortOrder = sortOrder; }
    public SortTypeEnum getSortType() { return sortType; }
    public void setSortType(SortTypeEnum sortType) { this.sortType = sortType; }
}
