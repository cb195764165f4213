// Stand-in for the maker's base-service module (kd.epm.epbs.common): a message passed between pages: an operation key and its data.
package kd.epm.epbs.common.bean;

public interface IContext<T> {

    String getOpKey();

    T getData();
}
