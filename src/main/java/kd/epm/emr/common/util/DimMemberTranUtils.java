package kd.epm.emr.common.util;

public class DimMemberTranUtils {
}
