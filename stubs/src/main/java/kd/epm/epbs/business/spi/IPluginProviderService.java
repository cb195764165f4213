// Stand-in for the maker's base-service module (kd.epm.epbs.business.spi): IPluginProviderService.
package kd.epm.epbs.business.spi;

public interface IPluginProviderService<P, R> {
}
