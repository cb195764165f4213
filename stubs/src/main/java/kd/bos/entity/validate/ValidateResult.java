// Stand-in for the host platform (kd.bos): the outcome of an operation's checks.
package kd.bos.entity.validate;

public class ValidateResult implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private boolean success = true;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
