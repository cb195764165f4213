// Stand-in for the maker's base-service module (kd.epm.epbs.common): interface ICell.
package kd.epm.epbs.common.util;

public interface ICell {
}
