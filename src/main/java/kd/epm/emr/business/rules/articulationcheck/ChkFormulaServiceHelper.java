package kd.epm.emr.business.rules.articulationcheck;

public class ChkFormulaServiceHelper {
    public static class Formula {
    }

    public static class VFormulaParser {
    }
}
