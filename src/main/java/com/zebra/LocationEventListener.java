/*
 * Receives each close-range and location event, called directly within the engine's tagEvent call.
 */
package com.zebra;

public interface LocationEventListener {
    void locationEvent(LocationEvent event);
}
