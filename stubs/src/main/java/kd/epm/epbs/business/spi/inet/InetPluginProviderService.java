// Stand-in for the maker's base-service module (kd.epm.epbs.business.spi.inet): InetPluginProviderService.
package kd.epm.epbs.business.spi.inet;

public interface InetPluginProviderService<P, R> {
}
