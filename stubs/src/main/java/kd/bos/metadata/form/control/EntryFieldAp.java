// Stand-in for the host platform (kd.bos): form metadata: a field of an entry grid.
package kd.bos.metadata.form.control;

public class EntryFieldAp extends FieldAp {
    public void setFieldStyle(int fieldStyle) {
        props.put("fieldstyle", fieldStyle);
    }
}
