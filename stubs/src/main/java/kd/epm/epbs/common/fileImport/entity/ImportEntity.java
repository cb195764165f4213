// Stand-in for the maker's base-service module (kd.epm.epbs.common): class ImportEntity.
package kd.epm.epbs.common.fileImport.entity;

public class ImportEntity {
}
