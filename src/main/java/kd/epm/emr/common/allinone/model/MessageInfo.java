package kd.epm.emr.common.allinone.model;

public class MessageInfo {
}
