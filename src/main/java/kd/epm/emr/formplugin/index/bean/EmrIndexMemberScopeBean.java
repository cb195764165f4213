package kd.epm.emr.formplugin.index.bean;

public class EmrIndexMemberScopeBean {
}
