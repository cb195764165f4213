package kd.epm.emr.business.template.relation;

public class RelationAreaInfo {

}
