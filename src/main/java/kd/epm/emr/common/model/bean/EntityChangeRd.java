package kd.epm.emr.common.model.bean;

public class EntityChangeRd {
}
