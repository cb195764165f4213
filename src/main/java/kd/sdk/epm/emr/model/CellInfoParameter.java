package kd.sdk.epm.emr.model;

public class CellInfoParameter {
}
