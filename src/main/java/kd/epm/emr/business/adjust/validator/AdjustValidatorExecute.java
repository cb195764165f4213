/*
 * Collects validators for one action and runs them over the same data in order of addition. Every
 * message they return is joined into one KDBizException.
 */
package kd.epm.emr.business.adjust.validator;

import java.util.ArrayList;
import java.util.List;

import kd.bos.exception.KDBizException;
import kd.epm.emr.business.adjust.model.context.AdjustOperationContext;

/**
 * Runs the validators registered for one action in order, then forgets them (they are registered
 * again on the next action). Any error stops the action with all the messages found.
 */
public class AdjustValidatorExecute<T> {
    private final List<IAdjustValidator<T>> validators = new ArrayList<>();

    /** The validators of one operation context (they read what they need from the data they check). */
    public AdjustValidatorExecute(AdjustOperationContext ctx) {
    }

    public void addValidator(IAdjustValidator<T> validator) {
        validators.add(validator);
    }

    public void excute(T data) {
        List<String> errors = new ArrayList<>();
        try {
            for (IAdjustValidator<T> v : validators) {
                errors.addAll(v.validate(data));
            }
        } finally {
            // Clearing in finally empties the list even when a validator throws, so no validator
            // runs again on the next call.
            validators.clear();
        }
        // With no messages the call returns quietly; otherwise all messages are joined by
        // newlines, one per line.
        if (!errors.isEmpty()) {
            throw new KDBizException(String.join("\n", errors));
        }
    }
}
