// Stand-in for the maker's base-service module (kd.epm.epbs.business.spi.inet): a message receiver of the interactive pages.
package kd.epm.epbs.business.spi.inet;

import kd.epm.epbs.business.spi.IConsumerService;

public interface InetConsumerService<P, R> extends IConsumerService<P, R> {
}
