/*
 * Generic callback interface that receives one value of type T.
 */
package com.evnelix.plugdj.utils;

/**
 * callback interface
 */
public interface Callback<T> {

    public void call(T obj);

}
