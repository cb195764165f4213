// Stand-in for the maker's base-service module (kd.epm.epbs.business.spi): IConsumerService.
package kd.epm.epbs.business.spi;

public interface IConsumerService<P, R> {
}
