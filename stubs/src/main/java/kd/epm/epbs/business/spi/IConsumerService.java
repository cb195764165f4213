// Stand-in for the maker's base-service module (kd.epm.epbs.business.spi): a form plug-in that receives messages from other forms.
package kd.epm.epbs.business.spi;

import kd.epm.epbs.common.bean.IContext;
import kd.epm.epbs.common.util.EpbsOperationResult;

public interface IConsumerService<P, R> {
    EpbsOperationResult receiveMessage(IContext<P> context);
}
