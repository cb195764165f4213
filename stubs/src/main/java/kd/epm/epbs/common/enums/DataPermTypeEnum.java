// Stand-in for the maker's base-service module (kd.epm.epbs.common): the data permission levels.
package kd.epm.epbs.common.enums;

public enum DataPermTypeEnum {
    NO, ONLY_READ, WRITE, READ_WRITE, MANAGE
}
