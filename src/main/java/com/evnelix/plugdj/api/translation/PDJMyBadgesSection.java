/*
 * Declares no texts; it has only what it inherits from Section.
 */
package com.evnelix.plugdj.api.translation;

public final class PDJMyBadgesSection extends Section {
}
