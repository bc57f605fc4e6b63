package ro.galrifen.httptunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class Slf4jOptionalLoggerTest {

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
        assertTrue(err.toString(), err.toString().contains("INFO " + name + " - hello info"));
        assertTrue(err.toString(), err.toString().contains("ERROR " + name + " - bad thing"));
        assertEquals("", out.toString());
    }
}
