package com.evnelix.plugdj.api.websocket.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runtime configuration attached to event classes.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EventConfig {

    /** Registration key of the event; defaults to "notRegistered". */
    public String registrationStatus() default "notRegistered";

    /** True for events handled even when no room is joined; the others wait for a room state. */
    public boolean handledWithoutRoom() default false;

    public boolean enabled() default true;

}
