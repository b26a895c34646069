/*
 * Event interface that carries the wait list as a List of Integer values in list order.
 */
package com.evnelix.plugdj.api.event;

import java.util.List;

public interface PDJWaitlistUpdate extends PDJEvent {
    List<Integer> getWaitingDJs();
}
