/*
 * A single check over generic data; an empty list means the data passed.
 */
package kd.epm.emr.business.adjust.validator;

import java.util.List;

/** One check run before an adjustment action; returns the error messages it found. */
public interface IAdjustValidator<T> {
    List<String> validate(T data);
}
