// Stand-in for the maker's base-service module (kd.epm.epbs.business.model.field.service): FieldManageSyncSaveAction.
package kd.epm.epbs.business.model.field.service;

public class FieldManageSyncSaveAction {
}
