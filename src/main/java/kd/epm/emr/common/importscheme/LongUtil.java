package kd.epm.emr.common.importscheme;

public class LongUtil {
}
