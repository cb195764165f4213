// Stand-in for the host platform (kd.bos): multi-basedata (multi-pick F7) field editor of the in-memory form runtime.
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {
    @Override
    protected boolean isMultiSelect() {
        return true;
    }
}
