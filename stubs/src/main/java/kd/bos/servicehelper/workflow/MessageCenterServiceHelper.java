// Stand-in for the host platform (kd.bos): message center.
package kd.bos.servicehelper.workflow;

public class MessageCenterServiceHelper {
}
