// Stand-in for the maker's base-service module (kd.epm.epbs.business.bd.manage.f7): SelectedBaseData.
package kd.epm.epbs.business.bd.manage.f7;

public class SelectedBaseData {
}
