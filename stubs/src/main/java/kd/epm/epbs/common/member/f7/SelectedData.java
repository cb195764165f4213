// Stand-in for the maker's base-service module (kd.epm.epbs.common): class SelectedData.
package kd.epm.epbs.common.member.f7;

public class SelectedData {
}
