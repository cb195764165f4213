// Stand-in for the maker's base-service module (kd.epm.epbs.business.bd.manage.f7dy): parameters of a dynamic basedata F7.
package kd.epm.epbs.business.bd.manage.f7dy;

import java.io.Serializable;

public class BaseDataF7DyParameter implements Serializable {
}
