/*
 * Final subclass that binds ArrayModel to String, with the same type argument as TextArrayModel.
 */
package com.evnelix.plugdj.api.backend.model;

public final class StringArrayModel extends ArrayModel<String> {
}
