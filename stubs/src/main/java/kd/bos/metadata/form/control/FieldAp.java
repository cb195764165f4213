// Stand-in for the host platform (kd.bos): form metadata: the appearance of a field editor.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.metadata.form.ControlAp;

public class FieldAp extends ControlAp<FieldAp> {
    private Object field;

    /** The entity field the editor shows. */
    public Object getField() {
        return field;
    }

    public void setField(Object field) {
        this.field = field;
    }

    public void setAlignSelf(String alignSelf) {
        props.put("as", alignSelf);
    }

    public void setF7MultipleSelect(boolean multi) {
        props.put("f7ms", multi);
    }

    public void setFieldBackColor(String color) {
        props.put("fbc", color);
    }

    public void setFieldFontSize(int size) {
        props.put("ffs", size);
    }

    public void setFieldTextAlign(String align) {
        props.put("fta", align);
    }

    public void setFireUpdEvt(boolean fire) {
        props.put("fireupdevt", fire);
    }

    public void setLabelDirection(String direction) {
        props.put("ld", direction);
    }

    public void setLabelWidth(kd.bos.dataentity.entity.LocaleString width) {
        props.put("lw", width == null ? null : width.toString());
    }

    public void setCtlTips(kd.bos.entity.Tips tips) {
        props.put("ctlTips", tips == null ? null : tips.getType());
    }

    public void setQuickAddNew(boolean quickAddNew) {
        props.put("qa", quickAddNew);
    }

    public void setShowTitle(boolean showTitle) {
        props.put("st", showTitle);
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> m = super.createControl();
        m.put("field", field == null ? null : String.valueOf(field));
        return m;
    }
}
