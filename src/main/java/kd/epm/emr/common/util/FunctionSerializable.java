package kd.epm.emr.common.util;

public interface FunctionSerializable {
}
