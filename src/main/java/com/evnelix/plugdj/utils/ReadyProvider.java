/*
 * Reports, as one boolean check, whether something is ready.
 */
package com.evnelix.plugdj.utils;

public interface ReadyProvider
{
    boolean isReady();
}
