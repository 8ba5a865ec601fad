/*
 * Checks that MasterModule passes its context and each lifecycle call on to every registered
 * module. Two Recorder modules append "name.call" strings to one shared list, so the list shows
 * the order in which calls arrived across both modules.
 */
package com.batch.android.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.batch.android.runtime.CoreContext;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class MasterModuleTest {
    /**
     * Module that records calls instead of acting on them; because both instances share one calls
     * list, the order across modules becomes visible.
     */
    static class Recorder extends BaseModule {
        final String name;
        final List<String> calls;

        Recorder(String name, List<String> calls) {
            this.name = name;
            this.calls = calls;
        }

        @Override public void start() { calls.add(name + ".start"); }
        @Override public void resume() { calls.add(name + ".resume"); }
        @Override public void stop() { calls.add(name + ".stop"); }
        @Override public void clear() { calls.add(name + ".clear"); }
        @Override public void close() { calls.add(name + ".close"); }
        @Override public String getName() { return name; }
        @Override public int getState() { return 1; }
    }

    @Test
    public void registeredModulesGetContextAndEveryLifecycleCallInOrder() {
        List<String> calls = new ArrayList<String>();
        Recorder a = new Recorder("a", calls);
        Recorder b = new Recorder("b", calls);
        MasterModule master = new MasterModule();
        master.registerModule(a);
        master.registerModule(b);
        // An empty anonymous subclass is enough, since only its identity is checked.
        CoreContext context = new CoreContext() { };

        master.setContext(context);
        master.start();
        master.resume();
        master.stop();
        master.clear();
        master.close();

        assertSame(context, a.context);
        assertSame(context, b.context);
        // Each master call reaches a and then b, in registration order, before the next master
        // call reaches any module.
        assertEquals("[a.start, b.start, a.resume, b.resume, a.stop, b.stop, a.clear, b.clear, a.close, b.close]",
                calls.toString());
    }
}
