// Stand-in for the maker's base-service module (kd.epm.epbs.common): gives the entity a page's data lives in.
package kd.epm.epbs.common.model;

public interface IMetaDataEntity {
}
