/*
 * Annotation for methods and parameters whose string value is optional and empty when omitted,
 * kept at run time.
 */
package xyz.pelvitro.dhttp.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.PARAMETER})
public @interface Name {
    String value() default "";
}
