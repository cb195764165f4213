// Stand-in for the maker's base-service module (kd.epm.epbs.business.log.trace): OlapTraceServiceHelper.
package kd.epm.epbs.business.log.trace;

public class OlapTraceServiceHelper {
}
