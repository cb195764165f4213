package kd.epm.emr.common.template;

public class EmrDefaultDimMember {
}
