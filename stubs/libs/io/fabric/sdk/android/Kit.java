/*
 * Stand-in for the Fabric SDK (not served by any registry reached here): the base type of the kits
 * that Fabric.with starts. It does no network work.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
