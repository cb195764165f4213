// Stand-in for the maker's base-service module (kd.epm.epbs.common): a call one page asks another page to make (sender, receiver, method, arguments).
package kd.epm.epbs.common.page;

import java.io.Serializable;

public class CommandParam implements Serializable {

    private static final long serialVersionUID = 1L;
    private String sender;
    private final String receiver;
    private final String methodName;
    private final Object[] args;
    private boolean invokeParent;

    public CommandParam(String sender, String receiver, String methodName) {
        this(sender, receiver, methodName, new Object[0]);
    }

    public CommandParam(String sender, String receiver, String methodName, Object[] args) {
        this.sender = sender;
        this.receiver = receiver;
        this.methodName = methodName;
        this.args = args == null ? new Object[0] : args;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getReceiver() {
        return receiver;
    }

    public String getMethodName() {
        return methodName;
    }

    public Object[] getArgs() {
        return args;
    }

    public boolean isInvokeParent() {
        return invokeParent;
    }

    /** The call goes to the parent page. */
    public void setIsInvokeParent() {
        this.invokeParent = true;
    }
}
