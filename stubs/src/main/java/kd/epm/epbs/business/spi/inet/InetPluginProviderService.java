// Stand-in for the maker's base-service module (kd.epm.epbs.business.spi.inet): a message sender of the interactive pages.
package kd.epm.epbs.business.spi.inet;

import kd.epm.epbs.business.spi.IPluginProviderService;

public interface InetPluginProviderService<P, R> extends IPluginProviderService<P, R> {
}
