// Stand-in for the maker's base-service module (kd.epm.epbs.business.spi.inet): InetConsumerService.
package kd.epm.epbs.business.spi.inet;

public interface InetConsumerService<P, R> {
}
