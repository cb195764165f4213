package kd.epm.emr.common.adjust.model.entity;

public class SpreadDynaEntityObject {
}
