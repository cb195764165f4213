// Stand-in for the maker's base-service module (kd.epm.epbs.common): an operation (key and name) written to the operation log.
package kd.epm.epbs.common.bean;

public interface IOperationTypeInfo<T> {

    String getOpKey();

    T getName();

    void setName(T name);

    default String getNameString() {
        return String.valueOf(getName());
    }
}
