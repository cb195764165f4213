package kd.epm.emr.common.util;

import java.io.Serializable;
import java.util.function.Function;

/** A function that can be kept in a page cache with the context it belongs to (e.g. node -> row data). */
@FunctionalInterface
public interface FunctionSerializable extends Function<Object, Object>, Serializable {
}
