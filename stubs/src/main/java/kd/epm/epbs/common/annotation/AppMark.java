// Stand-in for the maker's base-service module (kd.epm.epbs.common): marks a plug-in class or method as belonging to an app.
package kd.epm.epbs.common.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface AppMark {

    String value() default "emr";
}
