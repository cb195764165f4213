// Stand-in for the host platform (kd.bos): the data type of an analysis field.
package kd.bos.entity.qing;

public enum QingFieldType {
    String, Number, Int, Date, DateTime, Boolean;

    /** The type's number as an analysis field keeps it. */
    public int toNumber() {
        return ordinal();
    }
}
