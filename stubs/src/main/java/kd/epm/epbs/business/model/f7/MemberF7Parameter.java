// Stand-in for the maker's base-service module (kd.epm.epbs.business.model.f7): MemberF7Parameter.
package kd.epm.epbs.business.model.f7;

public class MemberF7Parameter {
}
