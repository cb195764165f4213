package kd.epm.emr.business.template.componentedit;

public class ComponentSaveDTO {

}
