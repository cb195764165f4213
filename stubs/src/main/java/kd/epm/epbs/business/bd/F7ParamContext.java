// Stand-in for the maker's base-service module (kd.epm.epbs.business.bd): F7ParamContext.
package kd.epm.epbs.business.bd;

public class F7ParamContext {
}
