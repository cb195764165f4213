// Stand-in for the maker's base SDK (kd.sdk.epm.epbs.f7.member): SdkMemberF7Parameter.
package kd.sdk.epm.epbs.f7.member;

public class SdkMemberF7Parameter {
}
