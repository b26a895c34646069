/*
 * Method annotation that holds a media-type string, which is application/json when no value is
 * given.
 */
package xyz.pelvitro.dhttp.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface Produces {
    String value() default "application/json";
}
