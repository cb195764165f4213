/*
 * Serializable outcome of dropping an element onto the layout. It records the index where the
 * element goes, the resulting source element string and whether the target is a single-select F7.
 * isSuccess reads only the index.
 */
package kd.epm.emr.business.adanalytics.dto.form;

import java.io.Serializable;

public class AdanalyticsDropResult implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Any negative value counts as a failed drop. The no-arg constructor leaves 0, which isSuccess
     * treats as a success at the first position, and an index of 3 is likewise a success.
     */
    private int addIndex;
    private String newSourceElement;
    private boolean targetSingleF7;

    public AdanalyticsDropResult() {
    }

    public AdanalyticsDropResult(int addIndex, String newSourceElement, boolean targetSingleF7) {
        this.addIndex = addIndex;
        this.newSourceElement = newSourceElement;
        this.targetSingleF7 = targetSingleF7;
    }

    public int getAddIndex() {
        return addIndex;
    }

    public void setAddIndex(int addIndex) {
        this.addIndex = addIndex;
    }

    public String getNewSourceElement() {
        return newSourceElement;
    }

    public void setNewSourceElement(String newSourceElement) {
        this.newSourceElement = newSourceElement;
    }

    public boolean isTargetSingleF7() {
        return targetSingleF7;
    }

    public void setTargetSingleF7(boolean targetSingleF7) {
        this.targetSingleF7 = targetSingleF7;
    }

    /** A drop that found no place (index -1) did not succeed. */
    public boolean isSuccess() {
        return addIndex >= 0;
    }
}
