// Stand-in for the maker's base form plug-ins (kd.epm.epbs.formplugin): a command sent from one page to another.
package kd.epm.epbs.formplugin.pageinteraction;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CommandParam implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String sender;
    private final String receiver;
    private final String operation;
    private final List<Object> param;
    private boolean reFlect;

    public CommandParam(String sender, String receiver, String operation) {
        this(sender, receiver, operation, null);
    }

    public CommandParam(String sender, String receiver, String operation, Object[] param) {
        this.sender = sender;
        this.receiver = receiver;
        this.operation = operation;
        this.param = param == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(param));
    }

    public String getSender() { return sender; }
    public String getReceiver() { return receiver; }
    public String getOperation() { return operation; }
    public List<Object> getParam() { return param; }
    public boolean isReFlect() { return reFlect; }
    public void setReFlect(boolean reFlect) { this.reFlect = reFlect; }
}
