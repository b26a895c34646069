/*
 * Listener notified when something is hidden or shown again.
 */
package com.evnelix.plugdj.utils;

public interface LifecycleListener
{
    void onHide();
    void onShow();
}
