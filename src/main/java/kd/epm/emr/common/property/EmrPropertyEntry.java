/*
 * Extends the base module's property entry with a referenced field and a display order, and sorts
 * an entry into one of three kinds from its id and number. The constructor passes id, name, number
 * and referenced dimension to the superclass and also keeps its own copies, which the accessors
 * here read and write.
 */
package kd.epm.emr.common.property;

import java.io.Serializable;

/**
 * A property shown for a dimension or field: a system property (number, name...), a custom
 * property of the dimension (it has an id), or a fixed text (its refField holds the text).
 */
public class EmrPropertyEntry extends kd.epm.epbs.common.model.PropertyEntry implements Serializable {
    private static final long serialVersionUID = 1L;
    /** Number of the entry that stands for a fixed text. */
    public static final String FIX_VALUE = "fixvalue";
    private Long id;
    private String name;
    private String number;
    private String refDimNumber;
    private String refField;
    /**
     * Display sequence; 0 until setDseq is called.
     */
    private int dseq;

    public EmrPropertyEntry() {
        // Passes nulls to the superclass; the setters fill in only this class's fields.
        super(null, null, null, null);
    }

    public EmrPropertyEntry(Long id, String name, String number, String refDimNumber, String refField) {
        super(id, name, number, refDimNumber);
        this.id = id;
        this.name = name;
        this.number = number;
        this.refDimNumber = refDimNumber;
        this.refField = refField;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getRefDimNumber() {
        return refDimNumber;
    }

    public void setRefDimNumber(String refDimNumber) {
        this.refDimNumber = refDimNumber;
    }

    public String getRefField() {
        return refField;
    }

    public void setRefField(String refField) {
        this.refField = refField;
    }

    public int getDseq() {
        return dseq;
    }

    public void setDseq(int dseq) {
        this.dseq = dseq;
    }

    public boolean isFixValueProp() {
        // A prefix match, so a number such as fixvalue1 counts as fixed text too.
        return number != null && number.startsWith(FIX_VALUE);
    }

    public boolean isCustProp() {
        // An id of 0 counts as no id, just like null.
        return id != null && id != 0L;
    }

    public boolean isSysProp() {
        // An entry with a non-zero id and a fixvalue number counts as both custom and fixed text,
        // so it is not a system property.
        return !isCustProp() && !isFixValueProp();
    }
}
