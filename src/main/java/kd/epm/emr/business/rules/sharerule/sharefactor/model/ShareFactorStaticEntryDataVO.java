/*
 * Serializable beans for one row of a static share factor. The outer bean owns the list of cells,
 * and each nested cell is addressed by its field number.
 */
package kd.epm.emr.business.rules.sharerule.sharefactor.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** One row of a static share factor: its value and the value of each factor field (a dimension field keeps its member id). */
public class ShareFactorStaticEntryDataVO implements Serializable {
    /**
     * Stored as text, not as a number.
     */
    private String value;
    /**
     * Starts as an empty list, so cells can be appended without a null check. setColDataList swaps
     * in the caller's list rather than copying it.
     */
    private List<ColData> colDataList = new ArrayList<>();

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public List<ColData> getColDataList() {
        return colDataList;
    }

    public void setColDataList(List<ColData> colDataList) {
        this.colDataList = colDataList;
    }

    /** The cell of one field: its number, the value shown or entered, and the member id of a dimension field. */
    public static class ColData implements Serializable {
        private String number;
        /**
         * Typed Object, so the cell holds whatever value was shown or entered.
         */
        private Object val;
        /**
         * A boxed Long, so it stays null when no member id was given.
         */
        private Long memberId;

        public ColData() {
        }

        public ColData(String number, Object val, Long memberId) {
            this.number = number;
            this.val = val;
            this.memberId = memberId;
        }

        public String getNumber() {
            return number;
        }

        public void setNumber(String number) {
            this.number = number;
        }

        public Object getVal() {
            return val;
        }

        public void setVal(Object val) {
            this.val = val;
        }

        public Long getMemberId() {
            return memberId;
        }

        public void setMemberId(Long memberId) {
            this.memberId = memberId;
        }
    }
}
