/*
 * Callback taking an event name and JSONObject parameters, returning any object.
 */
package com.brirevex.agar;

import org.json.JSONObject;

public interface EventListenerJSON {
    Object onEvent(String eventname, JSONObject parameters);
}
