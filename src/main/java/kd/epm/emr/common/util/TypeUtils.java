package kd.epm.emr.common.util;

public class TypeUtils {
}
