// Stand-in for the maker's base-service module (kd.epm.epbs.business.model.field.service): FieldManageService.
package kd.epm.epbs.business.model.field.service;

public class FieldManageService {
}
