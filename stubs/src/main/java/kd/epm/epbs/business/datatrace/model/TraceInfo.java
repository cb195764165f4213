// Stand-in for the maker's base-service module (kd.epm.epbs.business.datatrace.model): TraceInfo.
package kd.epm.epbs.business.datatrace.model;

public class TraceInfo {
}
