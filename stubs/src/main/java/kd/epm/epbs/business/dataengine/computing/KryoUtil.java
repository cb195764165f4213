// Stand-in for the maker's base-service module (kd.epm.epbs.business.dataengine.computing): KryoUtil.
package kd.epm.epbs.business.dataengine.computing;

public class KryoUtil {
}
