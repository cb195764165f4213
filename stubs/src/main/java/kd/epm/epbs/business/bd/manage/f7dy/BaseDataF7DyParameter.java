// Stand-in for the maker's base-service module (kd.epm.epbs.business.bd.manage.f7dy): BaseDataF7DyParameter.
package kd.epm.epbs.business.bd.manage.f7dy;

public class BaseDataF7DyParameter {
}
