// Stand-in for the host platform (kd.bos): an error about a row an operation handled.
package kd.bos.entity.operate.result;

public class OperateErrorInfo implements IOperateInfo, java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private Object pkValue;
    private String title;
    private String message;
    private String errorLevel;

    public OperateErrorInfo() {
    }

    public OperateErrorInfo(Object pkValue, String title, String message, String errorLevel) {
        this.pkValue = pkValue;
        this.title = title;
        this.message = message;
        this.errorLevel = errorLevel;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public void setPkValue(Object pkValue) {
        this.pkValue = pkValue;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getLevel() {
        return errorLevel;
    }

    public void setErrorLevel(String errorLevel) {
        this.errorLevel = errorLevel;
    }
}
