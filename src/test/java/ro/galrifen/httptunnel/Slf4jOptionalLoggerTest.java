/*
 * Tests Slf4jOptionalLogger both with slf4j reachable and with it hidden, while System.out and
 * System.err are swapped for byte buffers around each test. The first test uses the normal class
 * path and expects level-and-class-name lines on stderr only. The second loads the logger through
 * a separate class loader that cannot see slf4j and drives it by reflection. It expects info on
 * stdout and errors on stderr behind a fixed prefix, with no debug output in either stream.
 */
package ro.galrifen.httptunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class Slf4jOptionalLoggerTest {

    /**
     * Matches a clock time with milliseconds such as 9:05:03,120; the hour may have one or two
     * digits.
     */
    private static final String TIME = "\\d{1,2}:\\d{2}:\\d{2},\\d{3}";

    /**
     * Saved before capture() swaps the streams, so restore() can put them back and later tests
     * print to the real console again.
     */
    private final PrintStream realOut = System.out;
    private final PrintStream realErr = System.err;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();

    @Before
    public void capture() {
        System.setOut(new PrintStream(out, true));
        System.setErr(new PrintStream(err, true));
    }

    @After
    public void restore() {
        System.setOut(realOut);
        System.setErr(realErr);
    }

    @Test
    public void logsThroughSlf4jWhenItIsOnTheClasspath() {
        final Slf4jOptionalLogger logger = new Slf4jOptionalLogger(Slf4jOptionalLoggerTest.class);
        logger.info("hello info");
        logger.error("bad thing");

        final String name = Slf4jOptionalLoggerTest.class.getName();
        // Each assertion passes the captured text as its message, so a failure shows what was
        // actually printed.
        assertTrue(err.toString(), err.toString().contains("INFO " + name + " - hello info"));
        assertTrue(err.toString(), err.toString().contains("ERROR " + name + " - bad thing"));
        assertEquals("", out.toString());
    }

    @Test
    public void fallsBackToTheConsoleWithoutSlf4j() throws Exception {
        // a loader that sees the main classes and the JDK, but not slf4j
        final URL classes = Slf4jOptionalLogger.class.getProtectionDomain().getCodeSource().getLocation();
        // A null parent delegates to the bootstrap loader instead of the application loader, which
        // keeps the test class path, and with it slf4j, out of reach.
        final URLClassLoader loader = new URLClassLoader(new URL[] {classes}, null);
        // This Class differs from the Slf4jOptionalLogger the test compiled against, so it cannot
        // be cast, and every call below goes through reflection.
        final Class clazz = loader.loadClass(Slf4jOptionalLogger.class.getName());
        final Object logger = clazz.getConstructor(new Class[] {Class.class}).newInstance(new Object[] {Slf4jOptionalLoggerTest.class});

        clazz.getMethod("info", new Class[] {String.class}).invoke(logger, new Object[] {"hello info"});
        clazz.getMethod("error", new Class[] {String.class}).invoke(logger, new Object[] {"bad thing"});
        // The expected line is the message followed directly by "Exception: " and the throwable's
        // toString, with no separator.
        clazz.getMethod("error", new Class[] {String.class, Throwable.class}).invoke(logger, new Object[] {"bad thing", new IOException("disk")});
        clazz.getMethod("debug", new Class[] {String.class}).invoke(logger, new Object[] {"dbg"});
        loader.close();

        // \R accepts any line break, so the match does not depend on the platform line separator.
        assertTrue(out.toString(), out.toString().matches(TIME + ": hello info\\R"));
        // the notice that slf4j is off comes first, then the two error lines and nothing else
        assertTrue(err.toString(), err.toString().startsWith("Disabling slf4j because:"));
        assertTrue(err.toString(), err.toString().matches("(?s).*\\RHTTP Error: " + TIME + ": bad thing\\R"
                + "HTTP Error: " + TIME + ": bad thingException: java.io.IOException: disk\\R"));
    }
}
