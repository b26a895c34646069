/*
 * Final subclass with the same String type argument as StringArrayModel, but a distinct class.
 */
package com.evnelix.plugdj.api.backend.model;

public final class TextArrayModel extends ArrayModel<String> {
}
