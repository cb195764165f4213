package kd.epm.emr.business.template.areasetting;

public class FieldScope {
public static class ScopeEntry {}
}
