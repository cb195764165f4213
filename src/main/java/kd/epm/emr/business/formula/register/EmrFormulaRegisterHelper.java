package kd.epm.emr.business.formula.register;

public class EmrFormulaRegisterHelper {
}
