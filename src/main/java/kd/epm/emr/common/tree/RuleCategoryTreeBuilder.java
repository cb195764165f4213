package kd.epm.emr.common.tree;

public class RuleCategoryTreeBuilder {
}
