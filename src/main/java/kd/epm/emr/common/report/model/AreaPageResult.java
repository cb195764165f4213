/*
 * Tracks one paged area's page size, record count and current page, derives the page count from
 * them, and keeps the current page within range when all three are updated together.
 */
package kd.epm.emr.common.report.model;

import java.io.Serializable;

/** Paging of one float area of a report: page size, current page and the number of records. */
public class AreaPageResult implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String areaId;
    private int pageSize;
    private int totalRecords;
    /**
     * Starts at the first page; pages are counted from 1.
     */
    private int currentPage = 1;

    public AreaPageResult(String areaId, int pageSize, int totalRecords) {
        this.areaId = areaId;
        this.pageSize = pageSize;
        this.totalRecords = totalRecords;
    }

    public String getAreaId() {
        return areaId;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public int getTotalRecords() {
        return totalRecords;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(int currentPage) {
        // Not clamped, unlike updateProperty.
        this.currentPage = currentPage;
    }

    public int getTotalPages() {
        // Ceiling division with at least one page even without records, e.g. 45 records at 20 a
        // page give (45+19)/20 = 3; a page size of 0 or less means a single page.
        return pageSize <= 0 ? 1 : Math.max(1, (totalRecords + pageSize - 1) / pageSize);
    }

    /** The area has more than one page, so the pager is shown. */
    public boolean isExitPage() {
        return getTotalPages() > 1;
    }

    public void updateProperty(int pageSize, int totalRecords, int currentPage) {
        this.pageSize = pageSize;
        this.totalRecords = totalRecords;
        // Clamped after the new size and count are set, so it uses the new page count; e.g. page 5
        // with 45 records at 20 becomes 3, and 0 becomes 1.
        this.currentPage = Math.max(1, Math.min(currentPage, getTotalPages()));
    }
}
