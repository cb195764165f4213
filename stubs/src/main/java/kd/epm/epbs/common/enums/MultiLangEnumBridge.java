// Stand-in for the maker's base-service module (kd.epm.epbs.common): class MultiLangEnumBridge.
package kd.epm.epbs.common.enums;

public class MultiLangEnumBridge {
}
