package kd.epm.emr.business.rules.articulationcheck;

public class FormulaAnalyseUtil {
}
