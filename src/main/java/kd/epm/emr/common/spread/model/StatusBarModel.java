package kd.epm.emr.common.spread.model;

public class StatusBarModel {
}
