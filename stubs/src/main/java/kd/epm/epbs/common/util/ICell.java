// Stand-in for the maker's base-service module (kd.epm.epbs.common): a spread cell: row, column and value.
package kd.epm.epbs.common.util;

public interface ICell {

    int getRow();

    int getCol();

    Object getValue();
}
