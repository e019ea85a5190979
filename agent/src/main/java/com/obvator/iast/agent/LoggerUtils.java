package com.obvator.iast.agent;

import java.util.Arrays;
import java.util.Set;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class LoggerUtils {
    private LoggerUtils() {}
    
    /**
     * Turns off parent handlers so records are printed once by this handler instead of also going
     * through root handlers. Both the handler and the logger are forced to FINE.
     */
    protected static void addConsoleHandlerToLogger(Logger logger, String format) {
        // no parent handlers
        logger.setUseParentHandlers(false);
        // console handler aware of WebSphere Traditional
        ConsoleHandler ch = new ObvatorConsoleHandler(ServerCheckUtils.isWebSphereTraditional());
        // handler logs at FINE
        ch.setLevel(Level.FINE); 
        // put same formatting as debug
        ch.setFormatter(new ConfigurableDualFormatter(format));

        // set new handler
        logger.addHandler(ch);
        // set default level 
        logger.setLevel(Level.FINE);
    }

    protected static void removeOtherLoggerHandlers(Logger logger) {
        // Iterates over a copy, so removing handlers does not disturb the loop.
        Set<Handler> handlersSet = Arrays.stream(logger.getHandlers())
            .collect(Collectors.toSet());
        // remove handlers from logger
        for (Handler handler : handlersSet) {
            logger.removeHandler(handler);
        }
    }
}
