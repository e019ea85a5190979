/*
 * Checks that getRouteQuery returns null when the context loader reports Spring's classes but the
 * Spring route handler cannot be loaded.
 */
package com.obvator.iast.sensor.routes;

import static org.junit.jupiter.api.Assertions.assertNull;

import com.obvator.iast.boot.sensor.util.ObvatorLogger;

import java.net.URL;
import java.util.logging.LogManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RouteQueryFactoryTest {

    @BeforeAll
    static void initLogger() {
        ObvatorLogger.initLogger(LogManager.getLogManager());
    }

    @Test
    void aFrameworkWithoutARouteHandlerGivesNoRoutesQuery() {
        // an application that holds Spring's classes, while the Spring route handler is not on
        // this class path
        ClassLoader springApplication = new ClassLoader(null) {
            @Override
            public URL getResource(String name) {
                // Any name under org/springframework/ resolves to this test's own class file, so
                // presence checks succeed; with a null parent, only bootstrap classes load.
                return name.startsWith("org/springframework/") ? RouteQueryFactoryTest.class.getResource("RouteQueryFactoryTest.class") : null;
            }
        };
        Thread thread = Thread.currentThread();
        ClassLoader own = thread.getContextClassLoader();
        thread.setContextClassLoader(springApplication);
        try {
            assertNull(RouteQueryFactory.getRouteQuery(null, "scan-1"));
        } finally {
            // Restoring in finally keeps the fake loader off this thread even when the assertion
            // fails.
            thread.setContextClassLoader(own);
        }
    }
}
