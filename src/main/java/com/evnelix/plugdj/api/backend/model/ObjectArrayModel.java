/*
 * Binds ArrayModel to Object, so elements are untyped and callers must cast each one.
 */
package com.evnelix.plugdj.api.backend.model;

public final class ObjectArrayModel extends ArrayModel<Object> {
}
