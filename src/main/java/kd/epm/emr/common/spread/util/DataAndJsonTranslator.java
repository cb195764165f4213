package kd.epm.emr.common.spread.util;

public class DataAndJsonTranslator {
}
