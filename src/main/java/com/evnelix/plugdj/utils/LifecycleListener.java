package com.evnelix.plugdj.utils;

public interface LifecycleListener
{
    void onStart2();
    void onStop2();
}
