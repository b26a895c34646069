/*
 * Method annotation that holds a required array of strings, readable through reflection at run
 * time.
 */
package xyz.pelvitro.dhttp.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface Tags {
    String[] value();
}
