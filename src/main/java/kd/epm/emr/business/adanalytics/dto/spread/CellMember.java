/*
 * Serializable description of one member on a row or column of the analysis. The field number, id,
 * number and name are fixed at construction. Level, leaf, metric, more and parent flag are set
 * afterwards while the layout is built, and an optional dimension member bean is kept only in
 * memory.
 */
package kd.epm.emr.business.adanalytics.dto.spread;

import java.io.Serializable;

import kd.epm.epbs.common.model.bean.MemberBean;

/**
 * One member of one dimension or field on a row or column of the analysis: the field number, the
 * member (id, number, name), its level and whether it is a leaf; a metric member names a value field,
 * a "more" member stands for the rows of the next page.
 */
public class CellMember implements Serializable {
    private static final long serialVersionUID = 1L;
    private String fieldNumber;
    private Long id;
    private String number;
    private String name;
    private int level;
    /**
     * Defaults to true, so a member is a leaf unless the builder marks it otherwise, while level
     * stays 0.
     */
    private boolean leaf = true;
    private boolean metric;
    private boolean more;
    private String parentFlag;
    /**
     * Transient, so the bean is not serialized and is null after the member is deserialized, even
     * when its field has a dimension.
     */
    private transient MemberBean memberBean;

    public CellMember() {
    }

    /**
     * Identity values have no setters, so after this constructor they never change; the no-arg
     * constructor leaves them all null.
     */
    public CellMember(String fieldNumber, Long id, String number, String name) {
        this.fieldNumber = fieldNumber;
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public String getFieldNumber() { return fieldNumber; }
    public Long getId() { return id; }
    public String getNumber() { return number; }
    public String getName() { return name; }
    public int getLevel() { return level; }
    public void setLevel(int level) { this.level = level; }
    public boolean isLeaf() { return leaf; }
    public void setLeaf(boolean leaf) { this.leaf = leaf; }
    public boolean isMetric() { return metric; }
    public void setMetric(boolean metric) { this.metric = metric; }
    public boolean isMore() { return more; }
    public void setMore(boolean more) { this.more = more; }
    /** The cell flag of the expanded parent this member was opened under, or null. */
    public String getParentFlag() { return parentFlag; }
    public void setParentFlag(String parentFlag) { this.parentFlag = parentFlag; }
    /** The dimension member behind this member, when its field has a dimension. */
    public MemberBean getMemberBean() { return memberBean; }
    public void setMemberBean(MemberBean memberBean) { this.memberBean = memberBean; }
}
