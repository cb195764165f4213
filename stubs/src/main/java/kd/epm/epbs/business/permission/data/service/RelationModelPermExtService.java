// Stand-in for the maker's base-service module (kd.epm.epbs.business.permission.data.service): RelationModelPermExtService.
package kd.epm.epbs.business.permission.data.service;

public class RelationModelPermExtService {
}
