/*
 * Serializable pair of a condition string and a QFilter. createNewRightAreaDto starts relation
 * layouts with an empty condition and no QFilter, which is why the one-argument constructor leaves
 * qFilter null.
 */
package kd.epm.emr.business.adanalytics.dto;

import java.io.Serializable;

import kd.bos.orm.query.QFilter;

public class FiltersResult implements Serializable {
    private static final long serialVersionUID = 1L;
    private String condition;
    private QFilter qFilter;

    public FiltersResult() {
    }

    public FiltersResult(String condition) {
        this.condition = condition;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public QFilter getQFilter() {
        return qFilter;
    }

    public void setQFilter(QFilter qFilter) {
        this.qFilter = qFilter;
    }
}
