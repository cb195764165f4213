/*
 * Names a member by its dimension number and member number, both fixed at construction. The view
 * and original numbers are optional and stay null until set.
 */
package kd.epm.emr.business.bizstatus.model;

import java.io.Serializable;

/** A member of a cell's dimension by number: the dimension, the view, and the original number of a converted member (currency, process). */
public class SimpleDimMember implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String dimNum;
    private final String number;
    private String viewNum;
    private String oriNum;

    public SimpleDimMember(String dimNum, String number) {
        this.dimNum = dimNum;
        this.number = number;
    }

    public String getDimNum() { return dimNum; }
    public String getNumber() { return number; }
    public String getViewNum() { return viewNum; }
    public void setViewNum(String viewNum) { this.viewNum = viewNum; }
    public String getOriNum() { return oriNum; }
    public void setOriNum(String oriNum) { this.oriNum = oriNum; }

    /**
     * Only the member number is printed, so strings or keys built from toString lose the
     * dimension, the view and the original number.
     */
    @Override
    public String toString() { return number; }
}
