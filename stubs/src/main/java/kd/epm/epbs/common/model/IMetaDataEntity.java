// Stand-in for the maker's base-service module (kd.epm.epbs.common): interface IMetaDataEntity.
package kd.epm.epbs.common.model;

public interface IMetaDataEntity {
}
