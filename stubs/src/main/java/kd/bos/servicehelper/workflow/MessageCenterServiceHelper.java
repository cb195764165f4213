// Stand-in for the host platform (kd.bos): the message center: sent messages are kept (and shown) in memory.
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.engine.msg.info.MessageInfo;
import standin.Store;
import standin.Trace;

public class MessageCenterServiceHelper {
    private static final List<MessageInfo> SENT = new ArrayList<>();

    /** Sends the message to its users; its id. */
    public static synchronized Long sendMessage(MessageInfo message) {
        SENT.add(message);
        long id = Store.get().nextId();
        Trace.add("message-center", "id", id, "title", message.getTitle(), "users", Trace.show(message.getUserIds()),
                "content", message.getContent());
        return id;
    }

}
