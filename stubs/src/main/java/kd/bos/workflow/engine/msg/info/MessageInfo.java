// Stand-in for the host platform (kd.bos): message of the message center.
package kd.bos.workflow.engine.msg.info;

public class MessageInfo {
}
