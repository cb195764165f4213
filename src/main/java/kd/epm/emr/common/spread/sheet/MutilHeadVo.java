/*
 * Carries a member's identity, display text and tree state for one header cell. The three-argument
 * constructor seeds the display text msv with the name. Every other field stays zero, false or
 * null until set. The expand fields (status, openCount, exprandCount, cellFlag, parentCellFlag)
 * are plain values with no checks. Code that expands or collapses a member has to keep them
 * consistent itself.
 */
package kd.epm.emr.common.spread.sheet;

import java.io.Serializable;

/**
 * A dimension member in a header cell of an analysis sheet, with its expand state: cellFlag names
 * the cell, parentCellFlag the cell it was expanded from, openCount how many rows (or columns) its
 * expansion opened.
 */
public class MutilHeadVo implements IHeadVo, Serializable {
    private static final long serialVersionUID = 1L;
    private Long id;
    private String number;
    private String name;
    /** The text shown in the cell. */
    private String msv;
    /**
     * Boxed, so a level that was never set is null rather than 0.
     */
    private Integer level;
    private boolean isleaf;
    /** Indent of the text. */
    private int ti;
    private int openCount;
    private int exprandCount;
    /** 1 expanded, 0 collapsed, -1 to refresh. */
    private int status;
    private String cellFlag;
    private String parentCellFlag;

    public MutilHeadVo() {
    }

    public MutilHeadVo(Long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.msv = name;
    }

    @Override
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        // msv is not touched here, so after a rename the shown text still holds the old name until
        // setMsv is called.
        this.name = name;
    }

    public String getMsv() {
        return msv;
    }

    public void setMsv(String msv) {
        this.msv = msv;
    }

    public Integer getLevel() {
        return level;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }

    public boolean isIsleaf() {
        return isleaf;
    }

    public void setIsleaf(boolean isleaf) {
        this.isleaf = isleaf;
    }

    public int getTi() {
        return ti;
    }

    public void setTi(int ti) {
        this.ti = ti;
    }

    public int getOpenCount() {
        return openCount;
    }

    public void setOpenCount(int openCount) {
        this.openCount = openCount;
    }

    public int getExprandCount() {
        return exprandCount;
    }

    public void setExprandCount(int exprandCount) {
        this.exprandCount = exprandCount;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getCellFlag() {
        return cellFlag;
    }

    public void setCellFlag(String cellFlag) {
        this.cellFlag = cellFlag;
    }

    public String getParentCellFlag() {
        return parentCellFlag;
    }

    public void setParentCellFlag(String parentCellFlag) {
        this.parentCellFlag = parentCellFlag;
    }
}
