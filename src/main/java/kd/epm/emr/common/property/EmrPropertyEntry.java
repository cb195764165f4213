package kd.epm.emr.common.property;

public class EmrPropertyEntry {
}
