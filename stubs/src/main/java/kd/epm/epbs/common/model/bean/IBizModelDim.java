// Stand-in for the maker's base-service module (kd.epm.epbs.common): interface IBizModelDim.
package kd.epm.epbs.common.model.bean;

public interface IBizModelDim {
}
