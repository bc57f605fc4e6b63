/*
 * Logs through SLF4J when its classes can be found at runtime, reaching them only by reflection,
 * and otherwise prints to the console. The static block resolves the factory class and the
 * logger's level methods once. Each instance then asks the factory for its own logger, and log()
 * invokes the chosen level method on it. Any reflection failure clears the shared useSlf4j flag,
 * so later instances skip SLF4J, and the failing instance drops its logger and prints with a
 * timestamp instead.
 */
package ro.galrifen.httptunnel;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Slf4jOptionalLogger {

    /**
     * Shared by all instances; once disableSlf4j clears it, it stays false, so later constructors
     * leave their logger null.
     */
    private static boolean useSlf4j = true;

    private static Class loggerFactoryClass;
    private static Class loggerClass;
    private static Method debug;
    private static Method info;
    private static Method error;
    private static Method errorWithStacktrace;

    static { // we load all the references to Slf4j in a static block so it doesn't fail automatically if the Slf4j jars aren't there
        try {
            loggerFactoryClass = Class.forName("org.slf4j.LoggerFactory");
            loggerClass = Class.forName("org.slf4j.Logger");
            debug = loggerClass.getMethod("debug", new Class[] {String.class});
            info = loggerClass.getMethod("info", new Class[] {String.class});
            error = loggerClass.getMethod("error", new Class[] {String.class});
            errorWithStacktrace = loggerClass.getMethod("error", new Class[] {String.class, Throwable.class});
            
            useSlf4j = true;
        } catch (Throwable e) {
            disableSlf4j(e);
            try { // this class's own methods of the same names keep the levels apart in log()
                debug = Slf4jOptionalLogger.class.getMethod("debug", new Class[] {String.class});
                info = Slf4jOptionalLogger.class.getMethod("info", new Class[] {String.class});
                error = Slf4jOptionalLogger.class.getMethod("error", new Class[] {String.class});
            } catch (NoSuchMethodException nsme) {
                throw new ExceptionInInitializerError(nsme);
            }
        }
    }

    private static void disableSlf4j(final Throwable e) {
        useSlf4j = false;
        System.err.println("Disabling slf4j because:");
        e.printStackTrace(System.err);
    }

    private Object logger;

    
    
    public Slf4jOptionalLogger(final Class clazz) {
        if (useSlf4j) {
            try {
                final Method m = loggerFactoryClass.getMethod("getLogger", new Class[] {Class.class});
                 // getLogger is a static factory method, so the call has no target object. If it
                 // fails, logger stays null and this instance prints to the console.
                 logger = m.invoke(null, new Object[] {clazz});
            } catch (Throwable e) {
                disableSlf4j(e);
            }
        }
    }

    public void log(final Method method, final String msg) {
        log(method, msg, null);
    }
    
    public synchronized void log(final Method method, String msg, Object[] args) {
        // A null args becomes an empty array, so loggerArgs below holds just the message and
        // matches the one-string level methods.
        if (args==null) args = new Object[0];
            
        if (logger != null) {
            try {
                Object[] loggerArgs = new Object[1+args.length];
                loggerArgs[0] = msg;
                for (int i=1; i<=args.length; i++) loggerArgs[i] = args[i - 1];
                
                method.invoke(logger, loggerArgs);
                return;
            } catch (Throwable e) {
                disableSlf4j(e);
                // Set to null so that every later call on this instance goes straight to console
                // output.
                logger = null;
                // then fall out of this method and log it the old fashioned way
            }
        }
        // For example, a message logged at 9:05:03.042 prints as "9:05:03,042: msg".
        msg = new SimpleDateFormat("H:mm:ss,SSS").format(new Date()) + ": " + msg;
        // The level is told apart by Method identity. This works with either the SLF4J methods or
        // this class's own.
        if (method == debug) {
            msg = "DEBUG - " + msg;
        }
        if (method == error) {
            System.err.println("HTTP Error: " + msg);
            if (args!=null && args.length>0 && args[0] instanceof Throwable) {
                ((Throwable)args[0]).printStackTrace(System.err);
            }
        } else {
            System.out.println(msg);
        }
    }

    // where appropriate, we print the message immediately, or throw away the debug msg 
    public void debug(final String msg) {
        // throw away the debugging message
    }
    
    public void debug(final String msg, final Throwable t) {
        // throw away the debugging message
    }

    public void info(final String msg)
    {
        log(info, msg);
    }
    
    public void error(final String msg)
    {
        log(error, msg);
    }
    
    public void error(final String msg, final Throwable t)
    {
        // The throwable is folded into the message text, so only its toString is logged, not its
        // stack trace.
        log(error, msg + "Exception: " + t);
    }

}
