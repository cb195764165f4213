// Stand-in for the maker's base-service module (kd.epm.epbs.business.bd.manage.f7): BaseDataF7Parameter.
package kd.epm.epbs.business.bd.manage.f7;

public class BaseDataF7Parameter {
}
