/*
 * Serializable contract for a node's content: a nullable title and a nullable payload of type T,
 * each with a setter.
 */
package kd.epm.emr.formplugin.valuetree.models;

import java.io.Serializable;

import javax.annotation.Nullable;

public interface IDataDomain<T> extends Serializable {
    @Nullable
    String getTitle();

    void setTitle(String title);

    @Nullable
    T getData();

    void setData(T data);
}
