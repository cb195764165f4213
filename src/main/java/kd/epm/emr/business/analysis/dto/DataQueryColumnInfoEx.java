/*
 * Serializable pair that ties a display column to the business-model field bean it came from, so
 * code holding a column can reach the field's model, dimension and views.
 */
package kd.epm.emr.business.analysis.dto;

import java.io.Serializable;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;

public class DataQueryColumnInfoEx implements Serializable {
    private static final long serialVersionUID = 1L;
    private DataQueryColumnInfo column;
    private BizModelFieldBean field;

    public DataQueryColumnInfoEx() {
    }

    /**
     * Both parts are stored as given, and either may be null.
     */
    public DataQueryColumnInfoEx(DataQueryColumnInfo column, BizModelFieldBean field) {
        this.column = column;
        this.field = field;
    }

    public DataQueryColumnInfo getColumn() {
        return column;
    }

    public void setColumn(DataQueryColumnInfo column) {
        this.column = column;
    }

    public BizModelFieldBean getField() {
        return field;
    }

    public void setField(BizModelFieldBean field) {
        this.field = field;
    }
}
