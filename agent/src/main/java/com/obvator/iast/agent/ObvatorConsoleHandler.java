package com.obvator.iast.agent;

import java.util.logging.ConsoleHandler;

/**
 * Console handler for the sensor's own output. WebSphere Traditional files everything written to
 * standard error as errors, so there the output goes to standard output instead.
 */
public class ObvatorConsoleHandler extends ConsoleHandler {

    public ObvatorConsoleHandler(boolean webSphereTraditional) {
        if (webSphereTraditional) {
            setOutputStream(System.out);
        }
    }
}
