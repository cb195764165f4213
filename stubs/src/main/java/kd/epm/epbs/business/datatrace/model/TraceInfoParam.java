// Stand-in for the maker's base-service module (kd.epm.epbs.business.datatrace.model): TraceInfoParam.
package kd.epm.epbs.business.datatrace.model;

public class TraceInfoParam {
}
