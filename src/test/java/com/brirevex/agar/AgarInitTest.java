package com.brirevex.agar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AgarInitTest {
    @Test
    public void initRunsTheBundledScript() throws Exception {
        final BlockingQueue<String> events = new ArrayBlockingQueue<String>(10);
        EventListener listener = new EventListener() {
            public Object onEvent(String name, Map<?, ?> args) {
                events.add(name + " " + args);
                return null;
            }
        };
        Agar.registerListener(listener);
        Agar.init(RuntimeEnvironment.getApplication());
        // on_start reports the interstitial through the brirevex module
        assertEquals("interstitial {available=false}", events.poll(10, TimeUnit.SECONDS));
        assertTrue(Agar.mMiniPython != null);
        Agar.removeListener(listener);
    }
}
