/*
 * Serializable paging state of one block of rows. It tracks the id of the block's "more" row, how
 * many rows are shown, the page size and the total. For the children of an expanded member, it
 * also keeps that member's field, flag and level and the members the other fields hold on its row.
 * Numbers default to 0 and strings to null.
 */
package kd.epm.emr.business.adanalytics.dto.spreadv2;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A paged block of rows: the id of its "more" row, the rows already shown (start), the page size and
 * the total; for the rows under an expanded member, that member's field, flag and the other fields'
 * members of its row.
 */
public class TablePageInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * A primitive long, so an unset id reads as 0.
     */
    private long moreId;
    /**
     * With start 50 and total 120, 70 rows are not yet shown; a page size of 50 would show rows 50
     * to 99 next.
     */
    private int start;
    private int pageSize;
    private int total;
    private boolean expand;
    private String fieldNumber;
    private String parentFlag;
    private int level;
    /**
     * Final with no setter, so it is filled through the getter. Being a LinkedHashMap, it keeps
     * its field entries in the order they were put.
     */
    private final Map<String, String> fixedMembers = new LinkedHashMap<>();

    public long getMoreId() { return moreId; }
    public void setMoreId(long moreId) { this.moreId = moreId; }
    public int getStart() { return start; }
    public void setStart(int start) { this.start = start; }
    public int getPageSize() { return pageSize; }
    public void setPageSize(int pageSize) { this.pageSize = pageSize; }
    public int getTotal() { return total; }
    public void setTotal(int total) { this.total = total; }
    /** True when the page holds the children of an expanded member. */
    public boolean isExpand() { return expand; }
    public void setExpand(boolean expand) { this.expand = expand; }
    public String getFieldNumber() { return fieldNumber; }
    public void setFieldNumber(String fieldNumber) { this.fieldNumber = fieldNumber; }
    public String getParentFlag() { return parentFlag; }
    public void setParentFlag(String parentFlag) { this.parentFlag = parentFlag; }
    public int getLevel() { return level; }
    public void setLevel(int level) { this.level = level; }
    public Map<String, String> getFixedMembers() { return fixedMembers; }
}
