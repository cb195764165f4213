// Stand-in for the maker's base-service module (kd.epm.epbs.business.bd.model): ModelF7ParamContext.
package kd.epm.epbs.business.bd.model;

public class ModelF7ParamContext extends F7ParamContext {
}
