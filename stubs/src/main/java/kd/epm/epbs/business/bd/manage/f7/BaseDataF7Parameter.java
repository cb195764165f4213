// Stand-in for the maker's base-service module (kd.epm.epbs.business.bd.manage.f7): parameters of a basedata F7.
package kd.epm.epbs.business.bd.manage.f7;

import java.io.Serializable;

public class BaseDataF7Parameter implements Serializable {
}
