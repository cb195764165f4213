/*
 * Serializable paging state of a query result as AnalysisDataResult holds it: a key, the current
 * page, the page size and a total count. The setters store values without checks, so negative or
 * zero sizes pass through.
 */
package kd.epm.emr.business.analysis.dto;

import java.io.Serializable;

public class AnalysisPageInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String pkId;
    /**
     * Primitive ints default to 0, so an unset page reads the same as a value of 0.
     */
    private int currPage;
    private int pageSize;
    private int total;

    public AnalysisPageInfo() {
    }

    public String getPkId() {
        return pkId;
    }

    public void setPkId(String pkId) {
        this.pkId = pkId;
    }

    public int getCurrPage() {
        return currPage;
    }

    public void setCurrPage(int currPage) {
        this.currPage = currPage;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }
}
