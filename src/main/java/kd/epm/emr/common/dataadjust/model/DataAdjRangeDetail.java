/*
 * Holds what one field of a data adjust scheme may take: a list of compared values, each with its
 * comparison type, and for member fields a QFilter of the allowed members. The list starts empty
 * and has no setter, so entries can only go in through the list the getter returns.
 */
package kd.epm.emr.common.dataadjust.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import kd.bos.orm.query.QFilter;

/** The range a data adjust scheme allows for one field: the compared values, and for member fields the filter of the members. */
public class DataAdjRangeDetail implements Serializable {
    private static final long serialVersionUID = 1L;
    private String fieldNumber;
    private List<OperValue> operValues = new ArrayList<>();
    private QFilter eunmFilter;

    public String getFieldNumber() {
        return fieldNumber;
    }

    public void setFieldNumber(String fieldNumber) {
        this.fieldNumber = fieldNumber;
    }

    public List<OperValue> getOperValues() {
        return operValues;
    }

    public QFilter getEunmFilter() {
        return eunmFilter;
    }

    /** The filter of the members the range allows (member fields). */
    public QFilter getFilter() {
        // Returns the same field as getEunmFilter; both give null until setEunmFilter is called.
        return eunmFilter;
    }

    public void setEunmFilter(QFilter eunmFilter) {
        this.eunmFilter = eunmFilter;
    }

    /** One allowed value and how a field value is compared with it (=, <>, >, in ...). */
    public static class OperValue implements Serializable {
        private static final long serialVersionUID = 1L;
        private final Object value;
        private final String qcpType;

        /**
         * Immutable once built; qcpType is kept as given and is not checked here.
         */
        public OperValue(Object value, String qcpType) {
            this.value = value;
            this.qcpType = qcpType;
        }

        public Object getValue() {
            return value;
        }

        public String getQcpType() {
            return qcpType;
        }
    }
}
