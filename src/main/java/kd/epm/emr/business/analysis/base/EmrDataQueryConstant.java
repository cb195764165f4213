/*
 * An empty interface; it declares no constants or methods.
 */
package kd.epm.emr.business.analysis.base;

public interface EmrDataQueryConstant {
}
