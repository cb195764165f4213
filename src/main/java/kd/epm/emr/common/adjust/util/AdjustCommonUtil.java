package kd.epm.emr.common.adjust.util;

public class AdjustCommonUtil {
}
