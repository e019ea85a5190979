package com.obvator.iast.boot.sensor.util;

import java.util.Arrays;
import java.util.Set;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class ObvatorLogger {

    public static final String OBVATOR_PROP_DEBUG = "acusensor.debug.log";

    public static final String OBVATOR_PROP_DEBUG_ON = "ON";
    private static final String OBVATOR_PROP_DEBUG_OFF = "OFF";

    private static Logger LOGGER = null;
    private static boolean DEBUG_OUTPUT = false;
    /**
     * Fixed once at class load. Traditional WebSphere is detected when was.install.root is set and
     * wlp.install.dir is not.
     */
    private static final boolean WEBSPHERE_TRADITIONAL_MODE = isWebSphereTraditional();

    private static boolean isWebSphereTraditional() {
        String ibm_traditional = System.getProperty("was.install.root", "");
        String ibm_cloud = System.getProperty("wlp.install.dir", "");
        return ibm_traditional.length() > 0 && ibm_cloud.length() == 0;
    }

    /**
     * Must run before any log method, which otherwise throws IllegalStateException. Creates and
     * registers the logger when the manager has none of that name.
     */
    public static void initLogger(LogManager logManager) {
        LOGGER = logManager.getLogger("obvator.debug");
        if (LOGGER == null) {
            LOGGER = Logger.getLogger("obvator.debug");
            logManager.addLogger(LOGGER);
            LOGGER.severe("unable to set logger using LOGMANAGER ");
        }
        setDebug(LOGGER);
    }

    private ObvatorLogger() {
    }

    private static void checkInitialized() {
        if (LOGGER == null) {
            throw new IllegalStateException("Obvator IAST Sensor Logging Module not initialized");
        }
    }

    private static boolean isWebSphere() {
        return System.getProperty("java.util.logging.manager", "").startsWith("com.ibm");
    }

    private static void setDebug(Logger logger) {
        // Debug output is on only when the property equals "ON" ignoring case. Otherwise the level
        // is INFO and trace and debug calls write nothing.
        String debugSet = System.getProperty(OBVATOR_PROP_DEBUG, OBVATOR_PROP_DEBUG_OFF);

        if (OBVATOR_PROP_DEBUG_ON.equalsIgnoreCase(debugSet)) {
            DEBUG_OUTPUT = true;
            Logger parentLogger = logger.getParent();
            Set<Handler> parentHandlersSet = Arrays.stream(parentLogger.getHandlers()).collect(Collectors.toSet());
            Set<Handler> handlersSet = Arrays.stream(logger.getHandlers()).collect(Collectors.toSet());
            // On WebSphere (log manager class under com.ibm) parent handlers are bypassed, and
            // only handlers whose class is under com.obvator are kept on this logger. Every parent
            // handler is still set to FINEST.
            if (isWebSphere()) {
                logger.setUseParentHandlers(false);
                // Take over the obvator handlers of the parent logger
                for (Handler handler : parentHandlersSet) {
                    handler.setLevel(Level.FINEST);
                    if (handler.getClass().getName().startsWith("com.obvator")) {
                        logger.addHandler(handler);
                    }
                }

                for (Handler handler : handlersSet) {
                    if (!handler.getClass().getName().startsWith("com.obvator")) {
                        logger.removeHandler(handler);
                    } else {
                        // only the obvator handlers are kept, at the finest level
                        handler.setLevel(Level.FINEST);
                    }
                }
            } else {
                logger.setUseParentHandlers(true);
                for (Handler handler : parentHandlersSet) {
                    handler.setLevel(Level.FINEST);
                    Formatter currentFormatter = handler.getFormatter();
                    // Wrapping is skipped when the formatter's class name already contains
                    // "obvator", so repeated setDebug calls do not wrap a wrapper again.
                    if (!currentFormatter.getClass().getName().contains("obvator")) {
                        handler.setFormatter(new DualFormatterObvatorSimpleFormatter(currentFormatter));
                    }

                }

                for (Handler handler : handlersSet) {
                    handler.setLevel(Level.FINEST);
                    Formatter currentFormatter = handler.getFormatter();
                    if (!currentFormatter.getClass().getName().contains("obvator")) {
                        handler.setFormatter(new DualFormatterObvatorSimpleFormatter(currentFormatter));
                    }
                }
            }

            logger.setLevel(Level.FINEST);


        } else {
            DEBUG_OUTPUT = false;
            logger.setLevel(Level.INFO);
        }
    }

    /**
     * Removes every current handler first. The new one logs at FINEST through a
     * DualFormatterObvatorSimpleFormatter with a null delegate.
     */
    public static void changeHandler(Handler newHandler) {
        checkInitialized();

        for (Handler handler : LOGGER.getHandlers()) {
            LOGGER.removeHandler(handler);
        }
        newHandler.setLevel(Level.FINEST);
        newHandler.setFormatter(new DualFormatterObvatorSimpleFormatter(null));
        LOGGER.addHandler(newHandler);
    }

    public static void changeLogger(LogManager manager) {
        // Requires initLogger to have run. The logger is left as is when its class is under
        // com.ibm.
        if (!LOGGER.getClass().getName().startsWith("com.ibm")) {
            initLogger(manager);
        }
    }

    /**
     * Logging wrappers; trace and debug output is only written when debug logging is enabled.
     */

    public static void trace(String msg, Object... args) {
        checkInitialized();
        if (DEBUG_OUTPUT) {
            logWithLocation(Level.FINEST, msg, null, args);
        }
    }

    public static void debug(String msg, Object... args) {
        checkInitialized();

        if (DEBUG_OUTPUT) {
            // On traditional WebSphere, debug messages go out at INFO instead of FINE.
            logWithLocation(WEBSPHERE_TRADITIONAL_MODE ? Level.INFO : Level.FINE, msg, null, args);
        }
    }

    public static void error(String msg, Object... args) {
        checkInitialized();
        logWithLocation(Level.SEVERE, msg, null, args);
    }

    public static void error(String msg, Throwable t, Object... args) {
        checkInitialized();
        logWithLocation(Level.SEVERE, msg, t, args);
    }

    public static void info(String msg, Object... args) {
        checkInitialized();
        logWithLocation(Level.INFO, msg, null, args);
    }

    private static void logWithLocation(Level level, String msg, Throwable t, Object... args) {
        StackTraceElement[] elements = Thread.currentThread().getStackTrace();

        // skipping of the stack elements are the subsequent calls from this class
        // {getStackTrace, logWithLocation, public log method, callerOfThis}
        // first index is 0!
        final int skipCount = 3;
        // Without args the message is used verbatim, so a '%' in it is not read as a format
        // specifier.
        String message = args.length <= 0 ? msg : String.format(msg, args);
        // Index 3 is the caller only when a public wrapper calls logWithLocation directly. Another
        // frame in between shifts the reported class and method.
        LOGGER.logp(level, elements[skipCount].getClassName(), elements[skipCount].getMethodName(), message, t);
    }

}
