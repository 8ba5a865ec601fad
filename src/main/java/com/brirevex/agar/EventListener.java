/*
 * Callback taking an event name and Map parameters, returning any object.
 */
package com.brirevex.agar;

import java.util.Map;

public interface EventListener {
    Object onEvent(String eventname, Map<?,?> parameters);
}
