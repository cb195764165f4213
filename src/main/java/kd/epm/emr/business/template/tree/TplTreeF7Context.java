package kd.epm.emr.business.template.tree;

public class TplTreeF7Context {

}
