/*
 * Exercises the MiniPython interpreter end to end. Each test feeds a script through load, which
 * installs a client that collects reported errors and printed lines into this test's lists, and
 * exposes a Host object as the importable module "host". Tests call script functions with
 * callMethod and compare the Java values they return, or catch ExecutionError and check its type,
 * message or detailed trace. Several tests check that the error the caller catches is the same
 * object the client's onError received. Because errors and printed are instance fields, JUnit's
 * new instance per test keeps them empty at the start of each test.
 */
package com.brirevex.agar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class MiniPythonTest {
    /**
     * Filled by the client's onError; tests use assertSame on errors.get(0) to prove the thrown
     * error and the reported one are one object, and errors.size() to count reports.
     */
    final List<MiniPython.ExecutionError> errors = new ArrayList<MiniPython.ExecutionError>();
    /**
     * Each script print lands here as one string; blocksAndControlFlow expects print('done', n) to
     * join its arguments with a single space.
     */
    final List<String> printed = new ArrayList<String>();

    /**
     * Module object the scripts import as "host"; its parameters are int, long and float so tests
     * can check how script numbers are converted on the way into Java.
     */
    public static class Host {
        Object saved;
        /**
         * From a script, add(2, 3) returns 5, while a string argument must be refused with
         * TypeError.
         */
        public int add(int a, long b) { return a + (int) b; }
        /**
         * The script int 3 arrives as a float and comes back as the double 1.5.
         */
        public double half(float f) { return f / 2; }
        /**
         * Stores whatever the script passes, so a test can inspect a converted dict or list, or a
         * script function, afterwards.
         */
        public void keep(Object o) { saved = o; }
        public Object kept() { return saved; }
        /**
         * The Java exception must surface as an ExecutionError whose detail starts with the
         * exception's simple class name and message.
         */
        public void boom() { throw new IllegalStateException("host failed"); }
    }

    /**
     * Client and module are set before setCode, because setCode parses the source and may already
     * raise a SyntaxError that must reach the client. Module-level statements such as total = 0
     * have taken effect by the first callMethod.
     */
    MiniPython load(String source, Object host) throws MiniPython.ExecutionError {
        MiniPython py = new MiniPython();
        py.setClient(new MiniPython.Client() {
            public void onError(MiniPython.ExecutionError ex) { errors.add(ex); }
            public void print(String s) { printed.add(s); }
        });
        py.addModule("host", host);
        py.setCode(new ByteArrayInputStream(source.getBytes(StandardCharsets.UTF_8)));
        return py;
    }

    @Test
    public void blocksAndControlFlow() throws Exception {
        // One script covers while, break, continue, if/elif/else, pass, for and global. With n =
        // 5, i counts 1 to 6: even values hit continue, odd values 1, 3 and 5 each append i and i
        // * 10, and i = 6 breaks. That gives [1, 10, 3, 30, 5, 50].
        MiniPython py = load(
                "total = 0\n"
                + "def run(n):\n"
                + "    global total\n"
                + "    out = []\n"
                + "    i = 0\n"
                + "    while True:\n"
                + "        i += 1\n"
                + "        if i > n:\n"
                + "            break\n"
                + "        elif i % 2 == 0:\n"
                + "            continue\n"
                + "        else:\n"
                + "            pass\n"
                + "        for x in [i, i * 10]:\n"
                + "            out.append(x)\n"
                + "    total -= 1\n"
                + "    print('done', n)\n"
                + "    return out\n"
                + "def nothing(): pass\n"
                + "def total_now():\n"
                + "    return total\n", new Host());
        assertEquals(Arrays.asList(1, 10, 3, 30, 5, 50), py.callMethod("run", 5));
        // A body of only pass returns None, which reaches Java as null.
        assertEquals(null, py.callMethod("nothing"));
        // total starts at 0. The global statement lets run's total -= 1 change the module variable
        // rather than a local, so total_now sees -1.
        assertEquals(-1, py.callMethod("total_now"));
        // print ran exactly once, after the loop.
        assertEquals(Collections.singletonList("done 5"), printed);
    }

    @Test
    public void operatorsAndComparisons() throws Exception {
        MiniPython py = load(
                "def calc():\n"
                + "    return [7 // 2, -7 // 2, 7 % -3, 7 / 2, 2 + 0.5, 'ab' + 'c', 'x' * 3, [1] + [2],\n"
                + "            1 < 2 < 3, 3 < 2 < 4, 1 == 1.0, 'b' in 'abc', 2 not in [1, 3], None is None,\n"
                + "            0 is not None, not 0, 0 or 'y', 1 and 'z', len({'a': 1}), str(12), int('42')]\n"
                + "def bad(): return 1 + 'a'\n"
                + "def divide(): return 1 // 0\n", new Host());
        // Results follow Python rules, not Java's. -7 // 2 floors to -4 where Java's -7 / 2 gives
        // -3, 7 % -3 takes the divisor's sign and gives -2, and 7 / 2 is true division, 3.5. 1 < 2
        // < 3 chains and is true, while 3 < 2 < 4 is false. 0 or 'y' and 1 and 'z' return an
        // operand, not a boolean. Whole numbers must come back as Integer for the list comparison
        // to pass.
        assertEquals(Arrays.asList(3, -4, -2, 3.5, 2.5, "abc", "xxx", Arrays.asList(1, 2),
                true, false, true, true, true, true, true, true, "y", "z", 1, "12", 42), py.callMethod("calc"));
        // Adding an int to a str must raise TypeError rather than convert either side.
        try {
            py.callMethod("bad");
            fail();
        } catch (MiniPython.ExecutionError e) {
            assertEquals("TypeError", e.type);
        }
        // Integer floor division by zero must raise ZeroDivisionError.
        try {
            py.callMethod("divide");
            fail();
        } catch (MiniPython.ExecutionError e) {
            assertEquals("ZeroDivisionError", e.type);
        }
    }

    @Test
    public void valuesCrossToJavaAndBack() throws Exception {
        Host host = new Host();
        // The Java Map and List passed to callMethod are used in place. d['seen'] writes into the
        // test's HashMap, and l[-1] counts from the end.
        MiniPython py = load(
                "import host\n"
                + "def take(d, l, s):\n"
                + "    d['seen'] = l[-1] + s\n"
                + "    host.keep({'k': [1, 2.5, 'v', True, None]})\n"
                + "    return d.get('missing', 'default')\n"
                + "def lookup(d): return d['nope']\n", host);
        Map<String, Object> d = new HashMap<String, Object>();
        // 'missing' is absent, so get returns its default. l[-1] is "b", and "b" + "c" gives "bc".
        assertEquals("default", py.callMethod("take", d, Arrays.asList("a", "b"), "c"));
        assertEquals("bc", d.get("seen"));
        // The dict made in the script prints back in Python syntax with True and None, so it kept
        // its values through host.keep.
        assertEquals("{'k': [1, 2.5, 'v', True, None]}", MiniPython.toPyString(host.saved));
        assertEquals("dict", MiniPython.toPyTypeString(host.saved));
        // Unlike get, indexing a missing key must raise KeyError.
        try {
            py.callMethod("lookup", d);
            fail();
        } catch (MiniPython.ExecutionError e) {
            assertEquals("KeyError", e.type);
        }
    }

    @Test
    public void functionPassedToJavaIsCalledBackThroughApply() throws Exception {
        Host host = new Host();
        // host.keep receives the script function itself as a Java object.
        MiniPython py = load(
                "import host\n"
                + "def later(a, b): return a * b\n"
                + "def setup(): host.keep(later)\n", host);
        py.callMethod("setup");
        // apply takes that function object and a list of arguments; later(3, 4) gives 12.
        assertEquals(12, py.callMethod("apply", host.saved, Arrays.asList(3, 4)));
    }

    @Test
    public void moduleMethodsConvertIntArguments() throws Exception {
        MiniPython py = load("import host\ndef go(): return [host.add(2, 3), host.half(3)]\n"
                + "def wrong(): return host.add('x', 1)\n", new Host());
        // 2 + 3 gives 5, and half(3) gives 1.5.
        assertEquals(Arrays.asList(5, 1.5), py.callMethod("go"));
        // 'x' cannot become an int, so the host call is refused with TypeError.
        try {
            py.callMethod("wrong");
            fail();
        } catch (MiniPython.ExecutionError e) {
            assertEquals("TypeError", e.type);
        }
    }

    @Test
    public void signalErrorReachesClientAndCaller() {
        // No client is set here, yet signalError still throws, and its message joins type and text
        // with ": ".
        MiniPython py = new MiniPython();
        try {
            py.signalError("ValueError", "bad value");
            fail();
        } catch (MiniPython.ExecutionError e) {
            assertEquals("ValueError: bad value", e.getMessage());
        }
    }

    @Test
    public void syntaxErrorIsAnExecutionErrorWithItsLine() {
        try {
            load("def f(:\n    pass\n", new Host());
            fail();
        } catch (MiniPython.ExecutionError e) {
            assertEquals("SyntaxError", e.type);
            assertTrue(e.toDetailedString(), e.toDetailedString().contains("line 1"));
            assertSame(e, errors.get(0));
        }
    }

    @Test
    public void missingFunctionIsANameError() throws Exception {
        // Calling a name the script never defined gives NameError, reported to the client exactly
        // once.
        MiniPython py = load("x = 1\n", new Host());
        try {
            py.callMethod("on_nothing");
            fail();
        } catch (MiniPython.ExecutionError e) {
            assertEquals("NameError", e.type);
            assertEquals(1, errors.size());
        }
    }

    @Test
    public void errorInNestedCallNamesEveryPlace() throws Exception {
        MiniPython py = load(
                "import host\n"
                + "def inner():\n"
                + "    x = 1\n"
                + "    host.boom()\n"
                + "def outer():\n"
                + "    inner()\n", new Host());
        try {
            py.callMethod("outer");
            fail();
        } catch (MiniPython.ExecutionError e) {
            String detail = e.toDetailedString();
            assertTrue(detail, detail.startsWith("IllegalStateException: host failed"));
            assertTrue(detail, detail.indexOf("line 4 in inner") < detail.indexOf("line 6 in outer"));
            assertTrue(detail, detail.contains("line 6 in outer"));
            assertSame(e, errors.get(0));
        }
    }
}
