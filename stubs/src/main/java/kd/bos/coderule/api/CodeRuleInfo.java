// Stand-in for the host platform (kd.bos): a code rule's options.
package kd.bos.coderule.api;

public class CodeRuleInfo implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private boolean isAddView;
    private boolean isModifiable;

    public boolean getIsAddView() {
        return isAddView;
    }

    public void setIsAddView(boolean isAddView) {
        this.isAddView = isAddView;
    }

    public boolean getIsModifiable() {
        return isModifiable;
    }

    public void setIsModifiable(boolean isModifiable) {
        this.isModifiable = isModifiable;
    }
}
